/*
 * Keeps in-memory debug sessions for an API flow, keyed by a random session id and bound to the
 * user who started them. start and command each rerun the whole flow through BizOptFlow on a fresh
 * copy of the saved base context, asking it to pause at a node id or at a step number, and turn
 * the flow's result into the new session state. Sessions have a sliding expiry that is pushed
 * forward each time a state is built. Expired sessions are dropped when they are looked up or when
 * a new session starts. Each new state copies the previous trace, so the command history grows
 * across runs.
 */
package net.evnerix.platform.dde.debug;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.evnerix.platform.dde.engine.BizOptFlow;
import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DdeDebugSessionManager {
    /**
     * Default sliding lifetime: 30 minutes, i.e. 1,800,000 ms after the last state rebuild.
     */
    private static final long DEFAULT_TTL_MILLIS = Duration.ofMinutes(30).toMillis();

    @Autowired
    private BizOptFlow bizOptFlow;

    /**
     * Session records by id; a record leaves only through stop, an expiry check or the cleanup
     * sweep.
     */
    private final ConcurrentMap<String, DebugSessionRecord> sessions = new ConcurrentHashMap<>();
    /**
     * Only expiry times computed after a change use the new value; stored expiries keep their old
     * time until the next rebuild.
     */
    private long ttlMillis = DEFAULT_TTL_MILLIS;

    public DdeDebugSessionManager() {
    }

    /**
     * Lets the flow runner be passed in directly instead of being injected.
     */
    public DdeDebugSessionManager(BizOptFlow bizOptFlow) {
        this.bizOptFlow = bizOptFlow;
    }

    /**
     * Checks the API and the owner, registers the session before the first run, then runs the flow
     * once to reach the first pause. The first target is the request's runTargetNodeId, else its
     * debugId; a node target takes priority over breakStepNo.
     */
    public DdeDebugSessionState start(IOptApiInfo optApiInfo, DataOptContext baseContext, String ownerUserCode,
                                      DdeDebugStartRequest request) {
        if (optApiInfo == null) {
            throw new ObjectException(604, "debug api not found");
        }
        if (StringUtils.isBlank(ownerUserCode)) {
            throw new ObjectException(614, "debug session owner is required");
        }
        // Expired sessions are swept only here, when a new one is created; otherwise an idle
        // session stays until it is looked up.
        cleanupExpiredSessions();
        DdeDebugStartRequest safeRequest = request == null ? new DdeDebugStartRequest() : request;
        long now = System.currentTimeMillis();
        DebugSessionRecord record = new DebugSessionRecord();
        record.sessionId = UUID.randomUUID().toString();
        record.optApiInfo = optApiInfo;
        record.ownerUserCode = ownerUserCode;
        // A null base context becomes an empty one with the default locale, because execute copies
        // from it on every run.
        record.baseContext = baseContext == null ? new DataOptContext(Locale.getDefault()) : baseContext;
        record.breakpoints = normalizeBreakpoints(safeRequest.getBreakpoints());
        record.startedAt = now;
        record.updatedAt = now;
        record.expiresAt = now + ttlMillis;
        // Stored before the first run, so a failing first run still leaves a session holding the
        // error state.
        sessions.put(record.sessionId, record);

        String firstTargetNodeId = firstNonBlank(safeRequest.getRunTargetNodeId(), safeRequest.getDebugId());
        Integer firstBreakStepNo = safeRequest.getBreakStepNo();
        if (StringUtils.isBlank(firstTargetNodeId) && firstBreakStepNo == null) {
            // no target given: pause at the first step
            firstBreakStepNo = 0;
        }
        return execute(record, "start", firstTargetNodeId, firstBreakStepNo);
    }

    /**
     * Runs a command on a live session owned by the caller; a blank command means continue.
     * stepInto and stepOver both ask the flow to pause one past the last paused step, e.g. a last
     * step of 4 gives breakStepNo 5; any other command resolves a continue target.
     */
    public DdeDebugSessionState command(String sessionId, String ownerUserCode, DdeDebugCommandRequest request) {
        DebugSessionRecord record = requireLiveOwnedSession(sessionId, ownerUserCode);
        DdeDebugCommandRequest safeRequest = request == null ? new DdeDebugCommandRequest() : request;
        String command = StringUtils.defaultIfBlank(safeRequest.getCommand(), DdeDebugCommandRequest.COMMAND_CONTINUE);
        // A non-empty breakpoint set overwrites the stored one before dispatch, so the continue
        // target is chosen against the new set.
        if (safeRequest.getBreakpoints() != null && !safeRequest.getBreakpoints().isEmpty()) {
            record.breakpoints = normalizeBreakpoints(safeRequest.getBreakpoints());
        }
        if (DdeDebugCommandRequest.COMMAND_STOP.equals(command)) {
            return stop(sessionId, ownerUserCode);
        }
        if (DdeDebugCommandRequest.COMMAND_STEP_INTO.equals(command) || DdeDebugCommandRequest.COMMAND_STEP_OVER.equals(command)) {
            // Before any pause, lastStepNo is -1, so this asks for step 0.
            return execute(record, command, null, record.lastStepNo + 1);
        }
        if (DdeDebugCommandRequest.COMMAND_STEP_OUT.equals(command)) {
            // no sub-api frames are tracked, so stepOut runs like continue
            return execute(record, command, resolveContinueTarget(record, safeRequest), safeRequest.getBreakStepNo());
        }
        return execute(record, command, resolveContinueTarget(record, safeRequest), safeRequest.getBreakStepNo());
    }

    /**
     * Reads the stored state without running anything. An expired session is removed and reported
     * with status expired and no controls.
     */
    public DdeDebugSessionState get(String sessionId, String ownerUserCode) {
        DebugSessionRecord record = requireOwnedSession(sessionId, ownerUserCode);
        if (isExpired(record)) {
            sessions.remove(sessionId);
            DdeDebugSessionState expired = baseState(record);
            expired.setStatus("expired");
            expired.setControls(Collections.emptyList());
            return expired;
        }
        return record.state;
    }

    /**
     * Removes the session and returns its last state marked stopped. remove(key, record) fails if
     * the id no longer maps to this record, which is reported as not found.
     */
    public DdeDebugSessionState stop(String sessionId, String ownerUserCode) {
        DebugSessionRecord record = requireLiveOwnedSession(sessionId, ownerUserCode);
        if (!sessions.remove(sessionId, record)) {
            throw new ObjectException(604, "debug session not found: " + sessionId);
        }
        // The stored state object itself is changed and returned, with the stop entry appended to
        // its trace.
        DdeDebugSessionState state = record.state == null ? baseState(record) : record.state;
        long now = System.currentTimeMillis();
        state.setStatus("stopped");
        state.setUpdatedAt(now);
        state.setControls(Collections.emptyList());
        addTrace(state, DdeDebugCommandRequest.COMMAND_STOP);
        return state;
    }

    /**
     * Only ownership is checked here, so the API is returned even for an expired session.
     */
    public IOptApiInfo getOptApiInfo(String sessionId, String ownerUserCode) {
        return requireOwnedSession(sessionId, ownerUserCode).optApiInfo;
    }

    /**
     * Affects only expiry times computed after this call.
     */
    public void setTtlMillis(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * Each call reruns the flow from the beginning on a fresh copy of the context, so only the
     * base context carries over between runs. A non-blank node target is used in preference to a
     * step number, and only one of the two is set. Any exception becomes an error state stored on
     * the record and is not rethrown.
     */
    private DdeDebugSessionState execute(DebugSessionRecord record, String command, String targetNodeId, Integer breakStepNo) {
        DataOptContext context = copyContext(record.baseContext, record.optApiInfo);
        context.setRunType("D");
        if (StringUtils.isNotBlank(targetNodeId)) {
            context.setDebugId(targetNodeId);
        } else if (breakStepNo != null) {
            context.setBreakStepNo(breakStepNo);
        }
        try {
            DataOptResult result = bizOptFlow.run(record.optApiInfo, context);
            DdeDebugSessionState nextState = stateFromResult(record, result);
            addTrace(nextState, command);
            record.state = nextState;
            // Record times are copied back from the new state; baseState already set them, so the
            // record and the state agree.
            record.updatedAt = nextState.getUpdatedAt();
            record.expiresAt = nextState.getExpiresAt();
            return nextState;
        } catch (Exception e) {
            DdeDebugSessionState errorState = baseState(record);
            errorState.setStatus("error");
            errorState.setErrorMessage(ObjectException.extortExceptionOriginMessage(e));
            errorState.setControls(Collections.emptyList());
            addTrace(errorState, command);
            record.state = errorState;
            record.updatedAt = errorState.getUpdatedAt();
            record.expiresAt = errorState.getExpiresAt();
            return errorState;
        }
    }

    /**
     * Picks the status from the flow result. A JSONObject holding a stepNo key means the flow
     * paused at that step. Otherwise a result with errors means error, and anything else means
     * completed. Only a pause updates lastStepNo.
     */
    private DdeDebugSessionState stateFromResult(DebugSessionRecord record, DataOptResult result) {
        DdeDebugSessionState state = baseState(record);
        Object resultObject = result.getResultObject();
        if (resultObject instanceof JSONObject debugData && debugData.containsKey("stepNo")) {
            state.setStatus("paused");
            int stepNo = debugData.getIntValue("stepNo");
            state.setStepNo(stepNo);
            // Remembered so the next stepInto or stepOver asks for stepNo + 1.
            record.lastStepNo = stepNo;
            DdeDebugFrame frame = new DdeDebugFrame();
            frame.setOptApiId(record.optApiInfo.getOptApiId());
            frame.setOptName(record.optApiInfo.getOptName());
            frame.setNodeId(debugData.getString("currentNodeId"));
            frame.setNodeType(debugData.getString("currentNodeType"));
            frame.setNodeName(debugData.getString("currentNodeName"));
            frame.setStepNo(stepNo);
            frame.setDepth(0);
            state.setCurrentFrame(frame);
            state.setSnapshot(snapshotFromDebugData(debugData));
            state.setControls(activeControls());
        } else if (result.hasErrors()) {
            state.setStatus("error");
            state.setResult(result.getResultData());
            state.setControls(Collections.emptyList());
        } else {
            state.setStatus("completed");
            // A completed run reports the last paused step, or -1 if it never paused.
            state.setStepNo(record.lastStepNo);
            state.setResult(result.getResultData());
            state.setControls(Collections.emptyList());
        }
        return state;
    }

    /**
     * Keeps the dump object whole and, when it is a JSONObject, also lifts its allNodeData and
     * stackData entries out. A dump of any other type leaves those two unset.
     */
    private DdeDebugSnapshot snapshotFromDebugData(JSONObject debugData) {
        DdeDebugSnapshot snapshot = new DdeDebugSnapshot();
        snapshot.setCurrentNodeData(debugData.get("currentNodeData"));
        Object dumpObject = debugData.get("dump");
        snapshot.setDump(dumpObject);
        if (dumpObject instanceof JSONObject dump) {
            snapshot.setAllNodeData(dump.get("allNodeData"));
            snapshot.setStackData(dump.get("stackData"));
        }
        return snapshot;
    }

    /**
     * Builds the common part of every state and also renews the record's expiry to now plus
     * ttlMillis, e.g. now 1,000 ms with the default TTL gives 1,801,000. The trace is copied from
     * the previous state so each state extends the history; the previous frame is kept unless the
     * caller replaces it.
     */
    private DdeDebugSessionState baseState(DebugSessionRecord record) {
        long now = System.currentTimeMillis();
        record.updatedAt = now;
        record.expiresAt = now + ttlMillis;
        DdeDebugSessionState state = new DdeDebugSessionState();
        state.setSessionId(record.sessionId);
        state.setOptApiId(record.optApiInfo.getOptApiId());
        state.setOptName(record.optApiInfo.getOptName());
        state.setStepNo(record.lastStepNo);
        // Copied so later breakpoint changes on the record do not alter states already returned.
        state.setBreakpoints(new LinkedHashSet<>(record.breakpoints));
        state.setStartedAt(record.startedAt);
        state.setUpdatedAt(record.updatedAt);
        state.setExpiresAt(record.expiresAt);
        if (record.state != null) {
            state.setTrace(new ArrayList<>(record.state.getTrace()));
            state.setCurrentFrame(record.state.getCurrentFrame());
        }
        return state;
    }

    /**
     * Only the locale, API, exit-on-error flag, log level and call stack entries are carried into
     * each run; no other context fields are copied.
     */
    private DataOptContext copyContext(DataOptContext source, IOptApiInfo optApiInfo) {
        DataOptContext copy = new DataOptContext(source.getLocale());
        copy.setOptApiInfo(optApiInfo);
        copy.setExitWhenError(source.getExitWhenError());
        copy.setLogLevel(source.getLogLevel());
        if (source.getCallStackData() != null) {
            for (Map.Entry<String, Object> entry : source.getCallStackData().entrySet()) {
                copy.setStackData(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    /**
     * An explicit node id in the request (targetNodeId, else debugId) takes priority over the
     * stored breakpoints.
     */
    private String resolveContinueTarget(DebugSessionRecord record, DdeDebugCommandRequest request) {
        String requestTarget = firstNonBlank(request.getTargetNodeId(), request.getDebugId());
        if (StringUtils.isNotBlank(requestTarget)) {
            return requestTarget;
        }
        // Breakpoints are tried in insertion order, skipping those the session has already paused on.
        // Returning null leaves the run to the request's breakStepNo, and with that null too
        // neither debugId nor breakStepNo is set.
        List<String> pausedNodeIds = record.state == null ? List.of() : record.state.getTrace().stream()
            .filter(entry -> "paused".equals(entry.getStatus())).map(DdeDebugTraceEntry::getNodeId).toList();
        // E.g. breakpoints [n1, n2] with a trace that paused on n1 returns n2; once both have been
        // paused on, the result is null.
        for (String breakpoint : record.breakpoints) {
            if (!pausedNodeIds.contains(breakpoint)) {
                return breakpoint;
            }
        }
        return null;
    }

    /**
     * A missing session and a wrong or blank owner give the same not-found error. The owner
     * comparison is case-sensitive.
     */
    private DebugSessionRecord requireOwnedSession(String sessionId, String ownerUserCode) {
        DebugSessionRecord record = sessions.get(sessionId);
        if (record == null || StringUtils.isBlank(ownerUserCode) || !Strings.CS.equals(record.ownerUserCode, ownerUserCode)) {
            throw new ObjectException(604, "debug session not found: " + sessionId);
        }
        return record;
    }

    /**
     * An expired session is removed only if the id still maps to this record, then reported as not
     * found.
     */
    private DebugSessionRecord requireLiveOwnedSession(String sessionId, String ownerUserCode) {
        DebugSessionRecord record = requireOwnedSession(sessionId, ownerUserCode);
        if (isExpired(record)) {
            sessions.remove(sessionId, record);
            throw new ObjectException(604, "debug session not found: " + sessionId);
        }
        return record;
    }

    private boolean isExpired(DebugSessionRecord record) {
        // Expiry is strict: at exactly expiresAt the session still counts as live.
        return record.expiresAt < System.currentTimeMillis();
    }

    /**
     * Removing while iterating a ConcurrentHashMap entry set is allowed, because its iterator is
     * weakly consistent and does not throw.
     */
    private void cleanupExpiredSessions() {
        for (Map.Entry<String, DebugSessionRecord> entry : sessions.entrySet()) {
            if (isExpired(entry.getValue())) {
                sessions.remove(entry.getKey());
            }
        }
    }

    /**
     * Returns a new insertion-ordered set without null or blank ids; null input gives an empty
     * set.
     */
    private Set<String> normalizeBreakpoints(Set<String> breakpoints) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (breakpoints == null) {
            return normalized;
        }
        for (String breakpoint : breakpoints) {
            if (StringUtils.isNotBlank(breakpoint)) {
                normalized.add(breakpoint);
            }
        }
        return normalized;
    }

    /**
     * Every control is offered on each pause; terminal states get an empty list instead.
     */
    private List<String> activeControls() {
        return List.of(
            DdeDebugCommandRequest.COMMAND_CONTINUE,
            DdeDebugCommandRequest.COMMAND_STEP_INTO,
            DdeDebugCommandRequest.COMMAND_STEP_OVER,
            DdeDebugCommandRequest.COMMAND_STEP_OUT,
            DdeDebugCommandRequest.COMMAND_STOP
        );
    }

    /**
     * Appends an entry recording the state's status, step, time and current node; the node fields
     * stay unset when the state has no frame.
     */
    private void addTrace(DdeDebugSessionState state, String command) {
        DdeDebugTraceEntry entry = new DdeDebugTraceEntry();
        entry.setCommand(command);
        entry.setStatus(state.getStatus());
        entry.setStepNo(state.getStepNo());
        entry.setTimestamp(state.getUpdatedAt());
        DdeDebugFrame frame = state.getCurrentFrame();
        if (frame != null) {
            entry.setNodeId(frame.getNodeId());
            entry.setNodeType(frame.getNodeType());
            entry.setNodeName(frame.getNodeName());
        }
        state.getTrace().add(entry);
    }

    /**
     * Returns second whenever first is blank, even if second is blank too.
     */
    private static String firstNonBlank(String first, String second) {
        return StringUtils.isNotBlank(first) ? first : second;
    }

    /**
     * Mutable per-session data, read and written directly by the manager's methods.
     */
    private static class DebugSessionRecord {
        private String sessionId;
        private IOptApiInfo optApiInfo;
        private String ownerUserCode;
        private DataOptContext baseContext;
        private Set<String> breakpoints = new LinkedHashSet<>();
        private DdeDebugSessionState state;
        /**
         * -1 means the session has not paused yet, so the first stepInto asks for step 0.
         */
        private int lastStepNo = -1;
        private long startedAt;
        private long updatedAt;
        /**
         * Epoch milliseconds; renewed whenever baseState builds a state.
         */
        private long expiresAt;
    }
}
