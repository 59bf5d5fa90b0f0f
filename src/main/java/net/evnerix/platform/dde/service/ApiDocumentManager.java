package net.evnerix.platform.dde.service;

import com.alibaba.fastjson2.JSONObject;

/**
 * Reads and writes an API's request parameters and response example, keyed by optApiId.
 */
public interface ApiDocumentManager {
    /**
     * 更新接口的入参、响应数据示例
     * 同时更新入库和草稿库
     * @param optApiId 接口ID
     * @param requestParams 请求参数
     * @param fakeData 响应数据，非字符串时序列化为 JSON 字符串
     */
    void updateApiDocument(String optApiId, JSONObject requestParams, Object fakeData);


    /**
     * 获取接口文档
     * @param optApiId String 接口ID
     * @return JSONObject 接口文档
     */
    JSONObject getApiDocument(String optApiId);
}
