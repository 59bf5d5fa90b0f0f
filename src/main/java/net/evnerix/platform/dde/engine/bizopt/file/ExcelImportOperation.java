/*
 * Reads one sheet of an Excel file into a list of row maps, keyed by the first row's values,
 * stores the list as the node's data set and reports how many rows it read.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.report.ExcelImportUtil;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 读 Excel 文件（file）的一个工作表（sheetIndex，默认 0）为数据行，第一行为字段名
 */
@Service("excelImportOperation")
public class ExcelImportOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // The sheet index counts from 0, so the default reads the first sheet.
        int sheetIndex = OptNodeParamUtil.getIntParam(bizOptNode, transform, "sheetIndex", 0);
        List<Map<String, Object>> rows;
        // The input stream is closed before the rows are stored, so the loaded rows must not
        // depend on the stream.
        try (InputStream inputStream = file.getFileInputStream()) {
            rows = ExcelImportUtil.loadMapFromExcelSheet(inputStream, sheetIndex);
        }
        // The loaded list is stored directly as the node's data set.
        bizModel.putDataSet(bizOptNode.getId(), rows);
        return BizOptUtil.createResponseSuccessData(rows.size());
    }
}
