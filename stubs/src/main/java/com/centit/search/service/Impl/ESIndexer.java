/*
 * Stand-in for com.centit.search.service.Impl.ESIndexer (outside library, not served by any
 * registry): writes documents to one index through the elasticsearch-java client.
 */
package com.centit.search.service.Impl;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.centit.search.document.ESDocument;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class ESIndexer {
    private final ElasticsearchClient client;
    private final String indexName;

    public ESIndexer(ElasticsearchClient client, String indexName) {
        this.client = client;
        this.indexName = indexName;
    }

    public void saveNewDocument(ESDocument document) {
        try {
            client.index(i -> i.index(indexName).id(document.obtainDocumentId())
                .document((Map<String, Object>) document.toJSONObject()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Merges the document's fields into the stored one, or stores it when there is none. */
    public void mergeDocument(ESDocument document) {
        try {
            client.update(u -> u.index(indexName).id(document.obtainDocumentId())
                .doc((Map<String, Object>) document.toJSONObject()).docAsUpsert(true), Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void deleteDocument(String documentId) {
        try {
            client.delete(d -> d.index(indexName).id(documentId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
