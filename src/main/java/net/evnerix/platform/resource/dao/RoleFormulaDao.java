/*
 * Data access for role formulas in f_role_formula, grouped by tenant (TOP_UNIT), with FORMULA_CODE
 * as the code the lookups use. updateSourceId gives a tenant's formulas that lack a SOURCE_ID
 * their own code as SOURCE_ID. findSimilarFormula then finds a formula in a tenant by SOURCE_ID
 * first, and failing that by name among formulas that still have none.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.RoleFormula;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class RoleFormulaDao extends BaseDaoImpl<RoleFormula, String> {

    /**
     * Builds a map from code to name over a tenant's formulas; if two share a code, the one listed
     * later wins.
     */
    public Map<String, String> listRoleFormulaMap(String topUnit) {
        List<RoleFormula> flowRoles = listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
        Map<String, String> roleMap = new HashMap<>();
        for(RoleFormula flowRole: flowRoles){
            roleMap.put(flowRole.getFormulaCode(), flowRole.getFormulaName());
        }
        return roleMap;
    }

    /**
     * Searches all tenants; the two-argument overload limits the match to one topUnit.
     */
    public RoleFormula getFormulaByCode(String formulaCode) {
        return this.getObjectByProperties(CollectionsOpt.createHashMap("formulaCode", formulaCode));
    }

    public RoleFormula getFormulaByCode(String topUnit, String formulaCode) {
        return this.getObjectByProperties(CollectionsOpt.createHashMap("topUnit", topUnit, "formulaCode", formulaCode));
    }

    public void updateSourceId(String topUnit) {
        DatabaseOptUtils.doExecuteSql(this,
            "update f_role_formula set SOURCE_ID = FORMULA_CODE where TOP_UNIT = ? and SOURCE_ID is null", new Object[]{topUnit});
    }

    public List<RoleFormula> listFormulasByTopUnit(String topUnit) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
    }

    public String findTopUnit(String formulaCode) {
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select TOP_UNIT from f_role_formula where FORMULA_CODE = ?", new Object[]{formulaCode}
        ));
    }

    /**
     * Example: if no formula in the tenant has SOURCE_ID "F1", a formula named "Manager" with no
     * SOURCE_ID is returned, while one that already has a SOURCE_ID is skipped.
     */
    public String findSimilarFormula(String topUnit, String sourceId, String formulaName) {
        String formulaCode = StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select FORMULA_CODE from f_role_formula where TOP_UNIT = ? and SOURCE_ID = ?", new Object[]{ topUnit, sourceId}
            ));

        if (StringUtils.isNotBlank(formulaCode)) {
            return formulaCode;
        }

        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select FORMULA_CODE from f_role_formula where TOP_UNIT = ? and SOURCE_ID is null and FORMULA_NAME = ?", new Object[]{ topUnit, formulaName}
            ));

    }


}
