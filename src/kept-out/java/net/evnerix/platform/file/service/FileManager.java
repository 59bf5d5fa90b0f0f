/*
 * Declares a file-management contract covering content and stream reads, saving and deleting
 * files, access checks, metadata lookups, and records of stored content with reference and
 * download counters. Several operations come in a form keyed by file id alone and a form that also
 * takes an owner id.
 */
package net.evnerix.platform.file.service;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileStoreInfo;

/**
 * 文件管理接口
 */
public interface FileManager {
    JSONObject loadFileContent(String ownerId, String fileId);
    JSONObject  loadPreviewFileContent(String ownerId, String fileId);
    /**
     * Overload without an owner id. Both stream forms declare IOException, so callers must handle
     * read failures and close the returned stream.
     */
    InputStream loadFileStream(String fileId) throws IOException;
    InputStream loadFileStream(String ownerId, String fileId) throws IOException;
    String saveFile(FileInfo fileInfo, InputStream inputStream) throws IOException;
    void deleteFile(String ownerId, String fileId);
    void authFileAccess(String userId, String orgId, String operType, String fileId);
    FileInfo getFileInfoById(String fileId);
    FileInfo getLastVersionFileByPath(String ownerId, List<String> dictPath, String fileName);
    void saveFileInfo(FileInfo fileInfo);
    void saveNewFileInfo(FileInfo fileInfo);
    void deleteFile(String fileId);
    void updateFileInfo(FileInfo fileInfo);
    FileStoreInfo getFileStoreInfoById(String fileId);
    void saveFileStoreInfo(FileStoreInfo fileStoreInfo);
    void increaseFileStoreReference(FileStoreInfo fileStoreInfo);
    void increaseFileDownloadTimes(FileInfo fileInfo);
    /**
     * Returns a stored-content record for the preview and, like the save and stream methods, may
     * throw IOException.
     */
    FileStoreInfo makePreviewFile(FileInfo fileInfo) throws IOException;
}
