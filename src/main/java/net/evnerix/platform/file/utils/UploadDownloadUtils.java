/*
 * Supports resumable uploads and ranged downloads over servlet requests. An upload writes each
 * chunk into a temp file at the offset taken from Content-Range, or appends it after what is
 * already there. The caller reports progress to the client with the makeRange*Json builders, whose
 * signal is continue, secondpass or complete. A download parses the Range header with the same
 * pattern, answers 206 or 416, writes content headers through writeHeaders, and copies only the
 * requested bytes. fetchInputStreamFromRequest supplies the upload stream from either a multipart
 * file part or the raw body.
 */
package net.evnerix.platform.file.utils;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.file.FileType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 断点续传上传和支持 HTTP Range 的下载
 * <p>续传应答：signal 为 continue 时从 start 处续传，为 secondpass 时文件已存在可以秒传，为 complete 时上传完成</p>
 */
public abstract class UploadDownloadUtils {

    /**
     * Compared with the extension returned by FileType.getFileExtName; Set.contains does no case
     * folding, so the match is exact on that returned string.
     */
    private static final Set<String> SENSITIVE_EXT_NAMES = Set.of("exe", "com", "bat", "cmd", "sh", "ps1",
        "vbs", "js", "jar", "msi", "dll", "jsp", "php", "asp", "aspx", "htm", "html");

