/*
 * Stand-in for com.centit.search.service.Impl.ESSearcher (outside library, not served by any
 * registry): full-text search of one index through the elasticsearch-java client.
 */
package com.centit.search.service.Impl;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;

import com.centit.search.annotation.ESField;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ESSearcher {
    private final ElasticsearchClient client;
    private final String indexName;
    private final List<String> queryFields = new ArrayList<>();

    public ESSearcher(ElasticsearchClient client, String indexName, Class<?> documentType) {
        this.client = client;
        this.indexName = indexName;
        for (Field field : documentType.getDeclaredFields()) {
            ESField esField = field.getAnnotation(ESField.class);
            if (esField != null && esField.query()) {
                queryFields.add(field.getName());
            }
        }
    }

    /**
     * Documents whose fields equal every filter value and whose query fields hold the key words,
     * best first; returns the total and one page of document sources.
     */
    @SuppressWarnings("unchecked")
    public Pair<Long, List<Map<String, Object>>> search(Map<String, Object> filter, String queryWord, int pageNo, int pageSize) {
        List<Query> filters = new ArrayList<>();
        filter.forEach((field, value) -> filters.add(Query.of(q -> q.term(t -> t.field(field)
            .value(FieldValue.of(String.valueOf(value)))))));
        List<Query> musts = new ArrayList<>();
        if (StringUtils.isNotBlank(queryWord)) {
            musts.add(Query.of(q -> q.multiMatch(m -> m.query(queryWord).fields(queryFields))));
        }
        try {
            SearchResponse<Map> response = client.search(s -> s.index(indexName)
                .from((Math.max(pageNo, 1) - 1) * pageSize).size(pageSize)
                .query(q -> q.bool(b -> b.filter(filters).must(musts))), Map.class);
            List<Map<String, Object>> docs = new ArrayList<>();
            for (Hit<Map> hit : response.hits().hits()) {
                docs.add((Map<String, Object>) hit.source());
            }
            long total = response.hits().total() == null ? docs.size() : response.hits().total().value();
            return new ImmutablePair<>(total, docs);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
