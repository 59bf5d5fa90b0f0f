/*
 * Stand-in for com.centit.support.office.PdfUtil (outside library, not served by any registry):
 * PDF checks, handed on to Apache PDFBox.
 */
package com.centit.support.office;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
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
}
