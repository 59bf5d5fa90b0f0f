/*
 * JPA entity for one log entry on a development task. Each row ties a task, application, tenant
 * and user to a text entry, a type code, a time and three workload figures: self-reported,
 * calculated and confirmed. Lombok @Data generates the accessors, equals, hashCode and toString.
 * Only the "M" type has a constant here; "R" appears only in the field documentation.
 */
package net.evnerix.platform.pm.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Table(name = "f_develop_task_log")
@Schema(title = "开发工作日志表")
@Data
public class DevelopTaskLog {
    /**
     * 日志类型：M:备注/Issue 评论
     */
    public static final String LOG_TYPE_ISSUE_COMMENT = "M";

    /**
     * 任务日志编号
     */
    @Id
    @Column(name = "LOG_ID")
    @Schema(title = "任务日志编号", description = "任务日志编号")
    private String logId;

    /**
     * 任务编号
     */
    @Column(name = "TASK_ID")
    @Schema(title = "任务编号", description = "任务编号")
    private String taskId;

    /**
     * 业务系统id:等同于APPLICATION_ID,对应应用系统，比如工作流引擎workflow、考勤系统id
     */
    @Column(name = "APPLICATION_ID")
    @Schema(title = "业务系统id:等同于APPLICATION_ID,对应应用系统，" +
        "比如工作流引擎workflow、考勤系统id")
    private String applicationId;

    /**
     * 日志内容
     */
    @Column(name = "LOG_CONTENT")
    @Schema(title = "日志内容", description = "日志内容")
    private String logContent;

    /**
     * 日志类型：M:备注/Issue 评论，R:工作日志
     */
    @Column(name = "LOG_TYPE")
    @Schema(title = "日志类型", description = "M:备注/Issue 评论，R:工作日志")
    private String logType;

    /**
     * 记录时间
     */
    @Column(name = "LOG_TIME")
    @Schema(title = "记录时间", description = "记录时间")
    private Date logTime;

    /**
     * 所属租户：操作机构
     */
    @Column(name = "TOP_UNIT")
    @Schema(title = "所属租户", description = "操作机构")
    private String topUnit;

    /**
     * 操作用户
     */
    @Column(name = "USER_CODE")
    @Schema(title = "操作用户", description = "操作用户")
    private String userCode;

    /**
     * 实际 工作量，小時
     */
    @Column(name = "WORKLOAD")
    @Schema(title = "自评工作量，小時", description = "实际 工作量，小時")
    private Long workload;

    /**
     * 自动统计工作量
     */
    @Column(name = "CALC_WORKLOAD")
    @Schema(title = "自动计算工作量，小時")
    private Integer calcWorkload;

    /**
     * 确认工作量
     */
    @Column(name = "CONFIRM_WORKLOAD")
    @Schema(title = "确认工作量")
    private Integer confirmWorkload;
}
