/*
 * Stand-in for com.centit.search.service.IndexerSearcherFactory (outside library, not served by
 * any registry): one Elasticsearch client per server (the real elasticsearch-java client), and an
 * indexer and a searcher per document class.
 */
package com.centit.search.service;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.centit.search.annotation.ESType;
import com.centit.search.service.Impl.ESIndexer;
import com.centit.search.service.Impl.ESSearcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public abstract class IndexerSearcherFactory {

    private static final Map<String, ElasticsearchClient> CLIENTS = new ConcurrentHashMap<>();

    private static ElasticsearchClient client(ElasticConfig config) {
        return CLIENTS.computeIfAbsent(config.getServerUrl(), url -> {
            RestClientBuilder builder = RestClient.builder(HttpHost.create(url));
            if (StringUtils.isNotBlank(config.getUsername())) {
                String basic = java.util.Base64.getEncoder().encodeToString(
                    (config.getUsername() + ":" + config.getPassword()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                builder.setDefaultHeaders(new BasicHeader[]{new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + basic)});
            }
            return new ElasticsearchClient(new RestClientTransport(builder.build(), new JacksonJsonpMapper()));
        });
    }

    private static String indexName(Class<?> documentType) {
        return documentType.getAnnotation(ESType.class).indexName();
    }

    public static ESIndexer obtainIndexer(ElasticConfig config, Class<?> documentType) {
        return new ESIndexer(client(config), indexName(documentType));
    }

    public static ESSearcher obtainSearcher(ElasticConfig config, Class<?> documentType) {
        return new ESSearcher(client(config), indexName(documentType), documentType);
    }
}
