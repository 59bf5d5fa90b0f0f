/*
 * Creates, updates or deletes an organisation unit through OrganizeManager according to the node's
 * optType, taking the unit's fields from the node's unitInfo JSON parameter. unitInfo is checked
 * before the type, so it is required for every call, including unknown types. Each successful
 * action stores a record under the node's id in the business model for later nodes and returns a
 * success payload of 1. A missing required unit field raises an ObjectException, while a missing
 * unitInfo or an unknown type comes back as an error response.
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
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.service.OrganizeManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 机构信息操作实现
 *
 * 处理机构的创建、更新、删除操作
 *
 * optType:
 *  - create: 创建机构
 *  - update: 更新机构
 *  - delete: 删除机构
 */
@Service("unitManagerOperation")
public class UnitManagerOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(UnitManagerOperation.class);


    @Autowired
    private OrganizeManager organizeManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        // 获取操作类型
        String optType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "optType", "unknown");
        JSONObject unitInfoJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, varTrans, "unitInfo");
        if(unitInfoJson == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"unitInfo"}, dataOptContext.getLocale()));
        }

        // The top unit comes from the operation context and is applied only on create, overwriting
        // any topUnit given in the JSON.
        String topUnit = dataOptContext.fetchTopUnit();
        // 根据操作类型执行不同的处理
        ResponseData result;
        // optType defaults to "unknown", which falls to the default branch and gets a 701 error
        // response.
        switch (optType) {
            case "create":
                // 创建机构
                UnitInfo unitInfo = JSON.to(UnitInfo.class, unitInfoJson);
                // A blank unit name aborts creation by throwing, so the error propagates out of
                // runOpt instead of being returned as a ResponseData.
                if(StringUtils.isBlank(unitInfo.getUnitName())) {
                    throw new ObjectException(701,
                            messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"unitName"}, dataOptContext.getLocale()));
                }
                unitInfo.setTopUnit(topUnit);
                organizeManager.saveUnit(unitInfo);
                // The unit object is serialized after saveUnit returns and stored under the node
                // id, so later nodes read this record.
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(unitInfo));
                result = BizOptUtil.createResponseSuccessData(1);
                break;
            case "update":
                // 更新机构信息
                unitInfo = JSON.to(UnitInfo.class, unitInfoJson);
                // Update needs a non-blank unitCode to identify the unit; the rest of the object
                // is passed whole to updateUnit.
                if(StringUtils.isBlank(unitInfo.getUnitCode())) {
                    throw new ObjectException(701,
                        messageSource.getMessage("error.701.field_is_blank",
                        new Object[]{"unitCode"}, dataOptContext.getLocale()));
                }
                organizeManager.updateUnit(unitInfo);
                bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(unitInfo));
                result = BizOptUtil.createResponseSuccessData(1);
                break;
            case "delete":
                // 删除机构
                String unitCode = unitInfoJson.getString("unitCode");
                // Delete reads only unitCode from the JSON, and any other fields are ignored.
                if(StringUtils.isBlank(unitCode)) {
                    throw new ObjectException(701,messageSource.getMessage("error.701.field_is_blank",
                        new Object[]{"unitCode"}, dataOptContext.getLocale()));
                }
                organizeManager.deleteUnit(unitCode);
                // No unit object is built for delete, so the incoming JSON itself is stored as the
                // node's result.
                bizModel.putDataSet(bizOptNode.getId(), unitInfoJson);
                // 返回成功结果
                result = BizOptUtil.createResponseSuccessData(1);
                break;

            default:
                // 处理未知操作类型
                logger.error("Unknown operation type: {}", optType);
                result = ResponseData.makeErrorMessage(701,
                messageSource.getMessage("error.703.invalid_operation_type",
                        new Object[]{optType}, dataOptContext.getLocale()));
        }

        return result;
    }
}
