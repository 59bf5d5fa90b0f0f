/*
 * Keeps one HikariCP pool per database resource in a static map keyed by service id. A pool is
 * created on the first connection request, and it is closed and dropped when delDataSource or
 * refreshDataSource is called. testConnect checks the settings with a direct driver connection,
 * outside any pool.
 */
package net.evnerix.platform.resource.transaction;

import com.centit.support.database.utils.DBType;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.resource.po.DataService;

/**
 * 数据库资源的连接池：每个数据库资源（serviceId）一个 HikariCP 连接池，第一次取连接时创建
 */
public abstract class AbstractDBConnectPools {

    private static final Map<String, HikariDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private static HikariDataSource createDataSource(DataService dataService) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("dataService-" + dataService.getServiceId());
        config.setJdbcUrl(dataService.getDatabaseUrl());
        config.setUsername(dataService.getUsername());
        config.setPassword(dataService.getPassword());
        // The validation query is chosen for the resource's database type.
        config.setConnectionTestQuery(DBType.getDBValidationQuery(dataService.getDBType()));
        config.setMaximumPoolSize(10);
        // Allows at most 10 connections. With no minimum idle and a 60-second idle timeout, an
        // unused pool can shrink to zero connections.
        config.setMinimumIdle(0);
        config.setIdleTimeout(60000);
        return new HikariDataSource(config);
    }

    /**
     * 用资源的地址、用户和密码直接连接一次，连不上时抛出 SQLException
     */
    public static void testConnect(DataService dataService) throws SQLException {
        try (Connection conn = DriverManager.getConnection(dataService.getDatabaseUrl(),
                dataService.getUsername(), dataService.getPassword())) {
            conn.getMetaData();
        }
    }

    public static Connection getDbcpConnect(DataService dataService) throws SQLException {
        // computeIfAbsent builds the pool at most once per service id, even under concurrent
        // calls. The pool keeps the settings of the DataService seen first until its entry is
        // removed.
        return DATA_SOURCES.computeIfAbsent(dataService.getServiceId(), id -> createDataSource(dataService))
            .getConnection();
    }

    /**
     * 资源的连接信息改变后关闭原来的连接池，下次取连接时按新的信息创建
     */
    public static void refreshDataSource(DataService dataService) {
        delDataSource(dataService);
    }

    public static void delDataSource(DataService dataService) {
        // A resource that has no pool yet leaves nothing to close.
        HikariDataSource dataSource = DATA_SOURCES.remove(dataService.getServiceId());
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
