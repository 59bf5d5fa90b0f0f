/*
 * Handles HTTP file uploads: existence checks, resume-point queries, instant "second pass" uploads
 * that reuse stored content, chunked resumable uploads and whole-body uploads. Each upload
 * endpoint builds a FileInfo from request parameters and, for multipart bodies, an optional JSON
 * part. It then resolves the library to set the top unit, checks tenant space and folder write
 * power, and adds a ".rn" suffix to sensitive names. When content with the same MD5 is already
 * stored, only the file record is saved and the store reference count is raised. Otherwise the
 * bytes go to a temp file, are scanned for scripts, handed to the FileStore, and the returned
 * FileStoreInfo is recorded.
 */
package net.evnerix.platform.file.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileMD5Maker;
import com.centit.support.file.FileSystemOpt;
import com.centit.support.image.SvgUtils;
import com.centit.support.office.PdfUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileLibraryInfo;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.file.utils.UploadDownloadUtils;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * 文件上传断点续传，并且保存文件信息接口；支持检查文件是否存在、检查续传点、秒传、断点续传和整体上传
 */
@Controller
@RequestMapping("/file/upload")
@Tag(name = "文件断点上传，并且保存文件信息接口", description = "文件断点上传，并且保存文件信息接口")
public class UploadController extends BaseController {
    protected Logger logger = LoggerFactory.getLogger(UploadController.class);

    /**
     * Content side: checkFile confirms stored content for a FileStoreInfo, and saveFile takes a
     * finished temp file path and returns the FileStoreInfo to record.
     */
    @Autowired
    protected FileStore fileStore;

    /**
     * Metadata side: looks up store, file, folder and library records, checks space and folder
     * power, and saves records and reference counts.
     */
    @Autowired
    protected FileManager fileManager;

    @Operation(summary = "检查文件是否存在")
    @RequestMapping(value = "/exists", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter
    public boolean checkFileExists(HttpServletRequest request) {
        String fileMd5 = request.getParameter("fileMd5");
        if (StringUtils.isNotBlank(fileMd5)) {

            FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileMd5);
            return storeInfo != null && fileStore.checkFile(storeInfo);
        } else {
            String fileId = request.getParameter("fileId");
            if (StringUtils.isNotBlank(fileId)) {
                FileInfo fileInfo = fileManager.getFileInfoById(fileId);
                if (fileInfo == null) {
                    return false;
                }
                // The file record holds only the MD5, and checkFile needs the store record keyed
                // by it.
                FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
                if (storeInfo == null) {
                    return false;
                }
                return fileStore.checkFile(storeInfo);
            }
            return false;
        }
    }

    @Operation(summary = "检查续传点，如果signal为continue请续传，如果为secondpass表示文件已存在需要调用秒传接口" )
    @RequestMapping(value = "/range", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter
    public JSONObject checkFileRange(HttpServletRequest request) {
        String fileMd5 = request.getParameter("fileMd5");
        if (StringUtils.isNotBlank(fileMd5)) {

            FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileMd5);
            if (storeInfo != null) {
                return UploadDownloadUtils.makeRangeCheckJson(storeInfo.getFileSize(), storeInfo.getFileMd5(), true);
            }
        }

        // A missing or unparsable size becomes -1, and then the temp size never matches it, so the
        // upload is never reported complete.
        Long fileSize = NumberBaseOpt.parseLong(WebOptUtils.getRequestFirstOneParameter(request,
            "size", "fileSize"), -1L);
        String tempFilePath = getTempFilePathInTempDirectory(fileMd5, fileSize);
        long tempFileSize = 0;
        // No temp file means nothing has been received yet, so the resume point stays 0.
        if (new File(tempFilePath).exists()) {
            tempFileSize = SystemTempFileUtils.checkTempFileSize(tempFilePath);
        }

        return UploadDownloadUtils.makeRangeCheckJson(tempFileSize, fileMd5,
            tempFileSize == fileSize);
    }


