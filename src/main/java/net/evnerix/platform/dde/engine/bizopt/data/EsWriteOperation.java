/*
 * Runs a data-flow node that writes rows into, or deletes a document from, an Elasticsearch index.
 * runOpt reads the node parameters databaseId, index, optType, documentId and data through a
 * BizModelJSONTransform over the business model, and gets a client from
 * AbstractSourceConnectThreadHolder for the resolved data service. It then either deletes one
 * document by id or passes the rows to batchSaveDocuments. That method turns each row into one
 * bulk operation, sends all of them in a single bulk request and totals the per-item outcomes into
 * a JSON summary. Missing parameters come back as error responses with codes 701 or 604 rather
 * than as exceptions.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.DeleteRequest;
import co.elastic.clients.elasticsearch.core.ExistsRequest;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.bulk.IndexOperation;
import co.elastic.clients.elasticsearch.core.bulk.UpdateOperation;

import com.alibaba.fastjson2.JSONObject;
import com.centit.search.utils.IndexContentUtil;
import com.centit.support.algorithm.StringBaseOpt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * es的写操作类
 */
@Service("esWriteOperation")
public class EsWriteOperation implements BizOperation {

    /**
     * Resolves the databaseId parameter to the DataService whose connection details are used to
     * obtain the Elasticsearch client.
     */
    @Autowired
    private MetaDataCache metaDataCache;
    /**
     * Supplies the localized error texts, using the locale carried by the DataOptContext.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception  {

        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);
        String esDatabaseId = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "databaseId", null);
        if(StringUtils.isBlank(esDatabaseId)) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage("error.701.field_is_blank", new String[]{"databaseId"}, dataOptContext.getLocale()));
        }
        DataService esInfo = metaDataCache.getDataService(esDatabaseId);

        String indexName = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "index", null);
        if(StringUtils.isBlank(indexName)) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage("error.701.field_is_blank", new String[]{"index"}, dataOptContext.getLocale()));
        }
        ElasticsearchClient esClient = AbstractSourceConnectThreadHolder.fetchESClient(esInfo);
        // optType defaults to "insert" when absent: "delete" removes one document, "insert" and
        // "update" map straight to bulk index and update, and any other value takes the upsert
        // branch in batchSaveDocuments.
        String operationType =  OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "optType", "insert");
        //删除索引数据
        if("delete".equals(operationType)) {
            // In the delete branch, documentId is the literal id of the document to remove.
            String documentId = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "documentId", null);
            if(StringUtils.isBlank(documentId)) {
                return ResponseData.makeErrorMessage(701, messageSource.getMessage("error.701.field_is_blank", new String[]{"documentId"}, dataOptContext.getLocale()));
            }
            return deleteCustomDocument(esClient, indexName, documentId);
        }
        // The data parameter may be any object that DataSetOptUtil.objectToDataList can turn into
        // a list of row maps.
        Object writeData = OptNodeParamUtil.getParam(bizOptNode, modelTransform, "data");
        if (writeData == null) {
            return ResponseData.makeErrorMessage(604, messageSource.getMessage("dde.604.data_source_not_found", null, dataOptContext.getLocale()));
        }

        // For writes, the same documentId parameter instead names the field in each row that holds
        // the id; for example "userCode" with a row {userCode: "u01"} produces document id "u01".
        String primaryKeyName =  OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "documentId", null);
        if(StringUtils.isBlank(primaryKeyName)) {
            return ResponseData.makeErrorMessage(701, messageSource.getMessage("error.701.field_is_blank", new String[]{"keyField"}, dataOptContext.getLocale()));
        }

        return batchSaveDocuments(esClient, DataSetOptUtil.objectToDataList(writeData), indexName,
            primaryKeyName, operationType, dataOptContext);
    }

    private ResponseData deleteCustomDocument(ElasticsearchClient elasticsearchClient,
                                              String indexName, String documentId) throws IOException {

        // Returns 1 whenever the delete call comes back without throwing, because the delete
        // response is never inspected.
        DeleteRequest deleteRequest = DeleteRequest.of(d->d.index(indexName).id(documentId));
        elasticsearchClient.delete(deleteRequest);
        return ResponseData.makeResponseData(1);
    }

    private ResponseData batchSaveDocuments(ElasticsearchClient elasticsearchClient,
                                                List<Map<String,Object>> jsonDatas, String indexName, String primaryKeyName,
                                                String operationType,
                                                DataOptContext dataOptContext) throws IOException {
        // The whole operation list is built before anything is sent, so an early return inside the
        // loop leaves the index untouched.
        List<BulkOperation> bulkOperations = new ArrayList<>();
        for (Map<String, Object> jsonData : jsonDatas) {
            // The id is read before truncation, so it comes from the row's original key value.
            String documentId = StringBaseOpt.castObjectToString(jsonData.get(primaryKeyName));
            //保存前按照es索引字段定义长度截断字段内容
            IndexContentUtil.truncateIndexObject(jsonData);
            // A single row with a blank or missing key value rejects the entire batch, including
            // rows that were already prepared.
            if(StringUtils.isBlank(documentId)) {
                return ResponseData.makeErrorMessage(701, messageSource.getMessage("error.701.field_is_blank", new String[]{"documentId"}, dataOptContext.getLocale()));
            }
            switch (operationType){
                case "insert":
                    // An index operation creates the document or fully replaces an existing one
                    // with this id.
                    bulkOperations.add(
                        BulkOperation.of(b->b.index(
                            IndexOperation.of(i->i.index(indexName)
                                    .id(documentId)
                                    .document(jsonData)))));
                    break;
                case "update":
                    // A partial update merges the row's fields into the stored document;
                    // Elasticsearch reports an item error if no document has this id.
                    bulkOperations.add(
                        BulkOperation.of(b->b.update(UpdateOperation.of(u->u.index(indexName)
                            .id(documentId).action(a-> a.doc(jsonData))))));
                    break;
                default:
                    // 文档已存在则更新，否则新增
                    if(documentIdExist(elasticsearchClient, indexName, documentId)){
                        bulkOperations.add(
                            BulkOperation.of(b->b.update(UpdateOperation.of(u->u.index(indexName)
                            .id(documentId).action(a-> a.doc(jsonData))))));
                    } else {
                        bulkOperations.add(
                            BulkOperation.of(b->b.index(
                            IndexOperation.of(i->i.index(indexName)
                                    .id(documentId)
                                    .document(jsonData)))));
                    }
                    break;
            }
        }
        // A bulk request with no operations is refused by the server, so an empty data list
        // sends none and counts zero items.
        List<BulkResponseItem> bulkItems = bulkOperations.isEmpty() ? List.of()
            : elasticsearchClient.bulk(BulkRequest.of(b->b.operations(bulkOperations))).items();
        //根据返回结果判断更新结果
        int updateCount = 0;
        int addCount = 0;
        int failCount = 0;
        JSONObject result = new JSONObject();
        JSONObject failData = new JSONObject();
        // Each item is judged on its own, so one bulk call can mix successes and failures.
        for (BulkResponseItem bulkItemResponse : bulkItems) {
            if (bulkItemResponse.error() == null) {
                // 文档操作成功
                if (bulkItemResponse.operationType() != null) {
                    switch (bulkItemResponse.operationType()) {
                        case Index:
                            addCount ++;
                            break;
                        case Update:
                            updateCount ++;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // 文档操作失败
                failCount ++;
                // Failures are keyed by document id, so two failing rows with the same id keep
                // only the last reason and errorData can hold fewer entries than errorCount.
                failData.put(bulkItemResponse.id(), bulkItemResponse.error().reason());
            }
        }
        // success is the sum of index and update items; for example 3 indexed plus 2 updated with
        // 1 failure gives success 5 and errorCount 1.
        result.put("success", addCount + updateCount);
        result.put("errorCount", failCount);
        result.put("insertCount", addCount);
        result.put("updateCount", updateCount);
        // errorData is included only when at least one item failed.
        if (failCount > 0) {
            result.put("errorData", failData);
        }
        return ResponseData.makeResponseData(result);
    }

    /**
     * Sends a single exists request and returns its boolean value; the upsert branch calls this
     * once for each row.
     */
    public static boolean documentIdExist(ElasticsearchClient elasticsearchClient, String indexName, String documentId)
        throws IOException {
        ExistsRequest request = ExistsRequest.of(e->e.index(indexName).id(documentId));
        return elasticsearchClient.exists(request).value();
    }
}
