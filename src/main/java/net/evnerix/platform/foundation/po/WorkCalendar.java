/*
 * Holds one per-tenant override of a calendar day, keyed by topUnit and workDay; only days that
 * differ from the weekday default need a row. workDay is serialised as yyyy-MM-dd in JSON, and the
 * service truncates it to midnight before storing it.
 */
package net.evnerix.platform.foundation.po;

import com.alibaba.fastjson2.annotation.JSONField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 企业日历中的日期标记：默认周一到周五为工作日、周六周日为休息日，标记改变某一天的默认设置
 */
@Data
@Entity
@Table(name = "F_WORK_CALENDAR")
@Schema(title = "工作日历")
public class WorkCalendar {

    @Id
    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Id
    @Column(name = "WORK_DAY")
    @JSONField(format = "yyyy-MM-dd")
    @Schema(title = "日期")
    private Date workDay;

    @Column(name = "DAY_TYPE")
    @Schema(title = "日期标记", description = "A 工作日（加班、调班）、B 休息日（节假日、调休）、0 还原默认值")
    private String dayType;

    @Column(name = "DAY_DESC")
    @Schema(title = "说明")
    private String dayDesc;
}
