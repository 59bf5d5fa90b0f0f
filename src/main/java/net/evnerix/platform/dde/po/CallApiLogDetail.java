/*
 * JPA entity for one step's log line in F_CALL_API_LOG_DETAIL. It records the node, log type,
 * message, piece counts and times, and the log id ties it to its CallApiLog.
 */
package net.evnerix.platform.dde.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Schema(title = "接口调用日志明细，每个节点步骤一条")
@Entity
@Table(name = "F_CALL_API_LOG_DETAIL")
@Data
public class CallApiLogDetail {

    /**
     * Together with stepNo this forms a two-column key, so each step number appears once per log.
     */
    @Id
    @Column(name = "LOG_ID")
    private String logId;

    @Id
    @Column(name = "STEP_NO")
    private int stepNo;

    @Column(name = "OPT_NODE_ID")
    private String optNodeId;

    @Schema(title = "日志类型", description = "error、info、debug")
    @Column(name = "LOG_TYPE")
    private String logType;

    @Column(name = "LOG_INFO")
    private String logInfo;

    @Column(name = "SUCCESS_PIECES")
    private int successPieces;

    @Column(name = "ERROR_PIECES")
    private int errorPieces;

    @Column(name = "RUN_BEGIN_TIME")
    private Date runBeginTime;

    @Column(name = "RUN_END_TIME")
    private Date runEndTime;
}
