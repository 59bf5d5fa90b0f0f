/*
 * Stand-in for the Aliyun machine translation SDK request (com.aliyun.sdk.service.alimt20190107.models):
 * only the members TranslateColumnImpl calls.
 */
package com.aliyun.sdk.service.alimt20190107.models;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TranslateGeneralRequest {
    @JSONField(name = "FormatType")
    private String formatType;
    @JSONField(name = "SourceLanguage")
    private String sourceLanguage;
    @JSONField(name = "TargetLanguage")
    private String targetLanguage;
    @JSONField(name = "SourceText")
    private String sourceText;
    @JSONField(name = "Scene")
    private String scene;
}
