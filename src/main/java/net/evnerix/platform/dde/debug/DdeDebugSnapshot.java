/*
 * Lombok bean grouping four untyped views of debug data: node, stack and dump.
 */
package net.evnerix.platform.dde.debug;

import lombok.Data;

@Data
public class DdeDebugSnapshot {
    private Object currentNodeData;
    private Object allNodeData;
    private Object stackData;
    private Object dump;
}
