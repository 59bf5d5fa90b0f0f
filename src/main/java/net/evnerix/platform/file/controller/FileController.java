/*
 * Exposes REST endpoints under /file/info for maintaining file libraries, the folders inside them
 * and the file records in those folders, plus size statistics for a library or a folder. Most
 * handlers follow one sequence: check required input, load the stored record through the injected
 * FileManager, authorize the session user, then read or change data through that same manager.
 * Most writes then append an operation log entry tagged with the owning library's topUnit. Library
 * writes require tenant-administrator rights on the library's topUnit, while folder and file
 * handlers ask the manager for "R" or "W" power on the relevant folder. Updates merge non-blank
 * fields onto the stored entity, and deleting a record that does not exist returns success.
 */
package net.evnerix.platform.file.controller;

import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileLibraryInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 文件库、文件夹、文件统一 REST 控制器
 * <p>
 * 提供文件库管理、文件夹管理、文件管理及统计功能的 Web API。
 * 权限校验：文件库维护需租户管理员，文件夹/文件操作通过 checkWeb* 逐级鉴权。
 * </p>
 */
@Controller
@RequestMapping("/file/info")
@Tag(name = "文件库、文件目录维护", description = "文件库、文件目录维护")
public class FileController extends BaseController {

    /**
     * FileManager handles every lookup, save and folder/library power check here, so what its
     * lookups return directly shapes both data access and authorization in each handler.
     */
    @Autowired
    private FileManager fileManager;

    // ========================================================================
    // 文件库管理
    // ========================================================================

