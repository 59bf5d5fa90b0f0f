/*
 * Base of the uniform response body with code, message and data. Every static factory builds a
 * ResponseSingleData, with code 0 and message OK for success and 500 as the default error code.
 * ResponseMapData is the subclass for several named values.
 */
package net.evnerix.platform.framework.common;

/**
 * 接口返回的统一格式：code 为 0 表示成功，message 为说明，data 为返回的数据
 */
public abstract class ResponseData {

    public static final int RESULT_OK = 0;

    public static final ResponseData successResponse = makeSuccessResponse();

    protected int code;
    protected String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Subclasses decide the shape of data: one object or a name-value map.
     */
    public abstract Object getData();

    public static ResponseSingleData makeSuccessResponse() {
        return new ResponseSingleData(RESULT_OK, "OK");
    }

    public static ResponseSingleData makeSuccessResponse(String message) {
        return new ResponseSingleData(RESULT_OK, message);
    }

    public static ResponseSingleData makeErrorMessage(String message) {
        return new ResponseSingleData(500, message);
    }

    public static ResponseSingleData makeErrorMessage(int code, String message) {
        return new ResponseSingleData(code, message);
    }

    public static ResponseSingleData makeErrorMessageWithData(Object data, int code, String message) {
        ResponseSingleData responseData = new ResponseSingleData(code, message);
        responseData.setData(data);
        return responseData;
    }

    /**
     * Success with a payload: code 0, message OK, and data set to the argument, which may be null.
     */
    public static ResponseSingleData makeResponseData(Object data) {
        ResponseSingleData responseData = new ResponseSingleData(RESULT_OK, "OK");
        responseData.setData(data);
        return responseData;
    }
}
