/*
 * Stand-in for com.centit.support.common.ObjectException (outside library, not served by any
 * registry): an unchecked exception carrying an error code and optional data, written from its
 * callers only.
 */
package com.centit.support.common;

import com.alibaba.fastjson2.JSONObject;

public class ObjectException extends RuntimeException {

    public static final int UNKNOWN_EXCEPTION = 500;

    private final int exceptionCode;
    private Object objectData;

    public ObjectException(String message) {
        this(UNKNOWN_EXCEPTION, message);
    }

    public ObjectException(String message, Throwable cause) {
        this(UNKNOWN_EXCEPTION, message, cause);
    }

    public ObjectException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.exceptionCode = cause instanceof ObjectException oe ? oe.getExceptionCode() : UNKNOWN_EXCEPTION;
    }

    public ObjectException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public ObjectException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    public ObjectException(Object objectData, int exceptionCode, Throwable cause) {
        this(exceptionCode, cause.getMessage(), cause);
        this.objectData = objectData;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public Object getObjectData() {
        return objectData;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        json.put("code", exceptionCode);
        json.put("message", getMessage());
        if (objectData != null) {
            json.put("data", objectData);
        }
        return json.toJSONString();
    }

    /** The message of the exception together with those of its causes. */
    public static String extortExceptionMessage(Throwable ex) {
        StringBuilder sb = new StringBuilder(String.valueOf(ex.getMessage()));
        Throwable cause = ex.getCause();
        while (cause != null && cause != ex) {
            sb.append("\r\n").append(cause.getMessage());
            ex = cause;
            cause = cause.getCause();
        }
        return sb.toString();
    }

    /** The message of the innermost cause. */
    public static String extortExceptionOriginMessage(Throwable ex) {
        Throwable origin = ex;
        while (origin.getCause() != null && origin.getCause() != origin) {
            origin = origin.getCause();
        }
        return origin.getMessage();
    }
}
