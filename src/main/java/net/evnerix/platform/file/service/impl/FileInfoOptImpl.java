/*
 * Spring service that stores, reads, deletes and grants access to files for a tenant. Each
 * FileInfo row holds the file's metadata and points by MD5 to a FileStoreInfo record, which
 * fileStore turns into a stream or a File. Each read looks up the metadata first, compares its
 * topUnit with the caller's, then loads the store record and its content. Writing runs the other
 * way: temp file, MD5, fileStore.saveFile, merge the store record, then fileManager.saveFileInfo.
 * The class-level @Transactional wraps each public method in a transaction.
 */
package net.evnerix.platform.file.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileMD5Maker;
import com.centit.support.file.FileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.evnerix.platform.file.dao.FileDownloadAuthDao;
import net.evnerix.platform.file.dao.FileInfoDao;
import net.evnerix.platform.file.dao.FileStoreInfoDao;
import net.evnerix.platform.file.po.FileDownloadAuth;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.file.service.FileInfoOpt;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.file.utils.AbstractOfficeToPdf;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.certification.SecurityMetadata;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件信息操作实现类
 * 提供文件的保存、删除、加载、授权等相关业务操作
 * 支持文件内容的存取、预览文件生成、访问权限控制
 * @see FileInfoOpt
 */
@Service("fileInfoOpt")
@Transactional
public class FileInfoOptImpl implements FileInfoOpt {

    private static final Logger logger = LoggerFactory.getLogger(FileInfoOptImpl.class);

    /**
     * Metadata lookups by file id; every public method starts here.
     */
    @Autowired
    private FileInfoDao fileInfoDao;

    /**
     * Store records are fetched by an MD5 taken from FileInfo, either fileMd5 or previewFileMd5.
     */
    @Autowired
    private FileStoreInfoDao fileStoreInfoDao;

    @Autowired
    private FileStore fileStore;

    @Autowired
    private FileDownloadAuthDao fileDownloadAuthDao;

    @Autowired
    private FileManager fileManager;

