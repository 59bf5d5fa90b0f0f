/*
 * Gives FileLibraryInfo rows, keyed by a String id, the base DAO's data access with nothing added.
 */
package net.evnerix.platform.file.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.file.po.FileLibraryInfo;

import org.springframework.stereotype.Repository;

@Repository
public class FileLibraryInfoDao extends BaseDaoImpl<FileLibraryInfo, String> {
}
