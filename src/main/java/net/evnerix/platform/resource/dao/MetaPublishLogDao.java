/*
 * Data access for table publish log records, keyed by string id, with no extra queries.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.resource.po.TablePublishLog;

import org.springframework.stereotype.Repository;

@Repository("metaPublishLog")
public class MetaPublishLogDao extends BaseDaoImpl<TablePublishLog, String> {

}
