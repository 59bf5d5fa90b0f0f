/*
 * Reads tenant membership applications as JSON rows from two sides: one user's own applications
 * with each tenant's name, and one tenant's applications with each applicant's user name and login
 * name, both with the unit name when one matches. Both public queries share the same optional
 * state filter. When more than one state is given, the private helper turns them into a quoted IN
 * list. Only the tenant-side query is paged, ordered by apply time.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.database.utils.PageDesc;

import net.evnerix.platform.system.po.TenantMemberApply;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("tenantMemberApplyDao")
public class TenantMemberApplyDao extends BaseDaoImpl<TenantMemberApply,JSONObject> {


    /**
     * Skips blank entries and keeps only the first character of each state, quoted and
     * comma-joined. For {"A", "", "Bx"} the result is 'A','B'.
     */
    private static String buildStateInSql(String[] applyStates) {
        StringBuilder stringBuilder = new StringBuilder();
        for(String applyState : applyStates){
            if(StringUtils.isNotBlank(applyState)) {
                // A comma goes only between kept entries, so blank states never leave a leading or
                // doubled comma.
                if(!stringBuilder.isEmpty()){
                    stringBuilder.append(",");
                }
                stringBuilder.append("'").append(applyState.charAt(0)).append("'");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * A null applyStates leaves the state unfiltered; a single state is bound as a parameter as
     * given, and several states are built into an IN list.
     */
    public JSONArray listUserApplyJoinTenant(String userCode, String applyType, String[] applyStates) {
        // The inner join on f_tenant_info drops applications whose top_unit has no tenant row,
        // while the left join keeps rows without a matching unit, with UNIT_NAME null.
        String sqlSen = "select a.user_code, a.top_unit, a.apply_type, a.apply_time, a.apply_state, a.apply_remark, a.approve_remark, " +
            "a.unit_code, a.user_station, a.user_rank, a.POST_RANK , b.tenant_name, c.UNIT_NAME from f_tenant_member_apply a " +
            "join f_tenant_info b on a.top_unit = b.top_unit  left join F_UNIT_INFO c on a.unit_code = c.unit_code " +
            " where a.user_code = ? and a.apply_type =? ";
        if (applyStates != null) {
            // This single-state branch binds the whole string, while the IN list built below keeps
            // only first characters.
            if(applyStates.length == 1){
                return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen + "and a.apply_state = ?",
                    new Object[]{userCode, applyType, applyStates[0]});
            }
            // Reached with zero states or at least two; an empty array, or one holding only
            // blanks, yields an empty string.
            String stateInSql = buildStateInSql(applyStates);
            // With no usable state the query runs unfiltered, as for a null array, rather than
            // with an empty IN ().
            if (StringUtils.isBlank(stateInSql)) {
                return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen, new Object[]{userCode, applyType});
            }
            // For {"A", "B"} this appends and a.apply_state in ('A','B'); the states sit in the
            // SQL text, so only the user code and apply type are bound.
            return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen + "and a.apply_state in (" +
                    stateInSql + ") ",
                new Object[]{userCode, applyType});
        } else {
            return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen, new Object[]{userCode, applyType});
        }
    }


    /**
     * Same state rules as listUserApplyJoinTenant, with the newest applications first and paging
     * from pageDesc.
     */
    public JSONArray listTenantInviteUser(String topUnit, String applyType, String[] applyStates, PageDesc pageDesc) {
        // The inner join on f_user_info drops applications whose user_code has no user row.
        String sqlSen = "select a.user_code, a.top_unit, a.apply_type, a.apply_time, a.apply_state, a.apply_remark, a.approve_remark, " +
            "a.unit_code, a.user_station, a.user_rank, a.POST_RANK , b.user_name, b.login_name, c.UNIT_NAME from f_tenant_member_apply a " +
            "join f_user_info b on a.user_code = b.user_code  left join F_UNIT_INFO c on a.unit_code = c.unit_code " +
            " where a.top_unit = ? and a.apply_type = ? ";

        if (applyStates != null) {
           if (applyStates.length == 1){
               return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen + " and a.apply_state = ? order by a.apply_time desc",
                    new Object[]{topUnit, applyType, applyStates[0]}, pageDesc);
           }
            String stateInSql = buildStateInSql(applyStates);
            // Unlike listUserApplyJoinTenant, a blank list does not return here but falls through
            // to the shared unfiltered query below.
            if (StringUtils.isNotBlank(stateInSql)) {
                return  DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen + "and a.apply_state in (" +
                    stateInSql +") order by a.apply_time desc",
                    new Object[]{topUnit, applyType}, pageDesc);
            }
        }
        // Reached when applyStates is null, empty or all blank; pageDesc still pages the result.
        return DatabaseOptUtils.listObjectsBySqlAsJson(this, sqlSen + " order by a.apply_time desc",
            new Object[]{topUnit, applyType}, pageDesc);
    }

}
