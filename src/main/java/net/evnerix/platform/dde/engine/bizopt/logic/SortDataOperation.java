/*
 * Sorts a data set by a configured list of fields. The field list, the nullAsFist flag and the
 * data come from the node's parameters. The data is turned into a list of row maps, sorted in
 * place and stored in the model under the node's id.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.common.ObjectException;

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

public class SortDataOperation implements BizOperation {
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        List<String> sortBy = OptNodeParamUtil.getStringListParam(bizOptNode, varTrans, "sortBy");
        // A null or empty field list fails the node with error 614, checked before the data is
        // read.
        if(sortBy == null || sortBy.isEmpty()){
            throw new ObjectException(614,
                I18nSupport.getMessage("dde.614.sort_field_config_error",
                    dataOptContext.getLocale(), new Object[0]));
        }
        // Defaults to true when the parameter is absent and is passed unchanged to the field sort.
        boolean nullAsFist =  OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans,"nullAsFist",true);
        Object data = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        // Missing data stores nothing and reports 0, while a sorted result reports 1.
        if(data==null) {
            return BizOptUtil.createResponseSuccessData(0);
        }

        List<Map<String, Object>> destDs = DataSetOptUtil.objectToDataList(data);
        DataSetOptUtil.sortByFields(destDs, sortBy, nullAsFist);
        //存入数据结果
        bizModel.putDataSet(bizOptNode.getId(), destDs);
        return BizOptUtil.createResponseSuccessData(1);
    }
}
