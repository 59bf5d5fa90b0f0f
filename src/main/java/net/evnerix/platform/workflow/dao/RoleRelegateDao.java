/*
 * Spring repository for delegation rows keyed by a String id, using only the inherited BaseDaoImpl
 * operations.
 */
package net.evnerix.platform.workflow.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.workflow.po.RoleRelegate;

import org.springframework.stereotype.Repository;

@Repository("roleRelegateDao")
public class RoleRelegateDao extends BaseDaoImpl<RoleRelegate, String> {
}
