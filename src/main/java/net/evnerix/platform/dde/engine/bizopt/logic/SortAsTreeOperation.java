/*
 * Reorders a data set into tree order in place. The parent and child expressions and the data are
 * read from the node's parameters against the business model. The data becomes a list of row maps,
 * is sorted with a parent-matching predicate, and is stored in the model under the node's id.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.GeneralAlgorithm;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.VariableFormula;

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

import org.apache.commons.lang3.StringUtils;

public class SortAsTreeOperation implements BizOperation {
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String parentExpress = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "parentExpress",null);
        String childExpress = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "childExpress",null);

        // Both expressions are required, so a blank one fails the node with error 614 before any
        // data is read.
        if(StringUtils.isBlank(parentExpress) || StringUtils.isBlank(childExpress)) {
            throw new ObjectException(614,
                I18nSupport.getMessage("dde.614.parent_child_expr_config_error", dataOptContext.getLocale(), new Object[0]));
        }

        Object data = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        // Missing data is not an error: nothing is stored and the response carries 0, while a
        // stored result reports 1.
        if(data==null) {
            return BizOptUtil.createResponseSuccessData(0);
        }

        List<Map<String, Object>> destDs = DataSetOptUtil.objectToDataList(data);
        // A row counts as the parent of another when parentExpress evaluated on it equals
        // childExpress evaluated on the other; with parentExpress "id" and childExpress
        // "parentId", a row with id 7 is the parent of a row with parentId 7.
        CollectionsOpt.sortAsTree(destDs, (parentRow, childRow)-> GeneralAlgorithm.equals(VariableFormula.calculate(parentExpress, parentRow),
            VariableFormula.calculate(childExpress, childRow), false));

        //存入数据结果
        bizModel.putDataSet(bizOptNode.getId(), destDs);
        return BizOptUtil.createResponseSuccessData(1);
    }
}
