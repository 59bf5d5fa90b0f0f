/*
 * Declares the operations on data check rules: create, read, update and delete by rule id, plus
 * lookups by a set of ids, by top unit together with system rules, and by a filter with paging.
 */
package net.evnerix.platform.resource.service;

import com.centit.support.database.utils.PageDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataCheckRule;

public interface DataCheckRuleManager  {

    void saveNewObject(DataCheckRule dataCheckRule);

    DataCheckRule getObjectById(String ruleId);

    int updateObject(DataCheckRule dataCheckRule);

    int deleteObjectById(String ruleId);

    List<DataCheckRule> listRulesByIds(Collection<String> ruleIds);

    List<DataCheckRule> listRulesByTopUnitWithSystem(String topUnit);

    List<DataCheckRule> listRulesByFilter(String topUnit, Map<String, Object> filterMap, PageDesc pageDesc);
}
