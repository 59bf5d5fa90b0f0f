/*
 * Resolves a node's call parameters against the runtime variables and turns them into typed
 * values, files or assignment targets. Each typed getter reads the raw entry from
 * node.getCallParams() and passes it through fetchValue. fetchValue interprets JSON objects tagged
 * with "__type__" (templates, variable lookups, JSON strings, key lists, file references) and
 * recurses into untagged objects and arrays. The getter then casts the result with the support
 * library's cast helpers, falling back to a default where the cast gives nothing. File parameters
 * go on to fetchFileDataSet, which accepts inline content, id or path references, or a bare id
 * string, and loads through FileManager. getLeftValue reads its parameter unresolved and returns a
 * variable name with its current value.
 */
package net.evnerix.platform.dde.utils;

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
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.I18nAdaptorSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;

public class OptNodeParamUtil {
    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private OptNodeParamUtil() {
    }

    /**
     * Resolves one raw parameter value recursively. JSON objects dispatch on their "__type__" tag,
     * and arrays are resolved element by element into a new array. Anything else, including
     * strings, numbers and null, is returned unchanged.
     */
    private static Object fetchValue(JSONTransformDataSupport varTrains, Object value) {
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            String type = jsonObject.getString("__type__");
            // A missing or blank tag becomes "raw", which matches no case and so reaches the
            // default branch that resolves each field.
            if(StringUtils.isBlank(type)){
                type = "raw";
            }
            switch (type){
                // The "value" entry is evaluated as a template by JSONTransformer against the
                // variables.
                case "template":{
                    Object expression = jsonObject.get("value");
                    return JSONTransformer.transformer(expression, varTrains);
                }
                case "variable": {
                    String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // The "value" entry is an expression name, and its value is returned as is,
                    // with no template step.
                    return varTrains.attainExpressionValue(variable);
                }
                case "variable-template": {
                    String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // Works in two steps: the variable's value is fetched, then that value is
                    // itself evaluated as a template. A variable holding a template structure
                    // therefore yields the filled result rather than the template.
                    return JSONTransformer.transformer(varTrains.attainExpressionValue(variable), varTrains);
                }
                case "json-string": {
                    String jsonString = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // Parses the string into JSON structures with no variable substitution.
                    return JSON.parse(jsonString);
                }
                case "json-string-template": {
                    String jsonString = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // Parsing comes first, so placeholders inside the parsed structure are filled
                    // by the transform.
                    return JSONTransformer.transformer(JSON.parse(jsonString), varTrains);
                }
                // Builds one object from an array of entries shaped like {key, template} or {key,
                // value}. Entries with a blank key are skipped, "template" wins over "value", and
                // a plain value is resolved recursively. A later duplicate key overwrites an
                // earlier one, so [{"key":"a","value":1},{"key":"a","value":2}] gives {"a":2}. A
                // missing array gives an empty object.
                case "list-as-map":{
                    JSONArray listAsMapArray = jsonObject.getJSONArray("value");
                    JSONObject resultMap = new JSONObject();
                    if(listAsMapArray!=null){
                        for(int i=0;i<listAsMapArray.size();i++){
                            JSONObject item = listAsMapArray.getJSONObject(i);
                            String key = item.getString("key");
                            if (StringUtils.isNotBlank(key)) {
                                Object expressionValue = item.get("template");
                                if(expressionValue != null) {
                                    resultMap.put(key, JSONTransformer.transformer(expressionValue, varTrains));
                                } else {
                                    resultMap.put(key, fetchValue(varTrains, item.get("value")));
                                }
                            }
                        }
                    }
                    return resultMap;
                }
                case "fileId":{
                    // File-id references are returned untouched, so fetchFileDataSet still sees
                    // the tag and loads the file itself.
                    return jsonObject;
                }
                default: {
                    // Untagged or unknown-tag objects are copied field by field with each value
                    // resolved. An unknown "__type__" entry is copied along as a plain string.
                    JSONObject valueJson = new JSONObject();
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        valueJson.put(entry.getKey(), fetchValue(varTrains, entry.getValue()));
                    }
                    return valueJson;
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            // Results go into a new array, so the node's stored parameters are not modified.
            JSONArray valueArray = new JSONArray();
            for (Object o : jsonArray) {
                valueArray.add(fetchValue(varTrains, o));
            }
            return valueArray;
        }
        return value;
    }

