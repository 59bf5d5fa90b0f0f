/*
 * Runs a workflow task query chosen by the node's "taskType" parameter and stores the resulting
 * task list in the BizModel under the node's id. runOpt first builds the query map from the
 * "queryParams" parameter, then adds sort keys and the top unit, and builds one page descriptor.
 * Every successful branch then passes its list through handleTaskQuery, which translates it with
 * the data dictionary and reports the list size. The "dynamic" and "all" types also need a
 * userCode inside queryParams, and "nodeOperators" needs a node or flow instance id. Validation
 * failures return code-701 responses with localized messages before anything is written to the
 * BizModel.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.Collections;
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
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.workflow.dto.UserTask;
import net.evnerix.platform.workflow.service.FlowTaskManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * @ClassName : TaskListOperation
 * @Description : 用户任务查询通用接入操作
 * 根据"taskType"参数（static/dynamic/grantor/staticGrantor/all/nodeOperators/unit）
 * 分发到不同的FlowTaskManager查询方法。
 */
@Service("taskListOperation")
public class TaskListOperation implements BizOperation {

    /**
     * Supplies every task list this operation returns, including the node operator lists.
     */
    @Autowired
    private FlowTaskManager flowTaskManager;

    /**
     * Resolves the localized text of the 701 error responses, using the locale held by the
     * DataOptContext.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // Lets node parameters be resolved against BizModel data; the same transform is passed to
        // every parameter lookup below.
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        /* 构建查询参数Map */
        Map<String, Object> queryParams = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "queryParams");
        // Sort keys are merged into the same map later handed to FlowTaskManager, so they travel
        // with the caller's own query parameters.
        applySortParams(bizOptNode, varTrans, queryParams);
        // Built once and shared by the list query and by the optional page-info wrapper in
        // handleTaskQuery.
        PageDesc pageDesc = buildPageDesc(varTrans, bizOptNode);

        /* 填充组织单位信息 */
        String topUnit = dataOptContext.fetchTopUnit();
        // The context's top unit wins; the BizModel's is used only when the context has none.
        if (StringUtils.isBlank(topUnit)) {
            topUnit = bizModel.fetchTopUnit();
        }
        // Only a non-blank value is written, so a "topUnit" already inside queryParams survives
        // when neither source provides one.
        if (StringUtils.isNotBlank(topUnit)) {
            queryParams.put("topUnit", topUnit);
        }

        /* 读取必要参数taskType */
        String taskType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "taskType", null);
        // A blank taskType stops here with error 701, before any query is issued.
        if (StringUtils.isBlank(taskType)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"taskType"},
                            dataOptContext.getLocale()));
        }
        // False stores a plain JSON array; true wraps the array together with the page descriptor.
        boolean isReturnPageInfo = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "isReturnPageInfo", false);

        /* 根据taskType分发查询方法 */
        ResponseData data;
        // The match is case-sensitive, and each list query runs eagerly as an argument before
        // handleTaskQuery is entered.
        switch (taskType) {
            case "static":
                /* 查询用户经办的静态待办任务 */
                data = handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUserStaticTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
                break;
            case "grantor":
                /* 查询委托人的待办任务 */
                data = handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUserGrantorTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
                break;
            case "dynamic":
                /* 查询用户动态待办任务（需要userCode） */
                ResponseData error = validateUserCode(queryParams, dataOptContext);
                // The ternary calls listUserDynamicTask only when validation passed, so a missing
                // userCode never reaches the task manager.
                return error != null ? error :
                    handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUserDynamicTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
            case "staticGrantor":
                /* 查询用户静态待办 + 委托人待办（合并） */
                data = handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUserStaticAndGrantorTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
                break;
            case "all":
                /* 查询用户全部待办（需要userCode） */
                ResponseData error2 = validateUserCode(queryParams, dataOptContext);
                // Same pattern as "dynamic": the userCode check runs first, and the result is
                // returned directly instead of through data.
                return error2 != null ? error2 :
                    handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUserAllTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
            case "nodeOperators":
                /* 查询指定节点/流程的允许办理人列表 */
                data = handleNodeOperators(bizModel, bizOptNode, topUnit, queryParams, pageDesc, isReturnPageInfo, dataOptContext);
                break;
            case "unit":
                /* 查询组织的待办任务 */
                data = handleTaskQuery(bizModel, bizOptNode, topUnit,
                        flowTaskManager.listUnitTask(queryParams, pageDesc), pageDesc, isReturnPageInfo);
                break;
            default:
                // Unknown task types get code 701, although the message text comes from the
                // "dde.614" key.
                data = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("dde.614.parameter_not_correct", new Object[]{"taskType"},
                                dataOptContext.getLocale()));
                break;
        }
        return data;
    }

    /**
     * 处理查询节点/流程的允许办理人列表，优先使用nodeInstId，其次使用flowInstId
     */
    private ResponseData handleNodeOperators(BizModel bizModel, OptNode bizOptNode, String topUnit,
                                             Map<String, Object> queryParams, PageDesc pageDesc,
                                             boolean isReturnPageInfo, DataOptContext dataOptContext) {
        // Both ids are read from queryParams, not from separate node parameters.
        String nodeInstId = StringBaseOpt.castObjectToString(queryParams.get("nodeInstId"));
        String flowInstId = StringBaseOpt.castObjectToString(queryParams.get("flowInstId"));
        List<UserTask> tasks;
        // At least one id is required; with both blank there is nothing to look up.
        if (StringUtils.isBlank(nodeInstId) && StringUtils.isBlank(flowInstId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"flowInstId | nodeInstId"},
                            dataOptContext.getLocale()));
        }

        /* 优先nodeInstId指定节点，其次flowInstId指定流程 */
        tasks = StringUtils.isNotBlank(nodeInstId) ? flowTaskManager.listNodeOperators(nodeInstId)
                : flowTaskManager.listFlowActiveNodeOperators(flowInstId);
        // pageDesc is not passed to either lookup, so it only feeds the page-info wrapper.
        return handleTaskQuery(bizModel, bizOptNode, topUnit, tasks, pageDesc, isReturnPageInfo);
    }

    /**
     * 将任务列表通过数据字典翻译并写入BizModel
     */
    private ResponseData handleTaskQuery(BizModel bizModel, OptNode bizOptNode, String topUnit,
                                         List<UserTask> tasks,
                                         PageDesc pageDesc, boolean isReturnPageInfo) {
        // A null list becomes empty, so an empty array is stored and the reported count is 0.
        List<UserTask> taskList = tasks == null ? Collections.emptyList() : tasks;
        // Dictionary translation is scoped by topUnit, which may be null when neither the context
        // nor the BizModel supplied one.
        JSONArray taskArray = DictionaryMapUtils.objectsToJSONArray(topUnit, taskList);
        if (isReturnPageInfo) {
            // The data set key is the node id, so a later node with the same id would replace this
            // result.
            bizModel.putDataSet(bizOptNode.getId(),
                    PageQueryResult.createJSONArrayResult(taskArray, pageDesc));
        } else {
            bizModel.putDataSet(bizOptNode.getId(), taskArray);
        }
        // The count is the size of the returned list, not a total row count across pages.
        return BizOptUtil.createResponseSuccessData(taskList.size());
    }

    /**
     * 将sort/order或sortField/sortOrder参数写入queryParams
     */
    private void applySortParams(OptNode bizOptNode, BizModelJSONTransform varTrans, Map<String, Object> queryParams) {
        // "sort" takes precedence over "sortField"; for example, with sort blank and sortField
        // "createTime", queryParams gets sort=createTime.
        String sortField = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "sort", null);
        if (StringUtils.isBlank(sortField)) {
            sortField = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "sortField", null);
        }
        if (StringUtils.isNotBlank(sortField)) {
            queryParams.put("sort", sortField);
        }
        // Same precedence for the direction: "order" first, then "sortOrder", stored under
        // "order".
        String sortOrder = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "order", null);
        if (StringUtils.isBlank(sortOrder)) {
            sortOrder = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "sortOrder", null);
        }
        if (StringUtils.isNotBlank(sortOrder)) {
            queryParams.put("order", sortOrder);
        }
    }

    /**
     * 根据节点参数构建分页对象，默认每页20条
     */
    private PageDesc buildPageDesc(BizModelJSONTransform varTrans, OptNode bizOptNode) {
        PageDesc pageDesc = new PageDesc();
        // Defaults are page 1 and 20 rows; no range check is made on either value.
        Number pageNo = OptNodeParamUtil.getNumberParam(bizOptNode, varTrans, "pageNo", 1);
        Number pageSize = OptNodeParamUtil.getNumberParam(bizOptNode, varTrans, "pageSize", 20);
        // intValue truncates fractional input, so a pageNo of 2.7 becomes page 2.
        pageDesc.setPageNo(pageNo.intValue());
        pageDesc.setPageSize(pageSize.intValue());
        return pageDesc;
    }

    /**
     * 校验queryParams中userCode字段是否存在，动态任务/合并查询场景必须提供userCode
     */
    private ResponseData validateUserCode(Map<String, Object> queryParams, DataOptContext dataOptContext) {
        // Only queryParams is consulted; a userCode given as a separate node parameter is not seen
        // here.
        String userCode = StringBaseOpt.castObjectToString(queryParams.get("userCode"));
        if (StringUtils.isBlank(userCode)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"userCode"},
                            dataOptContext.getLocale()));
        }
        // Null means the check passed; callers treat any non-null value as the error to return.
        return null;
    }
}
