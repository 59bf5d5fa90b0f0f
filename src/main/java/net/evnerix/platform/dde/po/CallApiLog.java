/*
 * JPA entity for one API call's log row in F_CALL_API_LOG. It records the API, application,
 * module, tenant, runner, request IP and parameters, begin and end times, and success and error
 * piece counts. Step details are kept in a transient list beside it and stored as separate
 * CallApiLogDetail rows. Lombok generates the accessors.
 */
package net.evnerix.platform.dde.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Schema(title = "接口调用日志")
@Entity
@Table(name = "F_CALL_API_LOG")
@Data
public class CallApiLog {

    @Id
    @Column(name = "LOG_ID")
    private String logId;

    @Schema(title = "接口ID")
    @Column(name = "TASK_ID")
    private String taskId;

    @Column(name = "APPLICATION_ID")
    private String applicationId;

    @Column(name = "MODULE_ID")
    private String moduleId;

    @Column(name = "TOP_UNIT")
    private String topUnit;

    @Schema(title = "接口类型", description = "1 正常调用，0 调试")
    @Column(name = "API_TYPE")
    private int apiType;

    @Column(name = "RUN_TYPE")
    private String runType;

    @Column(name = "RUNNER")
    private String runner;

    @Column(name = "REQUEST_IP")
    private String requestIp;

    @Column(name = "REQUEST_PARAMS")
    private String requestParams;

    @Column(name = "RUN_BEGIN_TIME")
    private Date runBeginTime;

    @Column(name = "RUN_END_TIME")
    private Date runEndTime;

    /**
     * Counts are primitive ints, so they are 0 until set.
     */
    @Column(name = "SUCCESS_PIECES")
    private int successPieces;

    @Column(name = "ERROR_PIECES")
    private int errorPieces;

    @Column(name = "OTHER_MESSAGE")
    private String otherMessage;

    /**
     * Not mapped to this table. It starts as an empty list, so addDetailLog works on a new
     * instance, though the generated setter can replace it.
     */
    @Transient
    private List<CallApiLogDetail> detailLogs = new ArrayList<>();

    public void addDetailLog(CallApiLogDetail detailLog) {
        detailLogs.add(detailLog);
    }
}
