/*
 * Stand-in for com.centit.support.database.utils.DBType (outside library, not served by any
 * registry): the database kinds, told apart by their JDBC URL.
 */
package com.centit.support.database.utils;

public enum DBType {
    Unknown, Oracle, MySql;

    public static DBType mapDBType(String connurl) {
        return mapDBType(connurl, Unknown);
    }

    public static DBType mapDBType(String connurl, DBType defaultType) {
        if (connurl == null) {
            return defaultType;
        }
        String url = connurl.toLowerCase();
        if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb")) return MySql;
        if (url.startsWith("jdbc:oracle")) return Oracle;
        return defaultType;
    }

    public static String getDBValidationQuery(DBType dbType) {
        return dbType == Oracle ? "select 1 from dual" : "select 1";
    }
}