    /**
     * 创建文件库
     */
    @Operation(summary = "创建文件库")
    @PostMapping(value = "/library")
    @WrapUpResponseBody
    @RecordOperationLog(content = "创建文件库：{fileLibraryInfo.libraryName}", module = "file", method = "create", topUnit = "fileLibraryInfo.topUnit")
    public FileLibraryInfo createFileLibrary(
        @Parameter(description = "文件库信息", required = true) @RequestBody FileLibraryInfo fileLibraryInfo,
        HttpServletRequest request) {

        // topUnit is validated first because the tenant-admin check below needs it, so a blank
        // value fails with 611 before the session user is even resolved.
        if (StringUtils.isBlank(fileLibraryInfo.getTopUnit())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_library_topunit_required"));
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The topUnit taken from the request body decides which tenant the caller must administer,
        // so a library can only be created in a tenant where assertTenantAdmin accepts the caller.
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantAdmin(
                fileLibraryInfo.getTopUnit(), currentUser.getUserCode());

        // 默认生成 LibraryId
        if (StringUtils.isBlank(fileLibraryInfo.getLibraryId())) {
            // Without a client id, a fresh 32-character UUID string is assigned. A client-supplied
            // id is kept as given but must not match an existing record.
            fileLibraryInfo.setLibraryId(UuidOpt.getUuidAsString32());
        } else {
            // Any record the lookup returns counts as a clash, because isDeleted is not examined
            // here, and the request fails with 611.
            FileLibraryInfo exists = fileManager.getFileLibraryInfoById(fileLibraryInfo.getLibraryId());
            if (exists != null) {
                throw new ObjectException(611, I18nSupport.getMessage("error.611.file_library_id_exists"));
            }
        }

        // Creator and last updater are always overwritten with the session user's code, whatever
        // values the body carried.
        fileLibraryInfo.setCreator(currentUser.getUserCode());
        fileLibraryInfo.setLastUpdator(currentUser.getUserCode());
        // A missing isDeleted flag defaults to false. An explicit value from the client, including
        // true, is stored as sent.
        if (fileLibraryInfo.getIsDeleted() == null) {
            fileLibraryInfo.setIsDeleted(Boolean.FALSE);
        }

        // The manager saves the same instance that is returned, so the response carries the
        // generated libraryId and the defaults filled in above.
        fileManager.createFileLibraryInfo(fileLibraryInfo);
        return fileLibraryInfo;
    }

    /**
     * 修改文件库
     */
    @Operation(summary = "修改文件库")
    @PutMapping(value = "/library")
    @WrapUpResponseBody
    @RecordOperationLog(content = "修改文件库：{fileLibraryInfo.libraryName}", module = "file", method = "update", topUnit = "fileLibraryInfo.topUnit")
    public FileLibraryInfo updateFileLibrary(
        @Parameter(description = "文件库信息", required = true) @RequestBody FileLibraryInfo fileLibraryInfo,
        HttpServletRequest request) {

        // The id is the only required field. It selects the stored record that the rest of the
        // body is merged into.
        if (StringUtils.isBlank(fileLibraryInfo.getLibraryId())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_library_id_required"));
        }

        // 校验文件库是否存在
        FileLibraryInfo dbLibrary = fileManager.getFileLibraryInfoById(fileLibraryInfo.getLibraryId());
        // An unknown id is a 404 here, whereas deleting an unknown library reports success.
        if (dbLibrary == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_library_not_found"));
        }

        // User 中拿出 userCode，assertTenantAdmin 校验权限
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Admin rights are checked against the stored topUnit, not the body's. Because topUnit is
        // not among the merged fields, an update can never move a library to another tenant.
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantAdmin(
                dbLibrary.getTopUnit(), currentUser.getUserCode());

        // 可更新字段：库名称、库类型、所属机构、所属人、删除标记
        if (StringUtils.isNotBlank(fileLibraryInfo.getLibraryName())) {
            // Merge rule for the string fields: only non-blank values overwrite stored ones. For
            // example, a body {libraryId:"L1", libraryName:"Docs", libraryType:""} renames L1 and
            // keeps its type, so these fields cannot be cleared through this endpoint.
            dbLibrary.setLibraryName(fileLibraryInfo.getLibraryName());
        }
        if (StringUtils.isNotBlank(fileLibraryInfo.getLibraryType())) {
            dbLibrary.setLibraryType(fileLibraryInfo.getLibraryType());
        }
        if (StringUtils.isNotBlank(fileLibraryInfo.getOwnUnit())) {
            dbLibrary.setOwnUnit(fileLibraryInfo.getOwnUnit());
        }
        if (StringUtils.isNotBlank(fileLibraryInfo.getOwnUser())) {
            dbLibrary.setOwnUser(fileLibraryInfo.getOwnUser());
        }
        // isDeleted is applied whenever it is present, so this endpoint can both soft-delete a
        // library (true) and restore it (false).
        if (fileLibraryInfo.getIsDeleted() != null) {
            dbLibrary.setIsDeleted(fileLibraryInfo.getIsDeleted());
        }
        // The last updater is stamped from the session. Creator and the other stored fields not
        // listed above stay as loaded.
        dbLibrary.setLastUpdator(currentUser.getUserCode());

        // The merged stored entity, not the request body, is what gets saved and returned.
        fileManager.updateFileLibraryInfo(dbLibrary);
        return dbLibrary;
    }

    /**
     * 删除文件库
     */
    @Operation(summary = "删除文件库")
    @DeleteMapping(value = "/library/{libraryId}")
    @WrapUpResponseBody
    public ResponseData deleteFileLibrary(
        @Parameter(description = "文件库ID", required = true) @PathVariable String libraryId,
        HttpServletRequest request) {

        // 校验文件库是否存在
        FileLibraryInfo fileLibraryInfo = fileManager.getFileLibraryInfoById(libraryId);
        // A missing library returns success before the session or admin rights are consulted, so
        // repeating a delete gives the same answer.
        if (fileLibraryInfo == null) {
            return ResponseData.makeSuccessResponse();
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // As in update, the stored topUnit decides which tenant's admin rights are required.
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantAdmin(
                fileLibraryInfo.getTopUnit(), currentUser.getUserCode());

        // The log entry is written only after the manager returns, so an exception from the delete
        // leaves no log. Its name and id were captured before deletion so the entry can still
        // describe the library.
        fileManager.deleteFileLibrary(libraryId);

        // 操作日志
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("delete").user(currentUser.getUserCode())
                .topUnit(fileLibraryInfo.getTopUnit()).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除文件库：" + fileLibraryInfo.getLibraryName() + "(" + libraryId + ")"));

        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查询可访问的文件库列表（按租户 + 权限过滤）
     */
    @Operation(summary = "查询可访问的文件库")
    @GetMapping(value = "/library")
    @WrapUpResponseBody
    public List<FileLibraryInfo> listAccessibleLibraries(
        @Parameter(description = "租户ID", required = true) @RequestParam String topUnit,
        @Parameter(description = "库类型") @RequestParam(required = false) String libraryType,
        HttpServletRequest request) {

        // The caller must belong to the topUnit passed as a parameter. Narrowing to the libraries
        // this user may see is done inside the manager using the user object.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantUser(topUnit, currentUser.getUserCode());
        // libraryType is optional and is handed to the manager as-is, possibly null.
        return fileManager.listAccessibleLibraries(topUnit, currentUser, libraryType);
    }

    /**
     * 查询单个文件库
     * 过滤已软删除的文件库，并经 checkWebAccessLibraryPower 权限校验
     */
    @Operation(summary = "查询单个文件库")
    @GetMapping(value = "/library/{libraryId}")
    @WrapUpResponseBody
    public FileLibraryInfo getFileLibrary(
        @Parameter(description = "文件库ID", required = true) @PathVariable String libraryId,
        HttpServletRequest request) {

        // The session user is resolved before any lookup, so a request without a session fails
        // before revealing whether the id exists.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(libraryId);
        // A soft-deleted library gives the same 404 as a missing one, so callers cannot tell the
        // two apart.
        if (libraryInfo == null || Boolean.TRUE.equals(libraryInfo.getIsDeleted())) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_library_not_found"));
        }
        // 库级权限校验
        if (!fileManager.checkWebAccessLibraryPower(currentUser, libraryInfo)) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_library_access_denied"));
        }
        // The library is returned only after both the existence check and the manager's
        // library-level power check have passed.
        return libraryInfo;
    }

    // ========================================================================
    // 文件夹管理
    // ========================================================================

    /**
     * 新增文件夹
     * <p>参数校验：ParentFolder 必填；权限校验：对父文件夹有修改权限 => 逐级校验</p>
     */
    @Operation(summary = "新增文件夹")
    @PostMapping(value = "/folder")
    @WrapUpResponseBody
    public FileFolderInfo createFileFolder(
        @Parameter(description = "文件夹信息", required = true) @RequestBody FileFolderInfo fileFolderInfo,
        HttpServletRequest request) {

        // 逐个校验必填字段
        if (StringUtils.isBlank(fileFolderInfo.getParentFolder())) {
            // Parent is checked before name, and each missing field produces its own 611 message.
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_folder_parent_required"));
        }
        if (StringUtils.isBlank(fileFolderInfo.getFolderName())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_folder_name_required"));
        }

        // The session user is needed both for the power check and for stamping creator and
        // updater.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // 查询父文件夹，对其有修改权限 => 逐级校验
        FileFolderInfo parentFolder = fileManager.getFileFolderInfoById(fileFolderInfo.getParentFolder());
        // A new folder must hang under an existing folder, so this endpoint cannot create a folder
        // without a stored parent.
        if (parentFolder == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_parent_not_found"));
        }
        // Write power is required on the parent, not on the new folder, since the new folder has
        // no stored powers yet.
        if (!fileManager.checkWebAccessFolderPower(currentUser, parentFolder, "W")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_create_denied"));
        }

        // 默认生成 FolderId
        if (StringUtils.isBlank(fileFolderInfo.getFolderId())) {
            // Folder ids are 22-character UUID strings, shorter than library ids. A
            // client-supplied folderId is accepted without the duplicate check that library
            // creation performs.
            fileFolderInfo.setFolderId(UuidOpt.getUuidAsString22());
        }
        // 默认读权限 T
        if (StringUtils.isBlank(fileFolderInfo.getReadPower())) {
            // Only blank powers are defaulted, so explicit readPower and writePower values from
            // the client are stored as given.
            fileFolderInfo.setReadPower("T");
        }
        // 默认写权限 W
        if (StringUtils.isBlank(fileFolderInfo.getWritePower())) {
            fileFolderInfo.setWritePower("W");
        }
        // 从父文件夹继承 LibraryId
        fileFolderInfo.setLibraryId(parentFolder.getLibraryId());
        // 设置 Creator、LastUpdator
        fileFolderInfo.setCreator(currentUser.getUserCode());
        // By this point libraryId has been copied from the parent, overriding any body value, so a
        // folder always lives in its parent's library.
        fileFolderInfo.setLastUpdator(currentUser.getUserCode());

        // The folder is saved before the library lookup for the log, so a missing library cannot
        // prevent creation.
        fileManager.saveFileFolderInfo(fileFolderInfo);

        // 操作日志
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(parentFolder.getLibraryId());
        // The library is looked up only to tag the log entry. If it is not found, topUnit is
        // logged as null and the request still succeeds.
        String topUnit = libraryInfo != null ? libraryInfo.getTopUnit() : null;
        // Folder writes are logged manually, because these handlers carry no RecordOperationLog
        // annotation.
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("create").user(currentUser.getUserCode())
                .topUnit(topUnit).loginIp(WebOptUtils.getRequestAddr(request))
                .content("创建文件夹：" + fileFolderInfo.getFolderName()));

        // The response is the saved instance, including the generated id, default powers and
        // inherited libraryId.
        return fileFolderInfo;
    }

