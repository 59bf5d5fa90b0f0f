/*
 * Hands out database connections and Elasticsearch clients for data resources. fetchConnect keeps
 * one connection per resource id in a thread-local map and reuses it until it is found closed.
 * releaseConnects closes every connection the current thread took and drops the map, so the two
 * calls must be paired within one unit of work on a thread. fetchESClient keeps a process-wide map
 * from resource id to the URL the client was built for and the client itself, shared by all
 * threads.
 */
package net.evnerix.platform.resource.transaction;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.resource.po.DataService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

/**
 * 一次接口运行（一个线程）中各数据库资源的连接：同一资源取到同一个连接（取自资源的连接池，自动提交），
 * 运行结束时由 releaseConnects 关闭；Elasticsearch 资源的客户端按资源及其地址缓存
 */
public abstract class AbstractSourceConnectThreadHolder {

    /**
     * Keyed by service id; each thread sees its own map, so a connection is never handed to two
     * threads.
     */
    private static final ThreadLocal<Map<String, Connection>> CONNECTIONS = ThreadLocal.withInitial(HashMap::new);

    private static final Map<String, Pair<String, ElasticsearchClient>> ES_CLIENTS = new ConcurrentHashMap<>();

    public static Connection fetchConnect(DataService dataService) throws SQLException {
        Connection conn = CONNECTIONS.get().get(dataService.getServiceId());
        // A connection closed elsewhere is replaced by a fresh one from the pool, and the fresh
        // one overwrites the stale map entry.
        if (conn == null || conn.isClosed()) {
            conn = AbstractDBConnectPools.getDbcpConnect(dataService);
            CONNECTIONS.get().put(dataService.getServiceId(), conn);
        }
        return conn;
    }

    /** 关闭本线程取过的连接（归还连接池） */
    public static void releaseConnects() {
        for (Connection conn : CONNECTIONS.get().values()) {
            try {
                conn.close();
            } catch (SQLException e) {
                // 连接已不可用，连接池会丢弃它
            }
        }
        // Removing the thread-local drops the whole map, so a reused thread starts its next task
        // with no connections; without it the next task would see closed connections and fetch new
        // ones on top of the old map.
        CONNECTIONS.remove();
    }

    /** 资源地址为 Elasticsearch 的 http 地址；资源的地址改了时关闭原来的客户端，按新地址创建 */
    public static ElasticsearchClient fetchESClient(DataService dataService) {
        // compute runs atomically per key, so two threads asking for the same resource build at
        // most one client. The stored URL decides whether the cached client is still valid: same
        // URL returns it unchanged, a changed URL closes its transport and builds a new client.
        return ES_CLIENTS.compute(dataService.getServiceId(), (id, held) -> {
            if (held != null && held.getLeft().equals(dataService.getDatabaseUrl())) {
                return held;
            }
            if (held != null) {
                IOUtils.closeQuietly(held.getRight()._transport());
            }
            return Pair.of(dataService.getDatabaseUrl(), new ElasticsearchClient(
                new RestClientTransport(RestClient.builder(HttpHost.create(dataService.getDatabaseUrl())).build(),
                    new JacksonJsonpMapper())));
        }).getRight();
    }
}
