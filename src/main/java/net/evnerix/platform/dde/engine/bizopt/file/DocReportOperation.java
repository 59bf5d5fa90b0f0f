/*
 * Fills a Word template with business data. Paragraphs in the body and in top-level table cells
 * are collected, each paragraph containing ${ is rendered through the expression transformer, and
 * the filled document is saved to memory as the node's file data set.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.json.JSONTransformer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用业务数据填写 Word（docx）模板（file）中段落和表格里的 ${表达式}，生成报告文件（fileName）
 */
@Service("docReportOperation")
public class DocReportOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet template = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // The default name is the current time in yyyyMMdd_HHmmss format with a .docx extension.
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName",
            DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".docx");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both resources close when the block ends, and the document is written to the buffer
        // before it closes.
        try (InputStream inputStream = template.getFileInputStream(); XWPFDocument document = new XWPFDocument(inputStream)) {
            // The body paragraphs are copied into a new list so that cell paragraphs can be added
            // without changing the document's own list.
            List<XWPFParagraph> paragraphs = new ArrayList<>(document.getParagraphs());
            // Only top-level tables are visited; tables nested inside cells, headers and footers
            // are left unfilled.
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        paragraphs.addAll(cell.getParagraphs());
                    }
                }
            }
            for (XWPFParagraph paragraph : paragraphs) {
                fillParagraph(paragraph, transform);
            }
            // Writing happens inside the try block, while the document is still open.
            document.write(out);
        }
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(1);
    }

    /** 一个 ${} 可能分在几段文字里：有 ${ 的段落整段填写后放在第一段文字中 */
    private static void fillParagraph(XWPFParagraph paragraph, BizModelJSONTransform transform) {
        // getText joins all runs, so a placeholder split as "${na" and "me}" is seen whole.
        String text = paragraph.getText();
        List<XWPFRun> runs = paragraph.getRuns();
        // A paragraph with no runs is skipped even if it has text, since there is no run to hold
        // the result.
        if (text == null || !text.contains("${") || runs.isEmpty()) {
            return;
        }
        // The whole paragraph's text is rendered at once, and a null result becomes empty. The
        // first run's formatting then applies to all of the text.
        runs.get(0).setText(StringBaseOpt.castObjectToString(JSONTransformer.transformer(text, transform), ""), 0);
        // Runs are removed from the end backwards so that removing one doesn't shift the indexes
        // still to be removed. With runs "Dear ", "${na", "me}", runs 2 and 1 go and run 0 holds
        // the filled text.
        for (int i = runs.size() - 1; i > 0; i--) {
            paragraph.removeRun(i);
        }
    }
}
