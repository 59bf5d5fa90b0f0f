/*
 * Describes where a paused debug run stopped: the node, its owning API and the step number.
 */
package net.evnerix.platform.dde.debug;

import lombok.Data;

@Data
public class DdeDebugFrame {
    private String nodeId;
    private String nodeType;
    private String nodeName;
    private String optApiId;
    private String optName;
    private int stepNo;
    private int depth;
}
