/*
 * Spring repository for node instance rows keyed by the string nodeInstId, with only the inherited
 * BaseDaoImpl operations.
 */
package net.evnerix.platform.workflow.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.NodeInstance;

import org.springframework.stereotype.Repository;

@Repository("nodeInstanceDao")
public class NodeInstanceDao extends BaseDaoImpl<NodeInstance, String> {
}
