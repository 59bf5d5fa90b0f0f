/*
 * Spring transactional service that passes data check rule operations to DataCheckRuleDao. The
 * service adds logic only when listing rules, where it builds the DAO property filters that scope
 * the results by top unit.
 */
package net.evnerix.platform.resource.service.impl;

import com.centit.support.database.utils.PageDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.dao.DataCheckRuleDao;
import net.evnerix.platform.resource.po.DataCheckRule;
import net.evnerix.platform.resource.service.DataCheckRuleManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dataCheckRuleManager")
@Transactional
public class DataCheckRuleManagerImpl implements DataCheckRuleManager {

    @Autowired
    private DataCheckRuleDao dataCheckRuleDao;

    @Override
    public void saveNewObject(DataCheckRule dataCheckRule) {
        dataCheckRuleDao.saveNewObject(dataCheckRule);
    }

    @Override
    public DataCheckRule getObjectById(String ruleId) {
        return dataCheckRuleDao.getObjectById(ruleId);
    }

    @Override
    public int updateObject(DataCheckRule dataCheckRule) {
        return dataCheckRuleDao.updateObject(dataCheckRule);
    }

    @Override
    public int deleteObjectById(String ruleId) {
        return dataCheckRuleDao.deleteObjectById(ruleId);
    }

    @Override
    public List<DataCheckRule> listRulesByIds(Collection<String> ruleIds) {
        // The "ruleId_in" key asks the DAO to match any id in the collection. Map.of rejects null
        // values, so a null ruleIds throws NullPointerException before the DAO is called.
        return dataCheckRuleDao.listObjectsByProperties(Map.of("ruleId_in", ruleIds));
    }

    @Override
    public List<DataCheckRule> listRulesByTopUnitWithSystem(String topUnit) {
        return dataCheckRuleDao.listRulesByTopUnitWithSystem(topUnit);
    }

    @Override
    public List<DataCheckRule> listRulesByFilter(String topUnit, Map<String, Object> filterMap, PageDesc pageDesc) {
        // The "system" unit sees only its own rules. Any other unit, for example "U1", gets
        // topUnit_in set to ["U1", "system"], ordered by topUnit. Any caller-supplied "topUnit"
        // key is removed first so it cannot narrow the match. The caller's filterMap is changed in
        // place, so it must be a mutable map.
        if ("system".equals(topUnit)) {
            filterMap.put("topUnit", topUnit);
        } else {
            filterMap.remove("topUnit");
            filterMap.put("topUnit_in", new String[]{topUnit, "system"});
            filterMap.put("ORDER_BY", "topUnit");
        }
        return dataCheckRuleDao.listObjectsByProperties(filterMap, pageDesc);
    }

    public List<DataCheckRule> fetchTableCheckRules(String tableId) {
        // TODO 获取单个表关联的校验规则
        return null;
    }
}
