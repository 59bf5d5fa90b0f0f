/*
 * Executes one flow script and persists its assignments; no variable is saved until execution has
 * finished, so a script that throws saves nothing.
 */
package net.evnerix.platform.workflow.service;

import java.util.LinkedHashMap;
import java.util.Map;

import net.evnerix.platform.workflow.commons.FlowOptParamOptions;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.utils.FlowVariableTranslate;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程脚本：用 Apache Commons JEXL（受限权限）运行，读到的变量来自流程变量，赋值的变量存为节点所在分支的流程变量，
 * 并作为结果返回。例如 "total = days * 8; level = total > 24 ? 'high' : 'low'"
 */
@Service("flowScriptRunTime")
public class FlowScriptRunTime {

    /**
     * One shared static engine; strict(false) makes unknown names and null operands yield null
     * instead of throwing, and sideEffectGlobal lets scripts assign to context variables.
     */
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.RESTRICTED)
        .features(new JexlFeatures().sideEffectGlobal(true)).strict(false).create();

    @Autowired
    private FlowInstManager flowInstManager;

    public Map<String, Object> runFlowScript(String script, FlowInstance flowInst, NodeInstance nodeInst,
                                             FlowVariableTranslate translate, FlowOptParamOptions options) {
        // Insertion-ordered, so variables are saved and returned in order of first assignment;
        // assigning the same name twice keeps its first position but stores the new value.
        Map<String, Object> assigned = new LinkedHashMap<>();
        ENGINE.createScript(script).execute(new JexlContext() {
            @Override
            public Object get(String name) {
                // A script's own assignments are read first; for example, after "days = 5" a later
                // read of days gives 5 even if the stored flow variable is 3.
                return assigned.containsKey(name) ? assigned.get(name) : translate.getVarValue(name);
            }

            @Override
            public void set(String name, Object value) {
                assigned.put(name, value);
            }

            @Override
            public boolean has(String name) {
                // Because every name reports as defined, each lookup goes to get, which falls back
                // to translate for names the script has not assigned.
                return true;
            }
        });
        assigned.forEach((name, value) ->
            flowInstManager.saveFlowNodeVariable(flowInst.getFlowInstId(), nodeInst.getRunToken(), name, value));
        return assigned;
    }
}
