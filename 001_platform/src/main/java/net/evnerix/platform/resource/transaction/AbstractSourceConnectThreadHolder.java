package net.evnerix.platform.resource.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import net.evnerix.platform.resource.po.DataService;

/**
 * 取数据库资源的连接：来自资源的连接池，由调用者关闭
 */
public abstract class AbstractSourceConnectThreadHolder {

    public static Connection fetchConnect(DataService dataService) throws SQLException {
        return AbstractDBConnectPools.getDbcpConnect(dataService);
    }
}
