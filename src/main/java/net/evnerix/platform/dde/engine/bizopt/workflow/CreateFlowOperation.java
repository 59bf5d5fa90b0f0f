/*
 * Starts a new workflow instance from the parameters of a business-option node. runOpt resolves
 * each parameter against the current BizModel and rejects the call when flowCode, flowOptId or
 * userCode is blank. It then builds CreateFlowOptions and has the static fillSubmitOptOptions add
 * locale, session, variables, role users and organizes. Extra optParams are loaded last, before
 * FlowEngine.createInstance is called. The created instance, if any, is stored in the BizModel as
 * a data set keyed by the node's id.
 */
package net.evnerix.platform.dde.engine.bizopt.workflow;

import com.centit.support.algorithm.StringBaseOpt;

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
import net.evnerix.platform.workflow.commons.CreateFlowOptions;
import net.evnerix.platform.workflow.commons.FlowOptParamOptions;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.service.FlowEngine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("createFlowOperation")
public class CreateFlowOperation implements BizOperation {

    @Autowired
    private FlowEngine flowEngine;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {

        // Parameter values are resolved through this transform of the current model; one instance
        // serves every lookup in this call and in fillSubmitOptOptions.
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        String flowCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowCode", null);
        String unitCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "unitCode", null);
        String userCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "userCode", null);
        String flowOptName = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptName", null);
        String flowOptId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptId", null);
        String flowOptTag = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "flowOptTag", null);

        // Only these three are required; unitCode, flowOptName and flowOptTag may stay null, and a
        // blank string is rejected the same as null.
        if(StringUtils.isBlank(flowCode)
            || StringUtils.isBlank(flowOptId)
            || StringUtils.isBlank(userCode)){

            // The three required names go in as a single message argument, localized with the
            // caller's locale.
            return ResponseData.makeErrorMessage(
                701,
                messageSource.getMessage("error.701.field_is_blank",
                    new String[]{"flowCode ｜ userCode ｜ flowOptId"},
                    dataOptContext.getLocale()));
        }

        // Current user and login info are set here and again inside fillSubmitOptOptions, as
        // session user and login info.
        CreateFlowOptions createFlowOptions = CreateFlowOptions.create();
        createFlowOptions.flow(flowCode)
            .optId(flowOptId).optTag(flowOptTag)
            .unit(unitCode)
            .user(userCode)
            .optName(flowOptName)
            .currentUser(dataOptContext.getCurrentUser())
            .loginDetail(dataOptContext.getCurrentLoginInfo());

        // Called before loadFromMap, so the optParams map is applied after these settings.
        fillSubmitOptOptions(createFlowOptions, bizOptNode, varTrans, dataOptContext);

        Map<String, Object> optParams = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "optParams");
        createFlowOptions.loadFromMap(optParams);
        FlowInstance instance =flowEngine.createInstance( createFlowOptions);

        // A null instance is simply not stored; the response still reports success with count 1.
        if(instance!=null){
            bizModel.putDataSet(bizOptNode.getId(), instance);
        }
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * Fills any FlowOptParamOptions, not only creation options, from the caller context and from
     * four map parameters of the node: variables, globalVariables, workTeam and flowOrganize.
     */
    public static void fillSubmitOptOptions(FlowOptParamOptions optParamOptions, OptNode bizOptNode,
                                     BizModelJSONTransform varTrans, DataOptContext dataOptContext){
        optParamOptions.setClientLocale(dataOptContext.getLocale());
        optParamOptions.setSessionUser(dataOptContext.getCurrentUser());
        optParamOptions.setLoginInfo(dataOptContext.getCurrentLoginInfo());

        Map<String, Object> flowVariables = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "variables");
        optParamOptions.setVariables(flowVariables);

        Map<String, Object> globalVariables = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "globalVariables");
        optParamOptions.setGlobalVariables(globalVariables);

        Map<String, Object> role = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "workTeam");
        Map<String, List<String>> flowRoleUsers = new HashMap<>();
        // Each workTeam value is converted with StringBaseOpt.objectToStringList so the result
        // matches the Map<String, List<String>> that setFlowRoleUsers takes.
        for( Map.Entry<String, Object> entry : role.entrySet()) {
            flowRoleUsers.put(entry.getKey(), StringBaseOpt.objectToStringList(entry.getValue()));
        }
        optParamOptions.setFlowRoleUsers(flowRoleUsers);

        Map<String, Object> flowOrganize = OptNodeParamUtil.getMapParam(bizOptNode, varTrans, "flowOrganize");
        Map<String, List<String>> organize = new HashMap<>();
        // Same conversion as for workTeam, applied to flowOrganize before setFlowOrganizes.
        for( Map.Entry<String, Object> entry : flowOrganize.entrySet()) {
            organize.put(entry.getKey(), StringBaseOpt.objectToStringList(entry.getValue()));
        }
        optParamOptions.setFlowOrganizes(organize);
    }

}
