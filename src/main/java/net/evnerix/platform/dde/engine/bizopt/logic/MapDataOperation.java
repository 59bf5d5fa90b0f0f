/*
 * Builds a new row from an old one by evaluating one formula per target field, with the row's
 * values, its position and the business data visible to each formula.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.centit.support.compiler.VariableFormula;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.DataRowVariableTranslate;

/**
 * 数据映射：按字段映射（目标字段 → 表达式）把一行数据变成新的一行，表达式可用行中的字段、__row_index、__row_count 和业务数据
 */
public abstract class MapDataOperation {

    public static Map<String, Object> mapDataRow(BizModelJSONTransform varTrans, Map<String, Object> row,
                                                 int rowIndex, int rowCount, Set<Map.Entry<String, String>> fieldMap) {
        DataRowVariableTranslate rowTrans = new DataRowVariableTranslate(varTrans, row, rowIndex, rowCount);
        // Only fields named in fieldMap appear in the result, and a HashMap keeps no field order.
        Map<String, Object> newRow = new HashMap<>(fieldMap.size());
        for (Map.Entry<String, String> field : fieldMap) {
            newRow.put(field.getKey(), VariableFormula.calculate(field.getValue(), rowTrans));
        }
        return newRow;
    }
}
