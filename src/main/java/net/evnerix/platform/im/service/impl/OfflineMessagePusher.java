package net.evnerix.platform.im.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.sdk.service.push20160801.AsyncClient;
import com.aliyun.sdk.service.push20160801.DefaultAsyncClientBuilder;
import com.aliyun.sdk.service.push20160801.models.PushTask;
import com.aliyun.sdk.service.push20160801.models.PushV2Request;
import com.aliyun.sdk.service.push20160801.models.PushV2Response;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.security.SecurityOptUtils;

import darabonba.core.client.ClientOverrideConfiguration;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.ResponseMapData;
import net.evnerix.platform.framework.notification.MessageSender;
import net.evnerix.platform.framework.notification.NoticeMessage;
import net.evnerix.platform.im.dao.MsgPushDeviceDao;
import net.evnerix.platform.im.po.ImMessage;
import net.evnerix.platform.im.po.MsgPushDevice;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 离线消息推送
 * 用阿里云的APP单推功能
 */
@Service
public class OfflineMessagePusher implements MessageSender {
    private static final DateTimeFormatter UTC_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /**
     * The semaphore is static, so the limit is shared by every instance. At most 50 sendMessage
     * calls push at once. Each call takes one permit, however many devices it covers.
     */
    private static final Semaphore semaphore = new Semaphore(50);
    private StaticCredentialProvider credentialProvider = null;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private MsgPushDeviceDao msgPushDeviceDao;

    /**
     * A push counts as successful only with HTTP 200 and a body whose requestId and messageId are
     * both non-blank. A null response, status or body counts as failure.
     */
    private boolean isPushSuccessful(PushV2Response pushResponse) {
        if (pushResponse == null) {
            return false;
        }

        if (pushResponse.getStatusCode() != null && pushResponse.getStatusCode() == 200) {
            if (pushResponse.getBody() == null) {
                return false;
            }

            // 在Java SDK中，返回结构是 PushV2Response.Body {requestId, messageId}
            String requestId = pushResponse.getBody().getRequestId();
            String messageId = pushResponse.getBody().getMessageId();

            return StringUtils.isNotBlank(requestId) && StringUtils.isNotBlank(messageId);
        }

        return false;
    }

