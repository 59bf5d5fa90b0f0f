/*
 * Checks the extProps JSON that describes a function's parameters, request body and responses, and
 * separately converts parameter default values according to their declared type. validate walks
 * params, then requestBody, then responses, and adds one warning string to a single returned list
 * for each rule that fails. It does not throw on a bad structure. Path placeholders pulled from
 * routeUrl by extractPathParams are compared in both directions with the params marked
 * paramIn=path; the reverse direction uses collectPathParamNames. castDefaultValue shares only the
 * type names with validation.
 */
package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * extProps 辅助工具。
 *
 * 提供 defaultValue 类型归一（castDefaultValue）和 C1~C7 校验规则（validate）。
 */
public final class ExtPropsSupport {

	private ExtPropsSupport() {}

	/**
	 * The C3 check matches these lowercase names case-sensitively, so a type of "String" draws a
	 * warning.
	 */
	private static final Set<String> VALID_TYPES = Set.of("string", "number", "integer", "boolean", "array");
	private static final Set<String> VALID_CONTENT_TYPES = Set.of(
			"application/json", "application/x-www-form-urlencoded",
			"multipart/form-data", "text/plain");
	/**
	 * Captures the word characters inside braces, so "/trips/{tripId}" yields "tripId"; a
	 * placeholder such as "{trip-id}" does not match and is never collected.
	 */
	private static final Pattern PATH_PARAM_PATTERN = Pattern.compile("\\{(\\w+)}");

	// ========== defaultValue 类型归一 ==========

	/**
	 * 按 extProps.params[*].type 将运行时对象归一。
	 *
	 * @param value 运行时对象（可能是 String/Number/Boolean/数组 等）
	 * @param type  参数类型（string/number/integer/boolean/array）
	 * @param format 格式提示（date/date-time 等）
	 * @return 归一后的对象
	 */
	public static Object castDefaultValue(Object value, String type, String format) {
		if (value == null) return null;
		// Because a blank type is treated as string, a value with format "date" and no type is
		// still converted to a date.
		if (StringUtils.isBlank(type)) type = "string"; // 无 type 默认 string

		switch (type) {
			// number and integer share one conversion, so an integer param given "3.5" is not
			// narrowed to an integer here.
			case "number", "integer" -> { return NumberBaseOpt.castObjectToNumber(value); }
			case "boolean" -> { return BooleanBaseOpt.castObjectToBoolean(value); }
			case "string" -> {
				if ("date".equals(format) || "date-time".equals(format)) {
					return DatetimeOpt.castObjectToDate(value);
				}
				// A string type without a date format returns the value unchanged, even when it is
				// not a String.
				return value;
			}
			case "array" -> { return value; }
			default -> { return value; }
		}
	}

	// ========== 校验（C1~C7） ==========

	/**
	 * 校验 extProps 结构合法性。
	 *
	 * @param extProps extProps JSONObject（可为 null，返回空列表）
	 * @param routeUrl 函数 routeUrl（用于 C2 path 参数占位符对照）
	 * @return 告警列表（每项为 "C1: ..." 形式的告警信息）
	 */
	public static List<String> validate(JSONObject extProps, String routeUrl) {
		List<String> warnings = new ArrayList<>();
		if (extProps == null) return warnings;

		JSONArray params = extProps.getJSONArray("params");
		// C2：path 参数占位符对照
		Set<String> pathPlaceholders = extractPathParams(routeUrl);
		if (params != null) {
			Set<String> seen = new HashSet<>();
			for (Object item : params) {
				if (!(item instanceof JSONObject p)) continue;
				String name = p.getString("paramName");
				if (StringUtils.isBlank(name)) continue;
				// A missing paramIn counts as query, so two entries with the same name and no
				// paramIn collide in C1, but a query and a path param of the same name do not.
				String in = (String) StringUtils.defaultIfBlank(p.getString("paramIn"), "query");
				// C1：参数名重复
				if (!seen.add(in + ":" + name)) {
					warnings.add("C1: 参数名重复: " + name + " (paramIn=" + in + ")");
				}
				// C2：path 参数未在 routeUrl 占位符中
				if ("path".equals(in) && !pathPlaceholders.contains(name)) {
					warnings.add("C2: path 参数 " + name + " 未在 routeUrl(" + routeUrl + ") 占位符中出现");
				}
				// C3：type 非法
				String type = p.getString("type");
				// A blank type is not flagged, which matches castDefaultValue treating it as
				// string.
				if (StringUtils.isNotBlank(type) && !VALID_TYPES.contains(type)) {
					warnings.add("C3: 参数 " + name + " type 非法: " + type);
				}
				// C4：array 缺 items
				if ("array".equals(type) && p.get("items") == null) {
					warnings.add("C4: 参数 " + name + " type=array 但缺 items");
				}
			}
			// C2 补充：routeUrl 中存在但 params 中没有对应的 path 参数
			Set<String> pathParamNames = collectPathParamNames(params);
			for (String ph : pathPlaceholders) {
				if (!pathParamNames.contains(ph)) {
					warnings.add("C2: routeUrl 占位符 {" + ph + "} 无对应 paramIn=path 参数");
				}
			}
		}

		// C5：requestBody.contentType 不在白名单
		JSONObject requestBody = extProps.getJSONObject("requestBody");
		if (requestBody != null) {
			String ct = requestBody.getString("contentType");
			if (StringUtils.isNotBlank(ct) && !VALID_CONTENT_TYPES.contains(ct)) {
				warnings.add("C5: requestBody.contentType 非白名单: " + ct);
			}
		}

		// C6 + C7：responses statusCode 校验
		JSONArray responses = extProps.getJSONArray("responses");
		// An absent or empty responses array skips both C6 and C7.
		if (responses != null && !responses.isEmpty()) {
			Set<String> codes = new HashSet<>();
			boolean has2xx = false;
			for (Object item : responses) {
				if (!(item instanceof JSONObject r)) continue;
				String code = r.getString("statusCode");
				if (StringUtils.isBlank(code)) continue;
				// C6：statusCode 重复
				if (!codes.add(code)) {
					warnings.add("C6: responses statusCode 重复: " + code);
				}
				// Any code beginning with "2", such as "201" or "2XX", satisfies C7; because blank
				// codes are skipped, a list whose entries all lack statusCode still gets the C7
				// warning.
				if (code.startsWith("2")) has2xx = true;
			}
			if (!has2xx) {
				warnings.add("C7: responses 建议至少有一条 statusCode 为 2XX/200");
			}
		}

		return warnings;
	}

	/** 从 routeUrl（如 /dde/xxx/position/trips/{tripId}）提取 {xxx} 占位符名字集合 */
	private static Set<String> extractPathParams(String routeUrl) {
		Set<String> set = new HashSet<>();
		if (StringUtils.isBlank(routeUrl)) return set;
		Matcher m = PATH_PARAM_PATTERN.matcher(routeUrl);
		while (m.find()) {
			// Repeated placeholders collapse into one entry of the set.
			set.add(m.group(1));
		}
		return set;
	}

	/** 收集 params 中 paramIn=path 的 paramName 集合 */
	private static Set<String> collectPathParamNames(JSONArray params) {
		Set<String> names = new HashSet<>();
		if (params == null) return names;
		for (Object item : params) {
			if (!(item instanceof JSONObject p)) continue;
			if ("path".equals(p.getString("paramIn"))) {
				String n = p.getString("paramName");
				if (StringUtils.isNotBlank(n)) names.add(n);
			}
		}
		return names;
	}
}
