/*
 * Lists the roles held by one user as a flow step and stores them in the model under the node id.
 * queryType picks the scope: the whole top unit, or only the application of the API being run.
 * userCode is required for every query type and a blank one throws ObjectException with code 701.
 * The success response carries the number of rows found.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.ObjectException;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.service.RolePowerManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("userRoleOperation")
public class UserRoleQueryOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UserRoleQueryOperation.class);
    @Autowired
    private RolePowerManager rolePowerManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // With no queryType set the query defaults to the top-unit scope, so the default branch is
        // reached only for an explicit unrecognised value.
        String queryType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "queryType", "topUnit");
        String topUnit = dataOptContext.fetchTopUnit();
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode, transform, "userCode",null);
        // Checked before the switch, so even an unknown queryType with a blank userCode throws
        // rather than returning the type error.
        if(StringUtils.isBlank(userCode)) {
            throw new ObjectException(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"}, dataOptContext.getLocale()));
        }
        JSONArray userRoles;
        ResponseData data;
        switch (queryType){
            case "topUnit":
                // A null application id asks for the user's roles across the top unit.
                userRoles = rolePowerManager.listUserRoleInfoByUser(topUnit,null,userCode);
                bizModel.putDataSet(bizOptNode.getId(), userRoles);
                // The count comes from DataSetOptUtil.fetchDataSize on the returned array.
                data = BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(userRoles));
                break;
            case "application":
                // The application id comes from the API info on the context, narrowing the same
                // lookup to that application.
                userRoles = rolePowerManager.listUserRoleInfoByUser(topUnit,dataOptContext.getOptApiInfo().getApplicationId(),userCode);
                bizModel.putDataSet(bizOptNode.getId(), userRoles);
                data = BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(userRoles));
                break;
            default:
                logger.error("Unknown operation type: {}", queryType);
                data = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_operation_type", new Object[]{queryType}, dataOptContext.getLocale()));
        }
        return data;
    }
}
