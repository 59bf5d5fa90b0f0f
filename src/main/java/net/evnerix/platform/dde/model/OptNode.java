/*
 * OptNode holds one node of a flow definition read from JSON: its id, type, name, error flag, log
 * level bit mask, an indegree counter and its raw call parameters. Parameters stay unresolved
 * until a getter is called with a variable source. getParam passes the raw value through
 * fetchValue, which recursively resolves "__type__" wrappers against those variables. The typed
 * getters then cast the result or fall back to a default. File parameters go one step further
 * through fetchFileDataSet, and getRightValue reads a parameter without resolving it so that it
 * can name an assignable variable.
 */
package net.evnerix.platform.dde.model;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.DateTimeSpan;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.image.ImageOpt;
import com.centit.support.json.JSONTransformDataSupport;
import com.centit.support.json.JSONTransformer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.file.service.FileInfoOpt;
import net.evnerix.platform.framework.common.I18nAdaptorSupport;

import org.apache.commons.lang3.StringUtils;

public class OptNode {
    private final String id;
    private final String type;
    private final String name;

    /**
     * When the "exceptionAsError" key is absent, castObjectToBoolean receives null and the default
     * true applies.
     */
    private final boolean exceptionAsError;

    /**
     * The masks nest: 7 contains every bit of 3, and 3 contains the bit of 1. Any tag other than
     * "debug" or "info", including a missing one, gives 1.
     */
    private final int logLevel;

    /**
     * Starts at 0 and is changed only through setIndegree; nothing in this class reads it except
     * the getter.
     */
    private int indegree;

    //调用参数
    private final JSONObject callParams;

    public OptNode(JSONObject nodeJson) {
        this.id = nodeJson.getString("id");
        this.type = nodeJson.getString("type");
        this.name = nodeJson.getString("name");
        this.indegree = 0;
        this.exceptionAsError = BooleanBaseOpt.castObjectToBoolean(nodeJson.get("exceptionAsError"),true);
        String logLevelTag = nodeJson.getString("logLevel");
        // log level bit masks: debug 7, info 3, error 1
        if("debug".equals(logLevelTag)){
            this.logLevel = 7;
        } else if("info".equals(logLevelTag)){
            this.logLevel = 3;
        } else {
            this.logLevel = 1;
        }

        this.callParams = nodeJson.getJSONObject("callParams");//参数解析在执行过程中进行
    }

