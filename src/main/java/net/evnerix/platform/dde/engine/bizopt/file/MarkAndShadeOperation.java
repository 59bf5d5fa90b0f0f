/*
 * Stamps a diagonal, semi-transparent text watermark onto every page of a PDF and stores the
 * re-saved file as the node's file data set, under the original name. The whole file is read into
 * memory, each page gets an appended content stream with the transparency state and rotated text,
 * and the document is saved to a buffer.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 给 PDF 文件（file）的每一页斜着加上半透明的水印文字（markText，PDF 标准字体，拉丁字母），文件名不变
 */
@Service("markAndShadeOperation")
public class MarkAndShadeOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // With the default empty text, nothing visible is drawn, but the document is still
        // re-saved.
        String markText = OptNodeParamUtil.getStringParam(bizOptNode, transform, "markText", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream inputStream = file.getFileInputStream();
             PDDocument document = Loader.loadPDF(inputStream.readAllBytes())) {
            // A standard Type 1 font is used without embedding, so showText throws for characters
            // the font's encoding can't represent.
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDExtendedGraphicsState shade = new PDExtendedGraphicsState();
            // A fill alpha of 0.3 makes the text 30% opaque, so the page shows through.
            shade.setNonStrokingAlphaConstant(0.3f);
            for (PDPage page : document.getPages()) {
                // Append mode keeps the page's existing content. The last flag resets the graphics
                // state first, so transforms left by the page don't move the watermark.
                try (PDPageContentStream content = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                    content.setGraphicsStateParameters(shade);
                    content.beginText();
                    content.setFont(font, 48);
                    // The text starts a quarter of the way across and up the page and is turned 45
                    // degrees; on a 595 by 842 page it starts at (148.75, 210.5).
                    content.setTextMatrix(Matrix.getRotateInstance(Math.PI / 4, page.getMediaBox().getWidth() / 4,
                        page.getMediaBox().getHeight() / 4));
                    content.showText(markText);
                    content.endText();
                }
            }
            // Saving happens before the document closes, so the buffer holds every stamped page.
            document.save(out);
        }
        // The output keeps the source file name, and its size is the saved byte count.
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(file.getFileName(), out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(1);
    }
}
