/*
 * Repository for flow stage rows with only the inherited BaseDaoImpl operations; the composite key
 * is passed as a JSONObject.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.FlowStage;

import org.springframework.stereotype.Repository;

@Repository("flowStageDao")
public class FlowStageDao extends BaseDaoImpl<FlowStage, JSONObject> {
}
