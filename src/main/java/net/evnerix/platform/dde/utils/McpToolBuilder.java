/*
 * Turns one function-document row (apiRow) into an MCP tool description at a chosen level of
 * detail. buildSummary fills in the name, the title, a multi-line description and behaviour
 * annotations. buildFull and the input-only and output-only branches of buildByDetail start from
 * that summary and add an inputSchema built from extProps.params and an outputSchema taken from
 * the first 2xx entry of extProps.responses; full mode also adds a _meta block. The description
 * counts non-header params and calls buildOutputSchema to say whether a return structure exists.
 * Objects backed by LinkedHashMap keep their keys in insertion order.
 */
package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * McpToolBuilder — 把函数文档数据构造为 MCP Tool JSON。
 *
 * 支持 summary / input-only / output-only / full 四种 detail 级别。
 * 纯 Java 工具类，不 import Spring。
 */
public final class McpToolBuilder {

	private McpToolBuilder() {}

	/** 构建 summary 级 Tool（name + title + description + annotations） */
	public static JSONObject buildSummary(JSONObject apiRow) {
		// Keys are kept in put order: name, title, description, annotations.
		JSONObject tool = new JSONObject(new LinkedHashMap<>());
		tool.put("name", ToolNameResolver.resolve(apiRow));

		// title is added only when optName is non-blank; buildAnnotations copies the same value.
		if (StringUtils.isNotBlank(apiRow.getString("optName"))) {
			tool.put("title", apiRow.getString("optName"));
		}

		tool.put("description", buildDescription(apiRow));

		JSONObject annotations = buildAnnotations(apiRow);
		if (annotations != null) {
			tool.put("annotations", annotations);
		}

		return tool;
	}

	/** 构建 full 级 Tool（summary + inputSchema + outputSchema(可选) + _meta） */
	public static JSONObject buildFull(JSONObject apiRow) {
		// Building on top of the summary keeps the summary keys ahead of the schema and _meta
		// keys.
		JSONObject tool = buildSummary(apiRow);

		JSONObject extProps = apiRow.getJSONObject("extProps");
		// inputSchema is always present; with no extProps it is just type object with empty
		// properties.
		tool.put("inputSchema", buildInputSchema(extProps));

		JSONObject outputSchema = buildOutputSchema(extProps);
		if (outputSchema != null) {
			tool.put("outputSchema", outputSchema);
		}

		tool.put("_meta", buildMeta(apiRow));
		return tool;
	}

	/**
	 * 按 detail 参数构建对应级别 Tool。
	 * - summary：仅基本元数据
	 * - input-only：+ inputSchema
	 * - output-only：+ outputSchema（无可用 schema 则不输出该字段）
	 * - full：+ inputSchema + outputSchema(可选) + _meta
	 */
	public static JSONObject buildByDetail(JSONObject apiRow, String detail) {
		// detail is matched case-insensitively; null, unrecognised values and "summary" all
		// produce the summary form.
		if ("full".equalsIgnoreCase(detail)) return buildFull(apiRow);

		if ("input-only".equalsIgnoreCase(detail)) {
			JSONObject tool = buildSummary(apiRow);
			tool.put("inputSchema", buildInputSchema(apiRow.getJSONObject("extProps")));
			return tool;
		}

		if ("output-only".equalsIgnoreCase(detail)) {
			JSONObject tool = buildSummary(apiRow);
			JSONObject outputSchema = buildOutputSchema(apiRow.getJSONObject("extProps"));
			if (outputSchema != null) {
				tool.put("outputSchema", outputSchema);
			}
			return tool;
		}

		// 默认 summary
		return buildSummary(apiRow);
	}

	// ========== 私有方法 ==========

