/*
 * Stand-in for com.centit.support.database.ddl.GeneralDDLOperations (outside library, not served
 * by any registry): the DDL of MySQL/MariaDB, the one dialect of the registered databases that
 * publishing reaches; statements run on the connection it was made with.
 */
package com.centit.support.database.ddl;

import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.metadata.SimpleTableInfo;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.DatabaseAccess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class GeneralDDLOperations implements DDLOperations {

    private static final Pattern CREATE_TABLE = Pattern.compile("(?is)^\\s*create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?[`\"]?(\\w+)[`\"]?\\s*\\((.*)\\)[^)]*$");
    private static final Pattern COLUMN_DEF = Pattern.compile("(?is)^[`\"]?(\\w+)[`\"]?\\s+(\\w+)(?:\\s*\\(\\s*(\\d+)(?:\\s*,\\s*(\\d+))?\\s*\\))?(.*)$");
    private static final Pattern PRIMARY_KEY = Pattern.compile("(?is)^(?:constraint\\s+\\w+\\s+)?primary\\s+key\\s*\\((.*)\\)");
    private static final Pattern COMMENT = Pattern.compile("(?is)comment\\s+'((?:[^']|'')*)'");
    private static final Pattern DEFAULT = Pattern.compile("(?is)default\\s+('(?:[^']|'')*'|\\S+)");

    private final Connection conn;

    protected GeneralDDLOperations(Connection conn) {
        this.conn = conn;
    }

    /**
     * The dbType argument is ignored in this stub: it always gives this MySQL-style builder with a
     * null connection, so createTable, addColumn and every other method that runs a statement
     * throws SQLException from run. The library instead returns an implementation chosen for the
     * dialect named by dbType.
     */
    public static GeneralDDLOperations createDDLOperations(DBType dbType) {
        return new GeneralDDLOperations(null);
    }

    private static String quote(String text) {
        return "'" + StringUtils.defaultString(text).replace("'", "''") + "'";
    }

    private static String comment(String label, String text) {
        return StringUtils.isNotBlank(text) && !StringUtils.equals(label, text)
            ? StringUtils.defaultString(label) + ":" + text : StringUtils.defaultString(label, text);
    }

    /** varchar(64), decimal(24,2), int ... */
    protected String makeColumnType(TableField field) {
        String type = StringUtils.defaultIfBlank(field.getColumnType(), "varchar");
        if (StringUtils.equalsAnyIgnoreCase(type, "varchar", "char")) {
            int length = field.getMaxLength() > 0 ? field.getMaxLength() : "char".equalsIgnoreCase(type) ? 1 : 64;
            return type + "(" + length + ")";
        }
        if (StringUtils.equalsAnyIgnoreCase(type, "decimal", "numeric")) {
            return type + "(" + (field.getMaxLength() > 0 ? field.getMaxLength() : 24)
                + (field.getScale() > 0 ? "," + field.getScale() : "") + ")";
        }
        return type;
    }

    protected String makeColumnSql(TableField field, boolean comment) {
        StringBuilder sql = new StringBuilder(field.getColumnName()).append(' ').append(makeColumnType(field));
        if (StringUtils.isNotBlank(field.getDefaultValue())) {
            sql.append(" default ").append(field.getDefaultValue().trim());
        }
        if (field.isMandatory() || field.isPrimaryKey()) {
            sql.append(" not null");
        }
        String text = comment(field.getFieldLabelName(), field.getColumnComment());
        if (comment && StringUtils.isNotBlank(text)) {
            sql.append(" comment ").append(quote(text));
        }
        return sql.toString();
    }

    @Override
    public String makeCreateSequenceSql(String sequenceName) {
        return "create sequence " + sequenceName;
    }

    @Override
    public String makeCreateTableSql(TableInfo tableInfo) {
        return makeCreateTableSql(tableInfo, true);
    }

    @Override
    public String makeCreateTableSql(TableInfo tableInfo, boolean comment) {
        List<String> lines = new ArrayList<>();
        List<String> pks = new ArrayList<>();
        for (TableField field : tableInfo.getColumns()) {
            lines.add(makeColumnSql(field, comment));
            if (field.isPrimaryKey()) {
                pks.add(field.getColumnName());
            }
        }
        if (!pks.isEmpty()) {
            lines.add("primary key (" + String.join(", ", pks) + ")");
        }
        return "create table " + tableInfo.getTableName() + " (\r\n  " + String.join(",\r\n  ", lines) + "\r\n)"
            + (comment && StringUtils.isNotBlank(tableInfo.getTableLabelName()) ? " comment " + quote(tableInfo.getTableLabelName()) : "");
    }

    /** MySQL keeps the comments in the table and column definitions, so there is nothing more to run. */
    @Override
    public List<String> makeTableColumnComments(TableInfo tableInfo, int level) {
        return new ArrayList<>();
    }

    @Override
    public String makeDropTableSql(String tableName) {
        return "drop table " + tableName;
    }

    @Override
    public String makeAddColumnSql(String tableName, TableField column) {
        return "alter table " + tableName + " add column " + makeColumnSql(column, true);
    }

    @Override
    public String makeModifyColumnSql(String tableName, TableField oldColumn, TableField column) {
        return "alter table " + tableName + " modify column " + makeColumnSql(column, true);
    }

    @Override
    public String makeDropColumnSql(String tableName, String columnName) {
        return "alter table " + tableName + " drop column " + columnName;
    }

    @Override
    public String makeRenameColumnSql(String tableName, String oldColumnName, TableField column) {
        return "alter table " + tableName + " change column " + oldColumnName + " " + makeColumnSql(column, true);
    }

    @Override
    public List<String> makeReconfigurationColumnSqls(String tableName, String oldColumnName, TableField column) {
        return List.of(makeRenameColumnSql(tableName, oldColumnName, column));
    }

    @Override
    public String makeCreateViewSql(String viewSql, String viewName) {
        return "create or replace view " + viewName + " as " + viewSql;
    }

    private void run(String sql) throws SQLException {
        if (conn == null) {
            throw new SQLException("no connection to run: " + sql);
        }
        DatabaseAccess.doExecuteSql(conn, sql);
    }

    @Override
    public void createSequence(String sequenceName) throws SQLException {
        run(makeCreateSequenceSql(sequenceName));
    }

    @Override
    public void createTable(TableInfo tableInfo) throws SQLException {
        run(makeCreateTableSql(tableInfo));
    }

    @Override
    public void dropTable(String tableName) throws SQLException {
        run(makeDropTableSql(tableName));
    }

    @Override
    public void addColumn(String tableName, TableField column) throws SQLException {
        run(makeAddColumnSql(tableName, column));
    }

    @Override
    public void modifyColumn(String tableName, TableField oldColumn, TableField column) throws SQLException {
        run(makeModifyColumnSql(tableName, oldColumn, column));
    }

    @Override
    public void dropColumn(String tableName, String columnName) throws SQLException {
        run(makeDropColumnSql(tableName, columnName));
    }

    @Override
    public void renameColumn(String tableName, String oldColumnName, TableField column) throws SQLException {
        run(makeRenameColumnSql(tableName, oldColumnName, column));
    }

    @Override
    public void reconfigurationColumn(String tableName, String oldColumnName, TableField column) throws SQLException {
        for (String sql : makeReconfigurationColumnSqls(tableName, oldColumnName, column)) {
            run(sql);
        }
    }

    /** 0 when the table has a name, columns and a primary key, else an error code and its reason. */
    public static Pair<Integer, String> checkTableWellDefined(TableInfo tableInfo) {
        if (StringUtils.isBlank(tableInfo.getTableName())) {
            return new ImmutablePair<>(611, "表名不能为空");
        }
        if (tableInfo.getColumns() == null || tableInfo.getColumns().isEmpty()) {
            return new ImmutablePair<>(611, "表 " + tableInfo.getTableName() + " 没有字段");
        }
        if (tableInfo.getColumns().stream().noneMatch(TableField::isPrimaryKey)) {
            return new ImmutablePair<>(611, "表 " + tableInfo.getTableName() + " 没有主键");
        }
        return new ImmutablePair<>(0, "ok");
    }

    public static Pair<Integer, String> checkViewWellDefined(TableInfo tableInfo) {
        return StringUtils.isBlank(tableInfo.getTableName()) ? new ImmutablePair<>(611, "视图名不能为空")
            : new ImmutablePair<>(0, "ok");
    }

    /** A create table statement read back into its table and columns. */
    public static SimpleTableInfo parseDDL(String createSql) {
        SimpleTableInfo table = new SimpleTableInfo();
        Matcher create = CREATE_TABLE.matcher(createSql.trim().replaceAll(";\\s*$", ""));
        if (!create.matches()) {
            return table;
        }
        table.setTableName(create.group(1));
        List<String> pks = new ArrayList<>();
        for (String item : splitDefinitions(create.group(2))) {
            Matcher pk = PRIMARY_KEY.matcher(item);
            if (pk.find()) {
                for (String name : pk.group(1).split(",")) {
                    pks.add(name.trim().replaceAll("[`\"]", ""));
                }
                continue;
            }
            Matcher col = COLUMN_DEF.matcher(item);
            if (!col.matches() || StringUtils.equalsAnyIgnoreCase(col.group(1), "key", "index", "unique", "constraint")) {
                continue;
            }
            SimpleTableField field = new SimpleTableField();
            field.setColumnName(col.group(1));
            field.setColumnType(col.group(2).toLowerCase());
            field.setMaxLength(col.group(3) == null ? 0 : Integer.parseInt(col.group(3)));
            field.setScale(col.group(4) == null ? 0 : Integer.parseInt(col.group(4)));
            String rest = col.group(5);
            field.setMandatory(rest.toLowerCase().contains("not null"));
            field.setPrimaryKey(rest.toLowerCase().contains("primary key"));
            Matcher comment = COMMENT.matcher(rest);
            if (comment.find()) {
                field.setFieldLabelName(comment.group(1).replace("''", "'"));
                field.setColumnComment(field.getFieldLabelName());
            }
            Matcher defaultValue = DEFAULT.matcher(rest);
            if (defaultValue.find()) {
                field.setDefaultValue(defaultValue.group(1));
            }
            table.getColumns().add(field);
        }
        for (SimpleTableField field : table.getColumns()) {
            if (pks.stream().anyMatch(pk -> pk.equalsIgnoreCase(field.getColumnName()))) {
                field.setPrimaryKey(true);
            }
        }
        return table;
    }

    private static List<String> splitDefinitions(String body) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(body.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(body.substring(start).trim());
        return items;
    }
}
