/*
 * Issues the next serial number for a code category and owner through OptFlowNoInfoManager and
 * stores it as this node's data. A blank category stops the node with a localized 701 error
 * instead.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.foundation.service.OptFlowNoInfoManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 取下一个流水号：所属对象 ownerCode（默认为接口所属租户）下编码类别 codeCode 的流水号
 */
@Service
public class SerialNumberOperation implements BizOperation {
    @Autowired
    private OptFlowNoInfoManager optFlowNoInfoManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String codeCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "codeCode", null);
        // Blank covers null, empty and whitespace-only values, so codeCode must resolve to visible
        // text before any number is assigned.
        if (StringUtils.isBlank(codeCode)) {
            return BizOptUtil.createResponseData(0, 1, 701,
                messageSource.getMessage("error.701.field_is_blank", new Object[]{"codeCode"}, dataOptContext.getLocale()));
        }
        // The owner falls back to the top unit of the current context. The pair of owner and
        // codeCode is what gets passed to assignNextLsh.
        String ownerCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "ownerCode", dataOptContext.fetchTopUnit());
        bizModel.putDataSet(bizOptNode.getId(), optFlowNoInfoManager.assignNextLsh(ownerCode, codeCode));
        return BizOptUtil.createResponseSuccessData(1);
    }
}
