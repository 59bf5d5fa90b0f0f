/*
 * Operations on files addressed by a file id: loading content, preview content, a stream or a
 * File, deleting, and checking access, each with an access token; saveFile stores a stream for a
 * FileInfo and returns a String.
 */
package net.evnerix.platform.file.service;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.evnerix.platform.file.po.FileInfo;

public interface FileInfoOpt {
    public JSONObject loadFileContent(String fileId, String accessToken);

    public JSONObject loadPreviewFileContent(String fileId, String accessToken);

    public String saveFile(FileInfo fileInfo, InputStream inputStream) throws IOException;

    public void deleteFile(String fileId, String accessToken);

    public InputStream loadFileStream(String fileId, String accessToken) throws IOException;

    public File loadFile(String fileId, String accessToken) throws IOException;

    public void authFileAccess(String fileObjectId, String objectType, String fileAccessAction, String accessToken);
}
