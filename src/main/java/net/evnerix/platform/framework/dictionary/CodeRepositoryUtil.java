/*
 * Lookups over the cached system codes: finding a user or unit by code within a tenant, walking a
 * unit's parent chain, and translating codes to display names. Every query scans the full cached
 * list for its tenant or catalog, so results follow whatever CodeRepositoryCache currently holds.
 */
package net.evnerix.platform.framework.dictionary;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * 从 CodeRepositoryCache 中查询系统代码
 */
public abstract class CodeRepositoryUtil {

    /**
     * Linear scan returning the first user whose code matches, or null when none does or the
     * cached list is empty.
     */
    public static UserInfo getUserInfoByCode(String topUnit, String userCode) {
        return CodeRepositoryCache.listUsers(topUnit).stream()
            .filter(u -> StringUtils.equals(u.getUserCode(), userCode)).findFirst().orElse(null);
    }

    public static UnitInfo getUnitInfoByCode(String topUnit, String unitCode) {
        return CodeRepositoryCache.listUnits(topUnit).stream()
            .filter(u -> StringUtils.equals(u.getUnitCode(), unitCode)).findFirst().orElse(null);
    }

    public static List<UserUnit> listUserUnits(String topUnit, String userCode) {
        return CodeRepositoryCache.listUserUnits(topUnit).stream()
            .filter(uu -> StringUtils.equals(uu.getUserCode(), userCode)).toList();
    }

    public static List<DataDictionary> getDictionary(String catalogCode) {
        return CodeRepositoryCache.listDictionary(catalogCode);
    }

    /**
     * 机构 A 是否是机构 B 或 B 的下级机构
     */
    public static boolean unitABelongToUnitB(String topUnit, String unitA, String unitB) {
        Set<String> visited = new HashSet<>();
        String unitCode = unitA;
        // Walks up from unitA through parent links, and the visited set stops a cycle from looping
        // forever. With A's parent P and P's parent B, the loop checks A, then P, then B and
        // returns true. A blank unitA, or reaching a unit missing from the cache, ends with false.
        while (StringUtils.isNotBlank(unitCode) && visited.add(unitCode)) {
            if (unitCode.equals(unitB)) {
                return true;
            }
            UnitInfo unitInfo = getUnitInfoByCode(topUnit, unitCode);
            unitCode = unitInfo == null ? null : unitInfo.getParentUnit();
        }
        return false;
    }

    /**
     * 字典类别的代码到名称（userCode 为用户，unitCode 为机构，其他为数据字典）；onlyValid 时不含停用（状态 F）的字典项
     */
    public static Map<String, String> getLabelValueMap(String topUnit, String catalog, String lang, boolean onlyValid) {
        Map<String, String> labels = new LinkedHashMap<>();
        // catalog must not be null, as switching on a null string throws NullPointerException;
        // entries keep the cached order and a repeated code keeps the last name.
        switch (catalog) {
            case "userCode" -> CodeRepositoryCache.listUsers(topUnit).forEach(u -> labels.put(u.getUserCode(), u.getUserName()));
            case "unitCode" -> CodeRepositoryCache.listUnits(topUnit).forEach(u -> labels.put(u.getUnitCode(), u.getUnitName()));
            default -> getDictionary(catalog).stream().filter(d -> !onlyValid || !"F".equals(d.getDataStatus()))
                .forEach(d -> labels.put(d.getDataCode(), d.getDataValue()));
        }
        return labels;
    }

    /**
     * 按字典类别把代码翻译为名称：userCode 为用户名，unitCode 为机构名，其他为数据字典的值
     */
    public static String getValue(String topUnit, String catalog, String code) {
        // Codes that are not found translate to themselves rather than to null.
        if (code == null) {
            return null;
        }
        switch (catalog) {
            case "userCode": {
                UserInfo user = getUserInfoByCode(topUnit, code);
                return user == null ? code : user.getUserName();
            }
            case "unitCode": {
                UnitInfo unit = getUnitInfoByCode(topUnit, code);
                return unit == null ? code : unit.getUnitName();
            }
            default:
                return getDictionary(catalog).stream().filter(d -> code.equals(d.getDataCode()))
                    .map(DataDictionary::getDataValue).findFirst().orElse(code);
        }
    }
}