    /**
     * 修改文件夹
     */
    @Operation(summary = "修改文件夹")
    @PutMapping(value = "/folder")
    @WrapUpResponseBody
    public FileFolderInfo updateFileFolder(
        @Parameter(description = "文件夹信息", required = true) @RequestBody FileFolderInfo fileFolderInfo,
        HttpServletRequest request) {

        // folderId selects the stored folder. Only the name and the two power fields are merged
        // from the body.
        if (StringUtils.isBlank(fileFolderInfo.getFolderId())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_folder_id_required"));
        }

        FileFolderInfo dbFolder = fileManager.getFileFolderInfoById(fileFolderInfo.getFolderId());
        // Existence is checked before power, so an unknown id gives 404 and a known folder without
        // write power gives 403.
        if (dbFolder == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Write power is checked on the folder itself rather than its parent, so a user who can
        // write a folder can also rename it and change its powers.
        if (!fileManager.checkWebAccessFolderPower(currentUser, dbFolder, "W")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_modify_denied"));
        }

        // 可更新字段：文件夹名称、读权限、写权限
        if (StringUtils.isNotBlank(fileFolderInfo.getFolderName())) {
            // Blank values leave stored fields unchanged. parentFolder and libraryId are never
            // merged, so folders cannot be moved through this endpoint.
            dbFolder.setFolderName(fileFolderInfo.getFolderName());
        }
        if (StringUtils.isNotBlank(fileFolderInfo.getReadPower())) {
            dbFolder.setReadPower(fileFolderInfo.getReadPower());
        }
        if (StringUtils.isNotBlank(fileFolderInfo.getWritePower())) {
            dbFolder.setWritePower(fileFolderInfo.getWritePower());
        }
        dbFolder.setLastUpdator(currentUser.getUserCode());

        // The merged stored entity is saved and later returned, so unmerged body fields have no
        // effect.
        fileManager.updateFileFolderInfo(dbFolder);

        // 操作日志
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(dbFolder.getLibraryId());
        // The library lookup serves only the log's topUnit and may yield null without failing the
        // request.
        String topUnit = libraryInfo != null ? libraryInfo.getTopUnit() : null;
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("update").user(currentUser.getUserCode())
                .topUnit(topUnit).loginIp(WebOptUtils.getRequestAddr(request))
                .content("修改文件夹：" + dbFolder.getFolderName()));

        return dbFolder;
    }

