/*
 * Repository for the stages a module defines, keyed through a JSONObject, with one query returning
 * all stages of a module.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;

import net.evnerix.platform.workflow.po.FlowStageDefine;

import org.springframework.stereotype.Repository;

/**
 * 主键为 moduleId 和 stageCode
 */
@Repository("flowStageDefineDao")
public class FlowStageDefineDao extends BaseDaoImpl<FlowStageDefine, JSONObject> {

    /**
     * Matches moduleId alone, so every stageCode of that module appears in the result.
     */
    public List<FlowStageDefine> listFlowStageByModule(String moduleId) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("moduleId", moduleId));
    }
}