    /**
     * Returns null if the metadata or the store record is missing or the read fails, and throws
     * code 614 on a tenant mismatch. The result is the FileInfo fields plus "fileContent" holding
     * the open content stream.
     */
    @Override
    public JSONObject loadFileContent(String topUnit, String fileId) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        // StringUtils.equals is null-safe, so a null topUnit matches only a file whose topUnit is
        // also null.
        if(!StringUtils.equals(topUnit, fileInfo.getTopUnit())){
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本租户文件, 读取文件信息失败");
        }
        FileStoreInfo fileStoreInfo = fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        if(fileStoreInfo==null)
            return null;
        try {
            JSONObject jsonObject = JSONObject.from(fileInfo);
            jsonObject.put("fileContent", fileStore.loadFileStream(fileStoreInfo));
            return jsonObject;
        } catch (IOException e) {
            logger.error("loadFileInfo {} error:{}", fileId, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Picks content in this order: a preview made now, a stored preview, then the original.
     * Example: report.docx that can be converted and has no previewFileMd5 gets a preview from
     * fileManager and is returned named report.pdf.
     */
    @Override
    public JSONObject loadPreviewFileContent(String topUnit, String fileId) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        if(!StringUtils.equals(topUnit, fileInfo.getTopUnit())){
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本租户文件, 读取文件信息失败");
        }
        FileStoreInfo fileStoreInfo = null;
        //如果是office类文档则判断是否有pdf预览，如果没有则制作
        if(AbstractOfficeToPdf.canTransToPdf(fileInfo.getFileType())){
            // A preview is made only when none is recorded; an IOException is logged and the
            // lookups below continue.
            if(StringUtils.isBlank(fileInfo.getPreviewFileMd5())){
                try {
                    fileStoreInfo = fileManager.makePreviewFile(fileInfo);
                    fileInfo.setFileName(FileType.truncateFileExtName(fileInfo.getFileName()) + ".pdf");
                } catch (IOException e) {
                    logger.error("makePreviewFile {} error:{}", fileId, e.getMessage(), e);
                }
            }
        }

        //加载预览文件
        if(fileStoreInfo == null && StringUtils.isNotBlank(fileInfo.getPreviewFileMd5())){
            fileStoreInfo = fileStoreInfoDao.getObjectById(fileInfo.getPreviewFileMd5());
            if(fileStoreInfo != null)
                fileInfo.setFileName(FileType.truncateFileExtName(fileInfo.getFileName()) + "." + fileInfo.getPreviewType());
        }

        //加载原文件
        if(fileStoreInfo == null){
            fileStoreInfo = fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        }

        if(fileStoreInfo==null)
            return null;
        try {
            JSONObject jsonObject = JSONObject.from(fileInfo);
            jsonObject.put("fileContent", fileStore.loadFileStream(fileStoreInfo));
            return jsonObject;
        } catch (IOException e) {
            logger.error("loadFileInfo {} error:{}", fileId, e.getMessage(), e);
        }
        return null;
    }

    /**
     * 存储文件内容
     * 将输入流内容保存到临时文件，计算MD5并存储到文件存储系统
     * @param fileInfo 文件信息对象
     * @param is 文件输入流
     * @throws IOException IO异常
     */
    private void storeFileContent(FileInfo fileInfo, InputStream is) throws IOException {
        // The temp path is derived from the file id, so fileId must be set before this call.
        String filePath = SystemTempFileUtils.getTempFilePath(fileInfo.getFileId());
        FileIOOpt.writeInputStreamToFile(is, filePath);

        // The MD5 of the written bytes becomes the store key, so two uploads with identical
        // content get the same fileMd5.
        String fileMd5 = FileMD5Maker.makeFileMD5(new File(filePath));
        fileInfo.setFileMd5(fileMd5);
        FileStoreInfo fileStoreInfo = fileStore.saveFile(fileMd5, filePath, false);
        fileStoreInfoDao.mergeFileStoreInfo(fileStoreInfo);
    }

    @Override
    public String saveFile( FileInfo fileInfo, InputStream is) throws IOException {

        // Content is stored first because this sets fileMd5 on fileInfo, which saveFileInfo then
        // persists.
        storeFileContent(fileInfo, is);

        fileManager.saveFileInfo( fileInfo);

        return fileInfo.getFileId();
    }

    @Override
    public void deleteFile(String libraryId, String fileId) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return;
        }
        if(StringUtils.equalsAny(libraryId, fileInfo.getLibraryId(), fileInfo.getApplicationId())){
            fileManager.deleteFile(fileId);
        } else {
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本库文件, 删除失败");
        }
    }

    @Override
    public InputStream loadFileStream(String topUnit, String fileId) throws IOException {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        if(!StringUtils.equals(topUnit, fileInfo.getTopUnit())){
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本租户文件, 读取文件流失败");
        }
        FileStoreInfo fileStoreInfo = fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        if(fileStoreInfo==null)
            return null;
        return fileStore.loadFileStream(fileStoreInfo);
    }

    /**
     * Returns the store's File handle for the content, after the same tenant check as the other
     * readers.
     */
    public File loadFile(String topUnit, String fileId) throws IOException {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return null;
        }
        if(!StringUtils.equals(topUnit, fileInfo.getTopUnit())){
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本租户文件, 读取文件句柄失败");
        }
        FileStoreInfo fileStoreInfo = fileStoreInfoDao.getObjectById(fileInfo.getFileMd5());
        if(fileStoreInfo==null)
            return null;
        return fileStore.getFile(fileStoreInfo);
    }

    @Override
    public void authFileAccess(String fileId, String userCode, String author, String autoDesc) {
        FileInfo fileInfo = fileInfoDao.getObjectById(fileId);
        if (fileInfo == null) {
            return;
        }
        if(StringUtils.equals(userCode, fileInfo.getFileOwner())){
            return;
        }
        // Membership is checked against the file's own tenant, not one passed by the caller.
        if(!SecurityMetadata.isTenantUser(fileInfo.getTopUnit(), userCode)){
            throw new ObjectException(614, "文件ID:"+ fileId +" 非本租户文件, 授权失败");
        }
        FileDownloadAuth auth = new FileDownloadAuth();
        auth.setFileId(fileId);
        auth.setUserCode(userCode);
        auth.setAuthTime(DatetimeOpt.currentUtilDate());
        auth.setAuthor(author);
        auth.setAuthDesc(autoDesc);
        // The grant time is the current server time, and the row is merged rather than always
        // inserted.
        fileDownloadAuthDao.mergeObject(auth);
    }

}
