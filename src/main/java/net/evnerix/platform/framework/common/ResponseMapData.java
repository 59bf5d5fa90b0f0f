/*
 * Response whose data is a mutable name-value map, created empty with code 0 and message OK;
 * callers add entries through getData().
 */
package net.evnerix.platform.framework.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 以名值对返回多个数据的 ResponseData
 */
public class ResponseMapData extends ResponseData {

    private final Map<String, Object> data = new HashMap<>();

    public ResponseMapData() {
        this.code = RESULT_OK;
        this.message = "OK";
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }
}
