/*
 * Masks selected fields of a target dataset and writes the result back to the same target. The
 * desensitizeFields parameter maps field names to masking rules. That map becomes one masking
 * operation, which is applied to a collection of records or to a single map. The response reports
 * the record count of the target.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.security.DesensitizeOptUtils;

import java.util.Collection;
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

public class DesensitizeOperation implements BizOperation {

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext)
            throws Exception {
        // parse param
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        LeftRightPair<String, Object> targetData = OptNodeParamUtil.getLeftValue(bizOptNode, varTrans, "targetData");
        // The target label is split into the pair setTargetData needs to write the data back to
        // where it was read from.
        LeftRightPair<String,String> targetId = ReflectionOpt.splitLabel(targetData.getLeft());
        Map<String,String> mapInfo = OptNodeParamUtil.getStringMapParam(bizOptNode, varTrans, "desensitizeFields");
        int count =0;
        Object data =  targetData.getRight();
        // Without a field map or with null data, nothing is masked and the count stays 0.
        if (mapInfo !=null && data !=null) {
            // The size is taken before masking, so it reflects records present, not records
            // changed.
            count = DataSetOptUtil.fetchDataSize(data);
            // Only collections and maps are masked and written back; other values are counted but
            // left untouched.
            if(data instanceof Collection<?> arrayData) {
                DesensitizeOptUtils.desensitize(arrayData, DesensitizeOptUtils.mapDesensitizeOpt(mapInfo));
                BizOptUtil.setTargetData(bizModel,targetId, data);
            } else if(data instanceof Map<?,?> mapData){
                DesensitizeOptUtils.desensitize(mapData, DesensitizeOptUtils.mapDesensitizeOpt(mapInfo));
                BizOptUtil.setTargetData(bizModel,targetId, mapData);
            }
        }
        return BizOptUtil.createResponseSuccessData(count);
    }
}
