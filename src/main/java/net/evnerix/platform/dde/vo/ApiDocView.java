/*
 * Carries the documentation view of one API as a plain data object: Lombok @Data generates its
 * accessors, equals, hashCode and toString, and the @Schema titles describe each field in the
 * OpenAPI output. Parameters, request body and responses stay loose fastjson structures, so
 * whatever shape extProps holds passes through without a fixed class.
 */
package net.evnerix.platform.dde.vo;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.List;

/**
 * 接口文档展示数据。
 *
 * parameters / requestBody / responses 直接用 fastjson JSONObject / JSONArray 表达，不强行结构化。
 */
@Data
@Schema(title = "接口文档展示数据（ApiDocView）")
public class ApiDocView {

    @Schema(title = "接口ID")
    private String optApiId;

    @Schema(title = "操作名称")
    private String optName;

    @Schema(title = "操作说明")
    private String optDesc;

    @Schema(title = "应用ID")
    private String applicationId;

    @Schema(title = "应用名称")
    private String applicationName;

    @Schema(title = "模块ID")
    private String moduleId;

    @Schema(title = "模块名称")
    private String moduleName;

    @Schema(title = "接口类型 G/P/U/D/T/M/S")
    private String taskType;

    @Schema(title = "HTTP 方法 GET/POST/PUT/DELETE（非 HTTP 接口为 null）")
    private String httpMethod;

    @Schema(title = "路由 URL")
    private String routeUrl;

    /**
     * Either gatewayUrl or runUrl is the one shown and tried in the docs, depending on whether
     * routeUrl is empty.
     */
    @Schema(title = "gateway 调用路径 /dde/gateway{routeUrl}（routeUrl 非空时；文档展示/试调用此，描述附 optApiId）")
    private String gatewayUrl;

    @Schema(title = "run 调用路径 /dde/run/{optApiId}（routeUrl 为空时展示/试调用此；MCP 调用始终用此）")
    private String runUrl;

    @Schema(title = "标签")
    private String apiTag;

    @Schema(title = "参数列表（extProps.params）")
    private JSONArray parameters;

    @Schema(title = "请求体（extProps.requestBody）")
    private JSONObject requestBody;

    @Schema(title = "响应列表（extProps.responses）")
    private JSONArray responses;

    /**
     * Typed as Object so stub data of any JSON shape, whether object, array or scalar, can be
     * carried.
     */
    @Schema(title = "桩数据")
    private Object fakeData;

    @Schema(title = "校验告警 C1-C7")
    private List<String> warnings;
}
