/*
 * Reads the day marks stored for one tenant. listWorkDays filters by topUnit and an inclusive
 * workDay range given by the _ge and _le keys, ordered by WORK_DAY. Dates with no stored mark are
 * absent and are filled in by the service.
 */
package net.evnerix.platform.foundation.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.foundation.po.WorkCalendar;

import org.springframework.stereotype.Repository;

/**
 * 工作日历标记，主键为 topUnit + workDay
 */
@Repository
public class WorkCalendarDao extends BaseDaoImpl<WorkCalendar, Map<String, Object>> {

    public List<WorkCalendar> listWorkDays(String topUnit, Date startDate, Date endDate) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit,
            "workDay_ge", startDate, "workDay_le", endDate, "ORDER_BY", "WORK_DAY"));
    }
}
