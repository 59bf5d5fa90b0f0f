/*
 * Applies runtime changes to one running flow instance: flow variables, role teams and
 * organisation assignments, all taken from parameters of a business-operation node. runOpt first
 * works out the target flow instance id and run token, either straight from the flowInstId
 * parameter or by looking up the node instance named by nodeInstId. It then walks the
 * flowVariable, flowTeam and flowOrganize maps in that order and passes the same id to every
 * FlowInstManager call. For each map entry, isBlankValue and normalizeStringList decide whether
 * the delete-style call or the save/assign call is made. The success payload is the number of map
 * entries acted on.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import com.centit.support.algorithm.StringBaseOpt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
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
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.FlowInstManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 流程运行时更新操作
 * 用于更新流程变量、角色和机构
 *
 * setType - 设置方式 - 默认 byFlow
 *  byFlow 流程级
 *  byNode 节点级
 * flowInstId - 流程实例ID
 * nodeInstId - 节点实例ID
 *
 * flowVariable - 流程变量
 * flowTeam - 流程角色集合
 * flowOrganize - 流程机构集合
 */

@Service("flowRuntimeOperation")
public class FlowRuntimeOperation implements BizOperation {


    /**
     * Receives every write made by this class: variable save and delete, team assignment, and
     * organisation assign and delete.
     */
    @Autowired
    private FlowInstManager flowInstManager;

    /**
     * Used only in the byNode branch, to turn a node instance id into its flow instance id and run
     * token.
     */
    @Autowired
    private FlowEngine flowEngine;

    /**
     * Builds error texts in the locale carried by dataOptContext.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Returns an error response, not an exception, when the needed id is blank or the node
     * instance is not found. Otherwise each non-blank key in the three maps counts once. For
     * example, flowVariable {a:1, b:""} plus flowTeam {mgr:[u1]} saves a, deletes b and assigns
     * mgr, giving 3.
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        // A single transformer built over bizModel serves every parameter read below, so all
        // parameters are resolved against the same business data.
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);//变量转换器

        // 1. 获取设置方式（byFlow: 流程级设置; byNode: 节点级设置）
        String setType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "setType", "byFlow");

        // Both this and runToken are assigned on every path that reaches step 3, because each
        // branch either sets them or returns early.
        String flowInstId;
        String runToken;

        // 2. 根据设置方式确定流程实例ID和运行令牌
        if ("byNode".equalsIgnoreCase(setType)) {
            // 节点级设置
            String nodeInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans,"nodeInstId", null);
            // Blank here includes whitespace-only text, so "  " is rejected just like a missing
            // value.
            if (StringUtils.isBlank(nodeInstId)) {
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank", new Object[]{"nodeInstId"},
                        dataOptContext.getLocale()));
            }

            NodeInstance nodeInst = flowEngine.getNodeInstById(nodeInstId);
            if (nodeInst == null) {
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.604.data_not_found", null,
                        dataOptContext.getLocale()));
            }
            // The node's own run token is kept so that variable and team writes below carry that
            // token.
            String flowInstId2 = nodeInst.getFlowInstId();
            String runToken2 = nodeInst.getRunToken();
            flowInstId = flowInstId2;
            runToken = runToken2;
        } else {
            // 流程级设置（默认）
            flowInstId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans,"flowInstId", null);
            if (StringUtils.isBlank(flowInstId)) {
                return ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.701.field_is_blank", new Object[]{"flowInstId"},
                        dataOptContext.getLocale()));
            }
            // Flow-level writes use the fixed token "T" in place of a node's token.
            runToken = "T";
        }

        // 3. 处理流程变量
        int optCount = 0;
        // A null map skips the whole step and adds nothing to the count.
        Map<String, Object> flowVariable = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"flowVariable");
        if (flowVariable != null) {
            for (Map.Entry<String, Object> entry : flowVariable.entrySet()) {
                String varName = StringBaseOpt.objectToString(entry.getKey());
                // Blank keys are skipped and not counted, so {"": 1} yields 0.
                if (StringUtils.isBlank(varName)) {
                    continue;
                }

                Object value = entry.getValue();
                // Blank covers null, whitespace-only text, and empty maps, collections or arrays.
                // Such entries delete the variable instead of storing an empty value. A numeric 0
                // is not blank and is saved.
                if (isBlankValue(value)) {
                    flowInstManager.deleteFlowVariable(flowInstId, runToken, varName);
                } else {
                    flowInstManager.saveFlowNodeVariable(flowInstId, runToken, varName, value);
                }
                optCount++;
            }
        }

        // 4. 处理流程角色团队
        Map<String, Object> flowTeam = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"flowTeam");
        if (flowTeam != null) {
            for (Map.Entry<String, Object> entry : flowTeam.entrySet()) {
                String roleCode = StringBaseOpt.objectToString(entry.getKey());
                if (StringUtils.isBlank(roleCode)) {
                    continue;
                }

                Object value = entry.getValue();
                // Blank items are dropped, so ["u1", " ", ""] becomes ["u1"] and ["", " "] becomes
                // empty.
                List<String> users = normalizeStringList(value);
                if (users == null || users.isEmpty()) {
                    // A null or empty list still calls assignFlowWorkTeam, with an empty list,
                    // rather than skipping the role, and the entry is counted.
                    flowInstManager.assignFlowWorkTeam(flowInstId, roleCode, runToken, Collections.emptyList());
                } else {
                    flowInstManager.assignFlowWorkTeam(flowInstId, roleCode, runToken, users);
                }
                optCount++;
            }
        }

        // 5. 处理流程机构
        Map<String, Object> flowOrganize = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"flowOrganize");
        if (flowOrganize != null) {
            for (Map.Entry<String, Object> entry : flowOrganize.entrySet()) {
                String roleCode = StringBaseOpt.objectToString(entry.getKey());
                if (StringUtils.isBlank(roleCode)) {
                    continue;
                }

                Object value = entry.getValue();
                List<String> unitCodes = normalizeStringList(value);
                // Organisation calls take no run token, so they behave the same under byFlow and
                // byNode. When no usable codes remain, deleteFlowOrganize is called instead of
                // assigning an empty list.
                if (unitCodes == null || unitCodes.isEmpty()) {
                    flowInstManager.deleteFlowOrganize(flowInstId, roleCode);
                } else {
                    flowInstManager.assignFlowOrganize(flowInstId, roleCode, unitCodes);
                }
                optCount++;
            }
        }

        // The count covers deletes and clears as well as saves.
        return BizOptUtil.createResponseSuccessData(optCount);
    }

    /**
     * 判断值是否为空
     */
    private static boolean isBlankValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return StringUtils.isBlank(value.toString());
        }
        if (value instanceof Map<?, ?> map) {
            return map.isEmpty();
        }
        if (value instanceof Collection<?> collection) {
            return collection.isEmpty();
        }
        // Reflection handles arrays of any component type, including primitive arrays such as
        // int[].
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Numbers, booleans and any other objects are never blank, so false or 0 is stored rather
        // than deleted.
        return false;
    }

    /**
     * 将值转换为字符串列表
     */
    private static List<String> normalizeStringList(Object value) {
        List<String> list = StringBaseOpt.objectToStringList(value);
        // Null is passed through unchanged. Both callers treat null the same as an empty list.
        if (list == null) {
            return null;
        }

        // Filtering goes into this new list, so the list returned by StringBaseOpt is left
        // unchanged.
        List<String> result = new ArrayList<>(list.size());
        for (String item : list) {
            if (StringUtils.isNotBlank(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
