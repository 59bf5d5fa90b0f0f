/*
 * Repository for CallApiLogDetail rows keyed by String ids; every data-access method it has comes
 * from BaseDaoImpl.
 */
package net.evnerix.platform.dde.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.dde.po.CallApiLogDetail;

import org.springframework.stereotype.Repository;

@Repository
public class CallApiLogDetailDao extends BaseDaoImpl<CallApiLogDetail, String> {
}
