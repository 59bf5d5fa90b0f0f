/*
 * Spring repository for flow instance rows, keyed by the string flowInstId, adding nothing to the
 * inherited BaseDaoImpl operations.
 */
package net.evnerix.platform.workflow.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.FlowInstance;

import org.springframework.stereotype.Repository;

@Repository("flowInstanceDao")
public class FlowInstanceDao extends BaseDaoImpl<FlowInstance, String> {
}
