/*
 * Gives a read view of an API definition that both drafts and published APIs share, plus setters
 * for the run times and the log level. It exposes identity and ownership (top unit, application,
 * module), the trigger type and cron, buffering and logging settings, the raw flow JSON and the
 * parsed flow step. canRunAsNormal is the only behaviour defined here; everything else is left to
 * implementers.
 */
package net.evnerix.platform.dde.engine;

import com.alibaba.fastjson2.JSONObject;

import java.util.Date;
import java.util.Map;

import net.evnerix.platform.dde.model.DataOptStep;

/**
 * 接口定义：接口草稿（开发环境）和已发布的接口共同的信息
 */
public interface IOptApiInfo {

    String getOptApiId();

    String getOptName();

    String getTopUnit();

    String getApplicationId();

    String getModuleId();

    /**
     * 请求方式：G、P、U、D，T 为定时任务（任意方式），M 为消息
     */
    String getTaskType();

    String getTaskCron();

    Date getLastRunTime();

    /**
     * Setters for the last and next run times sit next to the cron getter, so whoever runs timed
     * APIs can record runs on the definition itself.
     */
    void setLastRunTime(Date lastRunTime);

    void setNextRunTime(Date nextRunTime);

    /**
     * 业务状态：N 正常，F 禁用
     */
    String getOptStatus();

    int getBufferFreshPeriod();

    int getBufferFreshPeriodType();

    int getLogLevel();

    void setLogLevel(int logLevel);

    JSONObject getDataOptDescJson();

    /**
     * The Boolean return types are boxed and may be null, so callers must not unbox them directly.
     */
    Boolean isDeleted();

    Boolean isAsyncRun();

    /**
     * 接口参数的默认值，来自扩展属性中的 params
     */
    Map<String, Object> getApiDefaultParams();

    /**
     * 接口的业务流程（步骤），没有流程定义时返回 null
     */
    DataOptStep attainDataOptStep();

    /**
     * 业务状态正常（N）的接口才能作为定时任务运行
     */
    default boolean canRunAsNormal() {
        // The constant goes first, so a null status gives false instead of throwing.
        return "N".equals(getOptStatus());
    }
}
