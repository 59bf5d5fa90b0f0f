/*
 * Writes data rows to a single-sheet xlsx file in memory and stores it as the node's file data
 * set. The column list is worked out once from all rows, row 0 gets the column names, and each
 * data row fills cells in that same column order.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.report.ExcelExportUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * 把数据行（data）写成 Excel 文件（fileName），第一行为各行字段名的并集
 */
@Service("excelExportOperation")
public class ExcelExportOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        List<Map<String, Object>> rows = DataSetOptUtil.objectToDataList(OptNodeParamUtil.getParam(bizOptNode, transform, "data"));
        // The default name is the current time in yyyyMMdd_HHmmss format with a .xlsx extension.
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName",
            DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".xlsx");
        // Columns are the union of field names over all rows, so a row missing a field still gets
        // a cell in that column.
        List<String> columns = DataSetOptUtil.fetchFieldNames(rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is closed by try-with-resources after it has been written to the buffer.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                // Data rows start at sheet row 1 because row 0 holds the header; data row r goes
                // to sheet row r+1.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    // A field a row lacks is passed as null for that cell.
                    ExcelExportUtil.setCellValue(row.createCell(c), rows.get(r).get(columns.get(c)));
                }
            }
            workbook.write(out);
        }
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        // The success count is the number of data rows, not counting the header; with no rows the
        // file holds only an empty header.
        return BizOptUtil.createResponseSuccessData(rows.size());
    }
}
