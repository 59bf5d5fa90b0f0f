/*
 * Contract for managing flow definitions, implemented by FlowDefineImpl over FlowInfo rows. Drafts
 * are edited, published into numbered versions, disabled or binned by flowCode, and the same
 * service supplies the designer's dictionaries.
 */
package net.evnerix.platform.workflow.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.workflow.po.FlowInfo;

/**
 * 流程定义：草稿（版本 0）的编辑、发布、启停和回收站，以及流程设计器用到的字典
 */
public interface FlowDefine {

    List<FlowInfo> listFlowInfos(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 模块和应用通用模块中的流程（flowCode、flowName、moduleId） */
    JSONArray listFlowForSelectedByModule(String moduleId);

    List<FlowInfo> listFlowsByCode(String flowCode, PageDesc pageDesc);

    /**
     * Reads exactly the given version, with 0 giving the draft; the result can be null, which
     * getFlowDefJson checks for.
     */
    FlowInfo getFlowInfo(String flowCode, int version);

    /** 最新的发布版本，没有发布过为 null */
    FlowInfo getLastVersionFlowInfo(String flowCode);

    void saveNewFlowDefine(FlowInfo flowInfo);

    void updateFlowDefine(FlowInfo flowInfo);

    JSONObject getFlowDefJson(String flowCode, int version);

    /** 把草稿复制为新版本，返回新版本号 */
    int publishFlowDef(String flowCode);

    /**
     * Enabling, disabling and the recycle-bin calls take a flowCode only, not a version.
     */
    void disableFlow(String flowCode);

    void enableFlow(String flowCode);

    void moveToRecycleBin(String flowCode);

    void recoverFromRecycleBin(String flowCode);

    void deleteFromRecycleBin(String applicationId, List<String> flowCodes);

    /** 复制 flowCode 的草稿为新流程（可带 flowName、moduleId），返回新流程代码；原流程不存在时为 null */
    String copyWorkFlow(JSONObject params);

    Map<String, String> listAllOptType();

    Map<String, String> listAllNoteType();

    Map<String, String> listRoleType();

    /**
     * Keyed by the role types XZ, GW, RO and SF, each mapping codes to names within the tenant.
     */
    Map<String, Map<String, String>> listAllRole(String topUnit);

    Map<String, String> listRoleByType(String roleType, String topUnit);

    Map<String, String> listInsideUnitExp();
}
