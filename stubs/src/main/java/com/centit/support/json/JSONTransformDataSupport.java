/*
 * Stand-in for com.centit.support.json.JSONTransformDataSupport (outside library, not served by any
 * registry): where JSONTransformer and the flow nodes read variables from.
 */
package com.centit.support.json;

public interface JSONTransformDataSupport {

    /** The value of one variable, a dotted path such as "node1.userName". */
    Object getVarValue(String labelName);

    /** The value of an expression over the variables, such as "node1.age > 18". */
    Object attainExpressionValue(String expression);
}
