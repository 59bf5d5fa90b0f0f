/*
 * Adds translated names to JSON built from objects: columns come from DictionaryMap annotations on
 * the class and its superclasses, and each non-blank code is turned into a name by
 * CodeRepositoryUtil.getValue and written into its target field.
 */
package net.evnerix.platform.framework.dictionary;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 按 po 属性上的 @DictionaryMap 注解（或给定的映射列），把代码翻译成名称加入到 json 中
 */
public abstract class DictionaryMapUtils {

    public static List<DictionaryMapColumn> getDictionaryMapColumns(Class<?> objType) {
        List<DictionaryMapColumn> columns = new ArrayList<>();
        for (Class<?> c = objType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DictionaryMap dictionaryMap = field.getAnnotation(DictionaryMap.class);
                if (dictionaryMap == null) {
                    continue;
                }
                for (int i = 0; i < dictionaryMap.value().length; i++) {
                    // The i-th catalog writes into the i-th given field name, or into the field
                    // name plus "Desc" when fewer names are given; field status with catalogs
                    // {A,B} and names {x} yields (status,x,A) and (status,statusDesc,B).
                    String mapFieldName = i < dictionaryMap.fieldName().length
                        ? dictionaryMap.fieldName()[i] : field.getName() + "Desc";
                    columns.add(new DictionaryMapColumn(field.getName(), mapFieldName, dictionaryMap.value()[i]));
                }
            }
        }
        return columns;
    }

    public static JSONArray mapJsonArray(String topUnit, JSONArray jsonArray, List<DictionaryMapColumn> columns) {
        if (jsonArray == null) {
            return null;
        }
        // Elements that are not JSONObject are left untouched; the array is modified in place and
        // returned.
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject json) {
                mapJsonObject(topUnit, json, columns);
            }
        }
        return jsonArray;
    }

    private static JSONObject mapJsonObject(String topUnit, JSONObject json, List<DictionaryMapColumn> columns) {
        for (DictionaryMapColumn column : columns) {
            String code = json.getString(column.getFieldName());
            // Blank or missing codes add no name field.
            if (StringUtils.isNotBlank(code)) {
                json.put(column.getMapFieldName(), CodeRepositoryUtil.getValue(topUnit, column.getDictCatalog(), code));
            }
        }
        return json;
    }

    public static Object objectToJSON(String topUnit, Object obj) {
        if (obj == null) {
            return null;
        }
        return mapJsonObject(topUnit, JSONObject.from(obj), getDictionaryMapColumns(obj.getClass()));
    }

    public static JSONArray objectsToJSONArray(String topUnit, List<?> objs) {
        JSONArray jsonArray = new JSONArray();
        if (objs == null || objs.isEmpty()) {
            return jsonArray;
        }
        // Columns are read once from the first element's class and applied to every element.
        List<DictionaryMapColumn> columns = getDictionaryMapColumns(objs.get(0).getClass());
        for (Object obj : objs) {
            jsonArray.add(mapJsonObject(topUnit, JSONObject.from(obj), columns));
        }
        return jsonArray;
    }
}
