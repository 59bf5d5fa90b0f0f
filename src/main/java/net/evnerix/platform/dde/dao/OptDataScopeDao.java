/*
 * Collects the FILTER_CONDITION texts of data-scope rows whose OPT_SCOPE_CODE is among the given
 * codes, one string per matching row, with the collection bound as a named parameter so it expands
 * into the IN list.
 */
package net.evnerix.platform.dde.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.evnerix.platform.dde.po.OptDataScope;

import org.springframework.stereotype.Repository;

@Repository
public class OptDataScopeDao extends BaseDaoImpl<OptDataScope, String> {

    public List<String> listDataScopeFilters(Collection<String> scopeCodes) {
        String sqlSen = "select FILTER_CONDITION from F_OPT_DATA_SCOPE where OPT_SCOPE_CODE in (:scopeCodes)";

        List<Object[]> objs = DatabaseOptUtils.listObjectsByNamedSql(this, sqlSen, CollectionsOpt.createHashMap("scopeCodes", scopeCodes));
        // A null query result is passed on as null rather than an empty list, so callers must
        // check for it; repeated conditions are kept.
        if (objs == null) {
            return null;
        }
        List<String> filters = new ArrayList<>();
        for (Object[] obj : objs) {
            filters.add(StringBaseOpt.castObjectToString(obj[0]));
        }
        return filters;
    }
}
