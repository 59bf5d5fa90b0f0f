/*
 * Exposes the inherited generic DAO operations for VersionMergeTask records under a String key and
 * adds nothing of its own.
 */
package net.evnerix.platform.application.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.application.po.VersionMergeTask;

import org.springframework.stereotype.Repository;

@Repository
public class VersionMergeTaskDao extends BaseDaoImpl<VersionMergeTask, String> {

}
