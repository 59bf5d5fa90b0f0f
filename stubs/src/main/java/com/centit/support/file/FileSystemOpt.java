/*
 * Stand-in for com.centit.support.file.FileSystemOpt (outside library, not served by any registry).
 */
package com.centit.support.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.util.FileSystemUtils;

public abstract class FileSystemOpt {

    public static void createDirect(String dirPath) {
        new File(dirPath).mkdirs();
    }

    public static void deleteDirect(String dirPath) {
        FileSystemUtils.deleteRecursively(new File(dirPath));
    }

    public static boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    public static boolean existFile(String filePath) {
        return new File(filePath).isFile();
    }

    public static long fetchFileSize(String filePath) {
        File file = new File(filePath);
        return file.isFile() ? file.length() : -1;
    }

    public static void fileCopy(String sourFilePath, String destFilePath) throws IOException {
        Files.copy(Paths.get(sourFilePath), Paths.get(destFilePath), StandardCopyOption.REPLACE_EXISTING);
    }
}
