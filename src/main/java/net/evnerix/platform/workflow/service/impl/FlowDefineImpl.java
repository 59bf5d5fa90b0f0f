/*
 * Implements flow definition management over FlowInfo rows, where version 0 is the editable draft
 * of a flowCode. Saving forces the row into draft state, publishing copies the draft to the next
 * version number, and state and bin changes go through FlowInfoDao.updateFlowColumn by flowCode.
 * Designer dictionaries come from a JSON file read once when the class loads, while role lists are
 * read per tenant from code catalogs and from the role and formula tables.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.resource.dao.RoleFormulaDao;
import net.evnerix.platform.system.dao.RoleInfoDao;
import net.evnerix.platform.workflow.dao.FlowInfoDao;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.service.FlowDefine;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程定义的实现；设计器的字典取自流程图格式说明 template/workflowSpecification.json，引擎按同一份说明运行
 */
@Service("flowDefine")
public class FlowDefineImpl implements FlowDefine {

    public static final String SPECIFICATION_RESOURCE = "template/workflowSpecification.json";

    /**
     * Set during class initialization, so a missing or unreadable file makes the class fail to
     * initialize and the bean cannot be created.
     */
    private static final JSONObject SPECIFICATION = loadSpecification();

    @Autowired
    private FlowInfoDao flowInfoDao;

    @Autowired
    private ModuleInfoDao moduleInfoDao;

    @Autowired
    private RoleInfoDao roleInfoDao;

    @Autowired
    private RoleFormulaDao roleFormulaDao;

    private static JSONObject loadSpecification() {
        try (InputStream in = new ClassPathResource(SPECIFICATION_RESOURCE).getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The checked IOException is wrapped because a static initializer cannot throw it; the
            // message is the resource path.
            throw new IllegalStateException(SPECIFICATION_RESOURCE, e);
        }
    }

    private static Map<String, String> vocabulary(String name) {
        // The named section becomes a LinkedHashMap, so each dictionary keeps the key order of the
        // JSON file.
        return SPECIFICATION.getJSONObject(name).to(LinkedHashMap.class);
    }