    /**
     * The single entry point for every typed getter below. A name absent from the parameter map
     * resolves to null, which the getters turn into their default or null.
     */
    public static Object getParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        return fetchValue(varTrains, node.getCallParams().get(paramName));
    }

    public static String getStringParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,String defaultValue){
        return StringBaseOpt.castObjectToString(getParam(node, varTrains, paramName), defaultValue);
    }

    public static Number getNumberParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,Number defaultValue){
        // A null cast result, including one from an absent parameter, is replaced by the caller's
        // default.
        Number num = NumberBaseOpt.castObjectToNumber(getParam(node, varTrains, paramName));
        return num==null ? defaultValue : num;
    }

    public static int getIntParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,int defaultValue){
        // The default is handed to the cast helper, so the getter itself adds no null check.
        return NumberBaseOpt.castObjectToInteger(getParam(node, varTrains, paramName), defaultValue);
    }

    public static long getLongParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,long defaultValue){
        return NumberBaseOpt.castObjectToLong(getParam(node, varTrains, paramName), defaultValue);
    }

    public static double getDoubleParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,double defaultValue){
        return NumberBaseOpt.castObjectToDouble(getParam(node, varTrains, paramName), defaultValue);
    }

    public static float getFloatParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,float defaultValue){
        return NumberBaseOpt.castObjectToFloat(getParam(node, varTrains, paramName), defaultValue);
    }

    public static Date getDateParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,Date defaultValue){
        // As with numbers, a value that does not cast to a date falls back to the default.
        Date date =  DatetimeOpt.castObjectToDate(getParam(node, varTrains, paramName));
        return date==null ? defaultValue : date;
    }

    public static Boolean getBooleanParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,Boolean defaultValue){
        return BooleanBaseOpt.castObjectToBoolean(getParam(node, varTrains, paramName), defaultValue);
    }

    public static Color getColorParam(OptNode node, JSONTransformDataSupport varTrains, String paramName,Color defaultValue){
        return ImageOpt.castObjectToColor(getParam(node, varTrains, paramName), defaultValue);
    }

    /**
     * Returns null rather than an empty map for an absent parameter. A JSONObject result is
     * returned as the same instance; other values are converted by objectToMap.
     */
    public static Map<String, Object> getMapParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        Object obj = getParam(node, varTrains, paramName);
        if(obj==null){
            return null;
        }
        if(obj instanceof  JSONObject){
            return (JSONObject)obj;
        }
        return CollectionsOpt.objectToMap(obj);
    }

    public static JSONObject getJsonObjectParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        Object obj = getParam(node, varTrains, paramName);
        if(obj==null){
            return null;
        }
        if(obj instanceof  JSONObject){
            return (JSONObject)obj;
        }
        // Non-JSON maps or beans are first turned into a map and then copied into a JSONObject.
        return JSONObject.from(CollectionsOpt.objectToMap(obj));
    }

    /**
     * Returns null only for an absent parameter. Arrays and collections are stringified element by
     * element, and a single scalar becomes a one-element list, so "abc" gives ["abc"].
     */
    public static List<String> getStringListParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        Object obj = getParam(node, varTrains, paramName);
        if(obj==null){
            return null;
        }
        List<String> list = new ArrayList<>();
        if(obj instanceof JSONArray){
            JSONArray jsonArray = (JSONArray)obj;
            for(Object o : jsonArray){
                list.add(StringBaseOpt.castObjectToString(o));
            }
            return list;
        }
        if(obj instanceof Collection<?>){
            Collection<?> arr = (Collection<?>) obj;
            for(Object o : arr){
                list.add(StringBaseOpt.castObjectToString(o));
            }
            return list;
        }
        list.add(StringBaseOpt.castObjectToString(obj));
        return list;
    }

    public static JSONArray getArrayParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        Object obj = getParam(node, varTrains, paramName);
        if(obj instanceof JSONArray){
            return (JSONArray)obj;
        }
        if(obj instanceof Collection<?>){
            Collection<?> arr = (Collection<?>) obj;
            // A non-JSON collection is copied into a new JSONArray.
            return new JSONArray(arr);
        }
        if(obj!=null){
            // Any other non-null value is wrapped as an array built from that single object.
            return new JSONArray(obj);
        }
        return null;
    }

    public static Map<String, String> getStringMapParam(OptNode node, JSONTransformDataSupport varTrains, String paramName){
        // Built on getMapParam, so an absent parameter still gives null; values are then
        // stringified.
        Map<String, Object> obj = getMapParam(node, varTrains, paramName);
        if(obj==null){
            return null;
        }
        return CollectionsOpt.objectMapToStringMap(obj);
    }

    public static DateTimeSpan getDateTimeSpanParam(OptNode node, JSONTransformDataSupport varTrains, String paramName, DateTimeSpan defaultValue){
        // Only a null value falls back to the default. Any other value is stringified and parsed
        // by the DateTimeSpan constructor.
        Object obj = getParam(node, varTrains, paramName);
        if(obj==null){
            return defaultValue;
        }
        return new DateTimeSpan(StringBaseOpt.castObjectToString(obj));
    }

    /**
     * Loads a file's info JSON by unit and id. A missing file and any exception lead to the same
     * 604 error when throwException is set, and to null otherwise. An error raised inside the try
     * is caught and replaced by an equivalent one.
     */
    private static FileDataSet fetchFileDataSetById(FileManager fileManager, String topUnit,
                                                    String fileId, boolean throwException){
        try {
            JSONObject fileInfo = fileManager.loadFileContent(topUnit, fileId);
            if(fileInfo==null){
                if(throwException){
                    throw new ObjectException(604,
                            I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
                }
                return null;
            }
            FileDataSet fileDataSet = new FileDataSet();
            // Only the file info is set here; unlike the by-path lookup, no data stream is loaded.
            fileDataSet.setFileInfo(fileInfo);
            return fileDataSet;
        } catch (Exception e){
            if(throwException){
                throw new ObjectException(604,
                        I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
            }
            return null;
        }
    }

    /**
     * Splits "library:dir/dir/name" into library, directory list and file name, so
     * "lib1:docs/reports/a.txt" gives ("lib1", ["docs","reports"], "a.txt"). Without a colon, or
     * with one at index 0, the default library is kept. "a.txt" alone gives an empty directory
     * list. A trailing slash is dropped by split, so "a/" yields name "a".
     */
    public static ImmutableTriple<String, List<String>, String> splitFilePath(String defaultLibraryId, String filePath) {
        String libraryId = defaultLibraryId;
        int libraryIdIndex = filePath.indexOf(':');
        if(libraryIdIndex > 0) {
            libraryId = filePath.substring(0, libraryIdIndex);
            filePath = filePath.substring(libraryIdIndex + 1);
        }
        String[] pathPieces = filePath.split("/");
        int n = pathPieces.length;
        return new ImmutableTriple<>(libraryId, Arrays.asList(pathPieces).subList(0, n - 1), pathPieces[n-1]);
    }

    /**
     * Resolves the latest version at the path, then loads its content stream and sets both data
     * and info. Errors map to 604 or null, as in the by-id lookup.
     */
    private static FileDataSet fetchFileDataSetByPath(FileManager fileManager, String defaultLibraryId,
                                                      String filePath, boolean throwException){
        try {
            ImmutableTriple<String, List<String>, String> t = splitFilePath(defaultLibraryId, filePath);
            FileInfo fileInfo = fileManager.getLastVersionFileByPath(t.getLeft(), t.getMiddle(), t.getRight());
            if(fileInfo==null){
                if(throwException){
                    throw new ObjectException(604,
                            I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
                }
                return null;
            }
            FileDataSet fileDataSet = new FileDataSet();
            // The content stream is looked up by the file's MD5 value, not by its id.
            fileDataSet.setFileData(fileManager.loadFileStream(fileInfo.getFileMd5()));
            fileDataSet.setFileInfo(fileInfo);
            return fileDataSet;
        } catch (Exception e){
            if(throwException){
                throw new ObjectException(604,
                        I18nAdaptorSupport.getMessage("adaptor.604.file_object_not_found"));
            }
            return null;
        }
    }

    /**
     * Check order matters. A map carrying inline "fileContent" and "fileName" is handled first.
     * Then come a tagged "fileId" or "filePath" reference, then a plain "fileId" key, then a bare
     * string taken as an id. Every other shape returns null, even when throwException is set.
     */
    public static FileDataSet fetchFileDataSet(JSONTransformDataSupport varTrains,
                                               FileManager fileManager, String applicationId,
                                               Object obj, boolean throwException) {
        // The unit comes from the "__topUnit" variable and is used only for id lookups; path
        // lookups use applicationId as their default library.
        String topUnit = StringBaseOpt.castObjectToString(varTrains.getVarValue("__topUnit"));
        if (obj instanceof Map) {
            Map<String, Object> fileMap = CollectionsOpt.objectToMap(obj);
            if (fileMap.containsKey("fileContent") && fileMap.containsKey("fileName")) {
                return FileDataSet.mapDataToFile(fileMap);
            }
        }
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            if(jsonObject.containsKey("__type__")){
                if("fileId".equals(jsonObject.getString("__type__"))) {
                    String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    // The value is evaluated as a template; if the result stringifies to null, the
                    // raw value is used as the id.
                    String fileId = StringBaseOpt.castObjectToString(JSONTransformer.transformer(variable,
                            varTrains), variable);
                    return fetchFileDataSetById(fileManager, topUnit, fileId, throwException);
                }
                if("filePath".equals(jsonObject.getString("__type__"))) {
                    String variable = StringBaseOpt.castObjectToString(jsonObject.get("value"));
                    String filePath = StringBaseOpt.castObjectToString(JSONTransformer.transformer(variable,
                            varTrains), variable);
                    // applicationId is the library when the path has no "library:" prefix.
                    return fetchFileDataSetByPath(fileManager, applicationId, filePath, throwException);
                }
            }
            if (jsonObject.containsKey("fileContent") && jsonObject.containsKey("fileName")) {
                return FileDataSet.mapDataToFile(jsonObject);
            }
            if(jsonObject.containsKey("fileId")){
                // A plain "fileId" key is used directly, with no template evaluation.
                String fileId = StringBaseOpt.castObjectToString(jsonObject.get("fileId"));
                return fetchFileDataSetById(fileManager, topUnit, fileId, throwException);
            }
        }

        if(obj instanceof String){
            // fetchValue returns strings unchanged, so a string parameter reaches here as a
            // literal file id.
            String fileId = (String)obj;
            return fetchFileDataSetById(fileManager, topUnit, fileId, throwException);
        }
        return null;
    }

    public static FileDataSet getFileParam(OptNode node, JSONTransformDataSupport varTrains,
                                 FileManager fileManager, String applicationId, String paramName) {
        Object obj = getParam(node, varTrains, paramName);
        // throwException is true, so a referenced file that cannot be loaded raises error 604.
        return fetchFileDataSet(varTrains, fileManager, applicationId, obj, true);
    }

    /**
     * Returns null for an absent parameter. Each element is fetched with throwException false, so
     * files that are missing or fail to load are dropped and the list can be shorter than the
     * input.
     */
    public static List<FileDataSet> getFileListParam(OptNode node, JSONTransformDataSupport varTrains,
                                 FileManager fileManager, String applicationId, String paramName) {
        JSONArray objs = getArrayParam(node, varTrains, paramName);
        if(objs==null){
            return null;
        }
        List<FileDataSet> files = new ArrayList<>();
        for (Object obj : objs) {
            FileDataSet fileDataSet = fetchFileDataSet(varTrains, fileManager, applicationId, obj, false);
            if(fileDataSet!=null) {
                files.add(fileDataSet);
            }
        }
        return files;
    }

    /**
     * Reads the raw parameter without fetchValue, because it names a variable to assign rather
     * than a value to use. It accepts a plain string or {"__type__":"leftValue","value":name}.
     * Names starting with "__", the prefix of "__topUnit", raise error 614, and so does any blank
     * or other shape.
     */
    public static LeftRightPair<String, Object> getLeftValue(OptNode node, JSONTransformDataSupport varTrains, String paramName) {
        Object obj = node.getCallParams().get(paramName);
        if(obj instanceof String){
            String str = (String)obj;
            if (StringUtils.isNotBlank(str)) {
                if(str.startsWith("__")){
                    throw new ObjectException(614,
                            I18nAdaptorSupport.getMessage("adaptor.611.param_cannot_be_assigned", str));
                }
                // Pairs the target name with the variable's current value.
                return LeftRightPair.of(str, varTrains.getVarValue(str));
            }
        }
        if(obj instanceof JSONObject){
            JSONObject jsonObject = (JSONObject) obj;
            if(jsonObject.containsKey("__type__")){
                String type = jsonObject.getString("__type__");
                if("leftValue".equals(type)) {
                    String str = jsonObject.getString("value");
                    if (StringUtils.isNotBlank(str)) {
                        if(str.startsWith("__")){
                            throw new ObjectException(614,
                                    I18nAdaptorSupport.getMessage("adaptor.611.param_cannot_be_assigned", str));
                        }
                        return LeftRightPair.of(str, varTrains.getVarValue(str));
                    }
                }
            }
        }
        throw new ObjectException(614,
                I18nAdaptorSupport.getMessage("adaptor.611.param_not_valid_assignment", paramName));
    }
}