    /**
     * 删除文件夹
     * 权限校验：对该文件夹有修改权限 => 逐级校验
     */
    @Operation(summary = "删除文件夹")
    @DeleteMapping(value = "/folder/{folderId}")
    @WrapUpResponseBody
    public ResponseData deleteFileFolder(
        @Parameter(description = "文件夹ID", required = true) @PathVariable String folderId,
        HttpServletRequest request) {

        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(folderId);
        // A missing folder returns success before the root check and before any session lookup.
        if (folderInfo == null) {
            return ResponseData.makeSuccessResponse();
        }

        // 根文件夹不可删除
        if (Strings.CS.equals("/", folderInfo.getParentFolder())) {
            // A root folder is recognised by its parentFolder being "/". It is rejected with 403
            // before the power check, so even users with write power cannot delete it.
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_delete_root_denied"));
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Write power on the folder being deleted is required, not on its parent.
        if (!fileManager.checkWebAccessFolderPower(currentUser, folderInfo, "W")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_delete_denied"));
        }

        // Deletion is delegated to the manager. The folder's name and libraryId were read
        // beforehand, so the log entry can still name it.
        fileManager.deleteFileFolder(folderId);

        // 操作日志
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(folderInfo.getLibraryId());
        // The library may be looked up after the folder is gone because its id was taken from the
        // record loaded before deletion.
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("delete").user(currentUser.getUserCode())
                .topUnit(libraryInfo != null ? libraryInfo.getTopUnit() : null).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除文件夹：" + folderInfo.getFolderName() + "(" + folderId + ")"));

        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查询子文件夹
     * 权限校验：对文件夹有读权限 => 逐级校验
     */
    @Operation(summary = "查询子文件夹")
    @GetMapping(value = "/folder/{folderId}/sub")
    @WrapUpResponseBody
    public List<FileFolderInfo> listSubFolders(
        @Parameter(description = "文件夹ID", required = true) @PathVariable String folderId,
        HttpServletRequest request) {

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(folderId);
        // An unknown folder gives 404 before any power check. A known folder the user cannot read
        // gives 403.
        if (folderInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }
        // Listing requires "R" power on the folder whose children are requested.
        if (!fileManager.checkWebAccessFolderPower(currentUser, folderInfo, "R")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_access_denied"));
        }
        // The manager's list is returned without any further per-folder filtering in this handler.
        return fileManager.listSubFoldersByFolderId(folderId);
    }

    /**
     * 查询文件夹中文件
     * 权限校验：对文件夹有读权限 => 逐级校验
     */
    @Operation(summary = "查询文件夹中文件")
    @GetMapping(value = "/folder/{folderId}/files")
    @WrapUpResponseBody
    public List<FileInfo> listFolderFiles(
        @Parameter(description = "文件夹ID", required = true) @PathVariable String folderId,
        HttpServletRequest request) {

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(folderId);
        // Same order as the subfolder listing: existence first (404), then read power (403).
        if (folderInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }
        if (!fileManager.checkWebAccessFolderPower(currentUser, folderInfo, "R")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_folder_access_denied"));
        }
        // Files are returned exactly as the manager lists them for this folder id.
        return fileManager.listFilesByFolderId(folderId);
    }

    // ========================================================================
    // 文件管理
    // ========================================================================

    /**
     * 查询文件信息
     * 通过 checkWebAccessFilePower 校验文件访问权限
     */
    @Operation(summary = "查询文件信息")
    @GetMapping(value = "/file/{fileId}")
    @WrapUpResponseBody
    public FileInfo getFileInfo(
        @Parameter(description = "文件ID", required = true) @PathVariable String fileId,
        HttpServletRequest request) {

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        FileInfo fileInfo = fileManager.getFileInfoById(fileId);
        // A missing file gives 404 after the session user has already been resolved.
        if (fileInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));
        }

        // 校验文件访问权限
        fileManager.checkWebAccessFilePower(currentUser, fileInfo);

        // The record is returned as loaded from the manager.
        return fileInfo;
    }