    @Override
    public ResponseData sendMessage(String sender, String receiver, NoticeMessage message) {
        ResponseMapData result = new ResponseMapData();
        // When push is disabled the call returns a result with only a message set, and no
        // exception is thrown.
        if(!applicationProperties.getMsgPushConfig().isEnable()) {
            result.setMessage("推送功能未启用，无法发送离线信息！");
            return result;
        }
        // 三天以前的设备记录作废
        List<MsgPushDevice> userDevices = msgPushDeviceDao.listUserActivityDevice(receiver,
            DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(), -3));
        // With no active devices the call returns before any client is created.
        if(userDevices == null || userDevices.isEmpty()) {
            result.setMessage("用户没有对应的设备！");
            return result;
        }
        // One accepted device is enough for success. Code 500 is set only when every device push
        // fails.
        boolean success = false;
        boolean acquired = false;
        // A new client is built for each call and closed by try-with-resources.
        try(AsyncClient client = createClient()){
            semaphore.acquire();
            acquired = true;
            for(MsgPushDevice device: userDevices) {
                PushV2Request request = buildPushV2Request(sender, receiver, device, message);
                CompletableFuture<PushV2Response> pushFuture = client.pushV2(request);
                // get() blocks on each device, so devices are pushed one after another and not in
                // parallel.
                PushV2Response response = pushFuture.exceptionally(ex -> null).get();
                if (isPushSuccessful(response)) {
                    success = true;
                }
            }
            if(!success) {
                result.setCode(500);
                result.setMessage("消息推送失败");
            }
        } catch (ExecutionException | InterruptedException e) {
            // Interruption is rethrown as ObjectException carrying the localized message.
            throw new ObjectException(I18nSupport.getMessage("error.500.push_message_failed", e.getMessage()));
        } finally {
            if (acquired) {
                semaphore.release();
            }
        }
        return result;
    }


    private PushV2Request buildPushV2Request(String sender, String receiver, MsgPushDevice device,
                                             NoticeMessage message) {
        // The fixed keys below are put after the caller's extras, so they replace any entries with
        // the same name.
        JSONObject extraParams = ImMessage.buildExtraParams(message.getExtraParams());
        extraParams.put("sender", sender);
        extraParams.put("receiver", receiver);
        extraParams.put("topUnit" , message.getTopUnit());
        extraParams.put("moduleId" , message.getModuleId());
        extraParams.put("optMethod" , message.getOptMethod());
        extraParams.put("applicationId"  , message.getApplicationId());
        extraParams.put("optTag" , message.getOptTag());

        // 8小时过期
        Date expireTime = new Date(System.currentTimeMillis() + 8 * 60 * 60 * 1000L);

        // The expire time is now plus 28,800,000 ms (8 h). It is formatted by UTC_FORMAT as UTC to
        // whole seconds with a literal Z.
        PushTask.Builder taskBuilder = PushTask.builder()
            .message(PushTask.Message.builder()
                .title(message.getMsgSubject())
                .body(message.getMsgContent()).build())
            .target(PushTask.Target.builder()
                .type("DEVICE")
                .value(device.getDeviceId())
                .build())
            .options(PushTask.Options.builder()
                .expireTime(UTC_FORMAT.format(expireTime.toInstant()))
                .useChannels("HUAWEI,XIAOMI,VIVO,OPPO,HONOR,MEIZU")
                .build())
            .notification(PushTask.Notification.builder()
                .title(message.getMsgSubject())
                .body(message.getMsgContent())
                .android(PushTask.Android.builder()
                    .extParameters(extraParams.toJSONString(new JSONWriter.Feature[0]))
                    .badgeActivity(applicationProperties.getMsgPushConfig().getAndroidActivity())
                    .options(PushTask.AndroidOptions.builder()
                        .xiaomi(PushTask.Xiaomi.builder()
                            .channel(applicationProperties.getMsgPushConfig().getXiaomiChannel())
                            .build()
                        )
                        .huawei(PushTask.Huawei.builder()
                            .category("WORK")
                            .build())
                        .honor(PushTask.Honor.builder()
                            .importance(3)
                            .build())
                        .vivo(PushTask.Vivo.builder()
                            .category("TODO")
                            .build())
                        .oppo(PushTask.Oppo.builder()
                            .category("TODO")
                            .notifyLevel(2L)
                            .privateMsgTemplateId(applicationProperties.getMsgPushConfig().getOppoMsgTemplate())
                            .privateTitleParameters(JSON.toJSONString(Collections.singletonMap("title", message.getMsgSubject())))
                            .privateContentParameters(JSON.toJSONString(Collections.singletonMap("content", message.getMsgContent())))
                            .build())
                        .meizu(PushTask.Meizu.builder()
                            .noticeMsgType(1)
                            .build())
                        .build())
                    .build())
                .build());

        // The request's appKey comes from the push config's appId.
        return PushV2Request.builder()
            .appKey(applicationProperties.getMsgPushConfig().getAppId())
            .pushTask(taskBuilder.build())
            .build();
    }

    private AsyncClient createClient() {
        // The credential provider is built once per instance from the decoded key and secret, then
        // reused. Later config changes to the key or secret are not picked up. Region and endpoint
        // are read again on every call.
        if(credentialProvider == null) {
            credentialProvider = StaticCredentialProvider.create(Credential.builder()
                .accessKeyId(SecurityOptUtils.decodeSecurityString(applicationProperties.getMsgPushConfig().getAccessKey()))
                .accessKeySecret(SecurityOptUtils.decodeSecurityString(applicationProperties.getMsgPushConfig().getAccessSecret()))
                .build());
        }
        return AsyncClient.builder()
            // Region ID
            .region(applicationProperties.getMsgPushConfig().getRegion())
            // 凭证来自推送配置
            .credentialsProvider(credentialProvider)
            .overrideConfiguration(
                // Endpoint
                ClientOverrideConfiguration.create()
                    .setEndpointOverride(applicationProperties.getMsgPushConfig().getEndpoint())
            ).build();
    }

}
