/*
 * Serialises any data parameter to a UTF-8 JSON string with fastjson2 and stores the bytes as a
 * file data set under this node. The success count is DataSetOptUtil.fetchDataSize of the data,
 * not the byte length.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSON;
import com.centit.support.algorithm.DatetimeOpt;

import java.io.ByteArrayOutputStream;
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
import net.evnerix.platform.framework.common.ResponseData;

/**
 * 把数据（data）写成对象文件（fileName，UTF-8 的 JSON）
 */
public class WriteObjectFileOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        Object data = OptNodeParamUtil.getParam(bizOptNode, transform, "data");
        // Without fileName, the name is the current time in the pattern yyyyMMdd_HHmmss plus
        // .json, so two calls in the same second produce the same name.
        String fileName = OptNodeParamUtil.getStringParam(bizOptNode, transform, "fileName",
            DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss") + ".json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole JSON text is built in memory before being copied into the output buffer.
        out.write(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
        bizModel.putDataSet(bizOptNode.getId(), new FileDataSet(fileName, out.size(), out).getData());
        return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(data));
    }
}
