/*
 * JPA entity for f_flow_work_team; each row makes one user a member of one role in one flow
 * instance.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * 办件角色的成员
 */
@Data
@Entity
@Table(name = "f_flow_work_team")
@Schema(title = "办件角色成员")
public class FlowWorkTeam {
    @Id
    @Column(name = "FLOW_INST_ID")
    private String flowInstId;

    @Id
    @Column(name = "ROLE_CODE")
    private String roleCode;

    @Id
    @Column(name = "USER_CODE")
    private String userCode;

    /**
     * Not part of the key, so a user holds one membership per role and instance, whatever the
     * branch.
     */
    @Column(name = "RUN_TOKEN")
    private String runToken;
}
