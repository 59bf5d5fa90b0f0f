package net.evnerix.platform.file.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import java.util.Map;

import net.evnerix.platform.file.po.FileDownloadAuth;

import org.springframework.stereotype.Repository;

/**
 * 文件下载授权，主键为 fileId + userCode
 */
@Repository
public class FileDownloadAuthDao extends BaseDaoImpl<FileDownloadAuth, Map<String, Object>> {
}
