/*
 * Grants every listed user access to every listed file through the FileManager, recording the
 * current user as the grantor. It returns the number of grant calls made.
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

@Service("authFileAccessOperation")
public class AuthFileAccessOperation implements BizOperation {

    @Autowired
    private FileManager fileManager;
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        List<String> users = OptNodeParamUtil.getStringListParam(bizOptNode, varTrans, "userCode");
        List<String> files = OptNodeParamUtil.getStringListParam(bizOptNode, varTrans, "fileId");

        // A null or empty list on either side returns error 604 with an empty result, so no grants
        // are attempted.
        if(users == null || files == null || users.isEmpty() || files.isEmpty()){
            return BizOptUtil.createResponseData(0, 1,
                        604,
                        messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"userCode or file"}, dataOptContext.getLocale()));
        }
        String author = dataOptContext.getCurrentUserCode();
        // When the node gives no "autoDesc", a fixed default description is passed with each
        // grant.
        String autoDesc = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "autoDesc", "业务端授权");

        // This is a full cross product: two users and three files make six authFileAccess calls.
        for(String user: users) {
            for (String fileId : files) {
                fileManager.authFileAccess(fileId, user, author, autoDesc);
            }
        }
        // The count is the number of calls made, not the number of distinct grants, so duplicate
        // entries in either list are counted again.
        return BizOptUtil.createResponseSuccessData(users.size() * files.size());
    }
}