    @Override
    public List<FlowInfo> listFlowInfos(Map<String, Object> filterMap, PageDesc pageDesc) {
        return flowInfoDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public JSONArray listFlowForSelectedByModule(String moduleId) {
        JSONArray flows = new JSONArray();
        // An unknown module gives an empty array rather than an error.
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(moduleId);
        if (moduleInfo == null) {
            return flows;
        }
        ModuleInfo common = moduleInfoDao.getCommonModule(moduleInfo.getApplicationId());
        // Makes one pass when there is no common module or the module is itself the common one, so
        // no flow is listed twice; otherwise module M1 with common module C gives M1's drafts
        // first, then C's.
        for (String module : common == null || moduleId.equals(common.getModuleId()) ? List.of(moduleId)
            : List.of(moduleId, common.getModuleId())) {
            for (FlowInfo flowInfo : flowInfoDao.listObjectsByProperties(
                CollectionsOpt.createHashMap("moduleId", module, "flowVersion", 0, "deleted", false))) {
                flows.add(JSONObject.of("flowCode", flowInfo.getFlowCode(), "flowName", flowInfo.getFlowName(),
                    "moduleId", module));
            }
        }
        return flows;
    }

    @Override
    public List<FlowInfo> listFlowsByCode(String flowCode, PageDesc pageDesc) {
        return flowInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowCode", flowCode), pageDesc);
    }

    @Override
    public FlowInfo getFlowInfo(String flowCode, int version) {
        return flowInfoDao.getFlowDefineById(flowCode, version);
    }

    @Override
    public FlowInfo getLastVersionFlowInfo(String flowCode) {
        int version = flowInfoDao.getLastVersion(flowCode);
        // Only a positive number counts as published, so a result of 0 gives null instead of the
        // draft.
        return version > 0 ? flowInfoDao.getFlowDefineById(flowCode, version) : null;
    }

    @Override
    @Transactional
    public void saveNewFlowDefine(FlowInfo flowInfo) {
        // A blank code is replaced by a generated one; a supplied code is kept as given.
        if (StringUtils.isBlank(flowInfo.getFlowCode())) {
            flowInfo.setFlowCode(UuidOpt.getUuidAsString22());
        }
        // These are set unconditionally, so a new definition always starts as an enabled draft
        // outside the recycle bin, whatever the caller passed.
        flowInfo.setFlowVersion(0);
        flowInfo.setDeleted(false);
        flowInfo.setFlowState(FlowInfo.FLOW_STATE_ENABLED);
        flowInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowInfoDao.saveNewObject(flowInfo);
    }

    @Override
    @Transactional
    public void updateFlowDefine(FlowInfo flowInfo) {
        // The entity's flowCode and flowVersion select the row; only the timestamp is filled in
        // here.
        flowInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowInfoDao.updateObject(flowInfo);
    }

    @Override
    public JSONObject getFlowDefJson(String flowCode, int version) {
        FlowInfo flowInfo = flowInfoDao.getFlowDefineById(flowCode, version);
        return flowInfo == null ? null : flowInfo.getFlowJsonDesc();
    }

    @Override
    @Transactional
    public int publishFlowDef(String flowCode) {
        // Publishing needs a draft; without one it throws error 604 before anything is written.
        FlowInfo draft = flowInfoDao.getFlowDefineById(flowCode, 0);
        if (draft == null) {
            throw new ObjectException(604, I18nSupport.getMessage("error.604.flow_not_found"));
        }
        // The next number after the highest published one: with versions 1 to 3 published the
        // draft becomes 4, and if getLastVersion gives 0 the first version is 1.
        int version = flowInfoDao.getLastVersion(flowCode) + 1;
        draft.setFlowVersion(version);
        draft.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // The loaded draft is inserted again under the new number, carrying every field including
        // the chart; the version-0 row is left unchanged for further editing.
        flowInfoDao.saveNewObject(draft);
        return version;
    }

    @Override
    public void disableFlow(String flowCode) {
        flowInfoDao.updateFlowColumn(flowCode, "FLOW_STATE", FlowInfo.FLOW_STATE_DISABLED);
    }

    @Override
    public void enableFlow(String flowCode) {
        flowInfoDao.updateFlowColumn(flowCode, "FLOW_STATE", FlowInfo.FLOW_STATE_ENABLED);
    }

    @Override
    public void moveToRecycleBin(String flowCode) {
        // Moving to the bin and recovering from it write the flag as the letters T and F through
        // the same column update.
        flowInfoDao.updateFlowColumn(flowCode, "IS_DELETED", "T");
    }

    @Override
    public void recoverFromRecycleBin(String flowCode) {
        flowInfoDao.updateFlowColumn(flowCode, "IS_DELETED", "F");
    }

    /** 只删除本应用已在回收站中的流程，草稿和各版本一起删除 */
    @Override
    @Transactional
    public void deleteFromRecycleBin(String applicationId, List<String> flowCodes) {
        // Codes with no draft, not in the bin, or belonging to another application are skipped
        // silently; applicationId must not be null because equals is called on it.
        for (String flowCode : flowCodes) {
            FlowInfo draft = flowInfoDao.getFlowDefineById(flowCode, 0);
            if (draft != null && Boolean.TRUE.equals(draft.getDeleted()) && applicationId.equals(draft.getApplicationId())) {
                flowInfoDao.deleteObjectsByProperties(CollectionsOpt.createHashMap("flowCode", flowCode));
            }
        }
    }

    @Override
    @Transactional
    public String copyWorkFlow(JSONObject params) {
        FlowInfo source = flowInfoDao.getFlowDefineById(params.getString("flowCode"), 0);
        if (source == null) {
            return null;
        }
        // Clearing flowCode makes saveNewFlowDefine generate a fresh code, so the copy is inserted
        // as a new draft instead of overwriting the source.
        source.setFlowCode(null);
        source.setSourceId(null);
        // A blank or missing flowName or moduleId in params keeps the source's value.
        source.setFlowName(StringUtils.defaultIfBlank(params.getString("flowName"), source.getFlowName()));
        source.setModuleId(StringUtils.defaultIfBlank(params.getString("moduleId"), source.getModuleId()));
        saveNewFlowDefine(source);
        return source.getFlowCode();
    }

    @Override
    public Map<String, String> listAllOptType() {
        return vocabulary("optTypes");
    }

    @Override
    public Map<String, String> listAllNoteType() {
        return vocabulary("nodeTypes");
    }

    @Override
    public Map<String, String> listRoleType() {
        return vocabulary("roleTypes");
    }

    /** 租户范围内可列举的角色：职务（XZ）、岗位（GW）的字典，系统角色（RO），角色公式（SF） */
    @Override
    public Map<String, Map<String, String>> listAllRole(String topUnit) {
        Map<String, Map<String, String>> roles = new LinkedHashMap<>();
        for (String roleType : List.of("XZ", "GW", "RO", "SF")) {
            roles.put(roleType, listRoleByType(roleType, topUnit));
        }
        return roles;
    }

    @Override
    public Map<String, String> listRoleByType(String roleType, String topUnit) {
        Map<String, String> roles = new LinkedHashMap<>();
        switch (roleType) {
            // XZ and GW read code catalogs named from the tenant plus a suffix; for example,
            // topUnit U1 reads U1-RT for XZ and U1-ST for GW.
            case "XZ" -> roles.putAll(CodeRepositoryUtil.getLabelValueMap(topUnit, topUnit + "-RT", null, true));
            case "GW" -> roles.putAll(CodeRepositoryUtil.getLabelValueMap(topUnit, topUnit + "-ST", null, true));
            // RO and SF map code to name from the role and formula tables filtered by topUnit; a
            // later duplicate code overwrites the earlier name.
            case "RO" -> roleInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit))
                .forEach(role -> roles.put(role.getRoleCode(), role.getRoleName()));
            case "SF" -> roleFormulaDao.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit))
                .forEach(formula -> roles.put(formula.getFormulaCode(), formula.getFormulaName()));
            // Any other role type gives an empty map, while a null roleType throws
            // NullPointerException from the switch on a String.
            default -> { }
        }
        return roles;
    }

    @Override
    public Map<String, String> listInsideUnitExp() {
        return vocabulary("insideUnitExps");
    }
}
