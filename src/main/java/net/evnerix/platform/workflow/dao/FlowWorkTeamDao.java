/*
 * Repository for the work-team members of a flow instance; the key of flowInstId, roleCode and
 * userCode is passed as a JSONObject.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.FlowWorkTeam;

import org.springframework.stereotype.Repository;

@Repository("flowWorkTeamDao")
public class FlowWorkTeamDao extends BaseDaoImpl<FlowWorkTeam, JSONObject> {
}
