/*
 * Performs workflow task-management actions selected by "taskType": moving one user's pending
 * tasks to another user, and creating, listing or deleting role delegations. runOpt only
 * dispatches; each handler reads its own node parameters through the shared BizModelJSONTransform,
 * checks the required ones and calls FlowTaskManager, with FlowInstManager also used to narrow
 * task moves. The top unit is resolved the same way in every handler, from the context first and
 * then from the API info. Only the listing handler writes into the BizModel; the others just
 * return a success count. Missing required parameters give code-701 responses with localized
 * messages.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Date;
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
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.po.RoleRelegate;
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.FlowTaskManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * @ClassName : TaskManagerOperation
 * @Description : 任务管理通用引入操作
 * 根据"taskType"参数（moveTask/createRelegate/listGrantee/listGrantor/deleteRelegate）
 * 分发执行任务的批量转办、委托创建/列出/删除操作。
 */
@Service("taskManagerOperation")
public class TaskManagerOperation implements BizOperation {

    /**
     * Performs the task moves and every delegation save, list and delete.
     */
    @Autowired
    private FlowTaskManager flowTaskManager;

    /**
     * Used only by handleMoveTask, to find flow instances matching flow-level filters.
     */
    @Autowired
    private FlowInstManager flowInstManager;

    /**
     * Resolves the localized text of the 701 error responses.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        // Each handler reads its own parameters, so only taskType is resolved here.
        String taskType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "taskType", null);

        if (StringUtils.isBlank(taskType)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"taskType"},
                            dataOptContext.getLocale()));
        } else {
            /* 根据taskType分发处理方式 */
            switch (taskType) {
                case "moveTask":
                    // Moves tasks and reports 1, or 0 when flow filters match no instance.
                    return handleMoveTask(bizOptNode, varTrans, dataOptContext);
                case "createRelegate":
                    return handleCreateRelegate(bizOptNode, varTrans, dataOptContext);
                case "listGrantee":
                    // The boolean picks which side of the delegation is filtered: true lists by
                    // grantee, false by grantor.
                    return handleListRelegate(bizModel, bizOptNode, varTrans, dataOptContext, true);
                case "listGrantor":
                    return handleListRelegate(bizModel, bizOptNode, varTrans, dataOptContext, false);
                case "deleteRelegate":
                    return handleDeleteRelegate(bizOptNode, varTrans, dataOptContext);
                default:
                    // Unknown types get code 701, with message text from the "dde.614" key.
                    return ResponseData.makeErrorMessage(701,
                            messageSource.getMessage("dde.614.parameter_not_correct", new Object[]{"taskType"},
                                    dataOptContext.getLocale()));
            }
        }
    }

    /**
     * 批量转办用户任务：将fromUserCode的待办任务转移给toUserCode
     * 支持按unitCode、flowCode、flowOptId、flowOptTag、flowInstId等维度筛选
     */
    private ResponseData handleMoveTask(OptNode bizOptNode, BizModelJSONTransform varTrans, DataOptContext dataOptContext) {
        String fromUserCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "fromUserCode", null);
        String toUserCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "toUserCode", null);

        // Both users are required; a move with either side blank is rejected before any lookup.
        if (StringUtils.isBlank(fromUserCode) || StringUtils.isBlank(toUserCode)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"fromUserCode | toUserCode"},
                            dataOptContext.getLocale()));
        }

        // The current user is passed to moveUserTaskTo as the operator, so a move without a
        // logged-in user is refused.
        UserInfo managerUser = dataOptContext.getCurrentUser();
        if (managerUser == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"currentUser"},
                            dataOptContext.getLocale()));
        } else {
            // When true, the application filter is dropped and tasks from every application are
            // eligible.
            boolean isAllApp = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "isAllApp", false);
            String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode", null);
            String flowCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowCode", null);
            String flowOptId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptId", null);
            String flowOptTag = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptTag", null);
            String flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowInstId", null);

            // Defaults to the calling API's application, so by default a move is limited to that
            // application unless isAllApp is set.
            String applicationId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "applicationId",
                    dataOptContext.getOptApiInfo().getApplicationId());
            String topUnit = dataOptContext.fetchTopUnit();
            if (StringUtils.isBlank(topUnit)) {
                topUnit = dataOptContext.getOptApiInfo().getTopUnit();
            }

            // topUnit is always put, even when it resolved to null.
            Map<String, Object> nodeFilters = new HashMap<>();
            nodeFilters.put("topUnit", topUnit);
            if (StringUtils.isNotBlank(unitCode)) {
                nodeFilters.put("unitCode", unitCode);
            }
            // A flowInstId given directly filters tasks as is and does not trigger the
            // flow-instance lookup on its own.
            if (StringUtils.isNotBlank(flowInstId)) {
                nodeFilters.put("flowInstId", flowInstId);
            }

            /* 若需按流程属性筛选，先查出对应flowInstId列表再作为in过滤条件 */
            boolean needFlowFilter = StringUtils.isNotBlank(flowCode)
                    || StringUtils.isNotBlank(flowOptId)
                    || StringUtils.isNotBlank(flowOptTag)
                    || (!isAllApp && StringUtils.isNotBlank(applicationId));
            // For example, flowCode "F1" with isAllApp false and application "A" queries instances
            // matching topUnit, applicationId A and flowCode F1; with only unitCode given and
            // isAllApp true, this block is skipped.
            if (needFlowFilter) {
                Map<String, Object> flowFilters = new HashMap<>();
                if (StringUtils.isNotBlank(topUnit)) {
                    flowFilters.put("topUnit", topUnit);
                }
                if (!isAllApp && StringUtils.isNotBlank(applicationId)) {
                    flowFilters.put("applicationId", applicationId);
                }
                if (StringUtils.isNotBlank(flowCode)) {
                    flowFilters.put("flowCode", flowCode);
                }
                if (StringUtils.isNotBlank(flowOptId)) {
                    flowFilters.put("flowOptId", flowOptId);
                }
                if (StringUtils.isNotBlank(flowOptTag)) {
                    flowFilters.put("flowOptTag", flowOptTag);
                }

                // Not paged, so every matching flow instance is collected.
                JSONArray flowInstList = flowInstManager.listFlowInstance(flowFilters, PageDesc.createNotPaging());
                List<String> flowInstIds = new ArrayList<>();
                if (flowInstList != null) {
                    /* 提取查询到的流程实例ID列表 */
                    for (int i = 0; i < flowInstList.size(); i++) {
                        // Entries without a non-blank flowInstId are skipped.
                        String fInstId = flowInstList.getJSONObject(i).getString("flowInstId");
                        if (StringUtils.isNotBlank(fInstId)) {
                            flowInstIds.add(fInstId);
                        }
                    }
                }
                // With no matching instance, the method returns 0 and moveUserTaskTo is never
                // called.
                if (flowInstIds.isEmpty()) {
                    return BizOptUtil.createResponseSuccessData(0);
                }
                // The ids go in as a String array under the "flowInstId_in" key.
                nodeFilters.put("flowInstId_in", flowInstIds.toArray(new String[0]));
            }

            // The literal "api" is passed as the last argument of the move.
            flowTaskManager.moveUserTaskTo(nodeFilters, fromUserCode, toUserCode, managerUser, "api");
            // Reports 1 whatever number of tasks was actually moved.
            return BizOptUtil.createResponseSuccessData(1);
        }
    }

    /**
     * 创建任务委托：grantor将自己的授权委托给grantee
     */
    private ResponseData handleCreateRelegate(OptNode bizOptNode, BizModelJSONTransform varTrans, DataOptContext dataOptContext) {
        String grantor = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantor", null);
        String grantee = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantee", null);

        // Both parties are required; otherwise control falls through to the 701 error below.
        if (!StringUtils.isBlank(grantor) && !StringUtils.isBlank(grantee)) {
            RoleRelegate roleRelegate = new RoleRelegate();
            roleRelegate.setGrantor(grantor);
            roleRelegate.setGrantee(grantee);

            // Read as a raw value and converted to a Date; when the result is null, no expiry is
            // set on the record.
            Date expireTime = DatetimeOpt.castObjectToDate(OptNodeParamUtil.getParam(bizOptNode, varTrans, "expireTime"));
            if (expireTime != null) {
                roleRelegate.setExpireTime(expireTime);
            }

            // These four fields are optional and may be stored as null.
            roleRelegate.setUnitCode(OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode", null));
            roleRelegate.setRoleType(OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "roleType", null));
            roleRelegate.setRoleCode(OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "roleCode", null));
            roleRelegate.setGrantDesc(OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantDesc", null));
            /* 委托状态默认为有效（T） */
            roleRelegate.setRelegateStatus("T");

            // Context top unit first, then the calling API's.
            String topUnit = dataOptContext.fetchTopUnit();
            if (StringUtils.isBlank(topUnit)) {
                topUnit = dataOptContext.getOptApiInfo().getTopUnit();
            }
            roleRelegate.setTopUnit(topUnit);
            // The application id always comes from the API info, while moduleId below can be
            // overridden by a node parameter.
            roleRelegate.setApplicationId(dataOptContext.getOptApiInfo().getApplicationId());

            String moduleId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "moduleId", dataOptContext.getOptApiInfo().getModuleId());
            roleRelegate.setModuleId(moduleId);

            // Returns 1 after the save; no duplicate check is made against existing delegations.
            flowTaskManager.saveRelegate(roleRelegate);
            return BizOptUtil.createResponseSuccessData(1);
        }

        return ResponseData.makeErrorMessage(701,
                messageSource.getMessage("error.701.field_is_blank", new Object[]{"grantor | grantee"},
                        dataOptContext.getLocale()));
    }

    /**
     * 查询委托列表：isGrantee=true查询受托列表（别人委托给我），false查询委托列表（我委托给别人）
     */
    private ResponseData handleListRelegate(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform varTrans,
                                            DataOptContext dataOptContext, boolean isGrantee) {
        // The caller's queryParams are the base filter; a null map is replaced with an empty one
        // so the puts below work.
        Map<String, Object> filterMap = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "queryParams");
        if (filterMap == null) {
            filterMap = new HashMap<>();
        }

        String topUnit = dataOptContext.fetchTopUnit();
        if (StringUtils.isBlank(topUnit)) {
            topUnit = dataOptContext.getOptApiInfo().getTopUnit();
        }
        // Overwrites any topUnit the caller put in queryParams.
        filterMap.put("topUnit", topUnit);

        if (isGrantee) {
            // A non-blank grantee is required in this mode; the grantor parameter is ignored.
            String grantee = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantee", null);
            if (StringUtils.isBlank(grantee)) {
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank", new Object[]{"grantee"},
                                dataOptContext.getLocale()));
            }
            filterMap.put("grantee", grantee);
        } else {
            // A non-blank grantor is required in this mode; the grantee parameter is ignored.
            String grantor = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantor", null);
            if (StringUtils.isBlank(grantor)) {
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank", new Object[]{"grantor"},
                                dataOptContext.getLocale()));
            }
            filterMap.put("grantor", grantor);
        }

        // Paging comes from keys inside queryParams, defaulting to page 1 of 20, and those keys
        // stay in the filter map passed on.
        int pageNo = NumberBaseOpt.castObjectToInteger(filterMap.get("pageNo"), 1);
        int pageSize = NumberBaseOpt.castObjectToInteger(filterMap.get("pageSize"), 20);
        JSONArray relegateList = flowTaskManager.listRelegateListByUser(filterMap, new PageDesc(pageNo, pageSize));
        // The list is stored as is, so a null result leaves null under the node id.
        bizModel.putDataSet(bizOptNode.getId(), relegateList);
        // Null counts as 0; otherwise the size of this page.
        return BizOptUtil.createResponseSuccessData(relegateList == null ? 0 : relegateList.size());
    }

    /**
     * 删除委托：优先使用relegateId精确删除，否则按grantor+grantee批量删除
     */
    private ResponseData handleDeleteRelegate(OptNode bizOptNode, BizModelJSONTransform varTrans, DataOptContext dataOptContext) {
        String relegateId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "relegateId", null);
        // A non-blank relegateId takes precedence; grantor and grantee are then ignored.
        if (StringUtils.isNotBlank(relegateId)) {
            flowTaskManager.deleteRoleRelegate(relegateId);
            return BizOptUtil.createResponseSuccessData(1);
        }

        String grantor = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantor", null);
        String grantee = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "grantee", null);
        // Without a relegateId, both parties are needed to select records.
        if (StringUtils.isBlank(grantor) || StringUtils.isBlank(grantee)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"relegateId | grantor | grantee"},
                            dataOptContext.getLocale()));
        }

        /* 按grantor+grantee查询所有匹配委托记录后逐条删除 */
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("grantor", grantor);
        filterMap.put("grantee", grantee);
        String topUnit = dataOptContext.fetchTopUnit();
        if (StringUtils.isBlank(topUnit)) {
            topUnit = dataOptContext.getOptApiInfo().getTopUnit();
        }
        filterMap.put("topUnit", topUnit);

        // Unpaged, so every delegation matching grantor, grantee and topUnit is deleted.
        List<RoleRelegate> relegateList = flowTaskManager.listRoleRelegates(filterMap, PageDesc.createNotPaging());
        if (relegateList != null) {
            for (RoleRelegate roleRelegate : relegateList) {
                // Records are deleted one at a time by their own relegateId.
                flowTaskManager.deleteRoleRelegate(roleRelegate.getRelegateId());
            }
        }
        // Reports 1 even when no record matched.
        return BizOptUtil.createResponseSuccessData(1);
    }

}
