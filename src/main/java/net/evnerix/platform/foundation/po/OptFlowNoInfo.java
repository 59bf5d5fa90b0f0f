/*
 * Maps one row of F_OPT_FLOW_NO_INFO, keyed by the pair ownerCode and codeCode. curNo holds the
 * last number issued for that pair and lastCodeDate when it was issued. The DAO changes these
 * columns with SQL rather than through this entity.
 */
package net.evnerix.platform.foundation.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 流水号：按所属对象（如应用）和编码类别各自递增
 */
@Data
@Entity
@Table(name = "F_OPT_FLOW_NO_INFO")
@Schema(title = "流水号")
public class OptFlowNoInfo {

    @Id
    @Column(name = "OWNER_CODE")
    @Schema(title = "所属对象")
    private String ownerCode;

    @Id
    @Column(name = "CODE_CODE")
    @Schema(title = "编码类别")
    private String codeCode;

    @Column(name = "CUR_NO")
    @Schema(title = "当前流水号")
    private Long curNo;

    @Column(name = "LAST_CODE_DATE")
    @Schema(title = "最后取号时间")
    private Date lastCodeDate;
}
