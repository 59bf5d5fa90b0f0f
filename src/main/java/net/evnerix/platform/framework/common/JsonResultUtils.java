/*
 * Writes results straight into a servlet response as JSON. The message helpers wrap text in a
 * ResponseSingleData, fastjson2 serialises it, and the text goes out through the response writer
 * with a UTF-8 JSON content type.
 */
package net.evnerix.platform.framework.common;

import com.alibaba.fastjson2.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * 直接向 HttpServletResponse 写 json 格式的返回信息
 */
public abstract class JsonResultUtils {

    public static void writeOriginalObject(Object data, HttpServletResponse response) {
        writeJson(JSON.toJSONString(data), response);
    }

    public static void writeMessageJson(String message, HttpServletResponse response) {
        writeOriginalObject(ResponseData.makeSuccessResponse(message), response);
    }

    public static void writeErrorMessageJson(String message, HttpServletResponse response) {
        writeErrorMessageJson(500, message, response);
    }

    public static void writeErrorMessageJson(int code, String message, HttpServletResponse response) {
        writeOriginalObject(ResponseData.makeErrorMessage(code, message), response);
    }

    /**
     * 设置 http 状态码，并以 json 格式写出错误信息
     */
    public static void writeHttpErrorMessage(int httpCode, String message, HttpServletResponse response) {
        // The status is set before anything is written, because a committed response ignores later
        // status changes; the same value becomes the body's code.
        response.setStatus(httpCode);
        writeErrorMessageJson(httpCode, message, response);
    }

    private static void writeJson(String json, HttpServletResponse response) {
        // The content type is set before getWriter so that the writer encodes in UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(json);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the public methods declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
