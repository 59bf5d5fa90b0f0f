/*
 * Lists user-unit links as a flow step, either the units of one user or the users of one unit,
 * chosen by queryType. Each branch checks its own key parameter, throwing ObjectException with
 * code 701 when it is blank. The list is converted with DictionaryMapUtils for the context's top
 * unit before it is stored under the node id, and the success response carries the list size.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.centit.support.common.ObjectException;

import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.OrganizeManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("userUnitOperation")
public class UserUnitQueryOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UserUnitQueryOperation.class);
    @Autowired
    private OrganizeManager organizeManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform transform = new BizModelJSONTransform(bizModel);
        // A missing queryType becomes "unknown" and ends in the default branch's error response.
        String queryType = OptNodeParamUtil.getStringParam(bizOptNode, transform, "queryType", "unknown");
        String topUnit = dataOptContext.fetchTopUnit();
        List<UserUnit> userUnits;
        ResponseData data;
        switch (queryType) {
            case "userUnit":
                // userCode is read only in this branch, so a unitUser query does not need it.
                String userCode = OptNodeParamUtil.getStringParam(bizOptNode, transform, "userCode",null);
                if(StringUtils.isBlank(userCode)) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"}, dataOptContext.getLocale()));
                }
                // This lookup is limited to the context's top unit.
                userUnits = organizeManager.listUserUnits(topUnit,userCode);
                // The model receives the converted array, while the response count is taken from
                // the original list.
                bizModel.putDataSet(bizOptNode.getId(), DictionaryMapUtils.objectsToJSONArray(topUnit,userUnits));
                data = BizOptUtil.createResponseSuccessData(userUnits.size());
                break;

            case "unitUser":
                String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, transform, "unitCode",null);
                if(StringUtils.isBlank(unitCode)) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank", new Object[]{"unitCode"}, dataOptContext.getLocale()));
                }
                // Unlike the userUnit branch, this lookup is given no top unit; topUnit is used
                // only for the conversion below.
                userUnits = organizeManager.listUnitUsers(unitCode);
                bizModel.putDataSet(bizOptNode.getId(), DictionaryMapUtils.objectsToJSONArray(topUnit,userUnits));
                data = BizOptUtil.createResponseSuccessData(userUnits.size());
                break;

            // An unknown queryType is logged and answered with an error response, not an
            // exception.
            default:
                logger.error("Unknown operation type: {}", queryType);
                data = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_operation_type", new Object[]{queryType}, dataOptContext.getLocale()));
        }
        return data;
    }
}
