/*
 * Manages uploaded files, the shared content blobs behind them, folder trees and libraries, and
 * decides whether a web user may reach a library, folder or file. A file record points by MD5 at a
 * blob record (FileStoreInfo) whose bytes live in FileStore. Saving hashes the upload, merges the
 * blob record, then inserts or updates the file record. Deleting or re-pointing a record releases
 * its blob through a reference count recomputed from how many file records share that MD5. Each
 * library owns a root folder whose id equals the library id, and every path lookup walks folder
 * names down from that root. Access checks combine folder power codes with tenant admin rights,
 * ownership, unit membership and group roles.
 */
package net.evnerix.platform.file.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileMD5Maker;
import com.centit.support.file.FileType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.file.dao.FileDownloadAuthDao;
import net.evnerix.platform.file.dao.FileFolderInfoDao;
import net.evnerix.platform.file.dao.FileInfoDao;
import net.evnerix.platform.file.dao.FileLibraryInfoDao;
import net.evnerix.platform.file.dao.FileStoreInfoDao;
import net.evnerix.platform.file.po.FileDownloadAuth;
import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileLibraryInfo;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.file.utils.AbstractOfficeToPdf;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.system.dao.TenantInfoDao;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileManager")
@Transactional
public class FileManagerImpl implements FileManager {

    @Autowired
    private FileLibraryInfoDao fileLibraryInfoDao;

    /**
     * Holds the physical bytes; the records handed to it come from fileStoreInfoDao, keyed by
     * content MD5.
     */
    @Autowired
    private FileStore fileStore;

    @Autowired
    private FileInfoDao fileInfoDao;

    /**
     * Blob records keyed by MD5; they carry the reference count kept by deleteFileStore and
     * increaseFileStoreReference.
     */
    @Autowired
    private FileStoreInfoDao fileStoreInfoDao;

    @Autowired
    private FileFolderInfoDao fileFolderInfoDao;

    /**
     * Download grants, read back by the key pair fileId plus userCode in checkWebAccessFilePower.
     */
    @Autowired
    private FileDownloadAuthDao fileDownloadAuthDao;

    /**
     * Supplies each tenant's file space limit and the cached daily space total used by
     * checkTenantFileSpace.
     */
    @Autowired
    private TenantInfoDao tenantInfoDao;

    private static final Logger logger = LoggerFactory.getLogger(FileManagerImpl.class);

