package net.evnerix.platform.workflow.service;

/**
 * 流程阶段的计时：预警和超时处理
 */
public interface FlowTimedTask {

    /** 由定时任务 flowTaskJob 调用 */
    void doFlowTimerJob();
}
