package net.evnerix.platform.pm.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.pm.po.DevelopTaskInfo;

import org.springframework.stereotype.Repository;

/**
 * Registered as bean "developTaskInfoDao"; all persistence comes from BaseDaoImpl.
 */
@Repository("developTaskInfoDao")
public class DevelopTaskInfoDao extends BaseDaoImpl<DevelopTaskInfo, String> {
}
