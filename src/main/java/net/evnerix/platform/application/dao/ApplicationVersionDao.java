/*
 * Exposes the inherited generic DAO operations for ApplicationVersion records under a String key
 * and adds nothing of its own.
 */
package net.evnerix.platform.application.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.application.po.ApplicationVersion;

import org.springframework.stereotype.Repository;

@Repository
public class ApplicationVersionDao extends BaseDaoImpl<ApplicationVersion, String> {
}
