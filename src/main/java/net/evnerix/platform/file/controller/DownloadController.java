/*
 * Streams stored files to the browser: as a download by id, as an inline preview by id or by
 * folder and name, and as zip archives of a chosen set of files or of a whole folder tree.
 * Single-file requests go from FileInfo to FileStoreInfo (looked up by the file's MD5), then to a
 * FileStore stream, then to UploadDownloadUtils.downFileRange. Previews go through the static
 * viewFileInBrowser, which BrowseController also calls. Zips are built into a temp path keyed by
 * the file ids, or by the folder and the day, only when no file exists there yet. Each zip is
 * written to a random .tmp file and then atomically moved into place, so later requests reuse it.
 */
package net.evnerix.platform.file.controller;

import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.algorithm.ZipCompressor;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileType;
import com.centit.support.security.Md5Encoder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.file.utils.AbstractOfficeToPdf;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.file.utils.UploadDownloadUtils;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.JsonResultUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.tika.detect.AutoDetectReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @apiDefine downloadFileResponse
 * @apiSuccess (Http Response) Binary 返回文件流
 */

@Controller
@RequestMapping(value = "/file/download")
@Tag(name = "文件下载", description = "文件下载")
public class DownloadController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(DownloadController.class);

    @Autowired
    private FileManager fileManager;

    @Autowired
    protected FileStore fileStore;

    /**
     * 根据文件ID下载文件
     */
    @RequestMapping(value = "/file/{fileId}", method = RequestMethod.GET)
    @Operation( summary = "根据文件ID下载文件")
    public void downloadFile(@PathVariable("fileId") String fileId,
                             HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileInfo fileInfo = fileManager.getFileInfoById(fileId);
        if(fileInfo==null)
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));

        // The session user may be null here; the boolean from checkWebAccessFilePower is used in
        // this method only to decide whether a download log is written at the end, and only for a
        // logged-in user.
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        boolean writeLog = fileManager.checkWebAccessFilePower(userInfo, fileInfo);

        // Stored content is looked up by the file's MD5, not by its id.
        FileStoreInfo fileStoreInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
        if(fileStoreInfo != null){
            //以内部流的方式进行下载
            if (fileStoreInfo.getFileSize() == 0L) {
                // A zero-length file is answered with an empty stream without opening the store.
                UploadDownloadUtils.downloadFile(new ByteArrayInputStream(new byte[0]), fileInfo.getFileName(), response);
                return;
            }

            try(InputStream is = fileStore.loadFileStream(fileStoreInfo)) {

                // The caller's downloadType query parameter is passed through unchanged, with no
                // charset.
                UploadDownloadUtils.downFileRange(request, response, is, fileStoreInfo.getFileSize(),
                        fileInfo.getFileName(), request.getParameter("downloadType"), null);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Only an uncommitted response can be reset and replaced by a JSON error; once
                // bytes have been sent nothing more is written. The return also skips the download
                // log.
                if (!response.isCommitted()) {
                    response.reset();
                    JsonResultUtils.writeErrorMessageJson(e.getMessage(), response);
                }
                return;
            }
        } else {
            JsonResultUtils.writeHttpErrorMessage(404, getI18nMessage("error.404.file_not_found", request, "{fileInfo is null}"), response);
        }

        if(writeLog && null!=userInfo)
            fileManager.writeDownloadFileLog(fileInfo, userInfo, request);
    }

    /**
     * Picks which stored content to show inline, in this order: a freshly made PDF preview when
     * the file has no preview yet and its type can be converted; otherwise an existing preview
     * rendition; otherwise the original file. The display name follows the choice, e.g.
     * report.docx becomes report.pdf. Any exception in the flow ends in a JSON error message
     * instead of propagating.
     */
    public static void viewFileInBrowser(FileManager fileManager, FileStore fileStore,
                                         FileInfo fileInfo, HttpServletRequest request, HttpServletResponse response){
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        boolean writeLog = fileManager.checkWebAccessFilePower(userInfo, fileInfo);
        try {
            String fileName = fileInfo.getFileName();
            FileStoreInfo fileStoreInfo = null;
            if (StringUtils.isBlank(fileInfo.getPreviewFileMd5()) &&
                AbstractOfficeToPdf.canTransToPdf(fileInfo.getFileType()))
            {
                try {
                    fileStoreInfo = fileManager.makePreviewFile(fileInfo);
                    fileName = FileType.truncateFileExtName( fileInfo.getFileName() )+ ".pdf";
                }catch (IOException e){
                    // A failed conversion is only logged; fileStoreInfo stays null so the next
                    // steps fall back to an existing preview or to the original.
                    logger.error("makePreviewFile {} error:{}", fileInfo.getFileId(), e.getMessage(), e);
                }
            }

            // Uses an existing preview rendition, named with its previewType extension, e.g.
            // report.docx with previewType pdf becomes report.pdf.
            if(null == fileStoreInfo && StringUtils.isNotBlank(fileInfo.getPreviewFileMd5())) {
                fileStoreInfo = fileManager.getFileStoreInfoById(fileInfo.getPreviewFileMd5());
                fileName = FileType.truncateFileExtName( fileInfo.getFileName() )+ "." + fileInfo.getPreviewType();
            }

            if(fileStoreInfo == null) {
                // Last fallback: the original content under the original file name.
                fileStoreInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
            }

            if(fileStoreInfo == null ) {
                JsonResultUtils.writeHttpErrorMessage(404,
                    I18nSupport.getMessage("error.404.file_not_found", "{fileInfo is null}"), response);
                return;
            }

            if (fileStoreInfo.getFileSize() == 0L) {
                UploadDownloadUtils.downloadFile(new ByteArrayInputStream(new byte[0]), fileName, response);
                return;
            }

            //以内部流的方式进行下载
            String fileType = FileType.getFileExtName(fileName);
            // For txt and csv only (the extension is compared case-insensitively), a stream is
            // opened just so Tika's AutoDetectReader can detect the charset, then closed; the
            // transfer below opens a fresh stream because this one has been read.
            String charset = null;
            if (Strings.CI.equalsAny(fileType,"txt","csv")){
                try(InputStream is = fileStore.loadFileStream(fileStoreInfo);
                    AutoDetectReader reader = new AutoDetectReader(is)){
                    charset = reader.getCharset().name();
                }
            }

            // Passes "inline" as the download type, plus the detected charset, which is null for
            // every other type.
            try(InputStream is = fileStore.loadFileStream(fileStoreInfo)) {
                UploadDownloadUtils.downFileRange(request, response, is, fileStoreInfo.getFileSize(),
                    fileName, "inline", charset);
            }

            // The log is written only after the stream has been sent without an exception.
            if(writeLog && null!=userInfo)
                fileManager.writeDownloadFileLog(fileInfo, userInfo, request);

        } catch (Exception e) {
            JsonResultUtils.writeErrorMessageJson(e.getMessage(), response);
        }
    }


    /**
     * 根据文件ID预览文件
     */
    @RequestMapping(value = "/preview/{fileId}", method = RequestMethod.GET)
    @Operation( summary = "根据文件ID预览文件")
    public void previewFile(@PathVariable("fileId") String fileId, HttpServletRequest request, HttpServletResponse response) {
        //设置7天缓存
        response.setHeader("Cache-Control","public, max-age=604800");

        FileInfo fileInfo = fileManager.getFileInfoById(fileId);
        if(fileInfo==null)
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));
        viewFileInBrowser(fileManager, fileStore, fileInfo, request, response);
    }

    /**
     * 根据文件名预览文件的最新版本
     */
    @RequestMapping(value = "/preview/{folderId}/{fileName}", method = RequestMethod.GET)
    @Operation( summary = "根据文件名预览文件的最新版本")
    public void previewLastVersionFileByName(@PathVariable("folderId") String folderId,
                                 @PathVariable("fileName") String fileName,
                                 HttpServletRequest request, HttpServletResponse response) {

        //设置7天缓存
        response.setHeader("Cache-Control","public, max-age=604800");
        // Resolves the latest version by a single folder id and a file name, unlike
        // BrowseController, which takes a library code and a folder path.
        FileInfo fileInfo = fileManager.getLastVersionFileByName(folderId, fileName);
        if(fileInfo==null)
            throw new ObjectException(404, I18nSupport.getMessage("error.604.file_info_not_found"));

        viewFileInBrowser(fileManager, fileStore, fileInfo, request, response);
    }


    /**
     * 批量下载文件
     *   支持Http Range 功能,断点下载，多点下载。
     *    fileIds 为多个文件的id
     *    下载文件结果为文件流
     */
    @RequestMapping(value = "/batch", method = RequestMethod.GET)
    @Operation( summary = "批量下载文件，返回压缩文件")
    public void batchDownloadFile(String[] fileIds, String fileName,
            HttpServletRequest request, HttpServletResponse response) throws IOException {

        if (fileIds == null || fileIds.length == 0) {
            JsonResultUtils.writeErrorMessageJson(701,
                getI18nMessage("error.701.field_is_blank", request, "fileIds"), response);
            return;
        }

        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);

        // singleNotZip defaults to false, so even a single id is zipped unless the caller asks
        // otherwise.
        boolean singleNotZip = BooleanBaseOpt.castObjectToBoolean(
            request.getParameter("singleNotZip"), false);

        if(fileIds.length==1 && singleNotZip){
            FileInfo fileInfo = fileManager.getFileInfoById(fileIds[0]);
            if (fileInfo == null) {
                JsonResultUtils.writeHttpErrorMessage(404,
                    getI18nMessage("error.404.file_not_found", request, "{fileInfo is null}"), response);
                return;
            }
            boolean writeLog = fileManager.checkWebAccessFilePower(userInfo, fileInfo);

            FileStoreInfo fileStoreInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
            if (fileStoreInfo == null) {
                JsonResultUtils.writeHttpErrorMessage(404,
                    getI18nMessage("error.404.file_not_found", request, "{fileStoreInfo is null}"), response);
                return;
            }

            long fileSize = fileStoreInfo.getFileSize();
            // In this branch the stored name replaces the fileName request parameter; that
            // parameter is used only for the zip.
            fileName = fileInfo.getFileName();
            try(InputStream is = fileStore.loadFileStream(fileStoreInfo)) {
                UploadDownloadUtils.downFileRange(request, response, is, fileSize, fileName, request.getParameter("downloadType"), null);
            }

            if(writeLog )
                fileManager.writeDownloadFileLog(fileInfo, userInfo, request);
        }else {
            StringBuilder fileIdSb = new StringBuilder();
            // Sorting before hashing makes the cache key independent of id order: ids {b, a} and
            // {a, b} both concatenate to "ab" and give the same MD5, so the same temp zip is
            // reused.
            Arrays.sort(fileIds, String::compareTo);
            for (String fid : fileIds) {
                FileInfo fileInfo = fileManager.getFileInfoById(fid);
                // Access is checked for every id on each request, even when a cached zip is then
                // reused; the boolean result is not used here.
                fileManager.checkWebAccessFilePower(userInfo, fileInfo);
                fileIdSb.append(fid);
            }
            String fileId = Md5Encoder.encode(fileIdSb.toString());
            String tempFilePath = SystemTempFileUtils.getTempFilePath(fileId, 1024L);
            File file = new File(tempFilePath);
            // The zip is built only when no file exists yet at this path; an existing one is
            // served as it is.
            if (!file.exists()) {
                compressFiles(tempFilePath, fileIds);
            }
            // Here fileName is the request parameter as given and may be null.
            long fileSize = file.length();
            try(InputStream is = Files.newInputStream(file.toPath()) ) {
                UploadDownloadUtils.downFileRange(
                    request, response, is,
                    fileSize, fileName, request.getParameter("downloadType"), null);
            }
        }
    }

    /**
     * 下载文件夹中所有的文件，返回压缩文件
     */
    @RequestMapping(value = "/folder/{folderId}", method = RequestMethod.GET)
    @Operation( summary = "下载文件夹中所有的文件，返回压缩文件")
    public void downloadFolderAsZip(
            @PathVariable("folderId") String folderId,
            String fileName,
            HttpServletRequest request, HttpServletResponse response) throws IOException {

        // A folder id that matches nothing is answered with the 701 field_is_blank error, not a
        // 404.
        FileFolderInfo folderInfo = fileManager.getFileFolderInfoById(folderId);
        if (folderInfo == null) {
            JsonResultUtils.writeErrorMessageJson(701,
                getI18nMessage("error.701.field_is_blank", request, "folderId"), response);
            return;
        }

        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Requires read ("R") access on the folder itself; the files and subfolders inside are not
        // checked one by one in this path.
        if (!fileManager.checkWebAccessFolderPower(userInfo, folderInfo, "R")) {
            JsonResultUtils.writeErrorMessageJson(403, I18nSupport.getMessage("error.403.file_download_folder_denied"), response);
            return;
        }

        if (StringUtils.isBlank(fileName)) {
            fileName = folderInfo.getFolderName() + ".zip";
        }

        //临时压缩文件按日期区分，文件夹内容更新后次日重新生成
        String tempFilePath = SystemTempFileUtils.getTempFilePath(folderInfo.getFolderId(), Integer.parseInt(DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyMMdd")));
        File file = new File(tempFilePath);
        // Only the first request of the day for this folder builds the zip; later requests that
        // day stream the same file.
        if (!file.exists()) {
            compressFolderFiles(tempFilePath, folderInfo);
        }
        long fileSize = file.length();
        try(InputStream is = Files.newInputStream(file.toPath()) ) {
            UploadDownloadUtils.downFileRange(request, response, is, fileSize, fileName, request.getParameter("downloadType"), null);
        }
    }

    /**
     * Adds one file to the zip under basedir and keeps its name unique within the group tracked by
     * fileNames. Slots 0..len-1 hold names already added; the name is counted case-insensitively
     * against them and then stored at slot len. E.g. a third a.txt gets n = 2 and is written as
     * a.txt(2- followed by four random characters and a closing bracket. A file with no store
     * record is skipped, and its slot stays null and matches nothing later. Any failure is logged
     * and rethrown as an ObjectException, which aborts the whole archive.
     */
    private void compressFile(FileInfo fileInfo, ZipArchiveOutputStream out,
                               String basedir, String[] fileNames, int len) {
        FileStoreInfo storeInfo = fileManager.getFileStoreInfoById(fileInfo.getFileMd5());
        if (storeInfo != null) {
            try(InputStream fis = fileStore.loadFileStream(storeInfo)) {
                String fileName = fileInfo.getFileName();
                int n = 0;
                for (int j=0; j < len; j++) {
                    if (Strings.CI.equalsAny(fileName, fileNames[j])) {
                        n++;
                    }
                }

                // Stores the original name, before any suffix, so later duplicates are counted
                // against it.
                fileNames[len] = fileName;
                if (n>0)
                    fileName = fileName + "(" + n + "-" + UuidOpt.randomString(4) + ")"; //同名文件加序号和随机码
                ZipCompressor.compressFile(fis, fileName, out, basedir);

            } catch (Exception e) {
                logger.error(I18nSupport.getMessage("error.500.file_compress_error"), e);
                throw new ObjectException(e);
            }
        }
    }

    /**
     * Walks the folder tree depth first: this folder's files go under basedir, and each subfolder
     * recurses with basedir extended by its name and a slash, e.g. "" for the root, then "A/",
     * then "A/B/". Each folder gets a fresh fileNames array, so equal names in different folders
     * keep their names.
     */
    private void compressFolder(FileFolderInfo folderInfo, ZipArchiveOutputStream out,
                                String basedir) {
        //得到文件夹下的文件
        List<FileInfo> files = fileManager.listFilesByFolderId(folderInfo.getFolderId());
        if(files != null && !files.isEmpty()){
            String[] fileNames = new String[files.size() + 1];
            int len = 0;
            for (FileInfo fileInfo : files) {
                compressFile(fileInfo, out, basedir, fileNames, len);
                len++;
            }

        }
        //如果下有子文件夹，同样处理
        List<FileFolderInfo> folders = fileManager.listSubFoldersByFolderId(folderInfo.getFolderId());
        if(folders != null && !folders.isEmpty()){
            for (FileFolderInfo folder : folders) {
                compressFolder(folder, out, basedir + folder.getFolderName() + "/"); //递归
            }
        }
    }

    //将文件压缩
    private void compressFolderFiles(String zipFilePathName, FileFolderInfo folderInfo) {
        // Writes the archive to a sibling temp file with a random suffix and only then moves it
        // atomically over the final path, so a half-written zip never appears there and concurrent
        // builders do not share a temp file.
        File tempZipFile = new File(zipFilePathName + "." + UuidOpt.randomString(8) + ".tmp");
        try {//将压缩文件写入临时目录
            File zipFile = new File(zipFilePathName);
            try(FileOutputStream fileOutputStream = new FileOutputStream(tempZipFile);
                ZipArchiveOutputStream out = ZipCompressor.convertToZipOutputStream(fileOutputStream)){
                String basedir = ""; //压缩包内的根目录
                compressFolder(folderInfo, out, basedir);
            }
            // The try-with-resources closes the zip streams before this move, so the archive is
            // complete when it reaches the final path.
            Files.move(tempZipFile.toPath(), zipFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new ObjectException(e);
        } finally {
            // Removes the temp file after a failure; after a successful move it no longer exists
            // and the delete has no effect.
            tempZipFile.delete();
        }
    }

    /**
     * Uses the same temp-file-then-atomic-move scheme as compressFolderFiles, for a flat list of
     * ids in the order given. Ids with no FileInfo are skipped without taking a name slot, and all
     * files share one name group, so duplicates anywhere in the list get a suffix.
     */
    private void compressFiles(String zipFilePathName, String[] fileIds) {
        File tempZipFile = new File(zipFilePathName + "." + UuidOpt.randomString(8) + ".tmp");
        try {//将压缩文件写入临时目录
            File zipFile = new File(zipFilePathName);
            try(FileOutputStream fileOutputStream = new FileOutputStream(tempZipFile);
                ZipArchiveOutputStream out = ZipCompressor.convertToZipOutputStream(fileOutputStream)){
                String basedir = ""; //压缩包内的根目录
                String[] fileNames = new String[fileIds.length + 1];
                int len = 0;
                for(String fileId:fileIds) {
                    FileInfo fileInfo = fileManager.getFileInfoById(fileId);
                    if(fileInfo!=null) {
                        compressFile(fileInfo, out, basedir, fileNames, len);
                        len++;
                    }
                }
            }
            Files.move(tempZipFile.toPath(), zipFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new ObjectException(e);
        } finally {
            tempZipFile.delete();
        }
    }
}
