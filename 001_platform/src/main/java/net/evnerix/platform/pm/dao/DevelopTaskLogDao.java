package net.evnerix.platform.pm.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.pm.po.DevelopTaskLog;

import org.springframework.stereotype.Repository;

/**
 * Registered as bean "developTaskLogDao"; all persistence comes from BaseDaoImpl.
 */
@Repository("developTaskLogDao")
public class DevelopTaskLogDao extends BaseDaoImpl<DevelopTaskLog, String> {
}
