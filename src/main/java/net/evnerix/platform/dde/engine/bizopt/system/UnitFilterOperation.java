/*
 * Lists units of the current top unit that match the node's params and keeps those that pass every
 * filter formula. The static filterRows is also used by the user variant. It takes a query
 * function, so both variants share parameter reading, filtering and storage of the result.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.FilterDataOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.service.OrganizeManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按属性（params）查询租户中的机构，再保留 filters 中每个公式都为真的那些，与 FilterDataOperation 的公式相同
 */
@Service
public class UnitFilterOperation implements BizOperation {
    @Autowired
    private OrganizeManager organizeManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // The top unit is read from the context when the query runs, and the node's params are
        // handed to the organisation lookup.
        return filterRows(bizModel, bizOptNode, params -> organizeManager.listUnitInfosByParams(dataOptContext.fetchTopUnit(), params));
    }

    /**
     * 按节点的 params 取数据，保留 filters 中每个公式都为真的行，存为节点数据
     */
    static ResponseData filterRows(BizModel bizModel, OptNode bizOptNode, Function<Map<String, Object>, Object> rows) {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Map<String, Object> params = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "params");
        // Each filters item must be a JSON object whose filter string is the formula; a non-object
        // item fails with a ClassCastException.
        List<String> formulas = CollectionsOpt.mapCollectionToList(OptNodeParamUtil.getArrayParam(bizOptNode, varTrans, "filters"),
            item -> ((JSONObject) item).getString("filter"), true);
        // A missing params map is replaced by an empty one, so the query function always receives
        // a map.
        Object data = FilterDataOperation.filterDateSet(varTrans, rows.apply(params == null ? new HashMap<>() : params), formulas);
        bizModel.putDataSet(bizOptNode.getId(), data);
        return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(data));
    }
}
