/*
 * Evaluates permission formulas over one tenant. For each candidate user or unit it builds a table
 * of condition functions tied to that candidate's data and lets VariableFormula compute the
 * formula, keeping the candidates for which it yields true. Units and user-unit links are loaded
 * once per call, while role lists are read only when a condition needs them. Before evaluation,
 * selects rewrites the formula text so that rank arguments arrive as strings and the bare variable
 * U refers to the chosen unit.
 */
package net.evnerix.platform.resource.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.compiler.VariableFormula;
import com.centit.support.database.utils.PageDesc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.evnerix.platform.resource.dao.RoleFormulaDao;
import net.evnerix.platform.resource.po.RoleFormula;
import net.evnerix.platform.resource.service.RoleFormulaManager;
import net.evnerix.platform.system.dao.UnitInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 权限表达式由 | 或、& 与、! 非 连接的条件组成，每个条件对租户中的一个用户（或机构）判断真假，用 VariableFormula 计算：
 * D(机构) 在机构中，P(机构) 主机构为，DT(类型) 所在机构的类型，DL(标签) 所在机构的标签，GW(岗位)，XZ(职务)，
 * R(U) 职级与当前用户相同（R(U-1) 高一级，R(U-) 同 R(U-1)，末尾加 -- 为该级及以上，职级数小者高），
 * U(用户代码)，UT(用户类型)，RO(角色代码)；机构可以是代码常量或 U（所选机构）。机构表达式只用 D、P、DT、DL
 */
@Service
@Transactional
public class RoleFormulaManagerImpl implements RoleFormulaManager {

    /**
     * Matches a single- or double-quoted literal, or a standalone U not followed by an opening
     * bracket. Quoted literals are matched only so that a U inside them is skipped.
     */
    private static final Pattern UNIT_VARIABLE = Pattern.compile("'[^']*'|\"[^\"]*\"|\\bU\\b(?!\\s*\\()");

    @Autowired
    private RoleFormulaDao roleFormulaDao;

    @Autowired
    private UnitInfoDao unitInfoDao;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private UserRoleDao userRoleDao;