    /**
     * Accepts forms such as "bytes=0-499", "bytes 100-" or "bytes=-500"; group 1 is the first
     * byte, group 2 the last, and either may be empty. find() is used, so a trailing "/size" in a
     * Content-Range value is ignored.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes\\s*=?\\s*(\\d*)-(\\d*)");

    public static boolean hasSensitiveExtName(String fileName) {
        return SENSITIVE_EXT_NAMES.contains(FileType.getFileExtName(fileName));
    }

    public static boolean isMultipartContent(HttpServletRequest request) {
        // getContentType may be null; startsWithIgnoreCase then returns false, so a request
        // without a content type is treated as a raw body.
        return StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
    }

    public static JSONObject makeRangeCheckJson(long uploadedSize, String fileMd5, boolean complete) {
        JSONObject json = new JSONObject();
        // start carries the byte offset the client should send next; makeRangeUploadCompleteJson
        // overwrites the signal with complete.
        json.put("signal", complete ? "secondpass" : "continue");
        json.put("start", uploadedSize);
        json.put("fileMd5", fileMd5);
        return json;
    }

    public static JSONObject makeRangeUploadJson(long uploadedSize, String fileMd5, String token) {
        JSONObject json = makeRangeCheckJson(uploadedSize, fileMd5, false);
        json.put("token", token);
        return json;
    }

    public static JSONObject makeRangeUploadCompleteJson(String fileMd5, Long fileSize, String fileName,
                                                         String fileId, String message) {
        // Passing fileSize as the uploaded size makes start equal the full length, and the signal
        // set here is replaced on the next line.
        JSONObject json = makeRangeCheckJson(fileSize, fileMd5, true);
        json.put("signal", "complete");
        json.put("fileSize", fileSize);
        json.put("fileName", fileName);
        json.put("fileId", fileId);
        json.put("message", message);
        json.put("success", true);
        return json;
    }

    /**
     * 把一段内容写入临时文件，位置取请求头 Content-Range（bytes start-end/size），没有时接在已上传的内容之后；
     * 返回临时文件的大小
     */
    public static long uploadRange(String tempFilePath, InputStream is, String fileMd5, Long fileSize,
                                   HttpServletRequest request) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(tempFilePath, "rw")) {
            // Without a start value from Content-Range, writing appends at the current end of the
            // temp file.
            long start = file.length();
            Matcher range = RANGE_PATTERN.matcher(StringUtils.defaultString(request.getHeader("Content-Range")));
            // A blank group 1 covers suffix forms such as "bytes -500". A missing header becomes
            // an empty string through defaultString, so find() fails and the append position is
            // kept.
            if (range.find() && StringUtils.isNotBlank(range.group(1))) {
                start = Long.parseLong(range.group(1));
            }
            // 续传只能从已上传的位置或之前开始，否则中间会缺一段
            if (start > file.length()) {
                throw new ObjectException(611, "文件" + fileMd5 + "续传位置" + start + "超过已上传的大小" + file.length());
            }
            // Seeking back before the current length overwrites stored bytes; for example, with a
            // 1000-byte file and Content-Range start 800, bytes from 800 onward are rewritten.
            file.seek(start);
            byte[] buffer = new byte[65536];
            long end = start;
            // fileSize is unboxed here, so it must not be null. The loop stops at end of stream or
            // once fileSize bytes are reached; with fileSize 1000 and start 900, a 64 KiB read is
            // cut to 100 bytes and nothing more is written.
            for (int n = is.read(buffer); n > 0 && end < fileSize; n = is.read(buffer)) {
                int len = (int) Math.min(n, fileSize - end);
                file.write(buffer, 0, len);
                end += len;
            }
            // The length of the whole temp file is returned, not the size of this chunk, so the
            // caller can compare it with fileSize to tell whether the upload is finished.
            return file.length();
        }
    }

    /**
     * 下载或在浏览器中打开（downloadType 为 inline）；支持请求头 Range 的断点下载
     */
    public static void downFileRange(HttpServletRequest request, HttpServletResponse response, InputStream is,
                                     long fileSize, String fileName, String downloadType, String charset)
        throws IOException {
        long start = 0;
        // Without a Range header the whole file, bytes 0 to fileSize-1, is sent with the default
        // status.
        long end = fileSize - 1;
        Matcher range = RANGE_PATTERN.matcher(StringUtils.defaultString(request.getHeader("Range")));
        if (range.find()) {
            if (StringUtils.isBlank(range.group(1))) {
                // Suffix form: "bytes=-500" on a 2000-byte file gives start 1500 and end 1999; a
                // suffix larger than the file is clamped to start 0.
                start = Math.max(0, fileSize - Long.parseLong(range.group(2)));
            } else {
                start = Long.parseLong(range.group(1));
                if (StringUtils.isNotBlank(range.group(2))) {
                    // An end beyond the file is clamped, so "bytes=0-99999" on a 2000-byte file
                    // yields 0-1999.
                    end = Math.min(end, Long.parseLong(range.group(2)));
                }
            }
            if (start > end) {
                response.setHeader("Content-Range", "bytes */" + fileSize);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileSize);
        }
        // Any value other than exactly "inline" is sent as an attachment.
        writeHeaders(response, fileName, "inline".equals(downloadType) ? "inline" : "attachment", charset);
        response.setHeader("Accept-Ranges", "bytes");
        response.setContentLengthLong(end - start + 1);
        // skipNBytes throws EOFException if the stream is shorter than start, so the stream must
        // begin at the file's first byte.
        is.skipNBytes(start);
        OutputStream out = response.getOutputStream();
        byte[] buffer = new byte[65536];
        // Each read is capped at the bytes still owed, so no more than the declared Content-Length
        // is written; an early end of stream ends the loop.
        for (long left = end - start + 1; left > 0; ) {
            int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
        out.flush();
    }

    public static void downloadFile(InputStream is, String fileName, HttpServletResponse response) throws IOException {
        writeHeaders(response, fileName, "attachment", null);
        // No Range handling and no Content-Length here; the whole stream is copied as it comes.
        is.transferTo(response.getOutputStream());
        response.getOutputStream().flush();
    }

    public static void downloadFile(InputStream is, String fileName, HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        // The request argument is not used; this overload only delegates.
        downloadFile(is, fileName, response);
    }

    /**
     * 请求中上传的文件：multipart 请求为第一个文件部分（左边为文件名），否则为请求体（左边为 null）
     */
    public static LeftRightPair<String, InputStream> fetchInputStreamFromRequest(HttpServletRequest request)
        throws IOException, ServletException {
        if (isMultipartContent(request)) {
            // getParts needs multipart parsing configured for the servlet. The first part with a
            // submitted file name is returned, and plain form fields, which have no file name, are
            // skipped.
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    return new LeftRightPair<>(part.getSubmittedFileName(), part.getInputStream());
                }
            }
        }
        // A multipart request with no file part also falls through to the raw body stream.
        return new LeftRightPair<>(null, request.getInputStream());
    }

    private static void writeHeaders(HttpServletResponse response, String fileName, String disposition, String charset) {
        // The MIME type is guessed from the file name's extension through the JDK's table, with
        // application/octet-stream when it is unknown.
        String contentType = StringUtils.defaultIfBlank(URLConnection.guessContentTypeFromName(fileName),
            "application/octet-stream");
        response.setContentType(charset == null ? contentType : contentType + ";charset=" + charset);
        // The name is percent-encoded as UTF-8 for filename*. URLEncoder writes spaces as "+", so
        // they are turned into %20; for example "a b.pdf" becomes "a%20b.pdf".
        response.setHeader("Content-Disposition", disposition + "; filename*=UTF-8''"
            + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
