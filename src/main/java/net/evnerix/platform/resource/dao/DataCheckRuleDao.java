/*
 * Data access for data check rules in F_DATA_CHECK_RULE, keyed by RULE_ID and grouped by tenant
 * (TOP_UNIT). updateSourceId gives a tenant's rules that lack a SOURCE_ID their own id as
 * SOURCE_ID, as the catalog and formula DAOs do. findSimilarRule then looks a rule up by SOURCE_ID
 * first, and failing that by name among rules whose SOURCE_ID is still null.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataCheckRule;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("dataCheckRuleDao")
public class DataCheckRuleDao extends BaseDaoImpl<DataCheckRule, String> {

    /**
     * Map.of rejects null values, so a null topUnit throws NullPointerException instead of
     * matching rows.
     */
    public List<DataCheckRule> listRulesByTopUnit(String topUnit) {
        return listObjectsByProperties(Map.of("topUnit", topUnit));
    }

    public String findTopUnit(String ruleId) {
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select TOP_UNIT from F_DATA_CHECK_RULE where RULE_ID = ?", new Object[]{ruleId}
        ));
    }

    public void updateSourceId(String topUnit) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_DATA_CHECK_RULE set source_id = RULE_ID where TOP_UNIT = ? and source_id is null", new Object[]{topUnit});
    }

    public String findSimilarRule(String topUnit, String sourceId, String ruleName) {
        String ruleId = StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select RULE_ID from F_DATA_CHECK_RULE where TOP_UNIT = ? and SOURCE_ID = ?", new Object[]{topUnit, sourceId}
            ));

        if (StringUtils.isNotBlank(ruleId)) {
            return ruleId;
        }

        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select RULE_ID from F_DATA_CHECK_RULE where TOP_UNIT = ? and SOURCE_ID is null and RULE_NAME = ?", new Object[]{topUnit, ruleName}
            ));
    }

    /**
     * The tenant "system" gets only its own rules. Any other tenant gets its own rules plus the
     * system ones, ordered by topUnit, so "abc" returns rows of both "abc" and "system".
     */
    public List<DataCheckRule> listRulesByTopUnitWithSystem(String topUnit) {
        if ("system".equals(topUnit)) {
            return listRulesByTopUnit(topUnit);
        }
        return listObjectsByProperties(Map.of("topUnit_in",new String[]{topUnit, "system"},
            "ORDER_BY" ,"topUnit"));
    }
}
