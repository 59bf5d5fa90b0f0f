/*
 * Response carrying one data object; the no-argument constructor gives code 0 and message OK, and
 * data stays null until setData is called.
 */
package net.evnerix.platform.framework.common;

/**
 * 返回一个数据对象的 ResponseData
 */
public class ResponseSingleData extends ResponseData {

    private Object data;

    public ResponseSingleData() {
        this(RESULT_OK, "OK");
    }

    public ResponseSingleData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
