/*
 * Builds a nested tree from a flat data set. The parent and child expressions, the name of the
 * children field and the data are read from the node's parameters. Rows are linked by a
 * parent-matching predicate, and the tree is stored as a JSON array under the node's id.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.GeneralAlgorithm;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.VariableFormula;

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

/**
 * 将一个数据集根据父子映射关系进行组织成树形结构
 */
public class ToTreeOperation implements BizOperation {
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String parentExpress = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "parentExpress",null);
        String childExpress = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "childExpress",null);
        // Names the key under which each row's children are placed, and defaults to "children"
        // when the parameter is not set.
        String childrenFiled = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "childrenFiled", "children");

        // Blank parent or child expressions fail with error 614 even when no data would be
        // processed.
        if(StringUtils.isBlank(parentExpress) || StringUtils.isBlank(childExpress)) {
            throw new ObjectException(614,
                I18nSupport.getMessage("dde.614.parent_child_expr_config_error", dataOptContext.getLocale(), new Object[0]));
        }

        Object data = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        // With no data nothing is stored and the response carries 0.
        if(data==null) {
            return BizOptUtil.createResponseSuccessData(0);
        }

        // The stored result is the returned JSON array, not the converted row list. A row is the
        // parent of another when parentExpress on it equals childExpress on the other, so id 3
        // matches parentId 3.
        JSONArray treeJSON = CollectionsOpt.sortAsTreeAndToJSON2(DataSetOptUtil.objectToDataList(data),
            (parentRow, childRow)-> GeneralAlgorithm.equals(VariableFormula.calculate(parentExpress, parentRow),
            VariableFormula.calculate(childExpress, childRow), false),
            childrenFiled
        );

        //存入数据结果
        bizModel.putDataSet(bizOptNode.getId(), treeJSON);
        return BizOptUtil.createResponseSuccessData(1);
    }
}
