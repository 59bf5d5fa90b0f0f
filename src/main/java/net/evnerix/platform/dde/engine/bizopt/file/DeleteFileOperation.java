/*
 * Deletes each file whose id is listed in the node's "fileId" parameter from the library of the
 * calling application, and returns how many deletions were requested.
 */
package net.evnerix.platform.dde.engine.bizopt.file;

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

@Service("deleteFileOperation")
public class DeleteFileOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {

        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        List<String> files = OptNodeParamUtil.getStringListParam(bizOptNode, varTrans, "fileId");
        // A null or empty id list returns error 604 with an empty result, so no delete call is
        // made.
        if(files == null || files.isEmpty()){
            return BizOptUtil.createResponseData(0, 1,
                    604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"fileId"}, dataOptContext.getLocale()));
        }
        // The application id of the API being run serves as the library id for every deletion.
        String  libraryId = dataOptContext.getOptApiInfo().getApplicationId();
        for(String fileId : files) {
            fileManager.deleteFile(libraryId, fileId);
        }
        // This reports the number of ids processed, duplicates included, rather than a count
        // confirmed by the FileManager.
        return BizOptUtil.createResponseSuccessData(files.size());
    }
}
