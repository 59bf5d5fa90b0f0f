/*
 * Repository for flow variable rows, whose key of flowInstId, runToken and varName is passed as a
 * JSONObject.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.FlowVariable;

import org.springframework.stereotype.Repository;

@Repository("flowVariableDao")
public class FlowVariableDao extends BaseDaoImpl<FlowVariable, JSONObject> {
}
