/*
 * Row shape returned by the FlowTaskManager task queries: it flattens a node instance together
 * with fields of its flow instance, and Lombok supplies the accessors.
 */
package net.evnerix.platform.workflow.dto;

import java.util.Date;

import lombok.Data;

import net.evnerix.platform.framework.dictionary.DictionaryMap;

/**
 * 一个待办（或已办）：节点实例、它的流程实例和办理人；grantor 不空时是代委托人办理的待办
 */
@Data
public class UserTask {
    private String nodeInstId;
    private String flowInstId;
    private String flowCode;
    private String flowOptId;
    private String flowOptTag;
    private String flowOptName;
    private String nodeCode;
    private String nodeName;
    private String nodeState;
    @DictionaryMap(value = "userCode", fieldName = "userName")
    private String userCode;
    @DictionaryMap(value = "unitCode", fieldName = "unitName")
    private String unitCode;
    /**
     * Annotated with the same userCode catalog as userCode but a different fieldName, grantorName,
     * so the two names do not collide.
     */
    @DictionaryMap(value = "userCode", fieldName = "grantorName")
    private String grantor;
    private String roleType;
    private String roleCode;
    private String applicationId;
    private String topUnit;
    private Date createTime;
    private Date lastUpdateTime;
}
