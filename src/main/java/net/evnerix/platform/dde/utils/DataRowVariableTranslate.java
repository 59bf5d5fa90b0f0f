/*
 * Supplies formula variables for one row of a dataset. It checks the row index and row count
 * first, then the row's own fields, and hands anything else to the wrapped BizModelJSONTransform.
 */
package net.evnerix.platform.dde.utils;

import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.json.JSONTransformDataSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 对数据集的一行计算公式时的变量：__row_index、__row_count，行中的字段，其余按业务模型取值
 */
public class DataRowVariableTranslate implements JSONTransformDataSupport {

    private final BizModelJSONTransform modelTranslate;
    private final Map<String, Object> row;
    /**
     * Row position and total are fixed at construction, so each row needs its own translator.
     */
    private final int rowIndex;
    private final int rowCount;

    public DataRowVariableTranslate(BizModelJSONTransform modelTranslate, Map<String, Object> row,
                                    int rowIndex, int rowCount) {
        this.modelTranslate = modelTranslate;
        this.row = row;
        this.rowIndex = rowIndex;
        this.rowCount = rowCount;
    }

    @Override
    public Object getVarValue(String labelName) {
        if ("__row_index".equals(labelName)) {
            return rowIndex;
        }
        if ("__row_count".equals(labelName)) {
            return rowCount;
        }
        // Only the first dotted segment is checked against the row's keys. For example,
        // "addr.city" is read from the row whenever the row has an "addr" key, even if a dataset
        // named addr also exists.
        if (row.containsKey(StringUtils.substringBefore(labelName, "."))) {
            return ReflectionOpt.attainExpressionValue(row, labelName);
        }
        return modelTranslate.getVarValue(labelName);
    }

    @Override
    public Object attainExpressionValue(String expression) {
        return modelTranslate.attainExpressionValue(expression);
    }
}
