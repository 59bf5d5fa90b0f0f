/*
 * Holds a flow run's node results by node id and reads call-stack data and tenant through the
 * execution context it was built with.
 */
package net.evnerix.platform.dde.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务流程运行中的数据：每个节点的结果按节点 id 存放，调用栈数据来自执行上下文
 */
public class BizModel {

    /**
     * Insertion ordered. Putting an existing node id again replaces its value but keeps its first
     * position.
     */
    private final Map<String, Object> bizData = new LinkedHashMap<>();
    private final DataOptContext dataOptContext;

    public BizModel(DataOptContext dataOptContext) {
        this.dataOptContext = dataOptContext;
    }

    public void putDataSet(String nodeId, Object data) {
        bizData.put(nodeId, data);
    }

    public Object getDataSet(String nodeId) {
        return bizData.get(nodeId);
    }

    /**
     * Returns the live map, so changes made by callers show up in later getDataSet calls.
     */
    public Map<String, Object> getBizData() {
        return bizData;
    }

    public Object getStackData(String key) {
        return dataOptContext.getStackData(key);
    }

    public String fetchTopUnit() {
        return dataOptContext.fetchTopUnit();
    }
}
