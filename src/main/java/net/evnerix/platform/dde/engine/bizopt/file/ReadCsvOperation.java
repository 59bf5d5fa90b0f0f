/*
 * Loads a CSV file through the file service and turns it into a list of row maps, keyed by the
 * header names from the first line. The list is stored as this node's data, and the success count
 * is the number of data rows.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 读 CSV 文件（file，字符集 charset，默认 UTF-8）为数据行，第一行为字段名
 */
@Service("readCsvOperation")
public class ReadCsvOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        // An unknown charset name makes Charset.forName throw before the file is opened.
        Charset charset = Charset.forName(OptNodeParamUtil.getStringParam(bizOptNode, transform, "charset", "UTF-8"));
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Reader reader = new InputStreamReader(file.getFileInputStream(), charset);
             CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(reader)) {
            for (CSVRecord record : parser) {
                // Each record is copied into a LinkedHashMap so fields keep header order. A file
                // with only a header line yields an empty list and a count of 0.
                rows.add(new LinkedHashMap<>(record.toMap()));
            }
        }
        bizModel.putDataSet(bizOptNode.getId(), rows);
        return BizOptUtil.createResponseSuccessData(rows.size());
    }
}
