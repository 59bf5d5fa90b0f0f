/*
 * Stand-in for com.centit.support.json.JSONTransformer (outside library, not served by any
 * registry): fills a JSON template from variables. Objects and arrays are copied with each value
 * filled; a string that is one "${expression}" takes the expression's value, and "${...}" parts
 * inside a longer string are replaced by their text. Other values are kept as they are.
 */
package com.centit.support.json;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.compiler.VariableFormula;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class JSONTransformer {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    public static Object transformer(Object template, JSONTransformDataSupport dataSupport) {
        if (template instanceof Map<?, ?> map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put(String.valueOf(entry.getKey()), transformer(entry.getValue(), dataSupport));
            }
            return json;
        }
        if (template instanceof Collection<?> list) {
            JSONArray array = new JSONArray();
            for (Object item : list) {
                array.add(transformer(item, dataSupport));
            }
            return array;
        }
        if (template instanceof String text) {
            Matcher matcher = PLACEHOLDER.matcher(text);
            if (matcher.matches()) {
                return dataSupport.attainExpressionValue(matcher.group(1));
            }
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(
                    StringBaseOpt.castObjectToString(dataSupport.attainExpressionValue(matcher.group(1)), "")));
            }
            matcher.appendTail(result);
            return result.toString();
        }
        return template;
    }

    /** Fills the template from a plain object (map or bean); variables are its dotted property paths. */
    public static Object transformer(Object template, Object data) {
        return transformer(template, new JSONTransformDataSupport() {
            @Override
            public Object getVarValue(String labelName) {
                return ReflectionOpt.attainExpressionValue(data, labelName);
            }

            @Override
            public Object attainExpressionValue(String expression) {
                return VariableFormula.calculate(expression, this);
            }
        });
    }
}
