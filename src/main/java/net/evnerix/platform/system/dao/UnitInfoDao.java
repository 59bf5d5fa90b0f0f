/*
 * Data access for organisation units: creating a unit together with its hierarchical path, looking
 * a unit up by tenant and word, listing direct children and counting a tenant's units.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;

import java.util.List;

import net.evnerix.platform.system.po.UnitInfo;

import org.springframework.stereotype.Repository;

/**
 * F_UNIT_INFO DAO
 */
@Repository("unitInfoDao")
public class UnitInfoDao extends BaseDaoImpl<UnitInfo, String> {

    /**
     * 新建机构，机构路径为上级机构的路径加本机构代码
     */
    public void saveNewUnitInfo(UnitInfo unitInfo) {
        // The unit is saved first and then updated with its path, and only the unitPath column is
        // rewritten in the second step. For a parent whose path is /A and a unit code B the path
        // becomes /A/B; with no parent, or a parent id that finds nothing, it is /B.
        super.saveNewObject(unitInfo);
        UnitInfo parent = unitInfo.getParentUnit() == null ? null : super.getObjectById(unitInfo.getParentUnit());
        unitInfo.setUnitPath((parent == null ? "" : parent.getUnitPath()) + "/" + unitInfo.getUnitCode());
        super.updateObject(new String[]{"unitPath"}, unitInfo);
    }

    public UnitInfo getUnitByWord(String topUnit, String unitWord) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap("topUnit", topUnit, "unitWord", unitWord));
    }

    public List<UnitInfo> listSubUnits(String parentUnit) {
        // Only units whose parentUnit equals the given code, not the whole subtree.
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("parentUnit", parentUnit));
    }

    public int countUnitByTopUnit(String topUnit) {
        // A null count result becomes 0.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this,
            "select count(*) from F_UNIT_INFO where TOP_UNIT = ?", new Object[]{topUnit}), 0);
    }
}
