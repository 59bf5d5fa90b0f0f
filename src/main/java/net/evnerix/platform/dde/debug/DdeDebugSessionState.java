/*
 * Holds the mutable state of one debug session as a Lombok bean: a status string from the
 * constants below, a step counter, current frame and snapshot, result or error data, breakpoints,
 * controls, trace entries and three long timestamps.
 */
package net.evnerix.platform.dde.debug;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class DdeDebugSessionState {
    public static final String STATUS_PAUSED = "paused";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_STOPPED = "stopped";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_EXPIRED = "expired";

    private String sessionId;
    private String optApiId;
    private String optName;
    private String status;
    private int stepNo;
    private DdeDebugFrame currentFrame;
    private DdeDebugSnapshot snapshot;
    private Object result;
    private String errorMessage;
    private Object errorData;
    /**
     * Insertion-ordered set, so a repeated breakpoint is stored once and iteration follows
     * first-added order.
     */
    private Set<String> breakpoints = new LinkedHashSet<>();
    private List<String> controls = new ArrayList<>();
    private List<DdeDebugTraceEntry> trace = new ArrayList<>();
    private long startedAt;
    private long updatedAt;
    private long expiresAt;
}
