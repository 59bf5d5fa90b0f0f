package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * 流程实例
 */
@Data
@Entity
@Table(name = "f_flow_instance")
@Schema(title = "流程实例")
public class FlowInstance {
    @Id
    @Column(name = "FLOW_INST_ID")
    @Schema(title = "流程实例ID")
    private String flowInstId;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用ID")
    private String applicationId;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;
}
