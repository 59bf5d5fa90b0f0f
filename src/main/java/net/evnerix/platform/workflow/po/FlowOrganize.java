/*
 * JPA entity for f_flow_organize; each row binds one unit to one role within one flow instance,
 * and all three columns form the key.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * 流程机构角色的机构
 */
@Data
@Entity
@Table(name = "f_flow_organize")
@Schema(title = "流程机构")
public class FlowOrganize {
    @Id
    @Column(name = "FLOW_INST_ID")
    private String flowInstId;

    @Id
    @Column(name = "ROLE_CODE")
    private String roleCode;

    @Id
    @Column(name = "UNIT_CODE")
    private String unitCode;
}
