/*
 * Reads a file parameter through the file service and parses its whole content as UTF-8 JSON. The
 * parsed value, whether object, array or scalar, is stored as this node's data, and the success
 * count comes from DataSetOptUtil.fetchDataSize on that value.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSON;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 读对象文件（file，UTF-8 的 JSON）为数据
 */
@Service("readObjectFileOperation")
public class ReadObjectFileOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        FileDataSet file = OptNodeParamUtil.getFileParam(bizOptNode, transform, fileManager,
            dataOptContext.getOptApiInfo().getApplicationId(), "file");
        Object data;
        try (InputStream inputStream = file.getFileInputStream()) {
            // The whole stream is buffered in memory before parsing, so file size bounds memory
            // use. Malformed JSON throws out of runOpt after the stream is closed, and nothing is
            // stored.
            data = JSON.parse(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }
        bizModel.putDataSet(bizOptNode.getId(), data);
        return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(data));
    }
}
