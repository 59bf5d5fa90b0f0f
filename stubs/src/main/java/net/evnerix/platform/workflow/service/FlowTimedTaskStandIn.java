/*
 * Stand-in for the workflow engine's timer (bean "flowTimedTask"). The workflow engine is not part
 * of the code, so there are no flow instances whose time limits could run out: the job only logs
 * that it ran. It lets ServiceBeanPostProcessor schedule the job as the program does.
 */
package net.evnerix.platform.workflow.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("flowTimedTask")
public class FlowTimedTaskStandIn implements FlowTimedTask {

    private static final Logger logger = LoggerFactory.getLogger(FlowTimedTaskStandIn.class);

    @Override
    public void doFlowTimerJob() {
        logger.info("flowTaskJob: no workflow engine, no flow time limits to check");
    }
}
