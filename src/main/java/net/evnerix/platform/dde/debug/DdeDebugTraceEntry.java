/*
 * Lombok data holder for one trace record; stepNo and timestamp are primitives, so they read as 0
 * until set.
 */
package net.evnerix.platform.dde.debug;

import lombok.Data;

/**
 * 调试会话的一条轨迹：命令、结果状态、步骤和暂停的节点
 */
@Data
public class DdeDebugTraceEntry {
    private String command;
    private String status;
    private int stepNo;
    private long timestamp;
    private String nodeId;
    private String nodeType;
    private String nodeName;
}
