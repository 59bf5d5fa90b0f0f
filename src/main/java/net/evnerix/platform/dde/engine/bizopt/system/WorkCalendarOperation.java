/*
 * Runs one work-calendar calculation, chosen by the node's "calcType" parameter, for a workflow
 * node. runOpt validates the type and the required "startDate", takes the top unit from the
 * operation context and dispatches to one handler per type. Each handler reads any extra
 * parameters it needs and queries WorkCalendarManager with the top unit. It stores the result in
 * the BizModel under the node's id and returns a success response carrying a count. Parameter
 * failures come back as ResponseData errors with code 701 and a message localized through
 * MessageSource with the context's locale.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSON;
import com.centit.support.common.DateTimeSpan;

import java.util.Date;
import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.foundation.po.WorkCalendar;
import net.evnerix.platform.foundation.service.WorkCalendarManager;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
  manager work calendars
 */
@Service("workCalendarOperation")
public class WorkCalendarOperation implements BizOperation {

    private static final Logger logger = LoggerFactory.getLogger(WorkCalendarOperation.class);

    /**
     * Calendar service that every handler queries; the top unit is passed as the first argument of
     * each call.
     */
    @Autowired
    private WorkCalendarManager workCalendarManager;

    /**
     * Resolves localized error texts; every lookup passes the locale taken from the
     * DataOptContext.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // One transform wraps the current bizModel and is passed to every parameter lookup in this
        // run, including the handlers' lookups of "timeLimit" and "endDate".
        BizModelJSONTransform jsonTransform = new BizModelJSONTransform(bizModel);
        //操作类型
        String calcType = bizOptNode.getStringParam(jsonTransform, "calcType", "unknown");
        // A missing calcType falls back to "unknown", which is not in this list, so it fails here.
        // A bad type is therefore reported before any date check, with code 701 and the
        // invalid_calc_type message.
        if (!StringUtils.equalsAny(calcType,
                "isWorkDay", "calcHolidays", "calcWorkDays","calcWorkingDeadline", "rangeHolidays", "rangeWorkDays")) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.703.invalid_calc_type",
                            new Object[]{calcType}, dataOptContext.getLocale()));
        }
        // 获取startDate参数
        Date startDate = bizOptNode.getDateParam(jsonTransform, "startDate", null);
        // All six types need a start date, so it is checked once here; endDate is checked
        // separately inside the four handlers that use it.
        if (startDate == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.711.invalid_date",
                            new Object[]{"startDate"}, dataOptContext.getLocale()));
        }

        // Fetched once and handed to the chosen handler, so every manager call in this run uses
        // the same unit.
        String topUnit = dataOptContext.fetchTopUnit();
        ResponseData responseData ;
        // Each case has exactly one handler; the handler's response, success or error, is returned
        // unchanged.
        switch (calcType){
            case "isWorkDay":
                responseData = handleIsWorkDay(bizModel, bizOptNode, topUnit, startDate);
                break;
            case "calcWorkingDeadline":
                responseData = handleCalcWorkingDeadline(bizModel, bizOptNode, jsonTransform, topUnit, startDate, dataOptContext);
                break;
            case "calcHolidays":
                responseData = handleCalcHolidays(bizModel, bizOptNode, jsonTransform, topUnit, startDate, dataOptContext);
                break;
            case "calcWorkDays":
                responseData = handleCalcWorkDays(bizModel, bizOptNode, jsonTransform, topUnit, startDate, dataOptContext);
                break;
            case "rangeHolidays":
                responseData = handleRangeHolidays(bizModel, bizOptNode, jsonTransform, topUnit, startDate, dataOptContext);
                break;
            case "rangeWorkDays":
                responseData = handleRangeWorkDays(bizModel, bizOptNode, jsonTransform, topUnit, startDate, dataOptContext);
                break;
            default:
                responseData = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_calc_type",
                                new Object[]{calcType}, dataOptContext.getLocale()));
        }
        return responseData;
    }

    /**
     * Handle the "isWorkDay" calculation type.
     */
    private ResponseData handleIsWorkDay(BizModel bizModel, OptNode bizOptNode, String topUnit, Date currDate) {
        // Stores a plain boolean under the node id and reports a success count of 1, since there
        // is a single answer.
        boolean isWorkDay = workCalendarManager.isWorkDay(topUnit, currDate);
        bizModel.putDataSet(bizOptNode.getId(), isWorkDay);
        logger.debug("Check work day: date={}, isWorkDay={}", currDate, isWorkDay);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Handle the "calcWorkingDeadline" calculation type.
     */
    private ResponseData handleCalcWorkingDeadline(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform jsonTransform,
                                                   String topUnit, Date startDate, DataOptContext dataOptContext) {
        // The time limit arrives as text and is turned into a DateTimeSpan below. A blank or
        // missing value is rejected first, so the conversion never sees it.
        String timeLimit = bizOptNode.getStringParam(jsonTransform, "timeLimit", null);
        if (StringUtils.isBlank(timeLimit)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"timeLimit"}, dataOptContext.getLocale()));
        }
        // The manager receives the start date together with the parsed span and returns the
        // deadline date, which is stored as a single value.
        Date deadlineDate = workCalendarManager.calcWorkingDeadline(topUnit, startDate, new DateTimeSpan(timeLimit));
        bizModel.putDataSet(bizOptNode.getId(), deadlineDate);
        logger.debug("Calculate working deadline: startDate={}, timeLimit={}, deadline={}",
                startDate, timeLimit, deadlineDate);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Handle the "calcHolidays" calculation type.
     */
    private ResponseData handleCalcHolidays(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform jsonTransform,
                                            String topUnit, Date startDate, DataOptContext dataOptContext) {
        // Same endDate rule as the other range handlers: absent or unparseable to a Date gives
        // null, which yields the field_is_blank error.
        Date endDate = bizOptNode.getDateParam(jsonTransform, "endDate", null);
        if (endDate == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"endDate"}, dataOptContext.getLocale()));
        }
        // The manager returns a single int count, so the success count stays 1 rather than the
        // number of holidays. For example, 4 holidays still reports 1.
        int holidays = workCalendarManager.calcHolidays(topUnit, startDate, endDate);
        bizModel.putDataSet(bizOptNode.getId(), holidays);
        logger.debug("Calculate holidays: startDate={}, endDate={}, count={}", startDate, endDate, holidays);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Handle the "calcWorkDays" calculation type.
     */
    private ResponseData handleCalcWorkDays(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform jsonTransform,
                                            String topUnit, Date startDate, DataOptContext dataOptContext) {
        Date endDate = bizOptNode.getDateParam(jsonTransform, "endDate", null);
        if (endDate == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"endDate"}, dataOptContext.getLocale()));
        }
        // Mirrors calcHolidays, but counts working days over the same startDate–endDate range.
        int workdays = workCalendarManager.calcWorkDays(topUnit, startDate, endDate);
        bizModel.putDataSet(bizOptNode.getId(), workdays);
        logger.debug("Calculate work days: startDate={}, endDate={}, count={}", startDate, endDate, workdays);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Handle the "rangeHolidays" calculation type.
     */
    private ResponseData handleRangeHolidays(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform jsonTransform,
                                             String topUnit, Date startDate, DataOptContext dataOptContext) {
        Date endDate = bizOptNode.getDateParam(jsonTransform, "endDate", null);
        if (endDate == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"endDate"}, dataOptContext.getLocale()));
        }
        // Unlike the counting handlers, this returns the WorkCalendar entries themselves.
        List<WorkCalendar> workdays = workCalendarManager.rangeHolidays(topUnit, startDate, endDate);
        // fastjson's JSON.toJSON converts the entity list into a JSON structure before storing, so
        // later nodes read plain JSON rather than WorkCalendar objects.
        bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(workdays));
        logger.debug("Range holidays: startDate={}, endDate={}, count={}", startDate, endDate, workdays.size());
        // The success count is the list length. For example, 3 holidays found in the range reports
        // 3, and an empty range reports 0.
        return BizOptUtil.createResponseSuccessData( workdays.size());
    }

    /**
     * Handle the "rangeWorkDays" calculation type.
     */
    private ResponseData handleRangeWorkDays(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform jsonTransform,
                                             String topUnit, Date startDate, DataOptContext dataOptContext) {
        Date endDate = bizOptNode.getDateParam(jsonTransform, "endDate", null);
        if (endDate == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new Object[]{"endDate"}, dataOptContext.getLocale()));
        }
        // Same flow as rangeHolidays, but with the manager's working-day entries for the range.
        List<WorkCalendar> workdays = workCalendarManager.rangeWorkDays(topUnit, startDate, endDate);
        bizModel.putDataSet(bizOptNode.getId(), JSON.toJSON(workdays));
        logger.debug("Range work days: startDate={}, endDate={}, count={}", startDate, endDate, workdays.size());
        // Reports the number of entries returned, in the same way as rangeHolidays.
        return BizOptUtil.createResponseSuccessData(workdays.size());
    }
}
