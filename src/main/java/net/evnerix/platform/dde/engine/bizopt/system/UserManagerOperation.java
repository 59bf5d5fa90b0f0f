/*
 * Runs one create, update or delete of a user account as a step of a business flow, chosen by the
 * node's optType parameter and fed by its userInfo object. Parameters are read through a
 * BizModelJSONTransform over the current model; the acting user and top unit come from the
 * DataOptContext. The written record goes back into the model as a data set keyed by the node id.
 * A missing userInfo or an unrecognised optType returns an error response, while a blank required
 * field throws ObjectException with code 701.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.UserInfoManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("userManagerOperation")
public class UserManagerOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UserManagerOperation.class);
    @Autowired
    private UserInfoManager userInfoManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // A node without optType falls back to "unknown", which matches no case and ends in the
        // default branch's error response.
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "optType", "unknown");
        JSONObject userInfoJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, transform, "userInfo");
        // This check runs before the switch, so an unknown optType with no userInfo reports the
        // missing userInfo, and it returns an error instead of throwing.
        if (userInfoJson == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new String[]{"userInfo"}, dataOptContext.getLocale()));
        }
        String topUnit = dataOptContext.fetchTopUnit();
        ResponseData data;
        switch (optType) {
            case "create":
                // Only create needs the unit link; checks run in order, so input lacking both
                // userUnit and userName reports userUnit first.
                JSONObject userUnitJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, transform, "userUnit");
                if (userUnitJson == null) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new String[]{"userUnit"}, dataOptContext.getLocale()));
                }
                UserInfo userInfo = JSON.to(UserInfo.class, userInfoJson);
                if(StringUtils.isBlank(userInfo.getUserName())){
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new String[]{"userName"}, dataOptContext.getLocale()));
                }
                UserUnit userUnit = JSON.to(UserUnit.class, userUnitJson);
                userUnit.setTopUnit(topUnit);
                if(StringUtils.isBlank(userUnit.getUnitCode())){
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new String[]{"unitCode"}, dataOptContext.getLocale()));
                }
                // The acting user overwrites creator and last updator on the user and last updator
                // on the link, whatever the input held.
                String currentUserCode = dataOptContext.getCurrentUserCode();
                userUnit.setLastUpdator(currentUserCode);
                userInfo.setCreator(currentUserCode);
                userInfo.setLastUpdator(currentUserCode);
                // The manager's returned object, not the input copy, is stored, so fields it fills
                // in appear in the data set.
                userInfo = userInfoManager.createUser(userInfo,userUnit);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(userInfo));
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            case "update":
                // userInfo was declared in the create case and shares the switch's scope, so it
                // must be assigned here before use; wrapping cases in braces would need a new
                // declaration.
                userInfo = JSON.to(UserInfo.class, userInfoJson);
                if(StringUtils.isBlank(userInfo.getUserCode())){
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new String[]{"userCode"}, dataOptContext.getLocale()));
                }
                userInfo.setLastUpdator(dataOptContext.getCurrentUserCode());
                userInfoManager.updateUserInfo(userInfo);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(userInfo));
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            case "delete":
                boolean force = OptNodeParamUtil.getBooleanParam(bizOptNode, transform, "force", false);
                // Delete reads userCode straight from the JSON without binding it to UserInfo, and
                // stores the raw input as the result.
                String userCode = userInfoJson.getString("userCode");
                if(StringUtils.isBlank(userCode)){
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new String[]{"userCode"}, dataOptContext.getLocale()));
                }
                // force defaults to false when the node leaves it unset.
                userInfoManager.deleteUser(topUnit,userCode,force);
                bizModel.putDataSet(bizOptNode.getId(), userInfoJson);
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            default:
                logger.error("Unknown operation type: {}", optType);
                data = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_operation_type", new String[]{optType}, dataOptContext.getLocale()));
        }
        return data;
    }
}
