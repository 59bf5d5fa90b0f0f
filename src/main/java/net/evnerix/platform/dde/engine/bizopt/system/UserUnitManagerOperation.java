/*
 * Creates, updates or deletes the link between a user and an organisational unit as a flow step,
 * chosen by optType and driven by the node's userUnit object. Create and update bind the JSON to
 * UserUnit, stamp the context's top unit and acting user, pass it to OrganizeManager and store the
 * bound object under the node id. Delete needs only userUnitId and stores the raw input. A missing
 * userUnit or unknown optType returns an error response; a blank required field throws
 * ObjectException with code 701.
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
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.OrganizeManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("userUnitManagerOperation")
public class UserUnitManagerOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UserUnitManagerOperation.class);
    @Autowired
    private OrganizeManager organizeManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // A missing optType becomes "unknown" and falls to the default branch.
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "optType", "unknown");
        JSONObject userUnitJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, transform, "userUnit");
        // Checked before the switch, so this error wins over an unknown optType.
        if (userUnitJson == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"userUnit"}, dataOptContext.getLocale()));
        }
        String topUnit = dataOptContext.fetchTopUnit();
        ResponseData data;
        switch (optType) {
            case "create":
                UserUnit userUnit = JSON.to(UserUnit.class, userUnitJson);
                // Create needs both codes; userCode is checked first, so input missing both
                // reports userCode.
                if (StringUtils.isBlank(userUnit.getUserCode())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"}, dataOptContext.getLocale()));
                }
                if (StringUtils.isBlank(userUnit.getUnitCode())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"unitCode"}, dataOptContext.getLocale()));
                }
                // Top unit and last updator come from the context, overriding the input.
                userUnit.setTopUnit(topUnit);
                userUnit.setLastUpdator(dataOptContext.getCurrentUserCode());
                organizeManager.saveUserUnit(userUnit);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(userUnit));
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            case "update":
                // userUnit was declared in the create case and shares the switch's scope, so it
                // must be assigned here; wrapping cases in braces would need a new declaration.
                userUnit = JSON.to(UserUnit.class, userUnitJson);
                // Update locates the record by userUnitId, so the two codes are not required here.
                if (StringUtils.isBlank(userUnit.getUserUnitId())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userUnitId"}, dataOptContext.getLocale()));
                }
                // As in create, top unit and last updator come from the context, replacing any
                // values in the input.
                userUnit.setTopUnit(topUnit);
                userUnit.setLastUpdator(dataOptContext.getCurrentUserCode());
                organizeManager.updateUserUnit(userUnit);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(userUnit));
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            case "delete":
                // Delete reads only userUnitId from the JSON and never binds or stamps the object.
                String userUnitId = userUnitJson.getString("userUnitId");
                if (StringUtils.isBlank(userUnitId)) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userUnitId"}, dataOptContext.getLocale()));
                }
                organizeManager.deleteUserUnit(userUnitId);
                bizModel.putDataSet(bizOptNode.getId(), userUnitJson);
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            // An unknown optType is logged and answered with an error response, not an exception.
            default:
                logger.error("Unknown operation type: {}", optType);
                data = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_operation_type", new Object[]{optType}, dataOptContext.getLocale()));
        }
        return data;
    }
}
