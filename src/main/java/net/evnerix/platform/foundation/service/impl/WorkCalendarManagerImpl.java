/*
 * Answers working-day questions for a tenant by laying stored marks over the weekday default.
 * Single-day checks load one mark by its key. Period queries load all marks for the period once
 * and walk day by day in rangeDays, which the four count and range methods share. Dates used in
 * saves and key lookups are truncated to midnight, so a time of day never splits one date into two
 * rows.
 */
package net.evnerix.platform.foundation.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.DateTimeSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.foundation.dao.WorkCalendarDao;
import net.evnerix.platform.foundation.po.WorkCalendar;
import net.evnerix.platform.foundation.service.WorkCalendarManager;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 没有标记的日期按默认值：周一到周五为工作日，周六周日为休息日；标记 A 为工作日，B 为休息日
 */
@Service("workCalendarManager")
@Transactional
public class WorkCalendarManagerImpl implements WorkCalendarManager {

    @Autowired
    private WorkCalendarDao workCalendarDao;

    /**
     * The key map uses the entity's property names; truncation maps any time, such as 14:30, to
     * 00:00 of the same day so it matches the stored row.
     */
    private static Map<String, Object> dayKey(String topUnit, Date workDay) {
        Map<String, Object> key = new HashMap<>();
        key.put("topUnit", topUnit);
        key.put("workDay", DateUtils.truncate(workDay, Calendar.DAY_OF_MONTH));
        return key;
    }

    /**
     * 有标记的日期按标记，没有的按默认值
     */
    private static boolean isWorkDay(WorkCalendar mark, Date day) {
        if (mark != null) {
            // Any stored type other than A, including B, counts as a rest day.
            return "A".equals(mark.getDayType());
        }
        // The weekday comes from a Calendar in the JVM's default time zone.
        int weekDay = DateUtils.toCalendar(day).get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }

    @Override
    public void mergeWorkDay(WorkCalendar workCalendar) {
        // Type 0 is never stored; it deletes the existing mark instead.
        if ("0".equals(workCalendar.getDayType())) {
            deleteWorkDay(workCalendar.getTopUnit(), workCalendar.getWorkDay());
            return;
        }
        // Truncating before the merge keeps one row per date, matching the key built by dayKey.
        workCalendar.setWorkDay(DateUtils.truncate(workCalendar.getWorkDay(), Calendar.DAY_OF_MONTH));
        workCalendarDao.mergeObject(workCalendar);
    }

    @Override
    public void deleteWorkDay(String topUnit, Date workDay) {
        workCalendarDao.deleteObjectById(dayKey(topUnit, workDay));
    }

    @Override
    public List<WorkCalendar> listWorkDays(String topUnit, Date startDate, Date endDate) {
        return workCalendarDao.listWorkDays(topUnit, startDate, endDate);
    }

    @Override
    public boolean isWorkDay(String topUnit, Date workDay) {
        return isWorkDay(workCalendarDao.getObjectById(dayKey(topUnit, workDay)), workDay);
    }

    @Override
    public Date calcWorkingDeadline(String topUnit, Date startDate, DateTimeSpan timeLimit) {
        Date deadline = startDate;
        // Counting starts from the day after startDate, and only working days lower the count.
        // Starting on a Friday with 2 days and no marks skips Saturday and Sunday and lands on
        // Tuesday at the same time of day. Each step makes one lookup through isWorkDay.
        for (int days = timeLimit.getDays(); days > 0; ) {
            deadline = DatetimeOpt.addDays(deadline, 1);
            if (isWorkDay(topUnit, deadline)) {
                days--;
            }
        }
        // Hours and minutes are added as clock time after the last counted day, whatever kind of
        // day that reaches; with zero days only these minutes are added to startDate.
        return DatetimeOpt.addMinutes(deadline, timeLimit.getHours() * 60 + timeLimit.getMinutes());
    }

    /**
     * 期间内（含首尾）每一天中是工作日（或休息日）的那些，有标记的用标记，没有的按默认值生成
     */
    private List<WorkCalendar> rangeDays(String topUnit, Date startDate, Date endDate, boolean workDays) {
        // Only the start is truncated; the loop includes endDate's own day whenever endDate is at
        // or after that day's midnight, so an end at 18:00 still counts its date.
        Date firstDay = DateUtils.truncate(startDate, Calendar.DAY_OF_MONTH);
        Map<Date, WorkCalendar> marks = new HashMap<>();
        for (WorkCalendar mark : workCalendarDao.listWorkDays(topUnit, firstDay, endDate)) {
            // Marks are keyed by their truncated date so that lookups, which compare Dates by
            // milliseconds, match the midnight values produced by the loop.
            marks.put(DateUtils.truncate(mark.getWorkDay(), Calendar.DAY_OF_MONTH), mark);
        }
        List<WorkCalendar> days = new ArrayList<>();
        for (Date day = firstDay; !day.after(endDate); day = DateUtils.addDays(day, 1)) {
            WorkCalendar mark = marks.get(day);
            if (isWorkDay(mark, day) == workDays) {
                // Unmarked days get a new, unsaved WorkCalendar, typed A for a default working day
                // and B for a default rest day, so every returned entry carries a type.
                if (mark == null) {
                    mark = new WorkCalendar();
                    mark.setTopUnit(topUnit);
                    mark.setWorkDay(day);
                    mark.setDayType(workDays ? "A" : "B");
                }
                days.add(mark);
            }
        }
        return days;
    }

    @Override
    public int calcHolidays(String topUnit, Date startDate, Date endDate) {
        // The count is the size of the generated list; for example, a Monday-to-Sunday week with
        // no marks gives 2 holidays and 5 work days.
        return rangeHolidays(topUnit, startDate, endDate).size();
    }

    @Override
    public int calcWorkDays(String topUnit, Date startDate, Date endDate) {
        return rangeWorkDays(topUnit, startDate, endDate).size();
    }

    @Override
    public List<WorkCalendar> rangeHolidays(String topUnit, Date startDate, Date endDate) {
        return rangeDays(topUnit, startDate, endDate, false);
    }

    @Override
    public List<WorkCalendar> rangeWorkDays(String topUnit, Date startDate, Date endDate) {
        return rangeDays(topUnit, startDate, endDate, true);
    }
}