    /**
     * 修改文件信息
     * 权限校验：对文件所在文件夹有写权限 => 逐级校验
     * <p>可更新：文件名称、文件描述、文件分类目录、文件归属应用Id、文件归属模块Id、文件标记、文件所有者、文件单位、所在文件夹</p>
     */
    @Operation(summary = "修改文件信息")
    @PutMapping(value = "/file")
    @WrapUpResponseBody
    public FileInfo updateFileInfo(
        @Parameter(description = "文件信息", required = true) @RequestBody FileInfo fileInfo,
        HttpServletRequest request) {

        // fileId selects the stored record. The other body fields are optional merge inputs.
        if (StringUtils.isBlank(fileInfo.getFileId())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.file_id_required"));
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // An unknown file gives 404, unlike deleteFile, which reports success for a missing
        // record.
        FileInfo dbFileInfo = fileManager.getFileInfoById(fileInfo.getFileId());
        if (dbFileInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));
        }

        // 校验对文件所在文件夹有写权限
        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(dbFileInfo.getFolderId());
        // The file's current folder must still exist. If its folder record is gone, the file
        // cannot be edited here and the request fails with 404.
        if (folderInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }
        // Write power on the current folder is needed for any edit, including a move.
        if (!fileManager.checkWebAccessFolderPower(currentUser, folderInfo, "W")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_modify_denied"));
        }

