/*
 * Stand-in for com.centit.support.database.utils.FieldType (outside library, not served by any
 * registry): the platform's field types, the MySQL/MariaDB column types they map to and back, and
 * property names from column names.
 */
package com.centit.support.database.utils;

import java.util.Locale;

public abstract class FieldType {

    /** USER_CODE gives userCode. */
    public static String mapPropName(String columnName) {
        if (columnName == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : columnName.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '_') {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /** The column type (without length) of a field type; an unknown field type is taken as a column type. */
    public static String mapToDatabaseType(String fieldType, DBType dbType) {
        if (fieldType == null) {
            return null;
        }
        return switch (fieldType.toLowerCase(Locale.ROOT)) {
            case "string" -> "varchar";
            case "integer", "int" -> "int";
            case "long" -> "bigint";
            case "float", "double" -> "double";
            case "money" -> "decimal";
            case "boolean" -> "char";
            case "date" -> "date";
            case "datetime" -> "datetime";
            case "timestamp" -> "timestamp";
            case "text" -> "text";
            case "bytes" -> "longblob";
            default -> fieldType;
        };
    }

    /** The field type of a column's JDBC type name, precision and scale. */
    public static String mapToFieldType(String columnType, int precision, int scale) {
        String type = columnType == null ? "" : columnType.toLowerCase(Locale.ROOT);
        if (type.contains("char")) {
            return precision == 1 ? "boolean" : "string";
        }
        if (type.contains("text") || type.contains("clob") || type.equals("json")) {
            return "text";
        }
        if (type.contains("decimal") || type.contains("numeric") || type.contains("number")) {
            return scale > 0 ? "money" : precision > 9 ? "long" : "integer";
        }
        if (type.contains("bigint")) {
            return "long";
        }
        if (type.contains("int")) {
            return "integer";
        }
        if (type.contains("double") || type.contains("float") || type.contains("real")) {
            return "double";
        }
        if (type.contains("timestamp")) {
            return "timestamp";
        }
        if (type.contains("datetime")) {
            return "datetime";
        }
        if (type.contains("date") || type.contains("time")) {
            return "date";
        }
        if (type.contains("blob") || type.contains("binary")) {
            return "bytes";
        }
        return "string";
    }
}
