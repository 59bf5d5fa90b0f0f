/*
 * Validates records against configurable rule formulas and keeps the outcome. The static extraFunc
 * table supplies helper functions that rule formulas may call. checkData evaluates one rule
 * against one record, and an instance remembers whether any check failed, the latest failure
 * message and, optionally, every message joined. makeTableCheckRules collects, from a table's
 * columns, the distinct rule ids and one entry per column holding its rule id, parameters and
 * property name.
 */
package net.evnerix.platform.resource.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.compiler.VariableFormula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.evnerix.platform.resource.po.DataCheckRule;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaTable;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据校验：校验规则的表达式除了变量运算外还可以调用 extraFunc 中的函数；一个对象一个结果，记录各条规则的校验
 */
public class DataCheckResult {

    /**
     * 校验用的函数：match(值, 正则)、length(值)、isEmail(值)、isMobile(值)、isIdCard(值)、isDate(值)
     */
    public static final Map<String, Function<Object[], Object>> extraFunc = new HashMap<>();

    static {
        // Returns false rather than failing when there are fewer than two arguments or either is
        // null. Pattern.matches must match the whole value, so match('abc', 'a.') is false.
        extraFunc.put("match", args -> args.length > 1 && args[0] != null && args[1] != null
            && Pattern.matches(StringBaseOpt.castObjectToString(args[1]), StringBaseOpt.castObjectToString(args[0])));
        // A missing or null argument has length 0; any other value is measured after conversion to
        // a string, so 12345 gives 5.
        extraFunc.put("length", args -> args.length == 0 || args[0] == null ? 0
            : StringBaseOpt.castObjectToString(args[0]).length());
        extraFunc.put("isEmail", args -> matches(args, "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
        extraFunc.put("isMobile", args -> matches(args, "1[3-9]\\d{9}"));
        // The regex runs first and short-circuits, so idCardCheckDigit only ever sees 18-character
        // strings whose first 17 characters are digits.
        extraFunc.put("isIdCard", args -> matches(args, "\\d{17}[\\dXx]") && idCardCheckDigit(args[0].toString()));
        // Passes only when the date parser returns a non-null date for the value's string form.
        extraFunc.put("isDate", args -> args.length > 0 && args[0] != null
            && DatetimeOpt.smartPraseDate(StringBaseOpt.castObjectToString(args[0])) != null);
    }

    /**
     * Shared guard for the single-argument validators: an empty argument list or a null value
     * gives false, never an exception.
     */
    private static boolean matches(Object[] args, String regex) {
        return args.length > 0 && args[0] != null && Pattern.matches(regex, StringBaseOpt.castObjectToString(args[0]));
    }

    /** 18 位身份证号的最后一位是前 17 位按 GB 11643 加权求和的校验码 */
    private static boolean idCardCheckDigit(String idCard) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Subtracting '0' turns each digit character into its numeric value.
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // sum % 11 lies in 0..10 and indexes the 11-character check string; a remainder of 2, for
        // example, selects 'X', which is compared with the last character after upper-casing it,
        // so a lower-case x is accepted.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    /**
     * Starts true and is only ever set to false, so a single failing rule marks the whole object
     * as failed.
     */
    private boolean result = true;
    private String lastError;
    private final StringBuilder errorMessage = new StringBuilder();

    public static DataCheckResult create() {
        return new DataCheckResult();
    }

    /**
     * 按规则的表达式校验一条数据：表达式中的 checkValue 为 params.checkValue（字段名或表达式）在数据上的值，
     * 其他变量先取 params 后取数据；不通过时记下规则的出错信息（没有时为规则名），collectMsg 时汇总到 errorMessage。
     * ignoreEmpty 时空值不校验
     */
    public boolean checkData(JSONObject data, DataCheckRule rule, JSONObject params, boolean collectMsg, boolean ignoreEmpty) {
        // checkValue in params is itself a field name or formula evaluated against the record, so
        // the checked value may be computed rather than a raw field.
        Object checkValue = VariableFormula.calculate(params.getString("checkValue"), data);
        if (ignoreEmpty && (checkValue == null || StringUtils.isBlank(checkValue.toString()))) {
            return true;
        }
        // Works on a copy, so the record itself is not modified. Params go in after the record and
        // override same-named fields, and checkValue is put last so it overrides both.
        Map<String, Object> variables = new HashMap<>(data);
        variables.putAll(params);
        variables.put("checkValue", checkValue);
        // A formula result that cannot be read as a boolean defaults to false and therefore counts
        // as a failure.
        if (BooleanBaseOpt.castObjectToBoolean(VariableFormula.calculate(rule.getRuleFormula(), variables, extraFunc), false)) {
            return true;
        }
        result = false;
        lastError = StringUtils.defaultIfBlank(rule.getFaultMessage(), rule.getRuleName());
        if (collectMsg) {
            // Messages are joined with a full-width semicolon, with no separator before the first
            // one.
            errorMessage.append(errorMessage.length() > 0 ? "；" : "").append(lastError);
        }
        return false;
    }

    /** 表中配置了校验规则的字段：左边为规则ID，右边为 {ruleId, params, fieldName} */
    public static LeftRightPair<Set<String>, JSONArray> makeTableCheckRules(MetaTable tableInfo) {
        Set<String> ruleIds = new HashSet<>();
        JSONArray rules = new JSONArray();
        for (MetaColumn column : tableInfo.getColumns()) {
            if (StringUtils.isNotBlank(column.getCheckRuleId())) {
                ruleIds.add(column.getCheckRuleId());
                // One entry per column that has a rule; the same rule id may appear on several
                // columns, while the set holds each id once.
                rules.add(JSONObject.of("ruleId", column.getCheckRuleId(), "params", column.getCheckRuleParams(),
                    "fieldName", column.getPropertyName()));
            }
        }
        return new LeftRightPair<>(ruleIds, rules);
    }

    public boolean getResult() {
        return result;
    }

    public String getLastError() {
        return lastError;
    }

    public String getErrorMessage() {
        return errorMessage.toString();
    }
}