	/** 构造 description 字段 */
	private static String buildDescription(JSONObject apiRow) {
		String optDesc = apiRow.getString("optDesc");
		String optName = apiRow.getString("optName");
		String optApiId = apiRow.getString("optApiId");
		String appName = apiRow.getString("applicationName");
		String modName = apiRow.getString("moduleName");
		String taskType = apiRow.getString("taskType");
		String method = ApiDocAssembler.mapTaskTypeToHttp(taskType);
		// When optApiId is blank the run URL is null, and the call line then ends right after the
		// method.
		String runUrl = StringUtils.isNotBlank(optApiId) ? "/dde/run/" + optApiId : null;
		String gatewayUrl = ApiDocAssembler.buildGatewayUrl(apiRow.getString("routeUrl"));

		StringBuilder sb = new StringBuilder();
		// 第一行：优先 optDesc，缺省时用 optName
		if (StringUtils.isNotBlank(optDesc)) {
			sb.append(optDesc);
		} else if (StringUtils.isNotBlank(optName)) {
			sb.append(optName).append("。");
		}

		sb.append("\n- 用途：").append(StringUtils.defaultIfBlank(optName, optApiId));
		sb.append("\n- 归属：").append(StringUtils.defaultIfBlank(appName, "?"))
				.append(" / ").append(StringUtils.defaultIfBlank(modName, "?"));
		// The call and path-alias lines appear only when mapTaskTypeToHttp returns a non-null
		// method.
		if (method != null) {
			sb.append("\n- 调用：HTTP ").append(method).append(" ")
					.append(StringUtils.defaultIfBlank(runUrl, ""));
			if (StringUtils.isNotBlank(gatewayUrl)) {
				sb.append("\n- 路径别名：").append(gatewayUrl);
			}
		}
		JSONObject extProps = apiRow.getJSONObject("extProps");
		// The count covers every non-header object entry, including entries without a paramName.
		sb.append("\n- 入参：").append(countInputParams(extProps)).append(" 个");
		sb.append("\n- 返回：").append(hasOutputSchema(extProps) ? "见 outputSchema" : "返回值结构未定义");
		return sb.toString();
	}

	/** 从 extProps.params 构造 inputSchema JSON Schema */
	private static JSONObject buildInputSchema(JSONObject extProps) {
		JSONObject schema = new JSONObject(new LinkedHashMap<>());
		schema.put("type", "object");
		JSONObject properties = new JSONObject();
		JSONArray required = new JSONArray();

		if (extProps != null) {
			JSONArray params = extProps.getJSONArray("params");
			if (params != null) {
				for (Object item : params) {
					if (!(item instanceof JSONObject p)) continue;
					// 跳过 paramIn=header
					if ("header".equalsIgnoreCase(p.getString("paramIn"))) continue;
					String name = p.getString("paramName");
					if (StringUtils.isBlank(name)) continue;
					properties.put(name, buildFieldSchema(p));
					// Only an explicit true marks a param as required; if the flag is missing the
					// param stays optional.
					if (Boolean.TRUE.equals(p.getBoolean("required"))) {
						required.add(name);
					}
				}
			}
		}

		schema.put("properties", properties);
		// The required key is left out entirely when no param is required.
		if (!required.isEmpty()) {
			schema.put("required", required);
		}
		return schema;
	}

	/** 构造单个参数的 JSON Schema 字段 */
	private static JSONObject buildFieldSchema(JSONObject p) {
		JSONObject field = new JSONObject(new LinkedHashMap<>());

		// A blank type becomes string, and mapType lowers unknown types such as "object" to string
		// as well.
		String type = (String) StringUtils.defaultIfBlank(p.getString("type"), "string");
		if ("array".equals(type)) {
			field.put("type", "array");
			Object items = p.get("items");
			// items must be an object; a missing items value, or one given as an array or string,
			// is replaced with {"type":"string"}.
			if (items instanceof JSONObject) {
				field.put("items", items);
			} else {
				// 缺省 items 时补 type=string
				JSONObject defaultItems = new JSONObject(new LinkedHashMap<>());
				defaultItems.put("type", "string");
				field.put("items", defaultItems);
			}
		} else {
			field.put("type", mapType(type));
		}

		String format = p.getString("format");
		if (StringUtils.isNotBlank(format)) {
			field.put("format", format);
		}

		// If the description is blank, the param name is used instead.
		field.put("description", StringUtils.defaultIfBlank(
				p.getString("description"), p.getString("paramName")));

		// enum
		JSONArray enumVals = p.getJSONArray("enum");
		if (enumVals != null && !enumVals.isEmpty()) {
			field.put("enum", enumVals);
		}

		// default：原样注入
		Object defaultValue = p.get("defaultValue");
		if (defaultValue != null) {
			field.put("default", defaultValue);
		}

		return field;
	}

	/** type 映射：number/integer/boolean/string，其他类型降级为 string */
	private static String mapType(String type) {
		// array never reaches this switch because buildFieldSchema handles it first.
		return switch (type) {
			case "number" -> "number";
			case "integer" -> "integer";
			case "boolean" -> "boolean";
			default -> "string";
		};
	}

