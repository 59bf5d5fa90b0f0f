/*
 * Queries the file info table for duplicate checks, lookups and storage totals. Counts fall back
 * to 0 when the scalar result is missing. The size methods share one SQL prefix returning a file
 * count and byte total for a library or a folder set.
 */
package net.evnerix.platform.file.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.NumberBaseOpt;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.file.po.FileInfo;

import org.springframework.stereotype.Repository;

@Repository
public class FileInfoDao extends BaseDaoImpl<FileInfo, String> {
    /**
     * 文件MD5查重
     */
    public int countFileByMd5(String fileMd5) {
        String sql = "select count(*) as fileSum from F_file_info where file_md5 = ? or preview_file_md5 = ?";
        // The MD5 is bound twice, so a file counts if either its content or its preview matches.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{fileMd5, fileMd5}), 0);
    }

    /**
     * 判断文件id是否存在
     */
    public boolean isFileIdExists(String fileId) {
        String sql = "select count(*) as fileSum from F_file_info where file_id = ?";
        // Any count above zero means present; a missing result falls back to 0 and so to false.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{fileId}), 0) > 0;
    }

    public FileInfo fetchFileInfoByContent(FileInfo tmpFileInfo) {
        // Map.of rejects null values, so all four template fields must be set or a
        // NullPointerException is thrown before querying.
        return getObjectByProperties(Map.of("fileMd5", tmpFileInfo.getFileMd5(),
            "fileName", tmpFileInfo.getFileName(),
            "folderId", tmpFileInfo.getFolderId(),
            "fileOwner", tmpFileInfo.getFileOwner()));
    }

    public List<FileInfo> listFilesByLibraryAndCatalogAB(String libraryId) {
        return super.listObjectsByFilter(" where library_id = ? AND file_catalog IN ('A', 'B')", new Object[]{libraryId});
    }

    public FileInfo getLaseVersionFile(String fileLibraryId, String fileFolderId, String fileName){
        // ORDER_BY travels as a property entry, sorting newest first so the first row is the
        // latest upload under that name.
        List<FileInfo> fileInfoLis = listObjectsByProperties(Map.of("libraryId", fileLibraryId,
            "folderId", fileFolderId, "fileName", fileName, "ORDER_BY", "create_time desc"));

        if(fileInfoLis == null || fileInfoLis.isEmpty()){
            return null;
        }

        return fileInfoLis.get(0);
    }

    /**
     * coalesce turns the null SUM of an empty set into 0, so an empty scope reports fileCount 0
     * and totalSize 0.
     */
    private static final String FILE_SIZE_SQL =
        "select count(*) as fileCount, coalesce(sum(file_size), 0) as totalSize from F_file_info where ";

    /**
     * 文件库中的文件数量 fileCount 和总大小 totalSize（字节）
     */
    public JSONObject calcFileSizeByLibraryId(String libraryId) {
        return DatabaseOptUtils.getObjectBySqlAsJson(this, FILE_SIZE_SQL + "library_id = ?", new Object[]{libraryId});
    }

    /**
     * 这些文件夹中的文件数量 fileCount 和总大小 totalSize（字节）
     */
    public JSONObject calcFileSizeByFolderIds(List<String> folderIds) {
        // One placeholder per id, e.g. three ids give "?, ?, ?"; the list must be non-empty, since
        // zero ids leave the in-list empty.
        String marks = String.join(", ", Collections.nCopies(folderIds.size(), "?"));
        return DatabaseOptUtils.getObjectBySqlAsJson(this, FILE_SIZE_SQL + "folder_id in (" + marks + ")",
            folderIds.toArray());
    }

    /**
     * 租户所有文件的总大小（字节）
     */
    public Long calcTenantFileSpace(String topUnit) {
        // coalesce gives a tenant with no files 0 rather than null.
        return NumberBaseOpt.castObjectToLong(DatabaseOptUtils.getScalarObjectQuery(this,
            "select coalesce(sum(file_size), 0) from F_file_info where top_unit = ?", new Object[]{topUnit}));
    }
}
