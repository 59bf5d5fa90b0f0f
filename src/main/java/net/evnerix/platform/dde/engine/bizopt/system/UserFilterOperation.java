/*
 * Filters users the same way as the unit variant, by passing the user lookup to
 * UnitFilterOperation.filterRows.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.service.UserInfoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按属性（params）查询用户，再保留 filters 中每个公式都为真的那些，与 FilterDataOperation 的公式相同
 */
@Service
public class UserFilterOperation implements BizOperation {
    @Autowired
    private UserInfoManager userInfoManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // Unlike the unit query, the user lookup receives only the params map, with no top unit
        // from the context.
        return UnitFilterOperation.filterRows(bizModel, bizOptNode, userInfoManager::listUsersByProperties);
    }
}
