/*
 * Holds the input for starting a debug session: the API draft to run, a simulated request, and
 * where to stop. Lombok @Data generates the accessors. The two effective methods give callers the
 * query map and the body to feed into the run.
 */
package net.evnerix.platform.dde.debug;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * 启动调试会话的请求：调试的接口草稿、模拟的请求（方式、参数、请求体、URL 参数、头和 cookie），
 * 以及断点、运行目标节点或暂停的步骤
 */
@Data
public class DdeDebugStartRequest {
    private String optApiId;
    private String taskType;
    private String method;
    private Map<String, Object> queryParams;
    private Object requestBody;
    private List<String> urlParams;
    private Map<String, String> headers;
    private Map<String, String> cookies;
    /**
     * Defaults to an empty insertion-ordered set, so breakpoints keep the order they were added
     * and duplicates collapse; it can still be null if a setter passes null.
     */
    private Set<String> breakpoints = new LinkedHashSet<>();
    private String runTargetNodeId;
    private String debugId;
    private Integer breakStepNo;

    /** 查询参数，未给出时为空 */
    public Map<String, Object> effectiveQueryParams() {
        // When no parameters were given, this returns a new map each time and never stores it, so
        // entries put into that map are lost on the next call.
        return queryParams == null ? new LinkedHashMap<>() : queryParams;
    }

    /**
     * The body is passed through unchanged and may be null.
     */
    public Object effectiveBody() {
        return requestBody;
    }
}
