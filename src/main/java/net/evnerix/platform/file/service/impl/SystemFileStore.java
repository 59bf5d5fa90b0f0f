/*
 * Keeps files on the local disk under a root directory fixed at construction, addressing each file
 * by its MD5. matchFileStoreUrl turns an MD5 into a relative path spread over three one-character
 * directory levels, and calcFilePath resolves such relative paths against the root. Each save,
 * check, load and delete goes through these two helpers. Saves record the relative path in
 * FileStoreInfo, and later calls rebuild the absolute path from that record. Two saves with the
 * same MD5 therefore land on the same file.
 */
package net.evnerix.platform.file.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileIOOpt;
import com.centit.support.file.FileMD5Maker;
import com.centit.support.file.FileSystemOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.file.po.FileStoreInfo;
import net.evnerix.platform.file.service.FileStore;
import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;

public class SystemFileStore implements FileStore {
    /**
     * Always ends with a slash or backslash, so relative store paths can be appended by plain
     * concatenation.
     */
    private final String  fileRoot;

    public SystemFileStore(ApplicationProperties applicationProperties) {
        // A blank configured directory falls back to a "files" folder under the application home.
        // Otherwise a trailing separator is added only when one is missing, and either a slash or
        // a backslash counts as present.
        String tempFileRoot = applicationProperties.getApp().getFileDir();
        if(StringUtils.isBlank(tempFileRoot)){
            tempFileRoot = applicationProperties.getApp().getHome() +
                    File.separatorChar + "files" + File.separatorChar;
        }else{
            if( !(tempFileRoot.endsWith("/") || tempFileRoot.endsWith("\\"))){
                tempFileRoot =  tempFileRoot + File.separatorChar;
            }
        }
        fileRoot = tempFileRoot;
    }

    private String calcFilePath(String fileStoreUrl){
        // A path starting with "/" or having a colon after its first character, such as a Windows
        // drive path, is taken as absolute and returned unchanged. Anything else, including a path
        // with a leading colon, is resolved under fileRoot.
        if(!fileStoreUrl.startsWith("/") && fileStoreUrl.indexOf(':')<=0 ) {
            return fileRoot + fileStoreUrl;
        }else {
            return fileStoreUrl;
        }
    }

    private String matchFileStoreUrl(String fileMd5){
        // The MD5 must have at least three characters. For "9f3a…" the result is 9/f/3/9f3a….dat,
        // using the platform separator.
        String pathname =
            String.valueOf(fileMd5.charAt(0)) + File.separatorChar+
            fileMd5.charAt(1) + File.separatorChar +
            fileMd5.charAt(2);
        // The directory is created as a side effect, so even a checkFile lookup by MD5 builds the
        // three-level directory.
        FileSystemOpt.createDirect(fileRoot + File.separatorChar + pathname);
        return pathname + File.separatorChar + fileMd5 + ".dat";
    }

    public FileStoreInfo saveFile(String fileMd5, InputStream is) throws IOException {
        String fileStoreUrl = matchFileStoreUrl(fileMd5);
        String filePath = calcFilePath(fileStoreUrl);
        FileSystemOpt.createDirect(new File(filePath).getParent());
        FileIOOpt.writeInputStreamToFile(is, filePath);
        FileStoreInfo fileInfo = new FileStoreInfo();
        fileInfo.setFileMd5(fileMd5);
        fileInfo.setFileStorePath(fileStoreUrl);
        // The size is read back from disk after writing, which is the value
        // checkFile(FileStoreInfo) later compares against.
        fileInfo.setFileSize(FileSystemOpt.fetchFileSize(filePath));
        fileInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        return fileInfo;
    }
    @Override
    public FileStoreInfo saveFile(String fileMd5, String sourFilePath, boolean keepSourceFile) throws IOException {
        String fileStoreUrl = matchFileStoreUrl(fileMd5);
        String filePath = calcFilePath(fileStoreUrl);
        FileSystemOpt.createDirect(new File(filePath).getParent());
        // When keepSourceFile is true the source is copied and left in place. When it is false the
        // source is moved, and REPLACE_EXISTING overwrites a file already stored under the same
        // MD5 instead of failing.
        if(keepSourceFile) {
            FileSystemOpt.fileCopy(sourFilePath, filePath);
        } else {
            Files.move(Paths.get(sourFilePath),
                Paths.get(filePath),
                StandardCopyOption.REPLACE_EXISTING);
        }
        FileStoreInfo fileInfo = new FileStoreInfo();
        fileInfo.setFileMd5(fileMd5);
        fileInfo.setFileStorePath(fileStoreUrl);
        fileInfo.setFileSize(FileSystemOpt.fetchFileSize(filePath));
        fileInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        return fileInfo;
    }

    @Override
    public FileStoreInfo saveFile(String sourFilePath, boolean keepSourceFile) throws IOException {
        // The MD5 is computed from the source contents here, so callers of this overload need not
        // supply it.
        String fileMd5 = FileMD5Maker.makeFileMD5(new File(sourFilePath));
        return saveFile(fileMd5, sourFilePath, keepSourceFile);
    }

    public boolean checkFile(String fileMd5) {
        String fileStoreUrl = matchFileStoreUrl(fileMd5);
        return FileSystemOpt.existFile(calcFilePath(fileStoreUrl));
    }

    @Override
    public boolean checkFile(FileStoreInfo fileStoreInfo) {
        // Integrity is judged only by comparing the recorded size with the current size on disk;
        // the contents are not rehashed.
        return fileStoreInfo.getFileSize() ==
            FileSystemOpt.fetchFileSize( calcFilePath(fileStoreInfo.getFileStorePath()));
    }

    @Override
    public InputStream loadFileStream(FileStoreInfo fileStoreInfo) throws IOException {
        String filePath = calcFilePath(fileStoreInfo.getFileStorePath());
        // A missing file is reported as an ObjectException with key error.604, carrying the
        // resolved path. The returned stream is open, and closing it is left to the caller.
        if (FileSystemOpt.existFile(filePath)) {
            return new FileInputStream(filePath);
        } else {
            throw new ObjectException(I18nSupport.getMessage("error.604.file_store_not_found",filePath));
        }
    }

    @Override
    public File getFile(FileStoreInfo fileStoreInfo) {
        String filePath = calcFilePath(fileStoreInfo.getFileStorePath());
        if (FileSystemOpt.existFile(filePath)) {
            return new File(filePath);
        } else {
            throw new ObjectException(I18nSupport.getMessage("error.604.file_store_not_found",filePath));
        }
    }

    @Override
    public boolean deleteFile(FileStoreInfo fileStoreInfo) {
        // A null info returns false without touching the disk; otherwise the result is whatever
        // FileSystemOpt.deleteFile reports.
        if(fileStoreInfo==null ){
            return false;
        }
        return FileSystemOpt.deleteFile( calcFilePath(fileStoreInfo.getFileStorePath()));
    }
}
