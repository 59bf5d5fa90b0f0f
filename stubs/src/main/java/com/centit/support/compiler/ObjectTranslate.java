/*
 * Stand-in for com.centit.support.compiler.ObjectTranslate (outside library, not served by any
 * registry): a formula's variables read from one object (a map or a bean, dotted paths).
 */
package com.centit.support.compiler;

import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.json.JSONTransformDataSupport;

public class ObjectTranslate implements JSONTransformDataSupport {

    private final Object object;

    public ObjectTranslate(Object object) {
        this.object = object;
    }

    @Override
    public Object getVarValue(String labelName) {
        return ReflectionOpt.attainExpressionValue(object, labelName);
    }

    @Override
    public Object attainExpressionValue(String expression) {
        return VariableFormula.calculate(expression, this);
    }
}
