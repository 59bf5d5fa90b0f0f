package net.evnerix.platform.file.service;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileLibraryInfo;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * Service contract for file libraries, folders, file records and the store records that back file
 * content.
 */
public interface FileManager {
    /**
     * 读取文件
     * @param fileId
     * @return 文件内容
     */
    JSONObject loadFileContent(String fileId, String fileName);

    /**
     * 读取预览文件
     * @param fileId
     * @return 文件内容
     */
    JSONObject loadPreviewFileContent(String fileId, String fileName);

    /**
     * 读取文件流
     * @param fileId
     * @return 文件流
     */
    InputStream loadFileStream(String fileId) throws IOException;

    /**
     * Overload that finds content by a public authorize token and a library folder string instead
     * of by file id.
     */
    InputStream loadFileStream(String publicAuthorizeToken, String libraryFolder) throws IOException;

    /**
     * 上传文件
     * @param fileInfo 文件信息
     * @param file 文件流
     * @return 文件id
     */
    String saveFile(FileInfo fileInfo, InputStream file) throws IOException;

    /**
     * 删除文件
     * @param fileId
     */
    void deleteFile(String fileId, String userCode);

    /**
     * 权限验证
     * @param fileId
     * @param operation
     * @param optId
     */
    void authFileAccess(String fileId, String operation, String optId, String accessType);

    /**
     * 获取文件信息
     * @param fileId
     */
    FileInfo getFileInfoById(String fileId);

    /**
     * 根据文件夹id集合 检索文件信息
     * @param parentFolderId
     */
    List<FileInfo> listFilesByFolderId(String parentFolderId);

    /**
     * 保存文件信息
     * @param fileInfo
     */
    void saveFileInfo(FileInfo fileInfo);

    /**
     * 删除文件信息
     * @param fileId
     */
    void deleteFile(String fileId);

    /**
     * 移动文件
     * @param fileInfo
     */
    void updateFileInfo(FileInfo fileInfo);

    /**
     * 读取文件存储信息
     * @param storeId
     */
    FileStoreInfo getFileStoreInfoById(String storeId);

    /**
     * 保存文件存储映射信息
     * @param fileStoreInfo
     */
    void saveFileStoreInfo(FileStoreInfo fileStoreInfo);

    /**
     * 新增文件存储映射引用
     * @param fileStoreInfo
     */
    void increaseFileStoreReference(FileStoreInfo fileStoreInfo);

    /**
     * 读取文件夹信息
     * @param folderId
     */
    FileFolderInfo getFileFolderInfoById(String folderId);

    /**
     * 读取文件夹信息
     * @param folderId
     */
    List<FileFolderInfo> listSubFoldersByFolderId(String folderId);
    /**
     * 保存文件夹信息
     * @param fileFolderInfo
     */
    void saveFileFolderInfo(FileFolderInfo fileFolderInfo);

    /**
     * 保存文件夹信息
     * @param fileFolderInfo
     */
    void updateFileFolderInfo(FileFolderInfo fileFolderInfo);

    /**
     * Returns a library by its generated key.
     */
    FileLibraryInfo getFileLibraryInfoById(String libraryId);

    /**
     * 获取用户在租户下 对应业务 可用的文件库
     * @param userCode 人员代码
     * @param userInfo 用户信息
     * @param busiType 业务类别
     */
    List<FileLibraryInfo> listAccessibleLibraries(String userCode, UserInfo userInfo, String busiType);
    /**
     * The libraryId key comes from the entity's RANDOM_ID generator.
     */
    void createFileLibraryInfo(FileLibraryInfo fileLibraryInfo);

    void updateFileLibraryInfo(FileLibraryInfo fileLibraryInfo);

    void deleteFileLibrary(String libraryId);

    void deleteFileFolder(String folderId);

    /**
     * 获得 用户 在 文件库 下的权限
     * @param userInfo 用户信息
     * @param fileLibraryInfo 文件库信息
     * @return 权限描述信息
     */
    boolean checkWebAccessLibraryPower(UserInfo userInfo, FileLibraryInfo fileLibraryInfo);

    /**
     * 用户在文件夹是否用权限
     * @param userInfo 用户信息
     * @param fileFolderInfo 文件夹信息
     * @param accessToken 权限任务
     */
    boolean checkWebAccessFolderPower(UserInfo userInfo, FileFolderInfo fileFolderInfo, String accessToken);

    /**
     * Lookup-only counterpart of getFolderByPathNoExistCreate. Pick between the two by whether a
     * missing path may be created.
     */
    FileFolderInfo getExistFolderByPath(FileLibraryInfo library, String folderPath);

    /**
     * The parameter named toArray is a List of strings.
     */
    FileInfo getLastVersionFileByPath(String libraryId, List<String> toArray, String folderPath);

    /**
     * "Last version" implies one folder can hold several versions under the same name.
     */
    FileInfo getLastVersionFileByName(String parentFolderId, String fileName);

    FileFolderInfo getFolderByPathNoExistCreate(FileLibraryInfo library, String folderPath);

    /**
     * 用户是否有文件权限
     * @param userInfo
     * @param fileInfo
     */
    boolean checkWebAccessFilePower(UserInfo userInfo, FileInfo fileInfo);

    /**
     * The request is passed along with the file and user so the log can draw on request data.
     */
    void writeDownloadFileLog(FileInfo fileInfo, UserInfo userInfo, HttpServletRequest request);

    /**
     * Returns the store record of the generated preview. Failures during generation surface as
     * IOException.
     */
    FileStoreInfo makePreviewFile(FileInfo fileInfo) throws IOException;

    /**
     * 计算文件库 文件占用空间大小
     * @param libraryId
     */
    JSONObject calcLibraryFileSize(String libraryId);

    /**
     * Folder-level counterpart of calcLibraryFileSize, also returning a JSONObject.
     */
    JSONObject calcFolderFileSize(String folderId);

    /**
     * 计算单位 文件占用空间大小
     * 判断 是否 可以上传文件
     * @param topUnit
     */
    boolean checkTenantFileSpace(String topUnit);
}
