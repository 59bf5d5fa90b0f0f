/*
 * Loads the content of one or more stored files by id through FileManager, either as a preview or
 * in full, and stores the result under the node's id. Ids whose lookup returns null are skipped,
 * and if none load the node returns a 604 response. One loaded file is stored as a single
 * JSONObject and several are stored as a list, so later nodes see a different shape depending on
 * the count.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 功能描述：读取文件内容
 */
@Service("loadFileOperation")
public class LoadFileOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);

        // The "fileId" parameter is read as a list, so one node can load several files.
        List<String> files = OptNodeParamUtil.getStringListParam(bizOptNode, modelTransform, "fileId");
        if (files == null || files.isEmpty()) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"fileId"}, dataOptContext.getLocale()));
        }

        // Preview mode is off unless the parameter says otherwise.
        boolean isPreview = OptNodeParamUtil.getBooleanParam(bizOptNode, modelTransform, "isPreview", false);
        // The capacity is set to the number of ids, which is the most results the loop can add.
        List<JSONObject> fileInfos = new ArrayList<>(files.size());
        // The top unit is fetched once and passed to every file lookup.
        String topUnit = dataOptContext.fetchTopUnit();
        for (String fileId : files) {
            JSONObject fileInfo = isPreview ? fileManager.loadPreviewFileContent(topUnit, fileId) : fileManager.loadFileContent(topUnit, fileId);
            // Null results are dropped silently; for example, three ids of which one resolves
            // leave one entry.
            if (fileInfo != null) {
                fileInfos.add(fileInfo);
            }
        }
        // This check fires only when every id failed. Its message names "fileIds", unlike the
        // earlier "fileId".
        if (fileInfos.isEmpty()) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"fileIds"}, dataOptContext.getLocale()));
        }
        // A single result is stored unwrapped; two or more are stored as the list itself.
        if (fileInfos.size() == 1) {
            bizModel.putDataSet(bizOptNode.getId(), fileInfos.get(0));
        } else {
            bizModel.putDataSet(bizOptNode.getId(), fileInfos);
        }
        // The count reports files actually loaded, not ids requested; for example, 3 ids with 2
        // found gives 2.
        return BizOptUtil.createResponseSuccessData(fileInfos.size());
    }
}
