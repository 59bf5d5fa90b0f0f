/*
 * Serialises row data into an in-memory UTF-8 CSV whose header is the union of field names across
 * rows, and stores it as a file data set under this node. The success count is the number of rows
 * written.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.centit.support.algorithm.DatetimeOpt;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * 把数据行（data）写成 UTF-8 的 CSV 文件（fileName），第一行为各行字段名的并集
 */
public class WriteCsvOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        List<Map<String, Object>> rows = DataSetOptUtil.objectToDataList(OptNodeParamUtil.getParam(bizOptNode, transform, "data"));
        // Without a fileName parameter, the name is the current time in the pattern
        // yyyyMMdd_HHmmss followed by .csv.
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName",
            DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".csv");
        List<String> columns = DataSetOptUtil.fetchFieldNames(rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(out, StandardCharsets.UTF_8),
            CSVFormat.DEFAULT.builder().setHeader(columns.toArray(new String[0])).get())) {
            for (Map<String, Object> row : rows) {
                // Values are printed in header order. A field a row lacks comes back null from
                // row::get and, with the default format's null handling, is written as an empty
                // cell.
                printer.printRecord(columns.stream().map(row::get).toList());
            }
        }
        // out is read only after the try block closes the printer, which flushes the writer's
        // buffered characters into it; reading it inside the block could miss data.
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(rows.size());
    }
}