    @Override
    public JSONObject loadFileContent(String topUnit, String fileId) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        // Case-sensitive and null-safe, so a null topUnit matches only a record whose topUnit is
        // also null.
        if (!Strings.CS.equals(topUnit, fileInfo.getTopUnit())) {
            throw new ObjectException(614, I18nSupport.getMessage("error.403.file_not_belong_to_tenant", fileId));
        }
        FileStoreInfo fileStoreInfo = this.fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        if (fileStoreInfo == null) {
            return null;
        }
        try {
            JSONObject jsonObject = JSONObject.from(fileInfo);
            jsonObject.put("fileContent", fileStore.loadFileStream(fileStoreInfo));
            return jsonObject;
        } catch (IOException e) {
            logger.error("loadFileContent {} error:{}", fileId, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public JSONObject loadPreviewFileContent(String topUnit, String fileId) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        if (!Strings.CS.equals(topUnit, fileInfo.getTopUnit())) {
            throw new ObjectException(614, I18nSupport.getMessage("error.403.file_not_belong_to_tenant", fileId));
        }
        FileStoreInfo fileStoreInfo = null;
        // Conversion runs only while the preview MD5 is blank. A failed conversion leaves it
        // blank, so the next call tries again.
        if (AbstractOfficeToPdf.canTransToPdf(fileInfo.getFileType()) && StringUtils.isBlank(fileInfo.getPreviewFileMd5())) {
            try {
                fileStoreInfo = makePreviewFile(fileInfo);
                if (fileStoreInfo != null) {
                    fileInfo.setFileName(FileType.truncateFileExtName(fileInfo.getFileName()) + ".pdf");
                }
            } catch (IOException e) {
                logger.error("makePreviewFile {} error:{}", fileId, e.getMessage(), e);
            }
        }
        // After a successful makePreviewFile, fileStoreInfo is already set, so this stored-preview
        // branch is skipped even though the preview MD5 is now filled.
        if (fileStoreInfo == null && StringUtils.isNotBlank(fileInfo.getPreviewFileMd5())) {
            fileStoreInfo = this.fileStoreInfoDao.getObjectById(fileInfo.getPreviewFileMd5());
            fileInfo.setFileName(FileType.truncateFileExtName(fileInfo.getFileName()) + "." + fileInfo.getPreviewType());
        }

        // Falls back to the original content, for types that are not converted or when the preview
        // blob record is missing.
        if (fileStoreInfo == null) {
            fileStoreInfo = this.fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        }
        if (fileStoreInfo == null) {
            return null;
        }

        try {
            JSONObject jsonObject = JSONObject.from(fileInfo);
            jsonObject.put("fileContent", fileStore.loadFileStream(fileStoreInfo));
            return jsonObject;
        } catch (IOException e) {
            logger.error("loadPreviewFileContent {} error:{}", fileId, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public InputStream loadFileStream(String fileMd5) throws IOException {
        FileStoreInfo fileStoreInfo = this.fileStoreInfoDao.getObjectById(fileMd5);
        if (fileStoreInfo == null) {
            return null;
        }
        return fileStore.loadFileStream(fileStoreInfo);
    }

    @Override
    public InputStream loadFileStream(String topUnit, String fileId) throws IOException {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        if (!Strings.CS.equals(topUnit, fileInfo.getTopUnit())) {
            throw new ObjectException(614, I18nSupport.getMessage("error.403.file_not_belong_to_tenant", fileId));
        }
        return loadFileStream(fileInfo.getFileMd5());
    }

    @Override
    public String saveFile(FileInfo fileInfo, InputStream is) throws IOException {
        String filePath = SystemTempFileUtils.getTempFilePath(fileInfo.getFileId());
        FileIOOpt.writeInputStreamToFile(is, filePath);
        String fileMd5 = FileMD5Maker.makeFileMD5(new File(filePath));
        fileInfo.setFileMd5(fileMd5);
        FileStoreInfo fileStoreInfo = fileStore.saveFile(fileMd5, filePath, false);
        fileStoreInfoDao.mergeFileStoreInfo(fileStoreInfo);
        saveFileInfo(fileInfo);
        return fileInfo.getFileId();
    }

    @Override
    public void deleteFile(String libraryId, String fileId) {
        FileInfo fileInfo = this.fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return;
        }
        if (Strings.CS.equalsAny(libraryId, fileInfo.getLibraryId(), fileInfo.getApplicationId())) {
            deleteFile(fileId);
        } else {
            throw new ObjectException(614, I18nSupport.getMessage("error.403.file_not_belong_to_library", fileId));
        }
    }

    @Override
    public void authFileAccess(String fileId, String userCode, String author, String autoDesc) {
        FileInfo fileInfo = this.fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return;
        }
        // 如果是文件所属人，则不需要授权
        if (Strings.CS.equals(userCode, fileInfo.getFileOwner())) {
            return;
        }
        // 不是同一个租户下面的用户不能授权
        if (!SecurityMetadata.isTenantUser(fileInfo.getTopUnit(), userCode)) {
            throw new ObjectException(614, I18nSupport.getMessage("error.403.file_auth_not_belong_to_tenant", fileId));
        }

        FileDownloadAuth auth = new FileDownloadAuth();
        auth.setFileId(fileId);
        auth.setUserCode(userCode);
        auth.setAuthTime(DatetimeOpt.currentUtilDate());
        auth.setAuthor(author);
        auth.setAuthDesc(autoDesc);
        this.fileDownloadAuthDao.mergeObject(auth);
    }

    @Override
    public FileInfo getFileInfoById(String fileId) {
        return this.fileInfoDao.getObjectById(fileId);
    }

    @Override
    public List<FileInfo> listFilesByFolderId(String folderId) {
        return this.fileInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "folderId", folderId));
    }

    @Override
    public void saveFileInfo(FileInfo fileInfo) {
        if (StringUtils.isBlank(fileInfo.getFileId())) {
            FileInfo dbFileInfo = this.fileInfoDao.fetchFileInfoByContent(fileInfo);
            if (dbFileInfo != null) {
                fileInfo.setFileId(dbFileInfo.getFileId());
                updateFileInfo(fileInfo);
                return;
            }
            fileInfo.setFileId(UuidOpt.getUuidAsString32());
            this.fileInfoDao.saveNewObject(fileInfo);
        } else {
            updateFileInfo(fileInfo);
        }
    }

