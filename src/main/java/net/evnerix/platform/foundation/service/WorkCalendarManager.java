/*
 * Declares the work calendar service. It maintains per-tenant day marks and answers questions that
 * combine them with the weekday default, such as whether a day is worked, how many working or rest
 * days a period holds, and when a limit counted in working days runs out.
 */
package net.evnerix.platform.foundation.service;

import com.centit.support.common.DateTimeSpan;

import java.util.Date;
import java.util.List;

import net.evnerix.platform.foundation.po.WorkCalendar;

/**
 * 企业工作日历：日期标记的维护和按工作日的计算
 */
public interface WorkCalendarManager {

    /** 保存日期标记，标记为 '0' 时删除该日的标记，还原默认值 */
    void mergeWorkDay(WorkCalendar workCalendar);

    /**
     * Removing the mark lets the day fall back to its weekday default.
     */
    void deleteWorkDay(String topUnit, Date workDay);

    /** 期间内的日期标记 */
    List<WorkCalendar> listWorkDays(String topUnit, Date startDate, Date endDate);

    boolean isWorkDay(String topUnit, Date workDay);

    /** 从开始时间起经过 timeLimit 个工作日（及其中的时、分）后的时间 */
    Date calcWorkingDeadline(String topUnit, Date startDate, DateTimeSpan timeLimit);

    /** 期间内（含首尾）休息日的天数 */
    int calcHolidays(String topUnit, Date startDate, Date endDate);

    /** 期间内（含首尾）工作日的天数 */
    int calcWorkDays(String topUnit, Date startDate, Date endDate);

    /** 期间内每个休息日 */
    List<WorkCalendar> rangeHolidays(String topUnit, Date startDate, Date endDate);

    /** 期间内每个工作日 */
    List<WorkCalendar> rangeWorkDays(String topUnit, Date startDate, Date endDate);
}
