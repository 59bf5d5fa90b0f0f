/*
 * Runs one configured SQL statement against the database that the node's "databaseId" names, and
 * returns the affected-row count as success data. Node parameters are resolved through a
 * BizModelJSONTransform over the current BizModel. In batch mode the statement runs once per
 * element of a "runParams" array and the counts are summed. Otherwise it runs once with a
 * "runParams" map, optionally merged with the request parameters, after QueryUtils rewrites the
 * named query into positional form.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.QueryAndNamedParams;
import com.centit.support.database.utils.QueryAndParams;
import com.centit.support.database.utils.QueryUtils;

import java.sql.Connection;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("runSqlOperation")
public class RunSqlOperation implements BizOperation {
    /**
     * Maps the databaseId code to the data service from which the connection is fetched.
     */
    @Autowired
    private MetaDataCache metaDataCache;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(final BizModel bizModel, final OptNode bizOptNode, final DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        String databaseCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans,"databaseId", null);
        String runSql = OptNodeParamUtil.getStringParam(bizOptNode, varTrans,"runSql", null);
        // Both the target database and the statement text are required; a blank value of either
        // returns error 701 before any connection is opened.
        if(StringUtils.isBlank(databaseCode) || StringUtils.isBlank(runSql))
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new String[]{"databaseId or runSql"}, dataOptContext.getLocale()));

        // Batch mode is decided before any parameter map is read, so "isAppendRequestParams" is
        // never consulted on this path.
        boolean isBatch = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans,"isBatch", false);
        if(isBatch){
            JSONArray queryParams = OptNodeParamUtil.getArrayParam(bizOptNode, varTrans,"runParams");
            // A null or empty array returns error 701, so the loop below always executes at least
            // once.
            if(queryParams == null || queryParams.isEmpty())
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank", new String[]{"runParams"}, dataOptContext.getLocale()));
            Connection conn = AbstractSourceConnectThreadHolder.fetchConnect(metaDataCache.getDataService(databaseCode));
            int count = 0;
            for(Object object: queryParams){
                // Each element is turned into a map and bound by name, so three array elements
                // affecting 2, 0 and 1 rows give a count of 3.
                count += DatabaseAccess.doExecuteNamedSql(conn, runSql, CollectionsOpt.objectToMap(object));
            }
            // Only the raw SQL text is recorded under this node's id, not the per-row parameters.
            bizModel.putDataSet(bizOptNode.getId(), runSql);
            return BizOptUtil.createResponseSuccessData(count);
        }
        Map<String, Object> queryParams = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"runParams");
        final boolean isAppendRequestParams = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "isAppendRequestParams", false);
        // When enabled, the request parameters stored on the model stack under "__request_params"
        // are merged into the node's own map.
        if(isAppendRequestParams){
            Object requestParams = bizModel.getStackData("__request_params");
            queryParams = CollectionsOpt.unionTwoMap(queryParams, CollectionsOpt.objectToMap(requestParams));
        }

        // The emptiness check runs after the merge, so request parameters alone can satisfy it.
        if(queryParams == null || queryParams.isEmpty())
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new String[]{"runParams"}, dataOptContext.getLocale()));
        // translateQuery may rewrite the statement and derive extra named parameters, which are
        // merged with the caller's map so that every name in the rewritten query can be bound.
        QueryAndNamedParams qap = QueryUtils.translateQuery(runSql, queryParams);
        Map<String, Object> executeParams = CollectionsOpt.unionTwoMap(qap.getParams(), queryParams);
        QueryAndNamedParams executeQap = new QueryAndNamedParams(qap.getQuery(), executeParams);
        Connection conn = AbstractSourceConnectThreadHolder.fetchConnect(metaDataCache.getDataService(databaseCode));
        // Converts the named form into positional parameters for doExecuteSql.
        QueryAndParams q = QueryAndParams.createFromQueryAndNamedParams(executeQap);
        // The named query and its merged parameters are recorded under the node id before
        // execution, so the record exists even if execution throws.
        bizModel.putDataSet(bizOptNode.getId(), executeQap);
        int count =  DatabaseAccess.doExecuteSql(conn, q.getQuery(), q.getParams());
        return BizOptUtil.createResponseSuccessData(count);
    }
}
