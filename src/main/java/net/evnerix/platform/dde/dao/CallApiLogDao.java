/*
 * Repository for CallApiLog rows keyed by String ids; the class adds nothing, so all its data
 * access is inherited from BaseDaoImpl.
 */
package net.evnerix.platform.dde.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.dde.po.CallApiLog;

import org.springframework.stereotype.Repository;

@Repository
public class CallApiLogDao extends BaseDaoImpl<CallApiLog, String> {
}
