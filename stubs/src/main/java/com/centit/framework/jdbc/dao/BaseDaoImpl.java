/*
 * Stand-in for com.centit.framework.jdbc.dao.BaseDaoImpl (outside library, not served by any
 * registry): a DAO for one po class, mapped by its jakarta.persistence annotations and run over
 * Spring's JDBC. Property filters: a mapped property compares with '=' (LIKE when the value holds a
 * '%'), the suffixes _in, _ne, _gt,
 * _ge, _lt, _le, _lk add IN, <>, >, >=, <, <= and LIKE; a key the DAO declares in getFilterField()
 * uses its SQL fragment (named parameters :key) or, where that is "LIKE", a LIKE on the property.
 * Other keys are ignored.
 */
package com.centit.framework.jdbc.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.JpaMetadata;
import com.centit.support.database.orm.TableMapInfo;
import com.centit.support.database.orm.ValueGenerator;
import com.centit.support.database.utils.PageDesc;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class BaseDaoImpl<T, PK> {

    private static final Map<String, String> SUFFIX_OPERATORS = new LinkedHashMap<>();

    static {
        SUFFIX_OPERATORS.put("_in", " in (:%s)");
        SUFFIX_OPERATORS.put("_ne", " <> :%s");
        SUFFIX_OPERATORS.put("_gt", " > :%s");
        SUFFIX_OPERATORS.put("_ge", " >= :%s");
        SUFFIX_OPERATORS.put("_lt", " < :%s");
        SUFFIX_OPERATORS.put("_le", " <= :%s");
        SUFFIX_OPERATORS.put("_lk", " like :%s");
    }

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedJdbcTemplate;
    private final Class<T> poClass;

    @SuppressWarnings("unchecked")
    protected BaseDaoImpl() {
        Type type = getClass().getGenericSuperclass();
        while (!(type instanceof ParameterizedType pt && pt.getRawType() == BaseDaoImpl.class)) {
            type = ((Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type)).getGenericSuperclass();
        }
        this.poClass = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    /** A DAO of the target class of a reference, sharing this DAO's connections. */
    private BaseDaoImpl(Class<T> poClass, BaseDaoImpl<?, ?> owner) {
        this.poClass = poClass;
        this.jdbcTemplate = owner.jdbcTemplate;
        this.namedJdbcTemplate = owner.namedJdbcTemplate;
    }

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public NamedParameterJdbcTemplate getNamedJdbcTemplate() {
        return namedJdbcTemplate;
    }

    public Class<T> getPoClass() {
        return poClass;
    }

    protected TableMapInfo mapInfo() {
        return JpaMetadata.fetchTableMapInfo(poClass);
    }

    /** Filters a subclass adds to the property filters: key to SQL fragment, or "LIKE". */
    public Map<String, String> getFilterField() {
        return new HashMap<>();
    }

    // ---- values ----

    static Object toDbValue(Object value) {
        if (value instanceof Boolean b) {
            return b ? "T" : "F";
        }
        if (value instanceof Date d && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(d.getTime());
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Map<?, ?> || value instanceof JSONArray) {
            return JSON.toJSONString(value);
        }
        return value;
    }

    private Object fieldValue(TableMapInfo.ColumnInfo column, Object po) {
        try {
            return column.field().get(po);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object toFieldValue(Class<?> type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof byte[] bytes ? new String(bytes, java.nio.charset.StandardCharsets.UTF_8) : value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            String s = value.toString();
            return "T".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (Date.class.isAssignableFrom(type) && value instanceof Date d) {
            return new Date(d.getTime());
        }
        if (Date.class.isAssignableFrom(type) && value instanceof java.time.LocalDateTime ldt) {
            return java.sql.Timestamp.valueOf(ldt);
        }
        if (value instanceof Number n) {
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
            if (type == Float.class || type == float.class) return n.floatValue();
            if (type == BigDecimal.class) return new BigDecimal(n.toString());
        }
        if (type == JSONObject.class) {
            return JSON.parseObject(value.toString());
        }
        if (type == JSONArray.class) {
            return JSON.parseArray(value.toString());
        }
        if (type.isEnum()) {
            return JSON.parseObject("\"" + value + "\"", type);
        }
        return com.alibaba.fastjson2.util.TypeUtils.cast(value, type);
    }

    /** Maps a row to the po class by column label (case-insensitive); unmapped columns are skipped. */
    protected RowMapper<T> rowMapper() {
        return rowMapper(poClass);
    }

    private static <E> RowMapper<E> rowMapper(Class<E> poClass) {
        TableMapInfo info = JpaMetadata.fetchTableMapInfo(poClass);
        return (rs, rowNum) -> {
            try {
                E po = poClass.getDeclaredConstructor().newInstance();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    TableMapInfo.ColumnInfo column = info.findColumnByName(md.getColumnLabel(i));
                    if (column != null) {
                        Object value = rs.getObject(i);
                        if (value != null || !column.field().getType().isPrimitive()) {
                            column.field().set(po, toFieldValue(column.field().getType(), value));
                        }
                    }
                }
                return po;
            } catch (ReflectiveOperationException e) {
                throw new SQLException(e);
            }
        };
    }

    /** A row as json, keyed by the po property of each column, else by the column label in camel case. */
    static JSONObject rowToJson(ResultSet rs, TableMapInfo info) throws SQLException {
        JSONObject json = new JSONObject();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String label = md.getColumnLabel(i);
            TableMapInfo.ColumnInfo column = info == null ? null : info.findColumnByName(label);
            Object value = rs.getObject(i);
            if (value instanceof java.time.LocalDateTime ldt) {
                value = java.sql.Timestamp.valueOf(ldt);
            }
            json.put(column != null ? column.propertyName() : mapPropName(label), value);
        }
        return json;
    }

    /** USER_CODE and user_code give userCode; a name in camel case stays as it is. */
    static String mapPropName(String columnName) {
        if (!columnName.contains("_") && !columnName.equals(columnName.toUpperCase())) {
            return columnName;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : columnName.toLowerCase().toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    // ---- filters ----

    protected String buildFilterSql(Map<String, ?> filterMap, Map<String, Object> params) {
        TableMapInfo info = mapInfo();
        Map<String, String> filterField = getFilterField();
        StringBuilder where = new StringBuilder();
        if (filterMap == null) {
            return "";
        }
        for (Map.Entry<String, ?> ent : filterMap.entrySet()) {
            String key = ent.getKey();
            Object value = ent.getValue();
            if (value == null || (value instanceof String s && s.isEmpty())) {
                continue;
            }
            String paramName = key.replaceAll("[^A-Za-z0-9_]", "_");
            String condition = null;
            String fragment = filterField.get(key);
            if (fragment != null) {
                TableMapInfo.ColumnInfo column = info.findColumnByProperty(key);
                if ("LIKE".equalsIgnoreCase(fragment.trim())) {
                    if (column != null) {
                        condition = column.columnName() + " like :" + paramName;
                        value = "%" + value + "%";
                    }
                } else {
                    condition = fragment;
                }
            } else {
                TableMapInfo.ColumnInfo column = info.findColumnByProperty(key);
                if (column != null) {
                    condition = column.columnName() + (value instanceof String str && str.contains("%")
                        ? " like :" : " = :") + paramName;
                } else {
                    for (Map.Entry<String, String> op : SUFFIX_OPERATORS.entrySet()) {
                        if (key.endsWith(op.getKey())) {
                            column = info.findColumnByProperty(key.substring(0, key.length() - op.getKey().length()));
                            if (column != null) {
                                condition = column.columnName() + String.format(op.getValue(), paramName);
                            }
                            break;
                        }
                    }
                }
            }
            if (condition != null) {
                where.append(" and ").append(condition);
                params.put(paramName, toFilterValue(value));
            }
        }
        return where.toString();
    }

    /**
     * The filter key ORDER_BY: "create_time desc" or "topUnit"; a property name stands for its
     * column.
     */
    private String orderBySql(Map<String, ?> filterMap) {
        Object orderBy = filterMap == null ? null : filterMap.get("ORDER_BY");
        if (orderBy == null || !orderBy.toString().matches("[A-Za-z0-9_ ,]+")) {
            return "";
        }
        return " order by " + String.join(", ", java.util.Arrays.stream(orderBy.toString().split(","))
            .map(item -> {
                String[] words = item.trim().split("\\s+", 2);
                TableMapInfo.ColumnInfo column = mapInfo().findColumnByProperty(words[0]);
                return (column == null ? words[0] : column.columnName()) + (words.length > 1 ? " " + words[1] : "");
            }).toList());
    }

    private static Object toFilterValue(Object value) {
        if (value instanceof Object[] array) {
            return java.util.Arrays.stream(array).map(BaseDaoImpl::toDbValue).toList();
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().map(BaseDaoImpl::toDbValue).toList();
        }
        return toDbValue(value);
    }

    /** Lists leave out lazy (@Basic(fetch = LAZY)) columns; reading one object by its key takes all. */
    protected String selectSql() {
        return selectSql(false);
    }

    protected String selectSql(boolean withLazy) {
        return selectSql(mapInfo(), withLazy);
    }

    private static String selectSql(TableMapInfo info, boolean withLazy) {
        return "select " + String.join(", ", info.getColumns().stream().filter(c -> withLazy || !c.lazy())
            .map(TableMapInfo.ColumnInfo::columnName).toList()) + " from " + info.getTableName();
    }

    /** One page of a named-parameter statement: its size and first row go in as parameters. */
    static String limitSql(String sql, PageDesc pageDesc, Map<String, Object> params) {
        if (pageDesc == null || pageDesc.getPageSize() <= 0) {
            return sql;
        }
        params.put("pageSize_", pageDesc.getPageSize());
        params.put("rowStart_", pageDesc.getRowStart());
        // This stub writes paging as limit/offset whatever the database, while the library builds
        // the page clause for the database type it works with.
        return sql + " limit :pageSize_ offset :rowStart_";
    }

    // ---- reading ----

    private Map<String, Object> pkParams(Object id) {
        Map<String, Object> params = new HashMap<>();
        List<TableMapInfo.ColumnInfo> pks = mapInfo().getPkColumns();
        if (pks.size() == 1 && !(id instanceof Map<?, ?>) && !poClass.isInstance(id)) {
            params.put(pks.get(0).propertyName(), toDbValue(id));
            return params;
        }
        for (TableMapInfo.ColumnInfo pk : pks) {
            Object value = id instanceof Map<?, ?> map ? map.get(pk.propertyName()) : fieldValue(pk, id);
            params.put(pk.propertyName(), toDbValue(value));
        }
        return params;
    }

    private String pkWhere() {
        return String.join(" and ", mapInfo().getPkColumns().stream()
            .map(c -> c.columnName() + " = :" + c.propertyName()).toList());
    }

    public T getObjectById(Object id) {
        if (id == null) {
            return null;
        }
        return getObjectById(id, true);
    }

    private T getObjectById(Object id, boolean withLazy) {
        List<T> list = namedJdbcTemplate.query(selectSql(withLazy) + " where " + pkWhere(), pkParams(id), rowMapper());
        return list.isEmpty() ? null : list.get(0);
    }

    public T getObjectExcludeLazyById(Object id) {
        return id == null ? null : getObjectById(id, false);
    }

    public int checkObjectExistsById(Object id) {
        Integer count = namedJdbcTemplate.queryForObject("select count(*) from " + mapInfo().getTableName()
            + " where " + pkWhere(), pkParams(id), Integer.class);
        return count == null ? 0 : count;
    }

    public T getObjectByProperties(Map<String, ?> properties) {
        List<T> list = listObjectsByProperties(properties);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> listObjectsByProperties(Map<String, ?> filterMap) {
        Map<String, Object> params = new HashMap<>();
        String where = buildFilterSql(filterMap, params);
        return namedJdbcTemplate.query(selectSql() + " where 1=1" + where + orderBySql(filterMap), params, rowMapper());
    }

    public List<T> listObjectsByProperties(Map<String, ?> filterMap, PageDesc pageDesc) {
        Map<String, Object> params = new HashMap<>();
        String sql = selectSql() + " where 1=1" + buildFilterSql(filterMap, params);
        fillTotalRows(sql, params, pageDesc);
        return namedJdbcTemplate.query(limitSql(sql + orderBySql(filterMap), pageDesc, params), params, rowMapper());
    }

    public JSONArray listObjectsByPropertiesAsJson(Map<String, ?> filterMap, PageDesc pageDesc) {
        Map<String, Object> params = new HashMap<>();
        String sql = selectSql() + " where 1=1" + buildFilterSql(filterMap, params);
        return DatabaseOptUtils.listObjectsByNamedSqlAsJson(this, sql, params, pageDesc);
    }

    public int countObjectByProperties(Map<String, ?> filterMap) {
        Map<String, Object> params = new HashMap<>();
        Integer count = namedJdbcTemplate.queryForObject("select count(*) from " + mapInfo().getTableName()
            + " where 1=1" + buildFilterSql(filterMap, params), params, Integer.class);
        return count == null ? 0 : count;
    }

    private void fillTotalRows(String sql, Map<String, Object> params, PageDesc pageDesc) {
        if (pageDesc != null) {
            Integer count = namedJdbcTemplate.queryForObject("select count(*) from (" + sql + ") t", params, Integer.class);
            pageDesc.setTotalRows(count == null ? 0 : count);
        }
    }

    /** whereSql is what follows "where" (it may hold an order by); its parameters are positional. */
    public List<T> listObjectsByFilter(String whereSql, Object[] params) {
        return jdbcTemplate.query(selectSql() + " " + prefixWhere(whereSql), rowMapper(), toDbValues(params));
    }

    public List<T> listObjectsByFilter(String whereSql, Map<String, Object> params) {
        return namedJdbcTemplate.query(selectSql() + " " + prefixWhere(whereSql), toDbValues(params), rowMapper());
    }

    public JSONArray listObjectsByFilterAsJson(String whereSql, Object[] params, PageDesc pageDesc) {
        return DatabaseOptUtils.listObjectsBySqlAsJson(this, selectSql() + " " + prefixWhere(whereSql), params, pageDesc);
    }

    private static String prefixWhere(String whereSql) {
        String trimmed = StringUtils.trimToEmpty(whereSql);
        return trimmed.isEmpty() || StringUtils.startsWithIgnoreCase(trimmed, "where")
            || StringUtils.startsWithIgnoreCase(trimmed, "order") ? trimmed : "where " + trimmed;
    }

    static Object[] toDbValues(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = toDbValue(params[i]);
        }
        return values;
    }

    static Map<String, Object> toDbValues(Map<String, ?> params) {
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            params.forEach((k, v) -> values.put(k, toFilterValue(v)));
        }
        return values;
    }

    /** A full select statement with positional parameters, mapped to the po class. */
    public List<T> listObjectsBySql(String sql, Object[] params) {
        return jdbcTemplate.query(sql, rowMapper(), toDbValues(params));
    }

    // ---- writing ----

    private void generateValues(T po) {
        for (TableMapInfo.ColumnInfo column : mapInfo().getColumns()) {
            ValueGenerator generator = column.generator();
            if (generator == null || fieldValue(column, po) != null) {
                continue;
            }
            String value = generator.strategy() == GeneratorType.RANDOM_ID ? randomId(generator.value())
                : UuidOpt.getUuidAsString22();
            try {
                column.field().set(po, toFieldValue(column.field().getType(), value));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** "7:D" gives D followed by 7 random letters and digits. */
    private static String randomId(String setting) {
        String[] parts = StringUtils.split(setting, ':');
        int length = parts.length > 0 && StringUtils.isNumeric(parts[0]) ? Integer.parseInt(parts[0]) : 8;
        String prefix = parts.length > 1 ? parts[1] : "";
        return prefix + UuidOpt.randomString(length);
    }

    public int saveNewObject(T po) {
        generateValues(po);
        List<String> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        for (TableMapInfo.ColumnInfo column : mapInfo().getColumns()) {
            Object value = fieldValue(column, po);
            if (value != null) {
                columns.add(column.columnName());
                names.add(":" + column.propertyName());
                params.put(column.propertyName(), toDbValue(value));
            }
        }
        return namedJdbcTemplate.update("insert into " + mapInfo().getTableName() + " (" + String.join(", ", columns)
            + ") values (" + String.join(", ", names) + ")", params);
    }

    /** Writes every mapped property that has a value; the key is not written. */
    public int updateObject(T po) {
        return updateObject(mapInfo().getColumns().stream().filter(c -> !c.primaryKey() && fieldValue(c, po) != null)
            .map(TableMapInfo.ColumnInfo::propertyName).toArray(String[]::new), po);
    }

    /** Writes the given properties, null values included. */
    public int updateObject(String[] fields, T po) {
        TableMapInfo info = mapInfo();
        List<String> sets = new ArrayList<>();
        Map<String, Object> params = pkParams(po);
        for (String field : fields) {
            TableMapInfo.ColumnInfo column = info.findColumnByProperty(field);
            if (column != null && !column.primaryKey()) {
                sets.add(column.columnName() + " = :" + column.propertyName());
                params.put(column.propertyName(), toDbValue(fieldValue(column, po)));
            }
        }
        if (sets.isEmpty()) {
            return 0;
        }
        return namedJdbcTemplate.update("update " + info.getTableName() + " set " + String.join(", ", sets)
            + " where " + pkWhere(), params);
    }

    public int updateObject(Collection<String> fields, T po) {
        return updateObject(fields.toArray(new String[0]), po);
    }

    /** Reads one lazy column of the object from its row. */
    public T fetchObjectLazyColumn(T po, String propertyName) {
        T full = getObjectById(po, true);
        if (full != null) {
            TableMapInfo.ColumnInfo column = mapInfo().findColumnByProperty(propertyName);
            try {
                column.field().set(po, fieldValue(column, full));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return po;
    }

    /**
     * Fills each @OneToMany list of the object from its target table: the rows whose @JoinColumn
     * name (a property or column of the target) equals the object's referencedColumnName.
     */
    public T fetchObjectReferences(T po) {
        if (po != null) {
            referenceFields().forEach(field -> fetchObjectReference(po, field.getName()));
        }
        return po;
    }

    public T fetchObjectReference(T po, String propertyName) {
        if (po == null) {
            return null;
        }
        Field field = referenceField(propertyName);
        OneToMany oneToMany = field.getAnnotation(OneToMany.class);
        TableMapInfo target = JpaMetadata.fetchTableMapInfo(oneToMany.targetEntity());
        try {
            field.set(po, jdbcTemplate.query(selectSql(target, false) + " where " + joinColumn(field, target).columnName()
                + " = ?", rowMapper(oneToMany.targetEntity()), toDbValue(referencedValue(field, po))));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return po;
    }

    /** Writes each @OneToMany list: its rows are merged, the target's other rows of this object deleted. */
    public void saveObjectReferences(T po) {
        referenceFields().forEach(field -> saveObjectReference(po, field.getName()));
    }

    /** Writes one @OneToMany list, as saveObjectReferences writes each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveObjectReference(T po, String propertyName) {
        Field field = referenceField(propertyName);
        Class<?> targetClass = field.getAnnotation(OneToMany.class).targetEntity();
        TableMapInfo target = JpaMetadata.fetchTableMapInfo(targetClass);
        BaseDaoImpl dao = new BaseDaoImpl(targetClass, this) { };
        Object value = referencedValue(field, po);
        try {
            Collection<?> children = (Collection<?>) field.get(po);
            jdbcTemplate.update("delete from " + target.getTableName() + " where " + joinColumn(field, target).columnName()
                + " = ?", toDbValue(value));
            if (children != null) {
                for (Object child : children) {
                    joinColumn(field, target).field().set(child, value);
                    dao.saveNewObject(child);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Field> referenceFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : poClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(OneToMany.class) && field.isAnnotationPresent(JoinColumn.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private Field referenceField(String propertyName) {
        return referenceFields().stream().filter(f -> f.getName().equals(propertyName)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException(poClass.getName() + " has no reference " + propertyName));
    }

    private static TableMapInfo.ColumnInfo joinColumn(Field field, TableMapInfo target) {
        return target.findColumnByName(field.getAnnotation(JoinColumn.class).name());
    }

    private Object referencedValue(Field field, T po) {
        return fieldValue(mapInfo().findColumnByName(field.getAnnotation(JoinColumn.class).referencedColumnName()), po);
    }

    /** Updates the row with the same key, or inserts one when there is none. */
    public int mergeObject(T po) {
        if (checkObjectExistsById(po) > 0) {
            return updateObject(po);
        }
        return saveNewObject(po);
    }

    public int deleteObjectById(Object id) {
        return namedJdbcTemplate.update("delete from " + mapInfo().getTableName() + " where " + pkWhere(), pkParams(id));
    }

    public int deleteObject(T po) {
        return deleteObjectById(po);
    }

    public int deleteObjectsByProperties(Map<String, ?> filterMap) {
        Map<String, Object> params = new HashMap<>();
        String where = buildFilterSql(filterMap, params);
        if (where.isEmpty()) {
            return 0;
        }
        return namedJdbcTemplate.update("delete from " + mapInfo().getTableName() + " where 1=1" + where, params);
    }
}
