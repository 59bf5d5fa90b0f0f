/*
 * Stand-in for the Aliyun machine translation SDK response (com.aliyun.sdk.service.alimt20190107.models):
 * only the members TranslateColumnImpl calls.
 */
package com.aliyun.sdk.service.alimt20190107.models;

import java.util.Map;

public class TranslateGeneralResponse {

    private final Body body;

    public TranslateGeneralResponse(Body body) {
        this.body = body;
    }

    public Body getBody() {
        return body;
    }

    public record Body(Data data) {
        public Data getData() {
            return data;
        }
    }

    public record Data(String translated) {
        public Map<String, Object> toMap() {
            return Map.of("Translated", translated);
        }
    }
}
