/*
 * Holds one static temp directory and builds file paths inside it by plain string concatenation.
 * The directory is seeded from the JVM property java.io.tmpdir when the class loads, and
 * setTempFileDirectory can replace it. Apart from the directory call in the setter, nothing here
 * creates files. checkTempFileSize reports how many bytes an existing file at a path already
 * holds.
 */
package net.evnerix.platform.file.utils;

import com.centit.support.algorithm.UuidOpt;
import com.centit.support.file.FileSystemOpt;

import java.io.File;

/**
 * 系统临时文件目录（由 ServiceBeanPostProcessor 按配置设置）及其中的临时文件路径
 */
public abstract class SystemTempFileUtils {

    private static String tempFileDirectory;

    static {
        setTempFileDirectory(System.getProperty("java.io.tmpdir"));
    }

    public static void setTempFileDirectory(String directory) {
        // Normalising the trailing separator lets every getter append a file name directly; for
        // example "/data/tmp" becomes "/data/tmp/" while "/data/tmp/" is kept as is.
        tempFileDirectory = directory.endsWith(File.separator) ? directory : directory + File.separator;
        FileSystemOpt.createDirect(tempFileDirectory);
    }

    public static String getTempDirectory() {
        return tempFileDirectory;
    }

    public static String getTempFilePath(String fileId) {
        return tempFileDirectory + fileId + ".tmp";
    }

    /** 断点续传的临时文件：以文件 MD5 和大小命名 */
    public static String getTempFilePath(String fileMd5, long size) {
        // For md5 abc and size 1024 the name is abc_1024.tmp, so the same content uploaded again
        // maps to the same partial file and can resume from its current length.
        return tempFileDirectory + fileMd5 + "_" + size + ".tmp";
    }

    public static String getRandomTempFilePath() {
        return getTempFilePath(UuidOpt.getUuidAsString32());
    }

    public static String getRandomTempFilePath(String extName) {
        return tempFileDirectory + UuidOpt.getUuidAsString32() + "." + extName;
    }

    /** 临时文件已有的大小，文件不存在时为 0 */
    public static long checkTempFileSize(String filePath) {
        File file = new File(filePath);
        // A directory at the path or a missing file both give 0, so the upload starts at offset 0.
        return file.isFile() ? file.length() : 0;
    }
}
