/*
 * Storage of file content described by FileStoreInfo records: saving from a stream with an MD5 or
 * from a path with a deleteFile flag, checking presence by MD5 or by record, and loading, getting
 * or deleting by record.
 */
package net.evnerix.platform.file.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.evnerix.platform.file.po.FileStoreInfo;

public interface FileStore {
    public FileStoreInfo saveFile(String fileMd5,  InputStream inputStream) throws IOException;

    public FileStoreInfo saveFile(String fileMd5, String fileStorePath, boolean deleteFile) throws IOException;

    public FileStoreInfo saveFile(String fileStorePath, boolean deleteFile) throws IOException;

    public boolean checkFile(String fileMd5);

    public boolean checkFile(FileStoreInfo fileStoreInfo);

    public InputStream loadFileStream(FileStoreInfo fileStoreInfo) throws IOException;

    public File getFile(FileStoreInfo fileStoreInfo);

    public boolean deleteFile(FileStoreInfo fileStoreInfo);
}
