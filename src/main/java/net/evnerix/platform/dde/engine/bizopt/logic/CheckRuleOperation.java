/*
 * Runs a set of data-check rules over target data and stores the failures as this node's dataset.
 * It merges rules listed in the checkRules parameter with column rules derived from the tables
 * named in ruleRefTableMate. It loads every referenced rule definition in one lookup, then hands
 * the target data to appendChekData, which walks objects and arrays. Each failed rule becomes one
 * entry in an error list. Optionally, each checked record is also tagged in place with its overall
 * result and messages.
 */
package net.evnerix.platform.dde.engine.bizopt.logic;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.compiler.VariableFormula;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.DataCheckRule;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.DataCheckRuleManager;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.utils.DataCheckResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *check Rule
 *
 * [ { "ruleId": "rule1",
 *         "checkField":  "checkExpress"   // field name or a expression of value  (or alisField)
 *         "params":{ // other param for rule}
 *      }
 *    {
 *      "ruleId": "rule2",  // ruleId 和checkField 不能同时为空
 *      "fieldName": "targetDate"  // fieldName =>  checkField
 *    }
 * ]
 */

@Service("checkRuleOperation")
public class CheckRuleOperation implements BizOperation {

    /**
     * Loads rule definitions by id; runOpt uses it once per call.
     */
    @Autowired
    private DataCheckRuleManager dataCheckRuleManager;

    /**
     * Resolves the table names in ruleRefTableMate into table metadata, from which column rules
     * are derived.
     */
    @Autowired
    private MetaDataCache metaDataCache;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext)
            throws Exception {
        // parse param
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        // if result data is array ,contain __check_rule_result field
        boolean appendResult = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "appendResult", false);
        // if result data is array ,contain __check_rule_result_msg field
        boolean appendMsg = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "appendMsg", false);
        // The result and message field names can be overridden so the tags do not overwrite
        // existing keys in the records.
        String resultFieldName =  OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "resultFieldName",
                "__check_rule_result");
        // The default message field name only matters when appendMsg is true.
        String msgFieldName =  OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "msgFieldName",
                "__check_rule_result_msg");
        //[ { ruleId, params} ]
        JSONArray checkRules = OptNodeParamUtil.getArrayParam(bizOptNode, varTrans, "checkRules");
        // M[ruleRefTable] => checkRules
        List<String> refTables = OptNodeParamUtil.getStringListParam(bizOptNode, varTrans, "ruleRefTableMate");

        // Only the right side of each table's rule pair, the rule array, is merged into
        // checkRules; tables the cache does not know are skipped without error.
        if(refTables!=null) {
            for (String refTable : refTables) {
                MetaTable tableInfo = metaDataCache.getTableInfo(refTable);
                if (tableInfo!=null) {
                    LeftRightPair<Set<String>, JSONArray> tableRules = DataCheckResult.makeTableCheckRules(tableInfo);
                    checkRules.addAll((Collection) tableRules.getRight());
                }
            }
        }

        // Ids are gathered into a set so duplicate rule entries cause only one lookup.
        Set<String> ruleIds = CollectionsOpt.mapCollectionToSet(checkRules, item -> ((JSONObject)item).getString("ruleId"));
        List<DataCheckRule> dataCheckRuleList = dataCheckRuleManager.listRulesByIds(ruleIds);
        // Indexed by ruleId for per-record lookup; if two definitions share an id, HashMap keeps
        // the last one put.
        Map<String, DataCheckRule> dataCheckRuleMap = new HashMap<>();
        for(DataCheckRule dataCheckRule : dataCheckRuleList){
            dataCheckRuleMap.put(dataCheckRule.getRuleId(), dataCheckRule);
        }

        // Only the right side, the resolved value, is checked.
        LeftRightPair<String, Object> targetData = OptNodeParamUtil.getLeftValue(bizOptNode, varTrans, "targetData");

        // A single flat list collects failures from every record, however deeply the arrays are
        // nested.
        JSONArray errorDataList = new JSONArray();
        appendChekData(targetData.getRight(), checkRules, dataCheckRuleMap, appendResult,
            appendMsg, resultFieldName, msgFieldName, errorDataList);

        // Later nodes read the failures under this node's id, not the checked data; e.g. 3 records
        // each failing 2 rules give 6 entries and a reported size of 6.
        bizModel.putDataSet(bizOptNode.getId(), errorDataList);
        return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(errorDataList));
    }

    /**
     * Recursion: a JSONObject is checked against every rule, a JSONArray recurses into each
     * element, and any other value (null, text, numbers) is ignored.
     */
    private static void appendChekData(Object data, JSONArray checkRules, Map<String, DataCheckRule> ruleMap, boolean appendResult,
                                       boolean appendMsg, String resultFieldName, String msgFieldName, JSONArray errorDataList){
        if (data instanceof JSONObject jsonObject) {
            // One result object per record accumulates across all rules, so the appended result
            // and message describe the whole record.
            DataCheckResult result = DataCheckResult.create();
            for(Object checkRuleItem: checkRules){
                if (checkRuleItem instanceof JSONObject ruleInfo) {
                    // This is the rule entry's own params object, so the checkValue written below
                    // stays on it between records; each pass overwrites it with the same field.
                    JSONObject paramMap = ruleInfo.getJSONObject("params");
                    if(paramMap==null)
                        paramMap = new JSONObject();

                    String ruleId = ruleInfo.getString("ruleId");
                    DataCheckRule dataCheckRule = ruleMap.get(ruleId);
                    // checkField takes precedence; fieldName is used only when checkField is null
                    // or blank.
                    String checkField = ruleInfo.getString("checkField");
                    if (checkField == null || checkField.isBlank())
                        checkField = ruleInfo.getString("fieldName");

                    // The field name or expression text is passed under checkValue, not its
                    // evaluated value.
                    paramMap.put("checkValue", checkField);
                    boolean checkResult = result.checkData(jsonObject, dataCheckRule, paramMap, appendMsg, false);
                    if(!checkResult){
                        // The entry holds the record itself under "data", so a later appendResult
                        // or appendMsg tag also shows there.
                        JSONObject errorData = new JSONObject();
                        errorData.put("data", jsonObject);
                        errorData.put("ruleId", ruleId);
                        errorData.put("ruleName", dataCheckRule.getRuleName());
                        errorData.put("checkField", checkField);
                        // The expression is evaluated against the record here so the report shows
                        // the value that failed.
                        errorData.put("checkValue", VariableFormula.calculate(checkField, jsonObject));
                        errorData.put("errorMsg", result.getLastError());
                        errorDataList.add(errorData);
                    }
                }
            }
            // Tags are written into the source record in place, changing the target dataset too.
            if(appendResult){
                jsonObject.put(resultFieldName, result.getResult());
            }
            if(appendMsg){
                jsonObject.put(msgFieldName, result.getErrorMessage());
            }
            return;
        } else if (data instanceof JSONArray jsonArray) {
            for(Object obj : jsonArray){
                appendChekData(obj, checkRules, ruleMap, appendResult, appendMsg, resultFieldName, msgFieldName, errorDataList);
            }
        }
    }

}
