/*
 * Carries one debug command for a session: which action to take, an optional node or step to pause
 * at, and breakpoints.
 */
package net.evnerix.platform.dde.debug;

import lombok.Data;

import java.util.LinkedHashSet;
import java.util.Set;

@Data
public class DdeDebugCommandRequest {
    public static final String COMMAND_CONTINUE = "continue";
    public static final String COMMAND_STEP_INTO = "stepInto";
    public static final String COMMAND_STEP_OVER = "stepOver";
    public static final String COMMAND_STEP_OUT = "stepOut";
    public static final String COMMAND_STOP = "stop";

    private String command;
    private String targetNodeId;
    private String debugId;
    private Integer breakStepNo;
    /**
     * A non-empty set replaces the session's breakpoints; a null or empty one keeps them.
     */
    private Set<String> breakpoints = new LinkedHashSet<>();
}
