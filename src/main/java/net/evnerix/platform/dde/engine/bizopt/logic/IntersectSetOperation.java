/*
 * Finds the rows that two data sets share on mapped key fields, using a sort-and-merge walk. Each
 * list is sorted by its own key fields, and then two cursors advance together, emitting a row
 * whenever the keys compare equal. A matched row holds the main row's fields and, if requested,
 * the secondary row's fields as well. runOpt reads the parameters and requires a key mapping, and
 * intersectTwoDataSet, which is public and static, does the matching.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.common.ObjectException;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;

public class IntersectSetOperation implements BizOperation {
    /**
     * 求两个数据集按主键匹配的交集
     *
     * 参数：
     *   data: 主数据，params中有数据内容
     *   data2: 从数据，params中有数据内容
     *   unionData: 是否合并从数据的字段 bool
     *   primaryKeyMap: 主键字段对应关系，key、value分别对应data和data2的主键
     *
     * @param bizOptNode   节点信息
     *                         params：节点参数，里面有数据内容
     *                     data：主数据
     *                     data2：从数据
     *                     unionData：是否合并从数据的字段
     *                     primaryKeyMap: 主键字段对应关系，key、value分别对应data和data2的主键
     * @param bizModel 业务模型数据
     * @return 业务数据结果
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        //将 Model 数据转换为 JSON 结构数据
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Map<String, String> primaryKeyMap = OptNodeParamUtil.getStringMapParam(bizOptNode, varTrans, "primaryKeyMap");
        // Without a key mapping, the operation stops with an ObjectException carrying code 614
        // instead of returning a failed response.
        if(primaryKeyMap == null || primaryKeyMap.isEmpty()){
            throw new ObjectException(614, I18nSupport.getMessage(
                    "dde.614.pk_field_mapping_required", dataOptContext.getLocale()));
        }

        Object mainDataSet = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        Object slaveDataSet = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data2");
        boolean unionData = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "unionData", false);

        // Each entry maps a main-set field name to a secondary-set field name, and the same entry
        // list drives both the sorting split and the row comparison.
        Object dataSet = intersectTwoDataSet(mainDataSet, slaveDataSet, new ArrayList<>(primaryKeyMap.entrySet()), unionData);
        // The result is null only when an input is null; an empty intersection is still stored, so
        // the response reports 1 for "stored", not the number of rows.
        if(dataSet != null){
            bizModel.putDataSet(bizOptNode.getId(), dataSet);
            return BizOptUtil.createResponseSuccessData(1);
        }

        return BizOptUtil.createResponseSuccessData(0);
    }

    // 求两个数据集的交集
    public static Object intersectTwoDataSet(Object mainDataSet, Object slaveDataSet,
                                             List<Map.Entry<String, String>> primaryFields, boolean unionData){
        if(mainDataSet == null)
            return null;
        if(slaveDataSet == null)
            return null;

        List<Map<String, Object>> mainData = CollectionsOpt.cloneList(
                DataSetOptUtil.objectToDataList(mainDataSet));
        List<Map<String, Object>> slaveData = CollectionsOpt.cloneList(
                DataSetOptUtil.objectToDataList(slaveDataSet));

        List<String> mainFields = new ArrayList<>();
        List<String> slaveFields = new ArrayList<>();
        DataSetOptUtil.splitMainAndSlave(primaryFields, mainFields, slaveFields);

        // Both lists are sorted ascending on their keys because the merge below only finds every
        // match when both sides are ordered the same way that compareTwoRowWithMap compares them.
        DataSetOptUtil.sortByFields(mainData, mainFields, true);
        DataSetOptUtil.sortByFields(slaveData, slaveFields, true);

        int i = 0, j = 0;
        List<Map<String, Object>> newData = new ArrayList<>();

        // With main keys 1,2,2,4 and secondary keys 2,3,4: 1<2 moves i; 2=2 matches and moves
        // both; 2<3 moves i; 4>3 moves j; 4=4 matches. That gives two rows, because each secondary
        // row pairs with at most one main row.
        while(i < mainData.size() && j < slaveData.size()) {
            int nc =DataSetOptUtil.compareTwoRowWithMap(mainData.get(i), slaveData.get(j), primaryFields, true);
            if(nc == 0) {
                Map<String, Object> newRow = new HashMap<>();
                // The secondary row is copied first, so when both rows have a field with the same
                // name, the main row's value overwrites it.
                if(unionData) {
                    newRow.putAll(slaveData.get(j));
                }
                newRow.putAll(mainData.get(i));

                // A merged row can be empty only if the main row is empty and the secondary row is
                // empty or was not merged.
                if(!newRow.isEmpty())
                    newData.add(newRow);
                i ++;
                j ++;
            }else if(nc < 0) {
                i ++;
            }else {
                j ++;
            }
        }

        return newData;
    }
}
