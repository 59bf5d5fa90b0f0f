/*
 * Stand-in for com.centit.support.database.utils.QueryUtils (outside library, not served by any
 * registry): query text helpers. Parameter-driven SQL holds optional blocks
 * "[ :(like)name | and col like :name ]" that stay only when every parameter they name has a value,
 * and may hold "{condition}" where extra conditions go (nothing when there are none).
 */
package com.centit.support.database.utils;

import com.centit.support.common.LeftRightPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class QueryUtils {

    private static final Pattern OPTIONAL_BLOCK = Pattern.compile("\\[([^|\\]]*)\\|([^\\]]*)\\]");
    private static final Pattern BLOCK_PARAM = Pattern.compile(":\\s*(?:\\((\\w+)\\))?\\s*(\\w+)");
    private static final Pattern SELECT_FROM = Pattern.compile("(?is)^\\s*select\\s+(?:distinct\\s+)?(.*?)\\s+from\\s+(.*?)"
        + "(?:\\s+where\\s+.*|\\s+group\\s+by\\s+.*|\\s+order\\s+by\\s+.*|\\s+limit\\s+.*)?$");

    /** The value wrapped in % for a LIKE match. */
    public static String getMatchString(String value) {
        return "%" + value + "%";
    }

    /** Keeps the optional blocks whose parameters all have values; (like) wraps a value in %. */
    public static QueryAndNamedParams translateQuery(String sql, Map<String, Object> params) {
        Map<String, Object> values = new HashMap<>();
        StringBuilder query = new StringBuilder();
        Matcher block = OPTIONAL_BLOCK.matcher(sql);
        while (block.find()) {
            Map<String, Object> blockValues = new HashMap<>();
            boolean complete = true;
            Matcher param = BLOCK_PARAM.matcher(block.group(1));
            while (param.find()) {
                Object value = params == null ? null : params.get(param.group(2));
                if (value == null || StringUtils.isBlank(value.toString())) {
                    complete = false;
                } else {
                    blockValues.put(param.group(2), "like".equalsIgnoreCase(param.group(1))
                        && !value.toString().contains("%") ? "%" + value + "%" : value);
                }
            }
            block.appendReplacement(query, Matcher.quoteReplacement(complete ? block.group(2) : " "));
            if (complete) {
                values.putAll(blockValues);
            }
        }
        block.appendTail(query);
        String translated = query.toString().replace("{condition}", "");
        if (params != null) {
            params.forEach(values::putIfAbsent);
        }
        return new QueryAndNamedParams(translated, values);
    }

    /** The :name parameters of a query, in their order. */
    public static Set<String> getSqlTemplateParameters(String sql) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = QueryAndParams.NAMED_PARAM.matcher(sql);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                names.add(matcher.group(1));
            }
        }
        Matcher block = OPTIONAL_BLOCK.matcher(sql);
        while (block.find()) {
            Matcher blockParam = BLOCK_PARAM.matcher(block.group(1));
            while (blockParam.find()) {
                names.add(blockParam.group(2));
            }
        }
        return names;
    }

    /** The output names of a select: an alias, else the column without its table prefix. */
    public static List<String> getSqlFiledNames(String sql) {
        Pair<List<Pair<String, String>>, Map<String, String>> struct = extraFieldAndTable(sql);
        return struct == null ? null : struct.getLeft().stream().map(Pair::getLeft).toList();
    }

    /**
     * The select list as (output name, expression) pairs and the from tables as name to alias;
     * null when the text is no plain select.
     */
    public static Pair<List<Pair<String, String>>, Map<String, String>> extraFieldAndTable(String sql) {
        Matcher matcher = SELECT_FROM.matcher(StringUtils.defaultString(sql));
        if (!matcher.matches()) {
            return null;
        }
        List<Pair<String, String>> fields = new ArrayList<>();
        for (String item : splitTopLevel(matcher.group(1))) {
            Matcher alias = Pattern.compile("(?is)(.*?)\\s+(?:as\\s+)?(\\w+)$").matcher(item);
            if (alias.matches() && !alias.group(1).isBlank()) {
                fields.add(new ImmutablePair<>(alias.group(2), alias.group(1).trim()));
            } else {
                fields.add(new ImmutablePair<>(item.substring(item.lastIndexOf('.') + 1), item));
            }
        }
        Map<String, String> tables = new LinkedHashMap<>();
        for (String table : matcher.group(2).split("(?i),|\\s+(?:left\\s+|right\\s+|inner\\s+|outer\\s+)*join\\s+")) {
            String[] words = table.trim().replaceAll("(?is)\\s+on\\s+.*", "").split("\\s+(?:(?i)as\\s+)?");
            if (!words[0].isEmpty()) {
                tables.put(words[0], words.length > 1 ? words[words.length - 1] : words[0]);
            }
        }
        return new ImmutablePair<>(fields, tables);
    }

    private static List<String> splitTopLevel(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        return items;
    }

    /** Each :name becomes ?; the names in their order. */
    public static LeftRightPair<String, List<String>> transNamedParamSqlToParamSql(String sql) {
        List<String> names = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        Matcher matcher = QueryAndParams.NAMED_PARAM.matcher(sql);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                names.add(matcher.group(1));
                matcher.appendReplacement(query, "?");
            }
        }
        matcher.appendTail(query);
        return new LeftRightPair<>(query.toString(), names);
    }

    public static String buildGetCountSQL(String sql) {
        return "select count(*) from (" + sql + ") t";
    }

    /** One page of a query in MySQL's form: limit offset, size. */
    public static String buildLimitQuerySQL(String sql, int offset, int maxSize, boolean asParameter, DBType dbType) {
        return sql + " limit " + offset + ", " + maxSize;
    }
}
