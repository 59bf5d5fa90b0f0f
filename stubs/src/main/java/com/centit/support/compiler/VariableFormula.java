/*
 * Stand-in for com.centit.support.compiler.VariableFormula (outside library, not served by any
 * registry): evaluates a formula ("age >= 18 && unit == 'U01'") with Apache Commons JEXL. A name in
 * the formula is read from the given variables: a JSONTransformDataSupport, a map or a bean
 * (dotted paths); an unknown name is null. A function of the function map is called by its name,
 * f(a, b), with its arguments as an array.
 */
package com.centit.support.compiler;

import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.json.JSONTransformDataSupport;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

public class VariableFormula {

    /** JEXL's restricted permissions, and the JSON objects and the session's user and sign-in that flows read. */
    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).safe(true).silent(false)
        .permissions(JexlPermissions.RESTRICTED.compose("com.alibaba.fastjson2.*", "net.evnerix.platform.system.po.*",
            "com.centit.support.compiler.*")).cache(256).create();

    private String formula;
    private Object trans;
    private Map<String, Function<Object[], Object>> extendFuncMap;

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /** Where the formula's names are read from. */
    public void setTrans(Object trans) {
        this.trans = trans;
    }

    public void setExtendFuncMap(Map<String, Function<Object[], Object>> extendFuncMap) {
        this.extendFuncMap = extendFuncMap;
    }

    public Object calcFormula() {
        return calculate(formula, trans, extendFuncMap);
    }

    /** A function as JEXL calls it: a value with a call method. */
    public record Call(Function<Object[], Object> function) {
        public Object call(Object... args) {
            return function.apply(args);
        }
    }

    /** 0 when the formula parses, else the column where parsing failed (-1 when it is not known). */
    public static Integer checkFormula(String formula) {
        try {
            ENGINE.createExpression(formula);
            return 0;
        } catch (JexlException e) {
            return e.getInfo() == null ? -1 : e.getInfo().getColumn();
        }
    }

    public static Object calculate(String formula, Object variables) {
        return calculate(formula, variables, Collections.emptyMap());
    }

    /** The functions are called in the formula by their names. */
    public static Object calculate(String formula, Object variables, Map<String, Function<Object[], Object>> funcs) {
        JexlContext context = new JexlContext() {
            @Override
            public Object get(String name) {
                if (funcs != null && funcs.containsKey(name)) {
                    return new Call(funcs.get(name));
                }
                if (variables instanceof JSONTransformDataSupport dataSupport) {
                    return dataSupport.getVarValue(name);
                }
                return ReflectionOpt.attainExpressionValue(variables, name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("formula variables are read-only");
            }

            @Override
            public boolean has(String name) {
                return true;
            }
        };
        return ENGINE.createExpression(formula).evaluate(context);
    }
}