    /**
     * Resolves one raw parameter value. A JSONObject is dispatched on its "__type__" key, a
     * JSONArray is resolved element by element, and any other value is returned unchanged. For
     * example, {"__type__":"variable","value":"x"} yields the current value of variable x.
     */
    private Object fetchValue(JSONTransformDataSupport varTrains, Object value) {
        if (value instanceof JSONObject jsonObject) {
            String type = jsonObject.getString("__type__");
            // A blank or missing type becomes "raw", which no case matches, so it falls through to
            // the default branch.
            if (StringUtils.isBlank(type)) type = "raw";
            switch (type) {
                case "template" -> {
                    Object expression = jsonObject.get("value");
                    // The expression may be any JSON shape; JSONTransformer evaluates it against
                    // the variables held by varTrains.
                    return JSONTransformer.transformer(expression, varTrains);
                }
                case "variable" -> {
                    String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    return varTrains.getVarValue(variable);
                }
                case "json-string" -> {
                    String jsonString = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // Only parses the text, so placeholders inside it stay literal; the next case
                    // parses first and then transforms.
                    return JSON.parse(jsonString);
                }
                case "json-string-template" -> {
                    String jsonString = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    return JSONTransformer.transformer(JSON.parse(jsonString), varTrains);
                }
                // Builds a map from items shaped {"key", "template"} or {"key", "value"}. For
                // example, [{"key":"a","template":"..."},{"key":"b","value":5}] gives {"a":
                // transformed, "b": 5}.
                case "list-as-map" -> {
                    JSONArray listAsMapArray = jsonObject.getJSONArray("value");
                    JSONObject resultMap = new JSONObject();
                    if (listAsMapArray != null) {
                        for (int i = 0; i < listAsMapArray.size(); i++) {
                            JSONObject item = listAsMapArray.getJSONObject(i);
                            String key = item.getString("key");
                            // Items with a blank key are skipped, and a repeated key overwrites
                            // the earlier entry.
                            if (StringUtils.isNotBlank(key)) {
                                Object expressionValue = item.get("template");
                                // A non-null template takes precedence; otherwise the plain value
                                // is resolved recursively, so it may itself be a wrapper.
                                if (expressionValue != null) {
                                    resultMap.put(key, JSONTransformer.transformer(expressionValue, varTrains));
                                } else {
                                    resultMap.put(key, fetchValue(varTrains, item.get("value")));
                                }
                            }
                        }
                    }
                    return resultMap;
                }
                // Covers plain objects and also unmatched types such as "fileId" or "rightValue".
                // It copies every entry, the "__type__" key included, into a new object with each
                // value resolved, so fetchFileDataSet can still recognise a "fileId" wrapper
                // afterwards.
                default -> {
                    JSONObject valueJson = new JSONObject();
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        valueJson.put(entry.getKey(), fetchValue(varTrains, entry.getValue()));
                    }
                    return valueJson;
                }
            }
        } else if (value instanceof JSONArray jsonArray) {
            // A new array is built, so the stored callParams are never changed by resolution.
            JSONArray valueArray = new JSONArray();
            for (Object o : jsonArray) {
                valueArray.add(fetchValue(varTrains, o));
            }
            return valueArray;
        }
        return value;
    }

    public Object getParam(JSONTransformDataSupport varTrains, String paramName) {
        return fetchValue(varTrains, callParams.get(paramName));
    }

    public String getStringParam(JSONTransformDataSupport varTrains, String paramName, String defaultValue) {
        return StringBaseOpt.castObjectToString(getParam(varTrains,paramName), defaultValue);
    }

    public Number getNumberParam(JSONTransformDataSupport varTrains, String paramName, Number defaultValue) {
        // A value that cannot be cast to a number produces null here, and the default is returned
        // instead.
        Number num = NumberBaseOpt.castObjectToNumber(getParam(varTrains,paramName));
        return num == null? defaultValue: num;
    }

    public int getIntParam(JSONTransformDataSupport varTrains,String paramName, int defaultValue) {
        return NumberBaseOpt.castObjectToInteger(getParam(varTrains,paramName), defaultValue);
    }

    public long getLongParam(JSONTransformDataSupport varTrains,String paramName, long defaultValue) {
        return NumberBaseOpt.castObjectToLong(getParam(varTrains,paramName), defaultValue);
    }

    public double getDoubleParam(JSONTransformDataSupport varTrains,String paramName, double defaultValue) {
        return NumberBaseOpt.castObjectToDouble(getParam(varTrains,paramName), defaultValue);
    }

    public float getFloatParam(JSONTransformDataSupport varTrains,String paramName, float defaultValue) {
        return NumberBaseOpt.castObjectToFloat(getParam(varTrains,paramName), defaultValue);
    }

    public Date getDateParam(JSONTransformDataSupport varTrains,String paramName, Date defaultValue) {
        // As with numbers, a null or unparseable value yields defaultValue.
        Date date = DatetimeOpt.castObjectToDate(getParam(varTrains,paramName));
        return date == null? defaultValue : date;
    }

    public Boolean getBooleanParam(JSONTransformDataSupport varTrains,String paramName, Boolean defaultValue) {
        return BooleanBaseOpt.castObjectToBoolean(getParam(varTrains,paramName), defaultValue);
    }

    public Color getColorParam(JSONTransformDataSupport varTrains,String paramName, Color defaultValue) {
        return ImageOpt.castObjectToColor(getParam(varTrains,paramName), defaultValue);
    }

    /**
     * Returns null when the parameter is missing or resolves to null. A JSONObject is returned as
     * is, and any other object is converted by CollectionsOpt.
     */
    public Map<String, Object> getMapParam(JSONTransformDataSupport varTrains,String paramName) {
        Object obj = getParam(varTrains,paramName);
        if(obj == null)
            return null;

        if (obj instanceof JSONObject jsonObject)
            return jsonObject;

        return CollectionsOpt.objectToMap(obj);
    }

    public JSONObject getJsonObjectParam(JSONTransformDataSupport varTrains,String paramName) {
        Object obj = getParam(varTrains,paramName);
        if(obj == null)
            return null;

        if (obj instanceof JSONObject jsonObject)
            return jsonObject;

        // A non-JSON result is first turned into a map and then wrapped, so callers always get a
        // JSONObject or null.
        return JSONObject.from(CollectionsOpt.objectToMap(obj));
    }

    /**
     * Always produces a fresh list of strings. A single non-collection value becomes a one-element
     * list, and a missing value gives null rather than an empty list.
     */
    public List<String> getStringListParam(JSONTransformDataSupport varTrains,String paramName) {
        Object obj = getParam(varTrains,paramName);
        if (obj == null)
            return null;
        List<String> list = new ArrayList<>();
        if (obj instanceof JSONArray jsonArray) {
            for (Object o : jsonArray) {
                list.add(StringBaseOpt.castObjectToString(o));
            }
        } else if (obj instanceof Collection<?> arr) {
            for (Object o : arr) {
                list.add(StringBaseOpt.castObjectToString(o));
            }
        } else {
            list.add(StringBaseOpt.castObjectToString(obj));
        }
        return list;
    }

    /**
     * A JSONArray is returned directly, another Collection is copied, and a single object is
     * wrapped into a one-element array. Null gives null.
     */
    public JSONArray getArrayParam(JSONTransformDataSupport varTrains,String paramName) {
        Object obj = getParam(varTrains,paramName);
        if (obj instanceof JSONArray jsonArray)
            return jsonArray;
        else if (obj instanceof Collection<?> arr) {
            return new JSONArray((Collection<Object>) arr);
        } else if (obj != null)
            return new JSONArray(new Object[]{obj});
        return null;
    }

    public Map<String, String> getStringMapParam(JSONTransformDataSupport varTrains,String paramName) {
        Map<String, Object> obj = getMapParam(varTrains,paramName);
        if (obj == null)
            return null;
        return CollectionsOpt.objectMapToStringMap(obj);
    }

    /**
     * Only null falls back to defaultValue; any other value is converted to its string form and
     * parsed by the DateTimeSpan constructor.
     */
    public DateTimeSpan getDateTimeSpanParam(JSONTransformDataSupport varTrains, String paramName, DateTimeSpan defaultValue) {
        Object obj = getParam(varTrains,paramName);
        if (obj == null)
            return defaultValue;
        return new DateTimeSpan(StringBaseOpt.castObjectToString(obj));
    }

    /**
     * Both a null lookup result and any exception from loadFileContent end the same way: error 604
     * when throwException is set, otherwise null. The 604 thrown inside the try is itself caught
     * below and replaced by an equivalent 604.
     */
    private static FileDataSet fetchFileDataSetById(FileInfoOpt fileInfoOpt, String topUnit, String fileId, boolean throwException) {
        try {
            JSONObject fileInfo = fileInfoOpt.loadFileContent(topUnit, fileId);
            if (fileInfo == null) {
                if (throwException)
                    throw new ObjectException(604, I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
                return null;
            }
            FileDataSet fileDataSet = new FileDataSet();
            fileDataSet.setFileInfo(fileInfo);
            return fileDataSet;
        } catch (Exception e) {
            if (throwException)
                throw new ObjectException(604, I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
            return null;
        }
    }

    public static FileDataSet fetchFileDataSet(JSONTransformDataSupport varTrains, FileInfoOpt fileInfoOpt, Object obj, boolean throwException) {
        // The tenant unit is read from the reserved "__topUnit" variable, and every lookup by id
        // is scoped to it.
        String topUnit = StringBaseOpt.castObjectToString(varTrains.getVarValue("__topUnit"));
        if (obj instanceof JSONObject jsonObject) {
            // Checks three object shapes in order: a "fileId" wrapper, inline content carrying
            // both "fileContent" and "fileName", and an object with a bare "fileId" field.
            if (jsonObject.containsKey("__type__") && "fileId".equals(jsonObject.getString("__type__"))) {
                String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                // The wrapper's value is transformed against the variables; if the result cannot
                // be cast to a string, the literal text is used as the id.
                String fileId = StringBaseOpt.castObjectToString(JSONTransformer.transformer(variable, varTrains), variable);
                return fetchFileDataSetById(fileInfoOpt, topUnit, fileId, throwException);
            } else if (jsonObject.containsKey("fileContent") && jsonObject.containsKey("fileName")) {
                return FileDataSet.mapDataToFile(jsonObject);
            } else if (jsonObject.containsKey("fileId")) {
                String fileId = StringBaseOpt.castObjectToString(jsonObject.get("fileId"));
                return fetchFileDataSetById(fileInfoOpt, topUnit, fileId, throwException);
            }
        }

        // A bare string is taken directly as a file id.
        if (obj instanceof String fileId)
            return fetchFileDataSetById(fileInfoOpt, topUnit, fileId, throwException);

        // Any other shape yields null even when throwException is true, so callers must still
        // handle null.
        return null;
    }

    public FileDataSet getFileParam(JSONTransformDataSupport varTrains,FileInfoOpt fileInfoOpt, String paramName) {
        Object obj = getParam(varTrains,paramName);
        // Throws only when an id lookup fails; an unrecognised shape still returns null.
        return fetchFileDataSet(varTrains, fileInfoOpt, obj, true);
    }

    /**
     * Lookups here do not throw. Entries that cannot be resolved are dropped, and a missing
     * parameter gives an empty list, never null.
     */
    public List<FileDataSet> getFileListParam(JSONTransformDataSupport varTrains, FileInfoOpt fileInfoOpt, String paramName) {
        JSONArray objs = getArrayParam(varTrains,paramName);
        List<FileDataSet> files = new ArrayList<>();
        if (objs == null)
            return files;
        for (Object obj : objs) {
            FileDataSet fileDataSet= fetchFileDataSet(varTrains, fileInfoOpt, obj, false);
            if (fileDataSet != null)
                files.add(fileDataSet);
        }
        return files;
    }

    /**
     * Reads the raw callParams entry without fetchValue, because the parameter names a variable to
     * assign rather than a value. It accepts a non-blank string or
     * {"__type__":"rightValue","value":name}, and returns the name paired with that variable's
     * current value.
     */
    public LeftRightPair<String, Object> getRightValue(JSONTransformDataSupport varTrains, String paramName) {
        Object obj = callParams.get(paramName);
        if (obj instanceof String str) {
            if (StringUtils.isNotBlank(str)) {
                // Names starting with "__" are rejected with error 614, which keeps reserved
                // variables such as "__topUnit" from being assigned.
                if (str.startsWith("__"))
                    throw new ObjectException(614,
                        I18nAdaptorSupport.getMessage("adaptor.611.param_cannot_be_assigned",str)
                    );
                return LeftRightPair.of(str, varTrains.getVarValue(str));
            }
        } else if (obj instanceof JSONObject jsonObject) {
            if (jsonObject.containsKey("__type__")) {
                String type = jsonObject.getString("__type__");
                if ("rightValue".equals(type)) {
                    String str = jsonObject.getString("value");
                    if (StringUtils.isNotBlank(str)) {
                        if (str.startsWith("__"))
                            throw new ObjectException(614,
                                I18nAdaptorSupport.getMessage("adaptor.611.param_cannot_be_assigned",str)
                            );
                        return LeftRightPair.of(str, varTrains.getVarValue(str));
                    }
                }
            }
        }
        // Reached for blank names, missing parameters and any other shape, so the method never
        // returns null.
        throw new ObjectException(614,
            I18nAdaptorSupport.getMessage("adaptor.611.param_not_valid_assignment",paramName)
        );
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isExceptionAsError() {
        return exceptionAsError;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getIndegree() {
        return indegree;
    }

    public JSONObject getCallParams() {
        return callParams;
    }

    /**
     * The only setter; every other field is fixed once the constructor finishes.
     */
    public void setIndegree(final int indegree) {
        this.indegree = indegree;
    }
}
