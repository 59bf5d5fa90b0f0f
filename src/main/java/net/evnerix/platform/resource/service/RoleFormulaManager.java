/*
 * Contract for storing named permission formulas and for evaluating a formula over the users or
 * units of the tenant that owns a given unit. The stored-formula variant looks the formula up by
 * its code and then evaluates it like a free formula.
 */
package net.evnerix.platform.resource.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.RoleFormula;

/**
 * 权限表达式的维护，以及按表达式在租户中选出用户和机构
 */
public interface RoleFormulaManager {

    List<RoleFormula> listRoleFormulas(Map<String, Object> filterMap, PageDesc pageDesc);

    RoleFormula getRoleFormulaByCode(String formulaCode);

    /** 新增或修改 */
    void saveRoleFormula(RoleFormula roleFormula);

    void deleteRoleFormulaByCode(String formulaCode);

    /** 预定义表达式选出的用户 */
    JSONArray viewRoleFormulaUsers(String formulaCode, String userCode, String unitCode);

    /** unitCode 所在租户中表达式选出的用户，表达式中的 U 为 unitCode，职级以 userCode 在 unitCode 中的为准 */
    JSONArray viewFormulaUsers(String formula, String userCode, String unitCode);

    /** unitCode 所在租户中表达式选出的机构 */
    JSONArray viewFormulaUnits(String formula, String userCode, String unitCode);
}