    /**
     * Resolves the temp path for an MD5 and size and rejects it with 611 when it normalizes
     * outside the temp directory or to the directory itself. An MD5 value carrying path segments
     * such as ".." therefore cannot place the temp file elsewhere.
     */
    private String getTempFilePathInTempDirectory(String fileMd5, Long fileSize) {
        String tempFilePath = SystemTempFileUtils.getTempFilePath(fileMd5, fileSize);
        Path baseDir = Paths.get(SystemTempFileUtils.getTempDirectory()).toAbsolutePath().normalize();
        Path target = Paths.get(tempFilePath).toAbsolutePath().normalize();
        // normalize collapses "." and "..", so the comparison uses the resolved location, not the
        // raw text.
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            throw new ObjectException(611, "文件MD5格式不正确：" + fileMd5);
        }
        return tempFilePath;
    }

    /**
     * Must run after topUnit is copied from the library, because the tenant space check reads it.
     * When the folderId has no record, folderPath is required. Write power "W" is checked on the
     * folder getExistFolderByPath returns, before getFolderByPathNoExistCreate creates anything,
     * so a refused user causes no folder creation. The created folder's id is written back into
     * fileInfo.
     */
    private void checkUserUploadFilePower(FileLibraryInfo libraryInfo, FileInfo fileInfo, UserInfo userInfo){
        //判断用户是否有权限上传
        // 当前用户是否具有租户空间
        if (! fileManager.checkTenantFileSpace(fileInfo.getTopUnit())) {
            throw new ObjectException(611, I18nSupport.getMessage(
                "error.611.tenant_file_space_not_enough", fileInfo.getTopUnit()));
        }
        //1.目录是否存在，不存在且有权限则创建,存在检查是否有权限上传
        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(fileInfo.getFolderId());
        if (folderInfo == null) {
            if (StringUtils.isBlank(fileInfo.getFolderPath())) {
                throw new ObjectException(611,I18nSupport.getMessage("error.611.file_folder_required"));
            }
            folderInfo = fileManager.getExistFolderByPath(libraryInfo, fileInfo.getFolderPath());
            if (! fileManager.checkWebAccessFolderPower(userInfo, folderInfo, "W")) {
                throw new ObjectException(403,
                    I18nSupport.getMessage("error.403.file_upload_denied"));
            }

            folderInfo = fileManager.getFolderByPathNoExistCreate(libraryInfo, fileInfo.getFolderPath());

            fileInfo.setFolderId(folderInfo.getFolderId());
        } else if (! fileManager.checkWebAccessFolderPower(userInfo, folderInfo, "W")) {
            throw new ObjectException(403,
                I18nSupport.getMessage("error.403.file_upload_denied"));
        }
    }

    /**
     * Needs the complete temp file and may rename fileInfo, so it must run before saveFileInfo.
     * For any name ending in .svg, case-insensitive, scripts are stripped in place, since source
     * and target are the same path. A PDF with JavaScript is left unchanged but renamed, for
     * example "a.pdf" to "a.pdf.rn". Other files return preMsg unchanged.
     */
    private String checkSensitiveInfo(FileInfo fileInfo, String tempFilePath,String preMsg){
        String retMsg = preMsg;
        if (Strings.CI.endsWith(fileInfo.getFileName(), ".svg")) {
            // 移除SVG中的Script
            SvgUtils.removeSvgJSAction(tempFilePath, tempFilePath);
            retMsg = "文件上传成功！但SVG文件中有Script脚本，已经被移除";
        } else if (Strings.CI.endsWith(fileInfo.getFileName(), ".pdf")) {
            // 检查PDF是否含有Script
            if (PdfUtil.pdfContainsJSAction(tempFilePath)) {
                fileInfo.setFileName(fileInfo.getFileName() + ".rn");
                retMsg = "PDF文件包含JavaScript代码为避免XSS漏洞文件已被重命名为" + fileInfo.getFileName();
            }
        }
        return  retMsg;
    }

    @Operation(summary = "文件秒传接口，需要post文件基本信息和预处理信息" )
    @RequestMapping(value = "/secondpass", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject secondPass(HttpServletRequest request) throws IOException {
        // The encoding must be set before any parameter is read, or the container decodes
        // parameters with its default charset.
        request.setCharacterEncoding("utf8");
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);

        FileInfo fileInfo = fetchFileInfoFromRequest(request);
        fileInfo.setFileOwner(userInfo.getUserCode());
        fileInfo.setCreator(userInfo.getUserCode());

        FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
        if (storeInfo != null && fileStore.checkFile((storeInfo))){
            FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(fileInfo.getLibraryId());
            if(libraryInfo==null){
                throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.file_library_not_exist_cannot_upload"));
            }
            fileInfo.setTopUnit(libraryInfo.getTopUnit());
            checkUserUploadFilePower(libraryInfo, fileInfo, userInfo);

            String retMsg = "秒传文件成功";
            // 检查文件名是否为敏感扩展名
            if (UploadDownloadUtils.hasSensitiveExtName(fileInfo.getFileName())) {
                fileInfo.setFileName(fileInfo.getFileName() + ".rn");
                retMsg = "秒传文件成功,但是因为文件名敏感已被重命名为"
                    + fileInfo.getFileName();
            }

            fileManager.saveFileInfo(fileInfo);
            // The new record shares existing content, so the reference count goes up instead of
            // the bytes being stored again.
            fileManager.increaseFileStoreReference(storeInfo);
            return UploadDownloadUtils.makeRangeUploadCompleteJson(fileInfo.getFileMd5(),
                fileInfo.getFileSize(), fileInfo.getFileName(), fileInfo.getFileId(), retMsg);
        }

        throw new ObjectException(404,
            I18nSupport.getMessage("error.611.file_not_exist_cannot_instant"));
    }


    @Operation(summary = "断点续传接口")
    @RequestMapping(value = "/range", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject uploadFileRange(HttpServletRequest request)
            throws IOException {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        LeftRightPair<FileInfo, InputStream> formData =
            fetchUploadFormFromRequest(request);
        try(InputStream inputStream = formData.getRight()) {
        FileInfo fileInfo = formData.getLeft();
        fileInfo.setFileOwner(userInfo.getUserCode());
        fileInfo.setCreator(userInfo.getUserCode());

        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(fileInfo.getLibraryId());
        if(libraryInfo==null){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.file_library_not_exist_cannot_upload"));
        }
        fileInfo.setTopUnit(libraryInfo.getTopUnit());
        checkUserUploadFilePower(libraryInfo, fileInfo, userInfo);

        String retMsg = "文件上传成功";
        // 检查文件名是否为敏感扩展名
        if (UploadDownloadUtils.hasSensitiveExtName(fileInfo.getFileName())) {
            fileInfo.setFileName(fileInfo.getFileName() + ".rn");
            retMsg = "文件上传成功,但是因为文件名敏感已被重命名为"
                + fileInfo.getFileName();
        }

        // If the same content was already stored, for example by another upload, the chunk body is
        // never read and the upload completes as a second pass.
        FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
        if (storeInfo != null && fileStore.checkFile((storeInfo))){
            // 如果文件已存在，则直接保存文件信息
            fileManager.saveFileInfo(fileInfo);
            fileManager.increaseFileStoreReference(storeInfo);
            return UploadDownloadUtils.makeRangeUploadCompleteJson(fileInfo.getFileMd5(),
                fileInfo.getFileSize(), fileInfo.getFileName(), fileInfo.getFileId(), retMsg);
        }

        // The temp name comes from MD5 and size, so successive chunks and checkFileRange all
        // address the same file.
        String tempFilePath = getTempFilePathInTempDirectory(fileInfo.getFileMd5(), fileInfo.getFileSize());

            // The returned size is compared with the declared size to decide whether the file is
            // complete.
            long uploadSize = UploadDownloadUtils.uploadRange(tempFilePath,
                inputStream, fileInfo.getFileMd5(), fileInfo.getFileSize(), request);

            // A log entry is written for every chunk request that reaches this point, not only for
            // the final one.
            OperationLogCenter.log(OperationLog.create().module("file").unit(formData.getLeft().getLibraryId())
                .topUnit(libraryInfo.getTopUnit())
                .loginIp(WebOptUtils.getRequestAddr(request))
                .user(userInfo.getUserCode())
                .method("upload").tag(formData.getLeft().getFileId())
                .content("上传文件：" + formData.getLeft().getFileName())
                .newObject(formData.getLeft()));

            // Still incomplete: the reply carries the bytes so far and a token of MD5 and size, so
            // MD5 m with size 1000 gives "m_1000".
            if (uploadSize != fileInfo.getFileSize()) {
                return UploadDownloadUtils.makeRangeUploadJson(uploadSize,
                    fileInfo.getFileMd5(), fileInfo.getFileMd5() + "_" + fileInfo.getFileSize());
            } else {
                // Runs only once all bytes are present: scan, save the record, store the content,
                // then record the store info.
                retMsg = checkSensitiveInfo(fileInfo, tempFilePath, retMsg);
                // 保存文件数据到数据库
                fileManager.saveFileInfo(fileInfo);
                // 保存到文件仓库
                storeInfo = fileStore.saveFile(fileInfo.getFileMd5(), tempFilePath, false);
                fileManager.saveFileStoreInfo(storeInfo);
                return UploadDownloadUtils.makeRangeUploadCompleteJson(fileInfo.getFileMd5(),
                    fileInfo.getFileSize(), fileInfo.getFileName(), fileInfo.getFileId(), retMsg);
            }
        }
    }



    @Operation(summary = "文件整体上传结构，适用于IE8" )
    @RequestMapping(value = "/whole", method = RequestMethod.POST)
    @ResponseBody
    public JSONObject uploadFile(HttpServletRequest request) throws IOException {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Set before fetchUploadFormFromRequest reads parameters, so names decode as UTF-8.
        request.setCharacterEncoding("utf8");
        LeftRightPair<FileInfo, InputStream> formData =
            fetchUploadFormFromRequest(request);
        // The temp directory must exist before the random path is written.
        FileSystemOpt.createDirect(SystemTempFileUtils.getTempDirectory());
        String tempFilePath = SystemTempFileUtils.getRandomTempFilePath();
        // Removes any leftover file at the random path so the write starts from empty.
        if (FileSystemOpt.existFile(tempFilePath)) {
            FileSystemOpt.deleteFile(tempFilePath);
        }

        FileInfo fileInfo = formData.getLeft();
        String retMsg = "文件上传成功";
        // 检查文件名是否为敏感扩展名
        if (UploadDownloadUtils.hasSensitiveExtName(fileInfo.getFileName())) {
            fileInfo.setFileName(fileInfo.getFileName() + ".rn");
            retMsg = "文件上传成功,但是因为文件名敏感已被重命名为"
                + fileInfo.getFileName();
        }

        try(InputStream uploadStream = formData.getRight()){
            FileIOOpt.writeInputStreamToFile(uploadStream, tempFilePath);
        }

        // The scan runs before the MD5 and size are computed, so for an SVG both describe the
        // script-stripped content.
        retMsg = checkSensitiveInfo(fileInfo, tempFilePath, retMsg);

        long fileSize = FileSystemOpt.fetchFileSize(tempFilePath);
        String fileMd5 = FileMD5Maker.makeFileMD5(new File(tempFilePath));
        fileInfo.setFileMd5(fileMd5);
        fileInfo.setFileSize(fileSize);
        fileInfo.setFileOwner(userInfo.getUserCode());
        fileInfo.setCreator(userInfo.getUserCode());

        FileLibraryInfo libraryInfo = fileManager.getFileLibraryInfoById(fileInfo.getLibraryId());
        if(libraryInfo==null){
            FileSystemOpt.deleteFile(tempFilePath);
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.file_library_not_exist_cannot_upload"));
        }
        fileInfo.setTopUnit(libraryInfo.getTopUnit());
        // The permission check can throw after the temp file exists, so the file is deleted before
        // the exception propagates.
        try {
            checkUserUploadFilePower(libraryInfo, fileInfo, userInfo);
        } catch (RuntimeException e) {
            FileSystemOpt.deleteFile(tempFilePath);
            throw e;
        }

        // The record is saved before the duplicate check, so both branches below persist it.
        fileManager.saveFileInfo(fileInfo);

        FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
        // Duplicate content: the temp copy is dropped and the existing store entry gains a
        // reference.
        if(storeInfo != null && fileStore.checkFile((storeInfo))){
            fileManager.increaseFileStoreReference(storeInfo);
            FileSystemOpt.deleteFile(tempFilePath);
            return UploadDownloadUtils.makeRangeUploadCompleteJson(fileInfo.getFileMd5(),
                fileInfo.getFileSize(), fileInfo.getFileName(), fileInfo.getFileId(), retMsg);
        }

        // Logged only when new content is stored, since the duplicate branch returns earlier.
        OperationLogCenter.log(OperationLog.create().module("file").unit(formData.getLeft().getLibraryId())
            .topUnit(libraryInfo.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .user(userInfo.getUserCode())
            .method("upload").tag(formData.getLeft().getFileId())
            .content("上传文件：" + formData.getLeft().getFileName())
            .newObject(formData.getLeft()));
        // 保存文件数据到文件库
        storeInfo =  fileStore.saveFile(fileInfo.getFileMd5(), tempFilePath, false);
        fileManager.saveFileStoreInfo(storeInfo);
        return UploadDownloadUtils.makeRangeUploadCompleteJson(fileInfo.getFileMd5(),
            fileInfo.getFileSize(), fileInfo.getFileName(), fileInfo.getFileId(), retMsg);
    }


    /**
     * Reads only query and form parameters. Alternative names are tried in order: fileMd5 then
     * token, name then fileName, size then fileSize. The size is -1 when absent. fileState is set
     * only when non-blank, and createTime is the current time.
     */
    private FileInfo fetchFileInfoFromRequest(HttpServletRequest request) {
        FileInfo fileInfo = new FileInfo();

        fileInfo.setFileId(request.getParameter("fileId"));
        fileInfo.setFileCatalog(request.getParameter("fileCatalog"));
        fileInfo.setFileMd5(WebOptUtils.getRequestFirstOneParameter(request, "fileMd5", "token"));
        fileInfo.setFileName(WebOptUtils.getRequestFirstOneParameter(request, "name", "fileName"));
        String fileUnit = request.getParameter("fileUnit");
        fileInfo.setFileUnit(fileUnit);
        fileInfo.setFileDesc(request.getParameter("fileDesc"));
        fileInfo.setLibraryId(request.getParameter("libraryId"));
        String fileState = request.getParameter("fileState");
        if (StringUtils.isNotBlank(fileState)) {
            fileInfo.setFileState(fileState);
        }
        Long fileSize = NumberBaseOpt.parseLong(WebOptUtils.getRequestFirstOneParameter(request,
            "size", "fileSize"), -1L);
        fileInfo.setFileSize(fileSize);
        fileInfo.setApplicationId(request.getParameter("applicationId"));
        fileInfo.setModuleId(request.getParameter("moduleId"));
        fileInfo.setOptTag(request.getParameter("optTag"));
        fileInfo.setFolderPath(request.getParameter("folderPath"));
        fileInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        return fileInfo;
    }

    /**
     * Walks the multipart file parts by their submitted filename. A part named "fileInfo" is
     * parsed as a JSON FileInfo and merged through copyNotNullProperty. Any other part is treated
     * as content, and a non-blank filename replaces fileName. With several content parts the last
     * one wins. The result is null when there is no content part.
     */
    private InputStream fetchISFromStandardResolver(HttpServletRequest request,
                                                                           FileInfo fileInfo)
            throws IOException {
        // 使用标准Servlet多部分解析器解析请求
        MultipartResolver resolver = new StandardServletMultipartResolver();
        MultipartHttpServletRequest multiRequest = resolver.resolveMultipart(request);
        // 名为fileInfo的部分为文件信息JSON，其余部分为文件内容
        Map<String, MultipartFile> map = multiRequest.getFileMap();
        InputStream fis = null;
        for (Map.Entry<String, MultipartFile> entry : map.entrySet()) {
            MultipartFile cMultipartFile = entry.getValue();
            Resource resource = cMultipartFile.getResource();
            String resourceName = resource.getFilename();
            if ("fileInfo".equals(resourceName)) {
                try(InputStream infoStream = cMultipartFile.getInputStream()) {
                    FileInfo info = JSON.parseObject(infoStream, FileInfo.class);
                    fileInfo.copyNotNullProperty(info);
                }
            } else {
                if(StringUtils.isNotBlank(resourceName)){
                    fileInfo.setFileName(resourceName);
                }
                // Only one content stream stays open, so an earlier one is closed before it is
                // replaced.
                if (fis != null) {
                    fis.close();
                }
                fis = cMultipartFile.getInputStream();
            }
        }

        return fis;
    }


    /**
     * A non-multipart body is the raw content, with all metadata taken from parameters. For
     * multipart, parameters are read first and the JSON part then fills in its non-null fields.
     * The caller owns the returned stream and must close it.
     */
    private LeftRightPair<FileInfo, InputStream> fetchUploadFormFromRequest(
            HttpServletRequest request) throws IOException {
        FileInfo fileInfo = fetchFileInfoFromRequest(request);
        boolean isMultipart = UploadDownloadUtils.isMultipartContent(request);
        if (!isMultipart) {
            return new LeftRightPair<>(fileInfo, request.getInputStream());
        }

        InputStream fis = fetchISFromStandardResolver(request, fileInfo);
        return new LeftRightPair<>(fileInfo, fis);
    }
}