	/** 从 extProps.responses 取首个 2xx 响应的 schema 作为 outputSchema */
	private static JSONObject buildOutputSchema(JSONObject extProps) {
		if (extProps == null) return null;
		JSONArray responses = extProps.getJSONArray("responses");
		if (responses == null) return null;

		for (Object item : responses) {
			if (!(item instanceof JSONObject r)) continue;
			String code = r.getString("statusCode");
			// The first entry whose code starts with "2" decides the result; for responses [201
			// without schema, 200 with schema], the result is null.
			if (code != null && (code.equals("200") || code.startsWith("2"))) {
				Object schema = r.get("schema");
				if (schema instanceof JSONObject) {
					return (JSONObject) schema;
				}
				// schema 缺失时不输出 outputSchema
				return null;
			}
		}
		// responses 为空或无 2xx → 不输出
		return null;
	}

	/** 按 taskType 构造 annotations */
	private static JSONObject buildAnnotations(JSONObject apiRow) {
		String taskType = apiRow.getString("taskType");
		// A null taskType means no annotations key is added; an unrecognised code has the same
		// effect through the default branch.
		if (taskType == null) return null;

		JSONObject annotations = new JSONObject(new LinkedHashMap<>());
		// title 与 Tool.title 一致
		if (StringUtils.isNotBlank(apiRow.getString("optName"))) {
			annotations.put("title", apiRow.getString("optName"));
		}

		// The task code is upper-cased, so "g" and "G" are treated alike: G is read-only and
		// idempotent, P is neither, U is idempotent, and D is destructive and idempotent.
		switch (taskType.toUpperCase()) {
			case "G" -> {
				annotations.put("readOnlyHint", true);
				annotations.put("destructiveHint", false);
				annotations.put("idempotentHint", true);
			}
			case "P" -> {
				annotations.put("readOnlyHint", false);
				annotations.put("destructiveHint", false);
				annotations.put("idempotentHint", false);
			}
			case "U" -> {
				annotations.put("readOnlyHint", false);
				annotations.put("destructiveHint", false);
				annotations.put("idempotentHint", true);
			}
			case "D" -> {
				annotations.put("readOnlyHint", false);
				annotations.put("destructiveHint", true);
				annotations.put("idempotentHint", true);
			}
			default -> { return null; }
		}
		// openWorldHint 统一 false
		annotations.put("openWorldHint", false);
		return annotations;
	}

	/** 构造 _meta 对象 */
	private static JSONObject buildMeta(JSONObject apiRow) {
		JSONObject meta = new JSONObject(new LinkedHashMap<>());
		// Every key is put even when its value is null; apiTag is the exception and is added only
		// when present.
		meta.put("optApiId", apiRow.getString("optApiId"));
		meta.put("applicationId", apiRow.getString("applicationId"));
		meta.put("applicationName", apiRow.getString("applicationName"));
		meta.put("moduleId", apiRow.getString("moduleId"));
		meta.put("moduleName", apiRow.getString("moduleName"));
		meta.put("taskType", apiRow.getString("taskType"));
		meta.put("httpMethod", ApiDocAssembler.mapTaskTypeToHttp(apiRow.getString("taskType")));
		meta.put("gatewayUrl", ApiDocAssembler.buildGatewayUrl(apiRow.getString("routeUrl")));
		meta.put("runUrl", StringUtils.isNotBlank(apiRow.getString("optApiId"))
				? "/dde/run/" + apiRow.getString("optApiId") : null);
		if (apiRow.getString("apiTag") != null) {
			meta.put("apiTag", apiRow.getString("apiTag"));
		}
		return meta;
	}

	/**
	 * Feeds the parameter count line of the description.
	 */
	private static int countInputParams(JSONObject extProps) {
		if (extProps == null) return 0;
		JSONArray params = extProps.getJSONArray("params");
		if (params == null) return 0;
		int n = 0;
		for (Object item : params) {
			if (!(item instanceof JSONObject p)) continue;
			if (!"header".equalsIgnoreCase(p.getString("paramIn"))) n++;
		}
		return n;
	}

	/**
	 * Runs the full outputSchema lookup just to answer yes or no for the description's return
	 * line.
	 */
	private static boolean hasOutputSchema(JSONObject extProps) {
		return buildOutputSchema(extProps) != null;
	}
}
