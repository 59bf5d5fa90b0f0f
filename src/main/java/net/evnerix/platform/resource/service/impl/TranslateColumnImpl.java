/*
 * Turns a Chinese label into an English column name and property name using the Alibaba Cloud
 * machine translation service. translateLabel calls translate, which builds a client with
 * createClient, sends the text from zh to en, waits for the reply and keeps the first alternative.
 * translateLabel then turns spaces into underscores and upper-cases the result. The credential
 * provider is built once from the configured key pair and kept in a field, while a new client is
 * built and closed for each translation.
 */
package net.evnerix.platform.resource.service.impl;

import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.sdk.service.alimt20190107.AsyncClient;
import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralRequest;
import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralResponse;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.FieldType;
import com.centit.support.security.SecurityOptUtils;

import darabonba.core.client.ClientOverrideConfiguration;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.resource.service.TranslateColumn;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TranslateColumnImpl implements TranslateColumn {

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Created lazily on the first createClient call and reused afterwards; the region and endpoint
     * are still read from the properties on every call.
     */
    private StaticCredentialProvider credentialProvider = null;

    /**
     * 使用AK&SK初始化账号Client
     *
     * @return Client
     */
    private AsyncClient createClient() {
        if(credentialProvider==null) {
            // The configured access key and secret pass through
            // SecurityOptUtils.decodeSecurityString before use, so the properties hold them in
            // that encoded form.
            credentialProvider = StaticCredentialProvider.create(Credential.builder()
                .accessKeyId(SecurityOptUtils.decodeSecurityString(
                    applicationProperties.getAliyunMtService().getAccessKey()))
                .accessKeySecret(SecurityOptUtils.decodeSecurityString(
                    applicationProperties.getAliyunMtService().getAccessSecret()))
                .build());
        }

        return AsyncClient.builder()
            .region(applicationProperties.getAliyunMtService().getRegion())  // Region ID
            .credentialsProvider(credentialProvider)
            .overrideConfiguration(
                ClientOverrideConfiguration.create()
                    .setEndpointOverride(applicationProperties.getAliyunMtService().getEndpoint())
            )
            .build();
    }

    private String translate(String labelName) {
        // Blank input returns null without contacting the service, and translateLabel treats that
        // as no translation.
        if(StringUtils.isBlank(labelName)){
            return null;
        }
        // Text longer than 64 characters is cut to its first 64 before being sent, so only that
        // prefix is translated.
        if(labelName.length()>64){
            labelName = labelName.substring(0, 64);
        }
        // try-with-resources closes the client built for this call once the reply has been read or
        // an error is thrown.
        try (AsyncClient client = createClient()) {

            // Parameter settings for API request
            TranslateGeneralRequest translateGeneralRequest = TranslateGeneralRequest.builder()
                .formatType("text")
                .sourceLanguage("zh")
                .targetLanguage("en")
                .sourceText(labelName)
                .scene("general")
                .build();

            // Asynchronously get the return value of the API request
            CompletableFuture<TranslateGeneralResponse> response = client.translateGeneral(translateGeneralRequest);
            // Synchronously get the return value of the API request
            TranslateGeneralResponse respond = response.get();
            // The translated text is read from the "Translated" key of the response body's data
            // map.
            String englishName = StringBaseOpt.castObjectToString(respond.getBody().getData().toMap().get("Translated"));
            int nPos = englishName.indexOf(';');
            // Only the part before the first semicolon is kept: "apply id;application id" becomes
            // "apply id". A semicolon at index 0 fails the > 0 test, so in that case the text is
            // kept whole.
            if(nPos>0){
                englishName = englishName.substring(0, nPos);
            }
            return englishName;

        } catch (Exception e) {
            // Any failure, including an interrupted or failed future, is rethrown as
            // ObjectException with the translate-failed message and the cause attached.
            throw new ObjectException(I18nSupport.getMessage("error.704.aliyun_translate_failed"), e);
        }
    }

    @Override
    public LeftRightPair<String, String> translateLabel(String labelName) {
        String english = translate(labelName);
        // With no translation, the original label is used as both the column name and the property
        // name.
        if(StringUtils.isBlank(english)){
            return LeftRightPair.of(labelName, labelName);
        }
        if(english.contains(" ")){
            // Each single space becomes an underscore, so two adjacent spaces give two
            // underscores.
            english = english.replaceAll(" ", "_");
        }

        // Locale.ROOT keeps upper-casing the same whatever the default locale is, so "apply id"
        // ends as APPLY_ID.
        String columnName = english.toUpperCase(Locale.ROOT); //like APPLY_ID
        // The left value is the column name, and the right is the property name that
        // FieldType.mapPropName derives from it.
        return LeftRightPair.of(columnName,FieldType.mapPropName(columnName));
    }
}