    /**
     * Releases one reference to a blob. The count is recomputed from the file records still
     * pointing at the MD5; blank MD5 is ignored. Callers run this before removing or re-pointing
     * their own record, so that record is still counted, hence fs - 1. For example, 3 sharing
     * records store a count of 2, while 1 or 0 deletes the bytes and the blob record.
     */
    private void deleteFileStore(String fileMd5) {
        if (StringUtils.isBlank(fileMd5)) {
            return;
        }
        int fs = this.fileInfoDao.countFileByMd5(fileMd5);
        if (fs > 1) {
            this.fileStoreInfoDao.updateFileReferenceCount(fileMd5, fs - 1);
        } else {
            this.fileStore.deleteFile(this.fileStoreInfoDao.getObjectById(fileMd5));
            this.fileStoreInfoDao.deleteObjectById(fileMd5);
        }
    }

    @Override
    public void deleteFile(String fileId) {
        FileInfo fileInfo = this.fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return;
        }
        deleteFileStore(fileInfo.getFileMd5());
        deleteFileStore(fileInfo.getPreviewFileMd5());
        this.fileInfoDao.deleteObjectById(fileId);
    }

    @Override
    public void updateFileInfo(FileInfo fileInfo) {
        FileInfo oldFileInfo = this.fileInfoDao.getObjectById(fileInfo.getFileId());
        if (oldFileInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.file_info_not_found"));
        }
        if (StringUtils.isNotBlank(oldFileInfo.getFileMd5()) && !oldFileInfo.getFileMd5().equals(fileInfo.getFileMd5())) {
            deleteFileStore(oldFileInfo.getFileMd5());
        }
        if (StringUtils.isNotBlank(oldFileInfo.getPreviewFileMd5()) && !oldFileInfo.getPreviewFileMd5().equals(fileInfo.getPreviewFileMd5())) {
            deleteFileStore(oldFileInfo.getPreviewFileMd5());
        }
        this.fileInfoDao.updateObject(fileInfo);
    }

    @Override
    public FileStoreInfo getFileStoreInfoById(String fileMd5) {
        return this.fileStoreInfoDao.getObjectById(fileMd5);
    }

    @Override
    public void saveFileStoreInfo(FileStoreInfo fileStoreInfo) {
        this.fileStoreInfoDao.mergeFileStoreInfo(fileStoreInfo);
    }

    @Override
    public void increaseFileStoreReference(FileStoreInfo fileStoreInfo) {
        this.fileStoreInfoDao.updateFileReferenceCount(fileStoreInfo.getFileMd5(),
            fileStoreInfo.getFileReferenceCount() + 1);
    }

    @Override
    public FileFolderInfo getFileFolderInfoById(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        return this.fileFolderInfoDao.getObjectById(folderId);
    }

    @Override
    public List<FileFolderInfo> listSubFoldersByFolderId(String folderId) {
        return this.fileFolderInfoDao.listObjectsByProperties(
            CollectionsOpt.createHashMap("parentFolder", folderId));
    }

    @Override
    public void saveFileFolderInfo(FileFolderInfo fileFolderInfo) {
        fileFolderInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        fileFolderInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        if (this.fileFolderInfoDao.isExistFolder(
            fileFolderInfo.getParentFolder(), fileFolderInfo.getFolderName())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.file_folder_exists"));
        }
        this.fileFolderInfoDao.saveNewObject(fileFolderInfo);
    }

    @Override
    public void updateFileFolderInfo(FileFolderInfo fileFolderInfo) {
        fileFolderInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        this.fileFolderInfoDao.updateObject(fileFolderInfo);
    }

    @Override
    public FileLibraryInfo getFileLibraryInfoById(String libraryId) {
        return this.fileLibraryInfoDao.getObjectById(libraryId);
    }

    @Override
    public void createFileLibraryInfo(FileLibraryInfo fileLibraryInfo) {
        Date currentTime = DatetimeOpt.currentUtilDate();
        fileLibraryInfo.setLastUpdateTime(currentTime);
        fileLibraryInfo.setCreateTime(currentTime);

        this.fileLibraryInfoDao.saveNewObject(fileLibraryInfo);

        FileFolderInfo rootFolder = new FileFolderInfo();
        rootFolder.setFolderId(fileLibraryInfo.getLibraryId());
        rootFolder.setLibraryId(fileLibraryInfo.getLibraryId());
        rootFolder.setFolderName("root");
        rootFolder.setParentFolder("/");
        rootFolder.setReadPower("W");
        rootFolder.setWritePower("W");
        rootFolder.setCreator(fileLibraryInfo.getCreator());
        rootFolder.setLastUpdator(fileLibraryInfo.getCreator());
        rootFolder.setLastUpdateTime(currentTime);
        rootFolder.setCreateTime(currentTime);
        this.fileFolderInfoDao.saveNewObject(rootFolder);
    }

    @Override
    public void updateFileLibraryInfo(FileLibraryInfo fileLibraryInfo) {
        fileLibraryInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        this.fileLibraryInfoDao.updateObject(fileLibraryInfo);
    }

    @Override
    public void deleteFileLibrary(String libraryId) {
        FileLibraryInfo libraryInfo = this.fileLibraryInfoDao.getObjectById(libraryId);
        if (libraryInfo == null) {
            return;
        }
        deleteFileFolder(libraryId);
        this.fileLibraryInfoDao.deleteObjectById(libraryId);
    }

    @Override
    public void deleteFileFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return;
        }
        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(folderId);
        if (folderInfo == null) {
            return;
        }

        // 先删除所有子目录中的文件，再逆序删除子目录
        List<FileFolderInfo> subFolders = this.fileFolderInfoDao.listSubFolders(folderId);
        if (subFolders != null && !subFolders.isEmpty()) {
            for (FileFolderInfo subFolder : subFolders) {
                deleteFolderFiles(subFolder.getFolderId());
            }
            for (int i = subFolders.size() - 1; i >= 0; --i) {
                this.fileFolderInfoDao.deleteObjectById(subFolders.get(i).getFolderId());
            }
        }

        deleteFolderFiles(folderId);
        this.fileFolderInfoDao.deleteObjectById(folderId);
    }

    /**
     * Deletes only the files placed directly in this one folder.
     */
    private void deleteFolderFiles(String folderId) {
        List<FileInfo> files = this.fileInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("folderId", folderId));
        if (files != null && !files.isEmpty()) {
            for (FileInfo fileInfo : files) {
                deleteFile(fileInfo.getFileId());
            }
        }
    }

    @Override
    public List<FileLibraryInfo> listAccessibleLibraries(String topUnit, UserInfo userInfo, String libraryType) {
        if (StringUtils.isBlank(topUnit) || userInfo == null) {
            return List.of();
        }

        Map<String, Object> filterMap = CollectionsOpt.createHashMap("topUnit", topUnit);
        if (StringUtils.isNotBlank(libraryType)) {
            filterMap.put("libraryType", libraryType);
        }

        List<FileLibraryInfo> libraries = this.fileLibraryInfoDao.listObjectsByProperties(filterMap);
        if (libraries == null || libraries.isEmpty()) {
            return List.of();
        }

        List<FileLibraryInfo> accessible = new ArrayList<>();
        for (FileLibraryInfo libraryInfo : libraries) {
            if (Boolean.TRUE.equals(libraryInfo.getIsDeleted())) {
                continue;
            }
            if (checkWebAccessLibraryPower(userInfo, libraryInfo)) {
                accessible.add(libraryInfo);
            }
        }
        return accessible;
    }

    @Override
    public boolean checkWebAccessLibraryPower(UserInfo userInfo, FileLibraryInfo libraryInfo) {
        if (libraryInfo == null || userInfo == null) {
            return false;
        }

        String topUnit = libraryInfo.getTopUnit();
        String userCode = userInfo.getUserCode();

        if (SecurityMetadata.isTenantAdmin(topUnit, userCode)) {
            return true;
        }

        if (StringUtils.isNotBlank(libraryInfo.getOwnUser()) && Strings.CS.equals(libraryInfo.getOwnUser(), userCode)) {
            return true;
        }

        if ("U".equalsIgnoreCase(libraryInfo.getLibraryType())) {
            return isUserInUnit(topUnit, userCode, libraryInfo.getOwnUnit());
        }

        if (StringUtils.isNotBlank(SecurityMetadata.getUserGroupRoleCode(topUnit, userCode, libraryInfo.getLibraryId()))) {
            return true;
        }

        return isUserInUnit(topUnit, userCode, libraryInfo.getOwnUnit());
    }

    /**
     * True when any of the user's units lies within unitCode as judged by unitABelongToUnitB; a
     * blank tenant or unit code gives false.
     */
    private boolean isUserInUnit(String topUnit, String userCode, String unitCode) {
        if (StringUtils.isBlank(topUnit) || StringUtils.isBlank(unitCode)) {
            return false;
        }

        List<UserUnit> userUnits = CodeRepositoryUtil.listUserUnits(topUnit, userCode);
        if (userUnits == null || userUnits.isEmpty()) {
            return false;
        }

        for (UserUnit userUnit : userUnits) {
            //单位内用户访问控制，如果是属于这个单位下面的操作项目都允许
            if (CodeRepositoryUtil.unitABelongToUnitB(topUnit, userUnit.getUnitCode(), unitCode)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean checkWebAccessFolderPower(UserInfo userInfo, FileFolderInfo folderInfo, String powerType) {
        if (folderInfo == null) {
            return false;
        }

        String power;
        if ("R".equals(powerType)) {
            power = folderInfo.getReadPower();
        } else {
            power = folderInfo.getWritePower();
        }

        if ("A".equals(power)) {
            return false;
        }

        if (userInfo == null) {
            return false;
        }

        if ("G".equals(power)) {
            return true;
        }

        FileLibraryInfo libraryInfo = fileLibraryInfoDao.getObjectById(folderInfo.getLibraryId());
        if (libraryInfo == null) {
            return false;
        }
        if (Strings.CS.equals(userInfo.getUserCode(), libraryInfo.getOwnUser())) {
            return true;
        }

        if ("T".equals(power) || "U".equals(power)) {
            List<UserUnit> uus = CodeRepositoryUtil.listUserUnits(libraryInfo.getTopUnit(), userInfo.getUserCode());
            if (uus == null || uus.isEmpty()) {
                return false;
            }
            if ("T".equals(power)) {
                return true;
            }
            for (UserUnit uu : uus) {
                //单位内用户访问控制，如果是属于这个单位下面的操作项目都允许
                if (CodeRepositoryUtil.unitABelongToUnitB(libraryInfo.getTopUnit(), uu.getUnitCode(), libraryInfo.getOwnUnit())) {
                    return true;
                }
            }
            return false;
        } else if ("W".equals(power)) {
            String role = SecurityMetadata.getUserGroupRoleCode(libraryInfo.getTopUnit(), userInfo.getUserCode(), libraryInfo.getLibraryId());
            return StringUtils.isNotBlank(role);
        }

        return false;
    }

    @Override
    public FileFolderInfo getExistFolderByPath(FileLibraryInfo libraryInfo, String folderPath) {
        if (libraryInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.file_library_not_found"));
        }

        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(libraryInfo.getLibraryId());
        if (folderInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_library_root_missing"));
        }

        String[] folderPaths = folderPath.split("/");
        String parentFolder = libraryInfo.getLibraryId();

        for (String path : folderPaths) {
            FileFolderInfo tempInfo = this.fileFolderInfoDao.getObjectByProperties(
                CollectionsOpt.createHashMap("libraryId", libraryInfo.getLibraryId(),
                    "folderName", path, "parentFolder", parentFolder));
            if (tempInfo == null) {
                break;
            }
            folderInfo = tempInfo;
            parentFolder = folderInfo.getFolderId();
        }
        return folderInfo;
    }

    @Override
    public FileInfo getLastVersionFileByPath(String libraryId, List<String> folderPath, String fileName) {
        String parentFolder = libraryId;
        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(libraryId);
        if (folderInfo == null) {
            return null;
        }

        for (String path : folderPath) {
            FileFolderInfo tempInfo = this.fileFolderInfoDao.getObjectByProperties(
                CollectionsOpt.createHashMap("libraryId", libraryId,
                    "folderName", path, "parentFolder", parentFolder));
            if (tempInfo == null) {
                return null;
            }
            folderInfo = tempInfo;
            parentFolder = folderInfo.getFolderId();
        }
        return this.fileInfoDao.getLaseVersionFile(libraryId, folderInfo.getFolderId(), fileName);
    }

    @Override
    public FileInfo getLastVersionFileByName(String folderId, String fileName) {
        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(folderId);
        if (folderInfo == null) {
            return null;
        }
        return this.fileInfoDao.getLaseVersionFile(folderInfo.getLibraryId(), folderId, fileName);
    }

    @Override
    public FileFolderInfo getFolderByPathNoExistCreate(FileLibraryInfo libraryInfo, String folderPath) {
        if (libraryInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.file_library_not_found"));
        }

        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(libraryInfo.getLibraryId());
        if (folderInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_library_root_missing"));
        }

        String[] folderPaths = folderPath.split("/");
        int n = folderPaths.length;
        int i = 0;
        String parentFolder = libraryInfo.getLibraryId();

        for (; i < n; ++i) {
            FileFolderInfo tempInfo = this.fileFolderInfoDao.getObjectByProperties(
                CollectionsOpt.createHashMap("libraryId", libraryInfo.getLibraryId(),
                    "folderName", folderPaths[i], "parentFolder", parentFolder));
            if (tempInfo == null) {
                break;
            }
            folderInfo = tempInfo;
            parentFolder = folderInfo.getFolderId();
        }

        if (i == n) {
            return folderInfo;
        }

        // parentFolder holds the id of the folder just found or saved, chaining each new folder
        // under the previous one.
        while (i < n) {
            folderInfo.setParentFolder(parentFolder);
            folderInfo.setFolderId(UuidOpt.getUuidAsString32());
            folderInfo.setFolderName(folderPaths[i]);
            folderInfo.setCreateTime(DatetimeOpt.currentUtilDate());
            this.fileFolderInfoDao.saveNewObject(folderInfo);
            ++i;
            parentFolder = folderInfo.getFolderId();
        }
        return folderInfo;
    }

    @Override
    public boolean checkWebAccessFilePower(UserInfo userInfo, FileInfo fileInfo) {
        FileFolderInfo folderInfo = this.fileFolderInfoDao.getObjectById(fileInfo.getFolderId());
        if (folderInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_data_folder_missing"));
        }

        String power = folderInfo.getReadPower();
        if ("A".equals(power)) {
            return false;
        }

        if (userInfo == null) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_access_denied"));
        }

        if ("G".equals(power)) {
            return true;
        }

        if (Strings.CS.equals(userInfo.getUserCode(), fileInfo.getFileOwner())) {
            return true;
        }

        FileDownloadAuth auth = this.fileDownloadAuthDao.getObjectById(
            CollectionsOpt.createHashMap("fileId", fileInfo.getFileId(),
                "userCode", userInfo.getUserCode()));
        if ((auth != null) && DatetimeOpt.currentUtilDate().before(DatetimeOpt.addDays(auth.getAuthTime(), 30))) {
            return false;
        }

        FileLibraryInfo libraryInfo = this.fileLibraryInfoDao.getObjectById(folderInfo.getLibraryId());
        if (libraryInfo == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_data_library_missing"));
        }
        if (Strings.CS.equals(userInfo.getUserCode(), libraryInfo.getOwnUser())) {
            return true;
        }

        if ("T".equals(power) || "U".equals(power)) {
            List<UserUnit> uus = CodeRepositoryUtil.listUserUnits(libraryInfo.getTopUnit(), userInfo.getUserCode());
            if (uus == null || uus.isEmpty()) {
                throw new ObjectException(403, I18nSupport.getMessage("error.403.file_access_denied"));
            }
            if ("T".equals(power)) {
                return true;
            }
            for (UserUnit uu : uus) {
                //单位内用户访问控制，如果是属于这个单位下面的操作项目都允许
                if (CodeRepositoryUtil.unitABelongToUnitB(libraryInfo.getTopUnit(), uu.getUnitCode(), libraryInfo.getOwnUnit())) {
                    return true;
                }
                if (CodeRepositoryUtil.unitABelongToUnitB(libraryInfo.getTopUnit(), uu.getUnitCode(), fileInfo.getFileUnit())) {
                    return true;
                }
            }
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_access_denied"));
        } else if ("W".equals(power)) {
            String roleCode = SecurityMetadata.getUserGroupRoleCode(libraryInfo.getTopUnit(), userInfo.getUserCode(), fileInfo.getApplicationId());
            if (StringUtils.isNotBlank(roleCode)) {
                return true;
            }
        }
        throw new ObjectException(403, I18nSupport.getMessage("error.403.file_access_denied"));
    }

    @Override
    public void writeDownloadFileLog(FileInfo fileInfo, UserInfo userInfo, HttpServletRequest request) {
        fileInfo.addDownloadTimes();
        this.fileInfoDao.updateObject(new String[]{"downloadTimes"}, fileInfo);
        FileLibraryInfo libraryInfo = this.fileLibraryInfoDao.getObjectById(fileInfo.getLibraryId());
        OperationLogCenter.log(OperationLog.create()
            .module("file")
            .user(userInfo.getUserCode())
            .application(fileInfo.getLibraryId())
            .unit(fileInfo.getFileUnit())
            .topUnit(libraryInfo == null ? "any" : libraryInfo.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .method("download")
            .tag(fileInfo.getFileId())
            .content("下载文件：" + fileInfo.getFileName())
            .newObject(fileInfo)
        );
    }

    @Override
    public FileStoreInfo makePreviewFile(FileInfo fileInfo) throws IOException {
        if (!AbstractOfficeToPdf.canTransToPdf(fileInfo.getFileType())) {
            return null;
        }
        FileStoreInfo fileStoreInfo = this.fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        File originalTempFile = fileStore.getFile(fileStoreInfo);
        String pdfTmpFile = SystemTempFileUtils.getTempDirectory() + fileInfo.getFileMd5() + "1.pdf";
        if (AbstractOfficeToPdf.office2Pdf(fileInfo.getFileType(), originalTempFile.getPath(), pdfTmpFile)) {
            FileStoreInfo pdfFileInfo = fileStore.saveFile(pdfTmpFile, false);
            fileInfo.setPreviewFileMd5(pdfFileInfo.getFileMd5());
            fileInfo.setPreviewType("pdf");
            updateFileInfo(fileInfo);
            saveFileStoreInfo(pdfFileInfo);
            return pdfFileInfo;
        }
        return null;
    }

    @Override
    public JSONObject calcLibraryFileSize(String libraryId) {
        return this.fileInfoDao.calcFileSizeByLibraryId(libraryId);
    }

    @Override
    public JSONObject calcFolderFileSize(String folderId) {
        // 逐层收集所有深度的子孙文件夹 ID，再统计这些文件夹下的文件大小
        List<String> allFolderIds = new ArrayList<>();
        allFolderIds.add(folderId);
        List<String> currentLevelIds = new ArrayList<>();
        currentLevelIds.add(folderId);

        while (!currentLevelIds.isEmpty()) {
            List<FileFolderInfo> children = fileFolderInfoDao.listSubFoldersByParentIds(currentLevelIds);
            if (children == null || children.isEmpty()) {
                break;
            }
            currentLevelIds = new ArrayList<>();
            for (FileFolderInfo child : children) {
                allFolderIds.add(child.getFolderId());
                currentLevelIds.add(child.getFolderId());
            }
        }
        return fileInfoDao.calcFileSizeByFolderIds(allFolderIds);
    }

    @Override
    public boolean checkTenantFileSpace(String topUnit) {
        TenantInfo tenantInfo = this.tenantInfoDao.getObjectById(topUnit);
        if (tenantInfo == null) {
            return true;
        }
        Long fileSpaceLimit = tenantInfo.getFileSpaceLimit();
        if (fileSpaceLimit == null || fileSpaceLimit <= 0) {
            return true;
        }
        // 文件空间大小每天统计一次，如果统计时间的日期不是当天，就重新计算并更新
        Long fileSpaceSize = tenantInfo.getFileSpaceSize();
        // Recomputing also stores the new total, so later calls on the same day reuse it.
        if (!DatetimeOpt.equalOnDay(tenantInfo.getFileSpaceStatTime(), DatetimeOpt.currentUtilDate())) {
            fileSpaceSize = this.fileInfoDao.calcTenantFileSpace(topUnit);
            this.tenantInfoDao.updateTenantFileSpace(topUnit, fileSpaceSize);
        }
        if (fileSpaceSize == null) {
            return true;
        }

        return fileSpaceSize < fileSpaceLimit;
    }
}
