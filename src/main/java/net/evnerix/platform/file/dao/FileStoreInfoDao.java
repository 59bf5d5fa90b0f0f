/*
 * Keeps content store rows keyed by file MD5. A new upload is merged into an existing row, and the
 * reference count can also be set directly by SQL.
 */
package net.evnerix.platform.file.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;

import net.evnerix.platform.file.po.FileStoreInfo;

import org.springframework.stereotype.Repository;

@Repository
public class FileStoreInfoDao extends BaseDaoImpl<FileStoreInfo, String> {

    /**
     * 新内容新增一条存储记录；已有记录时更新存储位置和大小，并多计一次引用
     */
    public void mergeFileStoreInfo(FileStoreInfo fileStoreInfo) {
        FileStoreInfo dbStoreInfo = getObjectById(fileStoreInfo.getFileMd5());
        if (dbStoreInfo == null) {
            saveNewObject(fileStoreInfo);
        } else {
            // The count becomes the stored row's count plus one. This replaces whatever count the
            // passed object held, and then the whole object is written.
            fileStoreInfo.setFileReferenceCount(dbStoreInfo.getFileReferenceCount() + 1);
            updateObject(fileStoreInfo);
        }
    }

    /**
     * The given count is written as is, without reading the current value.
     */
    public void updateFileReferenceCount(String fileMd5, int referenceCount) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_file_store_info set file_reference_count = ? where file_md5 = ?",
            new Object[]{referenceCount, fileMd5});
    }
}