        // 可更新字段
        if (StringUtils.isNotBlank(fileInfo.getFileName())) {
            // Eight descriptive fields follow one rule: a non-blank body value replaces the stored
            // one, and a blank value keeps it.
            dbFileInfo.setFileName(fileInfo.getFileName());
        }
        if (StringUtils.isNotBlank(fileInfo.getFileDesc())) {
            dbFileInfo.setFileDesc(fileInfo.getFileDesc());
        }
        if (StringUtils.isNotBlank(fileInfo.getFileCatalog())) {
            dbFileInfo.setFileCatalog(fileInfo.getFileCatalog());
        }
        if (StringUtils.isNotBlank(fileInfo.getApplicationId())) {
            dbFileInfo.setApplicationId(fileInfo.getApplicationId());
        }
        if (StringUtils.isNotBlank(fileInfo.getModuleId())) {
            dbFileInfo.setModuleId(fileInfo.getModuleId());
        }
        if (StringUtils.isNotBlank(fileInfo.getOptTag())) {
            dbFileInfo.setOptTag(fileInfo.getOptTag());
        }
        if (StringUtils.isNotBlank(fileInfo.getFileOwner())) {
            dbFileInfo.setFileOwner(fileInfo.getFileOwner());
        }
        if (StringUtils.isNotBlank(fileInfo.getFileUnit())) {
            dbFileInfo.setFileUnit(fileInfo.getFileUnit());
        }

        // 如果指定了新的文件夹，校验新文件夹写权限并同步 LibraryId
        if (StringUtils.isNotBlank(fileInfo.getFolderId()) && !Strings.CS.equals(fileInfo.getFolderId(), dbFileInfo.getFolderId())) {
            // A move happens only when a non-blank folderId differs from the stored one. For
            // example, a file stored in F1 with body folderId "F2" needs "W" on F1 (checked above)
            // and on F2 before it switches to F2.
            FileFolderInfo targetFolder = fileManager.getFileFolderInfoById(fileInfo.getFolderId());
            if (targetFolder == null) {
                throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_target_not_found"));
            }
            // Both source and target write power are required, so a user cannot move a file into a
            // folder they cannot write.
            if (!fileManager.checkWebAccessFolderPower(currentUser, targetFolder, "W")) {
                throw new ObjectException(403, I18nSupport.getMessage("error.403.file_move_denied"));
            }
            // folderId and libraryId are taken from the loaded target folder, keeping the file's
            // library consistent with its folder.
            dbFileInfo.setFolderId(targetFolder.getFolderId());
            dbFileInfo.setLibraryId(targetFolder.getLibraryId());
            // 同步 TopUnit
            FileLibraryInfo targetLibrary = fileManager.getFileLibraryInfoById(targetFolder.getLibraryId());
            // topUnit is refreshed only if the target library is found. Otherwise the file keeps
            // its previous topUnit even though libraryId has changed.
            if (targetLibrary != null) {
                dbFileInfo.setTopUnit(targetLibrary.getTopUnit());
            }
        }

        // All merged and moved fields are saved in one update call on the stored entity.
        fileManager.updateFileInfo(dbFileInfo);

