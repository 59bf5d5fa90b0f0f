package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

/**
 * 租户移交记录PO类
 *
 */
@Data
@Entity
@Table(name = "F_TENANT_TRANSFER_LOG")
@Schema(title = "租户移交记录", description = "t_tenant_business_log")
public class TenantTransferLog {

    /**
     * 转移ID
     */
    @Id
    @Column(name = "TRANSFER_ID")
    @Schema(title = "转移ID")
    private String transferId;

    /**
     * 租户代码
     */
    @Column(name = "TOP_UNIT")
    @Schema(title = "租户代码")
    private String topUnit;

    /**
     * 转移人
     */
    @Column(name = "ASSIGNOR_USER_CODE")
    @Schema(title = "转移人")
    private String assignorUserCode;

    /**
     * 转移人姓名
     */
    @Column(name = "ASSIGNOR_USER_NAME")
    @Schema(title = "转移人姓名")
    private String assignorUserName;

    /**
     * 受让人
     */
    @Column(name = "ASSIGNEE_USER_CODE")
    @Schema(title = "受让人")
    private String assigneeUserCode;

    /**
     * 受让人姓名
     */
    @Column(name = "ASSIGNEE_USER_NAME")
    @Schema(title = "受让人姓名")
    private String assigneeUserName;

    /**
     * 转移原因
     */
    @Column(name = "BUSINESS_REASON")
    @Schema(title = "转移原因")
    private String businessReason;

    /**
     * 转移时间
     */
    @Column(name = "TRANSFER_TIME")
    @Schema(title = "转移时间")
    private Date transferTime;

}
