/*
 * Holds a flow definition JSON object and keeps the one it was given.
 */
package net.evnerix.platform.dde.model;

import com.alibaba.fastjson2.JSONObject;

/**
 * 接口的业务流程定义（data_opt_desc_json），由执行引擎按步骤运行
 */
public class DataOptStep {

    private final JSONObject optStepJson;

    public DataOptStep(JSONObject optStepJson) {
        this.optStepJson = optStepJson;
    }
}
