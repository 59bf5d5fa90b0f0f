/*
 * Keeps a file's name, size, content and optional file-info properties in one map, which can be
 * stored as node data or wrapped again with mapDataToFile. Content may be a byte array or an
 * InputStream. getFileInputStream returns a fresh stream for bytes and the stored stream
 * otherwise. File-info setters merge their properties into the same map.
 */
package net.evnerix.platform.dde.model;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.file.po.FileInfo;

/**
 * 流程中的文件数据：fileName、fileSize、fileContent（字节或输入流）和文件信息放在一个 Map 中，
 * 作为节点数据存放，也可以从这样的 Map 还原
 */
public class FileDataSet {
    public static final String FILE_NAME = "fileName";
    public static final String FILE_SIZE = "fileSize";
    public static final String FILE_CONTENT = "fileContent";

    /**
     * Holds the three standard keys and any merged file-info keys side by side.
     */
    private final Map<String, Object> data = new HashMap<>();

    public FileDataSet() {
    }

    public FileDataSet(String fileName, long fileSize, InputStream inputStream) {
        data.put(FILE_NAME, fileName);
        data.put(FILE_SIZE, fileSize);
        data.put(FILE_CONTENT, inputStream);
    }

    public FileDataSet(String fileName, int fileSize, ByteArrayOutputStream outputStream) {
        // Takes the buffer's bytes at construction time, so later writes to the output stream are
        // not seen.
        this(fileName, (long) fileSize, new ByteArrayInputStream(outputStream.toByteArray()));
    }

    public static FileDataSet mapDataToFile(Map<String, Object> map) {
        FileDataSet fileDataSet = new FileDataSet();
        // The given map's entries are copied in, so later changes to that map are not seen.
        fileDataSet.data.putAll(map);
        return fileDataSet;
    }

    public void setFileInfo(JSONObject fileInfo) {
        // Keys equal to fileName, fileSize or fileContent overwrite those entries.
        data.putAll(fileInfo);
    }

    public void setFileInfo(FileInfo fileInfo) {
        // Converts the FileInfo to JSON properties first. A property named like a standard key
        // overwrites it.
        data.putAll(JSONObject.from(fileInfo));
    }

    public void setFileData(InputStream inputStream) {
        data.put(FILE_CONTENT, inputStream);
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getFileName() {
        // Null when no name is stored.
        return StringBaseOpt.castObjectToString(data.get(FILE_NAME));
    }

    /** fileContent 为字节数组时每次返回新的输入流 */
    public InputStream getFileInputStream() {
        Object content = data.get(FILE_CONTENT);
        if (content instanceof byte[] bytes) {
            return new ByteArrayInputStream(bytes);
        }
        // A stored stream is returned as the same instance each time and can be read only once.
        // Any other content type gives null.
        return content instanceof InputStream inputStream ? inputStream : null;
    }
}
