/*
 * Carries an API call's outcome. createExceptionResult derives the error flag from a response
 * code. Accessors expose the raw object or just its data part.
 */
package net.evnerix.platform.dde.model;

import net.evnerix.platform.framework.common.ResponseData;

/**
 * 接口执行结果：resultObject 是写回调用方的对象，resultType 为 0 表示成功
 */
public class DataOptResult {

    /**
     * Zero on an instance made with the default constructor, so such a result counts as a success.
     */
    private int resultType;
    private Object resultObject;

    public static DataOptResult createExceptionResult(ResponseData responseData) {
        DataOptResult result = new DataOptResult();
        // A response with the OK code still yields type 0, so hasErrors is false for it.
        result.resultType = responseData.getCode() == ResponseData.RESULT_OK ? 0 : 1;
        result.resultObject = responseData;
        return result;
    }

    public int getResultType() {
        return resultType;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public boolean hasErrors() {
        return resultType != 0;
    }

    /** 结果中的数据部分 */
    public Object getResultData() {
        // Unwraps a ResponseData to its data. Any other object is returned as it is.
        return resultObject instanceof ResponseData responseData ? responseData.getData() : resultObject;
    }

    /** 错误结果只由 createExceptionResult 产生，其结果对象就是错误响应 */
    public ResponseData makeErrorResponse() {
        // Throws ClassCastException if setResultObject has replaced the response with another
        // type.
        return (ResponseData) resultObject;
    }
}
