/*
 * Stand-in for com.centit.support.database.utils.DBType (outside library, not served by any
 * registry): the database kinds, told apart by their JDBC URL.
 */
package com.centit.support.database.utils;

public enum DBType {
    Unknown, SqlServer, Oracle, DB2, Access, MySql, H2, PostgreSql, Sqlite, GBase, Oscar, DM, KingBase;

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
        if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds")) return SqlServer;
        if (url.startsWith("jdbc:db2")) return DB2;
        if (url.startsWith("jdbc:h2")) return H2;
        if (url.startsWith("jdbc:postgresql")) return PostgreSql;
        if (url.startsWith("jdbc:sqlite")) return Sqlite;
        if (url.startsWith("jdbc:gbase")) return GBase;
        if (url.startsWith("jdbc:oscar")) return Oscar;
        if (url.startsWith("jdbc:dm")) return DM;
        if (url.startsWith("jdbc:kingbase")) return KingBase;
        if (url.startsWith("jdbc:ucanaccess")) return Access;
        return defaultType;
    }

    public static String getDBValidationQuery(DBType dbType) {
        switch (dbType) {
            case Oracle:
            case DM:
            case Oscar:
                return "select 1 from dual";
            case DB2:
                return "select 1 from sysibm.sysdummy1";
            default:
                return "select 1";
        }
    }
}
