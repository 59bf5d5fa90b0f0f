/*
 * Parameter object for FlowTaskManager.moveUserTaskTo, whose int result counts the tasks moved;
 * Lombok generates its accessors, equals and hashCode.
 */
package net.evnerix.platform.workflow.dto;

import java.util.List;

import lombok.Data;

/**
 * 把 formUser 的待办交给 toUser；nodeInstIds 不空时只交其中的节点
 */
@Data
public class TaskMove {
    private String applicationId;
    private String formUser;
    private String toUser;
    private String moveDesc;
    private List<String> nodeInstIds;
}