    @Override
    public List<RoleFormula> listRoleFormulas(Map<String, Object> filterMap, PageDesc pageDesc) {
        return roleFormulaDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public RoleFormula getRoleFormulaByCode(String formulaCode) {
        return roleFormulaDao.getObjectById(formulaCode);
    }

    @Override
    public void saveRoleFormula(RoleFormula roleFormula) {
        // Merge inserts or updates, so saving an existing code replaces that formula.
        roleFormulaDao.mergeObject(roleFormula);
    }

    @Override
    public void deleteRoleFormulaByCode(String formulaCode) {
        roleFormulaDao.deleteObjectById(formulaCode);
    }

    @Override
    public JSONArray viewRoleFormulaUsers(String formulaCode, String userCode, String unitCode) {
        RoleFormula roleFormula = roleFormulaDao.getObjectById(formulaCode);
        return viewFormulaUsers(roleFormula.getRoleFormula(), userCode, unitCode);
    }

    @Override
    public JSONArray viewFormulaUsers(String formula, String userCode, String unitCode) {
        // The tenant is the top unit of unitCode, and the candidates are only users linked to some
        // unit of that tenant.
        String topUnit = unitInfoDao.getObjectById(unitCode).getTopUnit();
        Map<String, UnitInfo> units = tenantUnits(topUnit);
        // Grouping per user in a linked map keeps the order of the DAO result and gives each user
        // all of its tenant links.
        Map<String, List<UserUnit>> userUnits = userUnitDao.listUserUnitsByTenant(topUnit).stream()
            .collect(Collectors.groupingBy(UserUnit::getUserCode, LinkedHashMap::new, Collectors.toList()));
        // The caller's rank comes only from the caller's link to unitCode. Without such a link it
        // stays null, and every R condition is false.
        Integer myRank = userUnits.getOrDefault(userCode, List.of()).stream()
            .filter(uu -> unitCode.equals(uu.getUnitCode())).findFirst().map(uu -> rankOf(uu.getPostRank())).orElse(null);
        JSONArray users = new JSONArray();
        for (Map.Entry<String, List<UserUnit>> ent : userUnits.entrySet()) {
            UserInfo user = userInfoDao.getUserByCode(ent.getKey());
            List<UserUnit> relations = ent.getValue();
            Map<String, Function<Object[], Object>> funcs = new HashMap<>();
            funcs.put("D", args -> relations.stream().anyMatch(uu -> contains(args, uu.getUnitCode())));
            // P only considers links whose relation type is T.
            funcs.put("P", args -> relations.stream().anyMatch(uu -> "T".equals(uu.getRelType()) && contains(args, uu.getUnitCode())));
            funcs.put("DT", args -> relations.stream().anyMatch(uu -> unitMatches(units.get(uu.getUnitCode()), args, UnitInfo::getUnitType)));
            funcs.put("DL", args -> relations.stream().anyMatch(uu -> unitMatches(units.get(uu.getUnitCode()), args, UnitInfo::getUnitTag)));
            funcs.put("GW", args -> relations.stream().anyMatch(uu -> contains(args, uu.getUserStation())));
            funcs.put("XZ", args -> relations.stream().anyMatch(uu -> contains(args, uu.getUserRank())));
            // R takes its single argument as a string such as U-1--, produced by the rewrite in
            // selects.
            funcs.put("R", args -> myRank != null && relations.stream().anyMatch(uu -> rankMatches(myRank,
                rankOf(uu.getPostRank()), StringBaseOpt.castObjectToString(args[0]))));
            funcs.put("U", args -> contains(args, user.getUserCode()));
            funcs.put("UT", args -> contains(args, user.getUserType()));
            // Roles are read from the DAO each time RO is evaluated, not cached per user.
            funcs.put("RO", args -> userRoleDao.listUserRoles(topUnit, user.getUserCode()).stream()
                .anyMatch(role -> contains(args, ((JSONObject) role).getString("roleCode"))));
            if (selects(formula, unitCode, funcs)) {
                users.add(CollectionsOpt.createHashMap("userCode", user.getUserCode(), "userName", user.getUserName(),
                    "loginName", user.getLoginName()));
            }
        }
        return users;
    }

    @Override
    public JSONArray viewFormulaUnits(String formula, String userCode, String unitCode) {
        JSONArray selected = new JSONArray();
        // Unit formulas get only D, P, DT and DL. For a unit, both D and P test only the unit's
        // own code.
        for (UnitInfo unit : tenantUnits(unitInfoDao.getObjectById(unitCode).getTopUnit()).values()) {
            Map<String, Function<Object[], Object>> funcs = new HashMap<>();
            funcs.put("D", args -> contains(args, unit.getUnitCode()));
            funcs.put("P", args -> contains(args, unit.getUnitCode()));
            funcs.put("DT", args -> unitMatches(unit, args, UnitInfo::getUnitType));
            funcs.put("DL", args -> unitMatches(unit, args, UnitInfo::getUnitTag));
            if (selects(formula, unitCode, funcs)) {
                selected.add(CollectionsOpt.createHashMap("unitCode", unit.getUnitCode(), "unitName", unit.getUnitName()));
            }
        }
        return selected;
    }

    private Map<String, UnitInfo> tenantUnits(String topUnit) {
        return unitInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit)).stream()
            .collect(Collectors.toMap(UnitInfo::getUnitCode, unit -> unit, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * R(U-1) 的参数不是变量运算，作为字符串交给 R；引号外不跟括号的 U 是所选机构（跟括号的是函数 U）
     */
    private static boolean selects(String formula, String unitCode, Map<String, Function<Object[], Object>> funcs) {
        // Step one quotes rank arguments, so R(U-1--) becomes R('U-1--') and R( U ) becomes
        // R('U'), and the later U replacement skips them. Step two replaces each bare U with the
        // variable unitCode, so D(U) & U('a') becomes D(unitCode) & U('a').
        Matcher matcher = UNIT_VARIABLE.matcher(formula.replaceAll("R\\(\\s*(U[-0-9]*)\\s*\\)", "R('$1')"));
        StringBuilder prepared = new StringBuilder();
        while (matcher.find()) {
            // Quoted literals are written back unchanged through $0; only a matched bare U is
            // swapped for unitCode.
            matcher.appendReplacement(prepared, matcher.group().startsWith("U") ? "unitCode" : "$0");
        }
        matcher.appendTail(prepared);
        // The formula is computed with unitCode as its only variable and cast to boolean, with
        // false passed as the default.
        return BooleanBaseOpt.castObjectToBoolean(VariableFormula.calculate(prepared.toString(),
            CollectionsOpt.createHashMap("unitCode", unitCode), funcs), false);
    }

    private static boolean contains(Object[] args, String value) {
        // Arguments are compared as strings, so a numeric argument 3 matches the value 3; a null
        // value never matches.
        return value != null && Arrays.stream(args).anyMatch(arg -> value.equals(StringBaseOpt.castObjectToString(arg)));
    }

    /** 机构的类型或标签（逗号分隔的多个标签）中有参数之一 */
    private static boolean unitMatches(UnitInfo unit, Object[] args, Function<UnitInfo, String> field) {
        // A null unit, as when a link points outside the tenant's units, or an empty field yields
        // false. Values are trimmed, so the tag list a, b matches b.
        return unit != null && Arrays.stream(StringUtils.split(StringUtils.defaultString(field.apply(unit)), ','))
            .anyMatch(value -> contains(args, value.trim()));
    }

    /** The level is the number of the rank code: A0 is level 0. */
    private static Integer rankOf(String postRank) {
        // Every non-digit is dropped, so B12 gives 12.
        return postRank == null ? null : NumberBaseOpt.castObjectToInteger(postRank.replaceAll("\\D", ""));
    }

    private static boolean rankMatches(int myRank, Integer rank, String rankExp) {
        if (rank == null) {
            return false;
        }
        // A trailing -- widens the test to that level or higher, which means numbers at or below
        // the target.
        boolean orHigher = rankExp.endsWith("--");
        String level = orHigher ? rankExp.substring(0, rankExp.length() - 2) : rankExp;
        // U means the caller's own level, and U- and U-1 mean one level up; the characters after
        // U- are parsed as the step. With myRank 3, U-1 targets 2, and U-1-- accepts any rank at
        // or below 2.
        int target = myRank - ("U".equals(level) ? 0 : "U-".equals(level) ? 1 : Integer.parseInt(level.substring(2)));
        Predicate<Integer> test = orHigher ? r -> r <= target : r -> r == target;
        return test.test(rank);
    }
}