        // 操作日志
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(dbFileInfo.getLibraryId());
        // The library is looked up from the possibly updated libraryId, so after a move the log
        // entry is filed under the target library's tenant.
        String topUnit = libraryInfo != null ? libraryInfo.getTopUnit() : null;
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("update").user(currentUser.getUserCode())
                .topUnit(topUnit).loginIp(WebOptUtils.getRequestAddr(request))
                .content("修改文件信息：" + dbFileInfo.getFileName()));

        // The returned entity reflects the saved state, including a new folderId, libraryId and
        // topUnit after a move.
        return dbFileInfo;
    }

    /**
     * 删除文件
     * 权限校验：对文件所在文件夹有写权限 => 逐级校验
     */
    @Operation(summary = "删除文件")
    @DeleteMapping(value = "/file/{fileId}")
    @WrapUpResponseBody
    public ResponseData deleteFile(
        @Parameter(description = "文件ID", required = true) @PathVariable String fileId,
        HttpServletRequest request) {

        FileInfo fileInfo = fileManager.getFileInfoById(fileId);
        // A missing file returns success before the session user is resolved.
        if (fileInfo == null) {
            return ResponseData.makeSuccessResponse();
        }

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // 校验对文件所在文件夹有写权限
        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(fileInfo.getFolderId());
        // If the file's folder record no longer exists, the delete fails with 404 and the file is
        // left in place.
        if (folderInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }
        // Deleting needs write power on the folder holding the file; the file itself has no
        // separate check here.
        if (!fileManager.checkWebAccessFolderPower(currentUser, folderInfo, "W")) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.file_delete_denied"));
        }

        // The name and folder id logged below were read from the record loaded before this delete.
        fileManager.deleteFile(fileId);

        // 操作日志
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(folderInfo.getLibraryId());
        // The log's topUnit comes from the folder's library and is null if that library is not
        // found.
        net.evnerix.platform.framework.logbook.OperationLogCenter.log(
            net.evnerix.platform.framework.logbook.OperationLog.create()
                .module("file").method("delete").user(currentUser.getUserCode())
                .topUnit(libraryInfo != null ? libraryInfo.getTopUnit() : null).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除文件：" + fileInfo.getFileName() + "(" + fileId + ")"));

        return ResponseData.makeSuccessResponse();
    }

    // ========================================================================
    // 统计
    // ========================================================================

    /**
     * 统计文件库文件大小
     * <p>返回值：fileCount 文件数量，totalSize 文件总大小（字节）</p>
     * <p>权限校验：用户须为文件库所属租户的用户。</p>
     */
    @Operation(summary = "统计文件库文件大小", description = "统计指定文件库中所有文件的数量和总大小，返回 fileCount（文件数量）和 totalSize（文件总大小，字节）")
    @GetMapping(value = "/stat/library/{libraryId}")
    @WrapUpResponseBody
    public com.alibaba.fastjson2.JSONObject calcLibraryFileSize(
        @Parameter(description = "文件库ID", required = true) @PathVariable String libraryId,
        HttpServletRequest request) {

        // The session user is resolved first, so the statistics need an authenticated caller.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(libraryId);
        // As in getFileLibrary, a soft-deleted library is reported as not found.
        if (libraryInfo == null || Boolean.TRUE.equals(libraryInfo.getIsDeleted())) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_library_not_found"));
        }
        // Only tenant membership is required. No library-level or folder-level power check is made
        // for statistics.
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantUser(
            libraryInfo.getTopUnit(), currentUser.getUserCode());

        // The manager builds the JSON object with fileCount and totalSize. It is returned
        // unchanged.
        return fileManager.calcLibraryFileSize(libraryId);
    }

    /**
     * 统计文件夹文件大小
     * <p>返回值：fileCount 文件数量，totalSize 文件总大小（字节）</p>
     * <p>总大小包含该文件夹以及所有子文件夹的文件。</p>
     * <p>权限校验：用户须为文件夹所在文件库所属租户的用户。</p>
     */
    @Operation(summary = "统计文件夹文件大小", description = "统计指定文件夹中所有文件的数量和总大小（包含子文件夹），返回 fileCount（文件数量）和 totalSize（文件总大小，字节）")
    @GetMapping(value = "/stat/folder/{folderId}")
    @WrapUpResponseBody
    public com.alibaba.fastjson2.JSONObject calcFolderFileSize(
        @Parameter(description = "文件夹ID", required = true) @PathVariable String folderId,
        HttpServletRequest request) {

        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // Statistics need both the folder and its library, because the tenant check uses the
        // library's topUnit.
        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(folderId);
        if (folderInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_folder_not_found"));
        }
        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(folderInfo.getLibraryId());
        // Unlike the library statistics endpoint, isDeleted is not examined here, so a folder in a
        // soft-deleted library can still be measured.
        if (libraryInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_library_not_found"));
        }
        // As with library statistics, tenant membership is the only check. Folder read power is
        // not consulted.
        net.evnerix.platform.framework.certification.SecurityMetadata.assertTenantUser(
            libraryInfo.getTopUnit(), currentUser.getUserCode());

        // The manager computes the totals for this folder id and returns them unchanged.
        return fileManager.calcFolderFileSize(folderId);
    }
}
