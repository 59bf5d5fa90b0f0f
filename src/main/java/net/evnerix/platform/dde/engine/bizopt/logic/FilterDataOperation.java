/*
 * Keeps only the rows of a data set for which every configured formula evaluates to true. runOpt
 * resolves the "data" and "filters" node parameters through a BizModelJSONTransform and passes
 * them to filterDateSet. It then stores the filtered list under the node id and reports its row
 * count. filterDateSet is public and static, so it can run on any data set without a node.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.compiler.VariableFormula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataRowVariableTranslate;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

public class FilterDataOperation implements BizOperation {
    /**
     * 过滤数据集
     *
     * 使用场景
     *   根据过滤公式，过滤出满足全部公式的数据行。
     *
     * @param bizOptNode   节点信息
     *                         params：节点参数，里面有数据内容
     *                     data：数据集
     *                     filters: 过滤公式
     * @param bizModel 业务模型数据
     * @return 业务数据结果
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // 将 Model 数据转换为 JSON 结构数据
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Object data = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        // Each entry of the "filters" array is cast to a JSONObject and its "filter" string is
        // read, so an entry of any other type throws ClassCastException here.
        List<String> formula = CollectionsOpt.mapCollectionToList(OptNodeParamUtil.getArrayParam(bizOptNode, varTrans, "filters"),
            item -> ((JSONObject) item).getString("filter"), true);
        int count = 0;
        // If the data or the formula list is missing, nothing is stored under the node id, and the
        // call still succeeds with a count of 0.
        if(formula != null && data != null) {
            Object destDs = filterDateSet(varTrans, data, formula);
            count = DataSetOptUtil.fetchDataSize(destDs);
            bizModel.putDataSet(bizOptNode.getId(), destDs);
        }

        return BizOptUtil.createResponseSuccessData(count);
    }

    public static Object filterDateSet(BizModelJSONTransform varTrans, Object argData, List<String> formulas){
        List<Map<String, Object>> data = DataSetOptUtil.objectToDataList(argData);
        int rowCount = data.size();
        int rowIndex = 0;
        // The output can never hold more rows than the input, so this is only a capacity hint.
        List<Map<String, Object>> newData = new ArrayList<>(rowCount + 1);
        for(Map<String, Object> obj : data){
            boolean canAdd = true;
            for(String formula : formulas){
                // Formulas are ANDed: the first one that does not come out true stops the inner
                // loop and drops the row. With an empty formula list, every row is kept.
                if(!BooleanBaseOpt.castObjectToBoolean(
                        VariableFormula.calculate(formula, new DataRowVariableTranslate(varTrans, obj, rowIndex, rowCount)
                                , DataSetOptUtil.extendFuncs),false)){
                    canAdd = false;
                    break;
                }
            }
            // The index counts every source row, kept or not, so a formula sees a row's position
            // in the input. For example, the third input row has index 2 even if the first row was
            // dropped.
            rowIndex++;
            if(canAdd)
                newData.add(obj);
        }

        return newData;
    }
}
