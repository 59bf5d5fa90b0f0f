/*
 * Repository for the units bound to roles of a flow instance; its key of flowInstId, roleCode and
 * unitCode is passed as a JSONObject.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.FlowOrganize;

import org.springframework.stereotype.Repository;

@Repository("flowOrganizeDao")
public class FlowOrganizeDao extends BaseDaoImpl<FlowOrganize, JSONObject> {
}
