/*
 * Stand-in for com.centit.support.office.PdfUtil (outside library, not served by any registry):
 * PDF checks and merging, handed on to Apache PDFBox.
 */
package com.centit.support.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;

public abstract class PdfUtil {

    /** True when any object of the PDF is a JavaScript action or carries a /JS entry. */
    public static boolean pdfContainsJSAction(String pdfFile) {
        try (PDDocument doc = Loader.loadPDF(new File(pdfFile))) {
            for (COSObjectKey key : doc.getDocument().getXrefTable().keySet()) {
                COSBase base = doc.getDocument().getObjectFromPool(key).getObject();
                if (base instanceof COSDictionary dict
                    && (dict.containsKey(COSName.JS) || COSName.JAVA_SCRIPT.equals(dict.getCOSName(COSName.S)))) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new IllegalStateException("PDF " + pdfFile + ": " + e.getMessage(), e);
        }
    }

    /** The PDFs one after another in one document. */
    public static void mergePdfFiles(OutputStream out, List<InputStream> pdfs) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (InputStream pdf : pdfs) {
            merger.addSource(new RandomAccessReadBuffer(pdf));
        }
        merger.setDestinationStream(out);
        merger.mergeDocuments(org.apache.pdfbox.io.IOUtils.createMemoryOnlyStreamCache());
    }
}
