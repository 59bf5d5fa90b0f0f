/*
 * Merges the visible flow variables and the option variables into one map in the constructor.
 * After that, every lookup reads this map first and falls back to a property of the flow instance.
 * attainExpressionValue hands an expression to VariableFormula with this object as the resolver,
 * so every name in the formula is resolved through getVarValue.
 */
package net.evnerix.platform.workflow.service.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.compiler.VariableFormula;
import com.centit.support.json.JSONTransformDataSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowVariable;

/**
 * 流程公式和脚本中的变量：先取操作参数中的变量，再取节点所在分支的流程变量（令牌由长到短直到 T），
 * 最后取流程实例的属性（flowOptId、unitCode 等）
 */
public class FlowVariableTranslate implements JSONTransformDataSupport {

    /**
     * Filled only in the constructor. A later put for the same name replaces the earlier value.
     */
    private final Map<String, Object> variables = new HashMap<>();

    private final FlowInstance flowInstance;

    public FlowVariableTranslate(FlowInstance flowInstance, String runToken, List<FlowVariable> flowVariables,
                                 Map<String, Object> optionVariables) {
        this.flowInstance = flowInstance;
        // 令牌短的先放，同名时分支自己的变量覆盖上级的
        flowVariables.stream().filter(v -> runToken == null || runToken.equals(v.getRunToken())
                || runToken.startsWith(v.getRunToken() + "."))
            .sorted((a, b) -> a.getRunToken().length() - b.getRunToken().length())
            .forEach(v -> variables.put(v.getVarName(), FlowVariable.FLOW_VARIABLE_TYPE_COLLECTION.equals(v.getVarType())
                ? JSON.parseArray(v.getVarValue(), String.class) : v.getVarValue()));
        // Option variables go in last, so they override any flow variable with the same name.
        if (optionVariables != null) {
            variables.putAll(optionVariables);
        }
    }

    @Override
    public Object getVarValue(String labelName) {
        // containsKey is used, so a name stored with a null value still hides the instance
        // property of that name.
        if (variables.containsKey(labelName)) {
            return variables.get(labelName);
        }
        // The instance is converted to JSON on every fallback lookup, and an unknown name gives
        // null.
        return JSONObject.from(flowInstance).get(labelName);
    }

    @Override
    public Object attainExpressionValue(String expression) {
        return VariableFormula.calculate(expression, this);
    }
}
