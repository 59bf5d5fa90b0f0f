/*
 * Turns a user's data-scope conditions into a filtered SQL query. One map holds the user's data,
 * and query parameters can be added only where they don't clash with it. translateQuery ORs every
 * condition together and either fills the {condition} placeholder or wraps the query as a derived
 * table, then binds named parameters from the map.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import com.centit.support.database.utils.QueryAndNamedParams;
import com.centit.support.database.utils.QueryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 用户的数据权限过滤：过滤条件是 SQL 条件语句，可用的参数有 currentUser（用户信息）、userCode、topUnit、
 * userUnits（用户机构代码）、userRanks（用户职务）和查询的参数
 */
public class DataPowerFilter {

    /** 查询最后的 order by（括号外），包一层后放到外层，派生表中的排序数据库不保留 */
    private static final Pattern ORDER_BY = Pattern.compile("(?is)^(.*)\\s+order\\s+by\\s+([^()']*)$");

    /**
     * One map serves as the source for every named parameter in the conditions and in the original
     * query.
     */
    private final Map<String, Object> sourceData = new HashMap<>();

    /**
     * The user data is copied in, so later changes to the caller's map have no effect; passing
     * null makes putAll throw.
     */
    public DataPowerFilter(Map<String, Object> userData) {
        sourceData.putAll(userData);
    }

    /** 查询参数不覆盖用户的数据 */
    public void addSourceData(Map<String, Object> data) {
        if (data != null) {
            // With putIfAbsent, existing keys win: if a query passes userCode, the user's own
            // userCode stays, and the first caller to add a key fixes its value.
            data.forEach(sourceData::putIfAbsent);
        }
    }

    /**
     * 满足任一过滤条件的数据：查询中有 {condition} 时条件替换它，否则在查询外包一层 where，查询的排序放在外层
     */
    public QueryAndNamedParams translateQuery(String sql, List<String> filters) {
        // Each filter gets its own parentheses before the ORs, so an AND inside one filter can't
        // bind across another. For example, ["a=1 and b=2", "c=3"] becomes "((a=1 and b=2) or
        // (c=3))". This expects at least one filter.
        String conditions = "(" + filters.stream().map(filter -> "(" + filter + ")").collect(Collectors.joining(" or ")) + ")";
        // The trailing order by matches only if its text has no parentheses or quotes; otherwise
        // the whole query, including its order by, is wrapped as-is.
        Matcher order = ORDER_BY.matcher(sql);
        // With the placeholder, the text " and (...)" replaces every {condition}, so the
        // placeholder must follow an existing condition. Without it, "select a.x from t a order by
        // a.x" becomes "select * from (select a.x from t a) t where (...) order by x". The table
        // prefixes are removed because only the outer alias t is visible there.
        String filtered = sql.contains("{condition}") ? sql.replace("{condition}", " and " + conditions)
            : order.matches() ? "select * from (" + order.group(1) + ") t where " + conditions
                + " order by " + order.group(2).replaceAll("\\w+\\.", "")
            : "select * from (" + sql + ") t where " + conditions;
        // Named parameters such as :userCode or :userUnits in the conditions resolve against the
        // user data and the added query data.
        return QueryUtils.translateQuery(filtered, sourceData);
    }
}
