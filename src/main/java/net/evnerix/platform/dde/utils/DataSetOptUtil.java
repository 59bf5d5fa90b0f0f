/*
 * Treats data as a list of row maps. It converts objects to rows, collects field names, counts,
 * splits field pairs, and sorts or compares rows field by field. Sorting and row comparison share
 * one value comparison: nulls are placed by a flag, numbers compare numerically and everything
 * else compares as text.
 */
package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据集（行的列表）的转换、计数、排序和比较
 */
public abstract class DataSetOptUtil {

    /** 行公式中可用的扩展函数，按名称调用 */
    public static final Map<String, Function<Object[], Object>> extendFuncs = new HashMap<>();

    /** 单个对象为一行，集合的每个元素为一行，null 为空表 */
    public static List<Map<String, Object>> objectToDataList(Object data) {
        // A single object becomes one row, and null gives an empty, mutable list.
        List<Map<String, Object>> rows = new ArrayList<>();
        if (data instanceof Collection<?> collection) {
            for (Object item : collection) {
                rows.add(toRow(item));
            }
        } else if (data != null) {
            rows.add(toRow(data));
        }
        return rows;
    }

    private static Map<String, Object> toRow(Object item) {
        // Map items are used as the same object, so changing the row changes the source map. Other
        // items are converted with fastjson's JSONObject.from.
        return item instanceof Map<?, ?> map ? (Map<String, Object>) map : JSONObject.from(item);
    }

    /** 各行字段名的并集，按第一次出现的顺序 */
    public static List<String> fetchFieldNames(List<Map<String, Object>> rows) {
        Set<String> names = new LinkedHashSet<>();
        rows.forEach(row -> names.addAll(row.keySet()));
        return new ArrayList<>(names);
    }

    /** 集合为元素个数，其他非空对象为 1 */
    public static int fetchDataSize(Object data) {
        if (data == null) {
            return 0;
        }
        // A Map is not a Collection, so it counts as 1, not as its number of entries.
        return data instanceof Collection<?> collection ? collection.size() : 1;
    }

    /** 字段对（主表字段, 从表字段）拆成两个字段列表 */
    public static void splitMainAndSlave(List<Map.Entry<String, String>> fieldPairs,
                                         List<String> mainFields, List<String> slaveFields) {
        // The two lists stay aligned by index. Entries are appended after any that the lists
        // already hold.
        for (Map.Entry<String, String> pair : fieldPairs) {
            mainFields.add(pair.getKey());
            slaveFields.add(pair.getValue());
        }
    }

    /** 字段后加 " desc" 为倒序 */
    public static void sortByFields(List<Map<String, Object>> data, List<String> fields, boolean nullAsFirst) {
        data.sort((row1, row2) -> {
            for (String field : fields) {
                String name = StringUtils.trim(field);
                // Matching ignores case, so "age DESC" is trimmed to "age" and its comparison
                // result is negated.
                boolean desc = StringUtils.endsWithIgnoreCase(name, " desc");
                if (desc) {
                    name = StringUtils.trim(StringUtils.removeEndIgnoreCase(name, " desc"));
                }
                // Fields are tried in order, and the first non-zero result decides. Rows equal on
                // every field keep their order, because List.sort is stable.
                int cr = compareTwoValue(row1.get(name), row2.get(name), nullAsFirst);
                if (cr != 0) {
                    return desc ? -cr : cr;
                }
            }
            return 0;
        });
    }

    /** 按字段对依次比较两行：主行取字段对的键，从行取字段对的值 */
    public static int compareTwoRowWithMap(Map<String, Object> mainRow, Map<String, Object> slaveRow,
                                           List<Map.Entry<String, String>> fieldPairs, boolean nullAsFirst) {
        for (Map.Entry<String, String> pair : fieldPairs) {
            int cr = compareTwoValue(mainRow.get(pair.getKey()), slaveRow.get(pair.getValue()), nullAsFirst);
            if (cr != 0) {
                return cr;
            }
        }
        return 0;
    }

    /** 数字按大小、其余按文本比较；null 按 nullAsFirst 排在最前或最后 */
    private static int compareTwoValue(Object value1, Object value2, boolean nullAsFirst) {
        if (value1 == null || value2 == null) {
            // Two nulls are equal. For example, with value1 null and nullAsFirst false, (true) ==
            // false is false, so the result is 1 and null sorts last.
            return value1 == value2 ? 0 : (value1 == null) == nullAsFirst ? -1 : 1;
        }
        if (value1 instanceof Number && value2 instanceof Number) {
            // Numbers of different types compare as doubles, so 2 and 2.0 are equal.
            return Double.compare(NumberBaseOpt.castObjectToDouble(value1, 0), NumberBaseOpt.castObjectToDouble(value2, 0));
        }
        // Mixed types compare as text. For example, 10 against "9" compares "10" with "9", and
        // "10" sorts first.
        return StringBaseOpt.castObjectToString(value1).compareTo(StringBaseOpt.castObjectToString(value2));
    }
}
