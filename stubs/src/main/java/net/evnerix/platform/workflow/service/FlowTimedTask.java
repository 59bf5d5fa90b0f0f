/*
 * Stand-in for the workflow engine's timer entry point. The workflow engine itself (flow and
 * node instances, their time limits and expiry actions) is not part of the code; this interface is
 * what ServiceBeanPostProcessor schedules.
 */
package net.evnerix.platform.workflow.service;

public interface FlowTimedTask {

    /** Checks the time limits of running flows; called by the Quartz job "flowTaskJob". */
    void doFlowTimerJob();
}
