/*
 * At bean startup, binds nine injected workflow operation beans to fixed string keys in the shared
 * BizOptFlow registry. Registration happens once, in the PostConstruct hook, after Spring has
 * filled every field.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import jakarta.annotation.PostConstruct;

import net.evnerix.platform.dde.engine.BizOptFlow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AWorkflowOperationRegister {

    /**
     * The registry that receives every operation below; the other fields are held only so they can
     * be passed to it.
     */
    @Autowired
    protected BizOptFlow bizOptFlow;

    @Autowired
    protected CreateFlowOperation createFlowOperation;

    @Autowired
    protected SubmitFlowOperation submitFlowOperation;

    @Autowired
    protected FlowRuntimeOperation flowRuntimeOperation;
    @Autowired
    protected FlowScriptOperation flowScriptOperation;
    @Autowired
    protected FlowDispatchOperation flowDispatchOperation;
    @Autowired
    protected TaskListOperation taskListOperation;
    @Autowired
    protected FlowStatusOperation flowStatusOperation;
    @Autowired
    protected TaskManagerOperation taskManagerOperation;
    @Autowired
    protected ViewFlowOperation viewFlowOperation;

    /**
     * Runs after field injection completes, so each operation reference is populated before it is
     * handed to registerOperation. The key strings are the names each operation is stored under,
     * so renaming one changes how that operation must be referenced.
     */
    @PostConstruct
    void registerOperation() {
        bizOptFlow.registerOperation("createFlow", createFlowOperation);
        bizOptFlow.registerOperation("submitFlow", submitFlowOperation);
        bizOptFlow.registerOperation("flowRuntime", flowRuntimeOperation);
        bizOptFlow.registerOperation("flowScript", flowScriptOperation);
        bizOptFlow.registerOperation("flowDispatch", flowDispatchOperation);
        bizOptFlow.registerOperation("taskList", taskListOperation);
        bizOptFlow.registerOperation("flowStatus", flowStatusOperation);
        bizOptFlow.registerOperation("taskManager", taskManagerOperation);
        bizOptFlow.registerOperation("viewFlow", viewFlowOperation);

    }
}
