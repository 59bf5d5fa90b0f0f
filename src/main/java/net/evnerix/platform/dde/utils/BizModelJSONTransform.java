/*
 * Resolves variable names used in node formulas against a BizModel. The first dotted segment picks
 * a root object, and the rest of the name is read from that root as a property path. Formulas are
 * evaluated with this object as their variable source.
 */
package net.evnerix.platform.dde.utils;

import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.compiler.VariableFormula;
import com.centit.support.json.JSONTransformDataSupport;

import net.evnerix.platform.dde.model.BizModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 节点参数中的变量：首段是节点 id 时取该节点的数据，否则取调用栈数据（__request_params 等），
 * __topUnit 为接口所属租户；后面各段是属性路径，如 node1.userName
 */
public class BizModelJSONTransform implements JSONTransformDataSupport {

    private final BizModel bizModel;

    public BizModelJSONTransform(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    @Override
    public Object getVarValue(String labelName) {
        if ("__topUnit".equals(labelName)) {
            return bizModel.fetchTopUnit();
        }
        String first = StringUtils.substringBefore(labelName, ".");
        // Business data wins over stack data of the same name. For example, "node1.userName" reads
        // userName from dataset node1 whenever node1 is a key of the business data.
        Object root = bizModel.getBizData().containsKey(first) ? bizModel.getDataSet(first) : bizModel.getStackData(first);
        // A name without a dot returns the root object itself.
        return first.equals(labelName) ? root :
            ReflectionOpt.attainExpressionValue(root, StringUtils.substringAfter(labelName, "."));
    }

    @Override
    public Object attainExpressionValue(String expression) {
        return VariableFormula.calculate(expression, this);
    }
}
