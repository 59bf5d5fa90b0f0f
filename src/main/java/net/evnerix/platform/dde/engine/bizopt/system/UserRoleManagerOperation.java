/*
 * Links or unlinks a user and a role as a flow step, chosen by optType and driven by the node's
 * userRole object. Create binds the JSON to UserRole, stamps the acting user as creator and the
 * context's top unit, saves it through RolePowerManager and stores the saved object under the node
 * id. Delete needs only userCode and roleCode and stores the raw input. A missing userRole or an
 * unknown optType returns an error response; a blank code in a known operation throws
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
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.service.RolePowerManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("userRoleManagerOperation")
public class UserRoleManagerOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UserRoleManagerOperation.class);
    @Autowired
    private RolePowerManager rolePowerManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // Without optType the value is "unknown", which lands in the default branch.
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "optType", "unknown");
        JSONObject userRoleJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, transform, "userRole");
        // Checked before the switch, so this error wins over an unknown optType.
        if (userRoleJson == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"userRole"}, dataOptContext.getLocale()));
        }
        String topUnit = dataOptContext.fetchTopUnit();
        ResponseData data;
        switch (optType) {
            case "create":
                UserRole userRole = JSON.to(UserRole.class, userRoleJson);
                // userCode is checked before roleCode, so input missing both reports userCode.
                if (StringUtils.isBlank(userRole.getUserCode())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"}, dataOptContext.getLocale()));
                }
                if (StringUtils.isBlank(userRole.getRoleCode())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"roleCode"}, dataOptContext.getLocale()));
                }
                // Creator and top unit come from the context, replacing any values in the input.
                userRole.setCreator(dataOptContext.getCurrentUserCode());
                userRole.setTopUnit(topUnit);
                rolePowerManager.saveUserRole(userRole);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(userRole));
                data = BizOptUtil.createResponseSuccessData(1);
                break;
            case "delete":
                // Codes are read straight from the JSON, so delete never binds the object to
                // UserRole and ignores any other fields.
                String userCode = userRoleJson.getString("userCode");
                String roleCode = userRoleJson.getString("roleCode");
                if (StringUtils.isBlank(userCode)) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"}, dataOptContext.getLocale()));
                }
                if (StringUtils.isBlank(roleCode)) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"roleCode"}, dataOptContext.getLocale()));
                }
                // Unlike create, delete passes no top unit; the pair of codes alone names the
                // link.
                rolePowerManager.deleteUserRole(userCode, roleCode);
                bizModel.putDataSet(bizOptNode.getId(), userRoleJson);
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
