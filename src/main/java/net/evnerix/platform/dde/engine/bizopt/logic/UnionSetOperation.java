/*
 * Concatenates two data sets read from the node's data and data2 parameters and stores the
 * combined result in the model under the node's id. unionTwoDataSet does the merge, and runOpt
 * reports whether anything was stored.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;

public class UnionSetOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Object dataSet = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        Object dataSet2 = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data2");
        Object destDs = unionTwoDataSet(dataSet,dataSet2);
        // The result is null only when both inputs are null; then nothing is stored and 0 is
        // returned.
        if(destDs==null) {
            return BizOptUtil.createResponseSuccessData(0);
        }
        bizModel.putDataSet(bizOptNode.getId(), destDs);
        return BizOptUtil.createResponseSuccessData(1);
    }

    private static Object unionTwoDataSet(Object mainDataSet, Object slaveDataSet){
        // When one side is null the other is returned as given, without conversion to a row list.
        if(mainDataSet == null){
            return slaveDataSet;
        } else if (slaveDataSet == null){
            return mainDataSet;
        }
        List<Map<String, Object>> mainData = DataSetOptUtil.objectToDataList(mainDataSet);
        List<Map<String, Object>> slaveData = DataSetOptUtil.objectToDataList(slaveDataSet);
        // Rows are appended main first, then slave, with no de-duplication, so rows in both sets
        // appear twice; inputs of 3 and 2 rows give 5.
        List<Map<String, Object>> resultData = new ArrayList<>(mainData.size()+slaveData.size());
        resultData.addAll(mainData);
        resultData.addAll(slaveData);
        return resultData;
    }
}
