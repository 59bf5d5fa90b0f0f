/*
 * Flow operation that pages through the operation logs of the caller's top unit and stores a page
 * result, the rows plus a paging descriptor, in the model under the node id. Filters come from the
 * queryParams map parameter, which also carries pageNo and pageSize. The rows and the total come
 * from two separate log-writer calls that use the same filters. The success data is the total
 * number of matches, not the size of the page.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 操作日志查询操作
 * 从OperationLogWriter查询日志，结果存储为PageQueryResult对象
 */
@Service("logQueryOperation")
public class LogQueryOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(LogQueryOperation.class);

    @Autowired
    private OperationLogWriter optLogManager;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);
        Map<String, Object> queryParams = OptNodeParamUtil.getMapParam(bizOptNode, modelTransform, "queryParams");
        // A missing map becomes an empty one, so the page lookups and both writer calls below
        // receive a non-null map.
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }

        // The top unit from the context is passed separately from queryParams, so the query is
        // scoped to that unit.
        String topUnt = dataOptContext.fetchTopUnit();

        // Absent values fall back to page 1 and 20 rows; for example, {pageNo: 3} gives page 3
        // with 20 rows.
        int pageNo = NumberBaseOpt.castObjectToInteger(queryParams.get("pageNo"), 1);
        int pageSize = NumberBaseOpt.castObjectToInteger(queryParams.get("pageSize"), 20);

        List<OperationLog> operationLogs = optLogManager.listOptLog(topUnt, queryParams, pageNo, pageSize);
        // The count ignores paging, so the descriptor can report the total; for example, 45
        // matches with pageSize 20 still gives count 45 on page 3.
        int count = optLogManager.countOptLog(topUnt, queryParams);
        PageQueryResult<OperationLog> result = PageQueryResult.createResult(operationLogs, new PageDesc(pageNo, pageSize, count));

        bizModel.putDataSet(bizOptNode.getId(), result);
        logger.debug("Query operation logs: topUnit={}, count={}", topUnt, count);
        return BizOptUtil.createResponseSuccessData(count);
    }
}
