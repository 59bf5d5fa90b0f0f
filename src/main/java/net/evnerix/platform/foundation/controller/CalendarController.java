/*
 * Exposes a tenant's work calendar under /sys/calendar: saving a day mark, deleting one, and
 * listing a month's marks, each delegated to WorkCalendarManager. Saving and deleting need the
 * tenant admin group role and write an operation log entry, while listing only passes the tenant
 * check. Dates from the URL are parsed with smartPraseDate. An unparsable date is rejected on
 * delete but replaced by the current date when listing.
 */
package net.evnerix.platform.foundation.controller;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;

import net.evnerix.platform.foundation.po.WorkCalendar;
import net.evnerix.platform.foundation.service.WorkCalendarManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.RecordOperationLog;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 企业日历控制器
 * 提供企业日历的维护功能
 */
@Tag(name = "企业日历", description = "企业日历维护接口")
@Controller
@RequestMapping("/sys/calendar")
public class CalendarController extends BaseController {

    @Autowired
    private WorkCalendarManager workCalendarManager;

    /**
     * The permission filter and the log entry both take the tenant from the body's
     * workCalendar.topUnit field rather than from the URL. How the mark is merged is left entirely
     * to mergeWorkDay.
     */
    @Operation(summary = "保存日期标记", description = "保存工作日标记，如果日期标记为'0'表示还原默认值，系统会删除对应的标记记录")
    @PostMapping("/save")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "workCalendar.topUnit")
    @RecordOperationLog(content = "保存工作日标记", module = "calendar", method = "update", topUnit = "workCalendar.topUnit")
    public void saveWorkCalendar(
        @Parameter(description = "工作日历信息", required = true)
        @RequestBody WorkCalendar workCalendar
    ) {
        workCalendarManager.mergeWorkDay(workCalendar);
    }

    @Operation(summary = "删除日期标记", description = "删除指定日期的工作日标记，还原为默认设置")
    @DeleteMapping("/{topUnit}/{sCurDate}")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "topUnit")
    @RecordOperationLog(content = "删除工作日标记：{sCurDate}", module = "calendar", method = "delete", topUnit = "topUnit")
    public void deleteWorkDay(
        @Parameter(description = "租户代码", required = true, example = "tenant001")
        @PathVariable String topUnit,
        @Parameter(description = "日期字符串，格式：yyyy-MM-dd或yyyyMMdd", required = true, example = "2024-01-01")
        @PathVariable String sCurDate
    ) {
        // An unparsable date fails with code 611 before the manager is called, so nothing is
        // deleted.
        Date curDate = DatetimeOpt.smartPraseDate(sCurDate);
        if (curDate == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.date_format_invalid"));
        }
        
        workCalendarManager.deleteWorkDay(topUnit, curDate);
    }

    @Operation(summary = "获取月份标记日期", description = "获取指定月份的所有标记日期，包括加班和调休")
    @GetMapping("/month/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public List<WorkCalendar> findMarkDayByCurrMonth(
        @Parameter(description = "租户代码", required = true, example = "tenant001")
        @PathVariable String topUnit,
        @Parameter(description = "日期字符串，格式：yyyy-MM-dd或yyyyMMdd，默认为当前日期", required = true, example = "2024-01-15")
        @RequestParam String sCurDate
    ) {
        Date curDate = DatetimeOpt.smartPraseDate(sCurDate);
        // Unlike delete, an unparsable date is not an error here; the listing falls back to the
        // current month.
        if (curDate == null) {
            curDate = DatetimeOpt.currentUtilDate();
        }
        
        // The range always spans the whole month containing curDate: any day of a month gives the
        // first day of that month as start and seekEndOfMonth's end of that month as end.
        Date startDate = DatetimeOpt.truncateToMonth(curDate);
        Date endDate = DatetimeOpt.seekEndOfMonth(curDate);
        
        return workCalendarManager.listWorkDays(topUnit, startDate, endDate);
    }
}
