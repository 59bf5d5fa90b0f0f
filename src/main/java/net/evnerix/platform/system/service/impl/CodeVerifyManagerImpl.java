/*
 * Issues and checks one-time verification codes, sent by SMS through the Aliyun SMS async client
 * or by SMTP email. sendVerifyCode picks a target phone number or email address from the request's
 * verify type and channel, and enforces the session or account rule for that type. It then
 * generates a six-digit numeric code and hands it to a channel sender, which stores it through
 * VerifyCodeDao keyed by that phone number or address. checkVerifyCode later looks up the stored
 * code by the same key and checks both the code and its send time. Send failures come back as
 * ResponseData error codes, while rule violations are thrown as ObjectException with code 611.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSON;
import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.sdk.service.dysmsapi20170525.AsyncClient;
import com.aliyun.sdk.service.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.sdk.service.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.sdk.service.dysmsapi20170525.models.SendSmsResponseBody;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.image.CaptchaImageUtil;
import com.centit.support.security.SecurityOptUtils;

import darabonba.core.client.ClientOverrideConfiguration;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.notification.EmailMessageSender;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.VerifyCodeDao;
import net.evnerix.platform.system.dto.UserInfoDto;
import net.evnerix.platform.system.dto.VerifyCodeDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.VerifyCode;
import net.evnerix.platform.system.service.CodeVerifyManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.util.concurrent.CompletableFuture;

@Service
@Transactional
public class CodeVerifyManagerImpl implements CodeVerifyManager {

    /**
     * Logs under the fixed name codeVerifyManager instead of the class name, so logging
     * configuration must target that name.
     */
    private static final Logger log = LoggerFactory.getLogger("codeVerifyManager");

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private VerifyCodeDao verifyCodeDao;

    @Autowired
    private UserInfoDao userInfoDao;

    /**
     * Built lazily on the first SMS send from the decoded access key and secret, then reused, so
     * later changes to those two settings are not picked up.
     */
    private StaticCredentialProvider credentialProvider = null;

    /**
     * Builds a new client on every call, which the caller must close. Region and endpoint are read
     * from configuration each time, while credentials come from the cached provider.
     */
    private AsyncClient createAliyunSmsClient() {
        if (credentialProvider == null) {
            credentialProvider = StaticCredentialProvider.create(Credential.builder()
                .accessKeyId(SecurityOptUtils.decodeSecurityString(
                    applicationProperties.getAliyunSmsService().getAccessKey()))
                .accessKeySecret(SecurityOptUtils.decodeSecurityString(
                    applicationProperties.getAliyunSmsService().getAccessSecret()))
                .build());
        }

        return AsyncClient.builder()
            .region(applicationProperties.getAliyunSmsService().getRegion())
            .credentialsProvider(credentialProvider)
            .overrideConfiguration(ClientOverrideConfiguration.create()
                .setEndpointOverride(applicationProperties.getAliyunSmsService().getEndpoint()))
            .build();
    }

    /**
     * Returns "OK" only when the provider answers with code OK. It returns a fixed text when the
     * response body is null, and the provider's message for any other code. The code is saved only
     * on success. Any exception is logged and rethrown as ObjectException.
     */
    private String sendSmsCode(String mobile, String code, String signName, String templateCode) throws Exception {
        VerifyCode verifyCode = new VerifyCode();
        verifyCode.setVerifyId(mobile);
        verifyCode.setRandCode(code);
        // The template parameter is a JSON object with a single code key, for example
        // {"code":"482913"}, and the same string is stored as the send parameters.
        verifyCode.setSendParams(JSON.toJSONString(CollectionsOpt.createHashMap("code", code)));

        // Try-with-resources closes the per-call client even when the request fails or returns
        // early.
        try (AsyncClient client = createAliyunSmsClient()) {
            SendSmsRequest sendSmsRequest = SendSmsRequest.builder()
                .signName(signName)
                .templateCode(templateCode)
                .phoneNumbers(mobile)
                .templateParam(verifyCode.getSendParams())
                .build();
            CompletableFuture<SendSmsResponse> future = client.sendSms(sendSmsRequest);
            // Blocking on the future makes the send synchronous. An interrupt or execution failure
            // lands in the catch below.
            SendSmsResponse response = future.get();
            SendSmsResponseBody result = response.getBody();
            if (result == null) {
                log.error("阿里云短信发送失败，返回体为空。mobile={}, signName={}, templateCode={}, endpoint={}, region={}",
                    maskMobile(mobile), signName, templateCode,
                    applicationProperties.getAliyunSmsService().getEndpoint(),
                    applicationProperties.getAliyunSmsService().getRegion());
                return "阿里云短信发送失败，返回体为空";
            }
            // Case-sensitive comparison: only the exact string OK counts as success, and a null
            // code counts as failure.
            if (!Strings.CS.equals(result.getCode(), "OK")) {
                log.error("阿里云短信发送失败。mobile={}, signName={}, templateCode={}, code={}, message={}, requestId={}, bizId={}",
                    maskMobile(mobile), signName, templateCode,
                    result.getCode(), result.getMessage(), result.getRequestId(), result.getBizId());
                return result.getMessage();
            }
            // The send time is stamped only after the provider accepted the message, so the
            // ten-minute check window starts from a confirmed send.
            verifyCode.setSendTime(DatetimeOpt.currentUtilDate());
            verifyCodeDao.saveVerifyCode(verifyCode);
            return "OK";
        } catch (Exception e) {
            // Only flags are logged for the access key and secret (configured or still a
            // placeholder), never their values.
            log.error("调用阿里云短信接口异常。mobile={}, signName={}, templateCode={}, endpoint={}, region={}, " +
                    "accessKeyConfigured={}, accessSecretConfigured={}, accessSecretUnresolved={}",
                maskMobile(mobile), signName, templateCode,
                applicationProperties.getAliyunSmsService().getEndpoint(),
                applicationProperties.getAliyunSmsService().getRegion(),
                hasConfiguredValue(applicationProperties.getAliyunSmsService().getAccessKey()),
                hasConfiguredValue(applicationProperties.getAliyunSmsService().getAccessSecret()),
                isUnresolvedPlaceholder(applicationProperties.getAliyunSmsService().getAccessSecret()),
                e);
            // sendRegisterSmsCode and sendConfirmationSmsCode catch this and turn it into error
            // 700 carrying the localized message.
            throw new ObjectException(I18nSupport.getMessage("error.704.sms_send_fail"), e);
        }
    }

    private String maskMobile(String mobile) {
        // Numbers of seven characters or fewer, including null (length 0), are fully hidden. An
        // 11-digit 12345678901 becomes 123****8901.
        if (StringUtils.length(mobile) <= 7) {
            return "****";
        }
        return StringUtils.left(mobile, 3) + "****" + StringUtils.right(mobile, 4);
    }

    /**
     * False for null, blank or an unresolved placeholder. For example "${SMS_KEY}" gives false and
     * "abc" gives true.
     */
    private boolean hasConfiguredValue(String value) {
        return StringUtils.isNotBlank(value) && !isUnresolvedPlaceholder(value);
    }

    /**
     * Detects a property that was never substituted, such as "${x}". Null gives false because both
     * checks return false on null.
     */
    private boolean isUnresolvedPlaceholder(String value) {
        return Strings.CS.startsWith(value, "${") && Strings.CS.endsWith(value, "}");
    }

    /**
     * Every caller in this class passes length 6 with numberOnly true, so issued codes are six
     * digits.
     */
    private String createVerifyCode(int length, boolean numberOnly) {
        if (numberOnly) {
            return CaptchaImageUtil.getRandomNumber(length);
        } else {
            return CaptchaImageUtil.getRandomString(length);
        }
    }

    // a code is valid for 10 minutes after it was sent
    private boolean checkVerifyCode(String id, String code) {
        VerifyCode verifyCode = verifyCodeDao.getVerifyCode(id);
        // The send time must be later than now minus ten minutes. For a code sent at 12:00 and
        // checked at 12:09, the cutoff is 11:59, so it passes. Checked at 12:11, the cutoff is
        // 12:01, so it fails. A wrong code or a missing record also fails.
        return verifyCode != null && verifyCode.getRandCode().equals(code) &&
            verifyCode.getSendTime().after(DatetimeOpt.addMinutes(DatetimeOpt.currentUtilDate(), -10));

    }

    /**
     * Maps sendSmsCode's result to a response using the register template: "OK" gives success, any
     * other returned message gives 704, and a thrown exception gives 700 with its message.
     */
    private ResponseData sendRegisterSmsCode(String mobile, String code){
        try {
            String str = this.sendSmsCode(mobile, code, applicationProperties.getAliyunSmsService().getSmsSignature(),
                applicationProperties.getAliyunSmsService().getSmsTemplate().getRegister());
            if("OK".equals(str)){
                return ResponseData.makeSuccessResponse();
            }
            return ResponseData.makeErrorMessage(704, str);
        } catch (Exception e) {
            return ResponseData.makeErrorMessage(700, e.getMessage());
        }
    }

    /**
     * Same mapping as sendRegisterSmsCode, but with the validate template under the shared
     * signature.
     */
    private ResponseData sendConfirmationSmsCode(String mobile, String code){
        try {
            String str = this.sendSmsCode(mobile, code, applicationProperties.getAliyunSmsService().getSmsSignature(),
                applicationProperties.getAliyunSmsService().getSmsTemplate().getValidate());
            if("OK".equals(str)){
                return ResponseData.makeSuccessResponse();
            }
            return ResponseData.makeErrorMessage(704, str);
        } catch (Exception e) {
            return ResponseData.makeErrorMessage(700, e.getMessage());
        }
    }

    /**
     * Bilingual body stating the ten-minute validity, which matches the window enforced by the
     * private checkVerifyCode.
     */
    private ResponseData sendEmailVerificationCode(String email, String code, String subject){
        String message = "您的验证码为:" + code + "，该码有效期为10分钟，有效期内可以多次输入!\n" +
            "Your verify code is :" + code + ", validity period is 10 minutes!";
        VerifyCode verifyCode = new VerifyCode();
        verifyCode.setVerifyId(email);
        verifyCode.setRandCode(code);
        verifyCode.setSendParams(JSON.toJSONString(CollectionsOpt.createHashMap(
            "code", code,
            "subject", subject)));

        // The code and its send time are saved before the mail goes out, so the code is stored and
        // checkable even when SMTP sending fails.
        verifyCode.setSendTime(DatetimeOpt.currentUtilDate());
        this.verifyCodeDao.saveVerifyCode(verifyCode);
        try {
            // The decoded SMTP user is passed twice, as the login and as the sender address.
            String sendUser = SecurityOptUtils.decodeSecurityString(applicationProperties.getEmailService().getSmtpUser());
            EmailMessageSender.sendEmail(
                applicationProperties.getEmailService().getSmtpHost(),
                applicationProperties.getEmailService().getSmtpPort(),
                sendUser,
                SecurityOptUtils.decodeSecurityString(applicationProperties.getEmailService().getSmtpPassword()),
                email,
                sendUser,
                subject,
                message
            );
            return ResponseData.makeSuccessResponse();
        }catch (Exception e){
            // Any SMTP failure becomes error 704 with the exception message. Unlike SMS, there is
            // no 700 path here.
            return ResponseData.makeErrorMessage(704, e.getMessage());
        }
    }

    /**
     * Uses the fixed registration subject; the code and address pass through unchanged.
     */
    private ResponseData sendRegisterEmailCode(String email, String code){
        return sendEmailVerificationCode(email, code, "乐扣研发平台用户注册验证码");
    }

    /**
     * Uses the fixed identity-confirmation subject, shared by the V, C and F flows.
     */
    private ResponseData sendConfirmationEmailCode(String email, String code){
        return sendEmailVerificationCode(email, code, "乐扣研发平台身份确认验证码");
    }

    /**
     * Allows the request only when someone is logged in and the target user code equals theirs.
     * Both failures throw 611 with different messages.
     */
    private void checkCurrentSession(String userCode, UserInfo currentUser){
        if(currentUser==null){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.302.user_not_login"));
        }
        if( !Strings.CS.equals(currentUser.getUserCode(), userCode)){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.403.can_only_operate_own_account"));
        }
    }

    @Override
    public ResponseData sendVerifyCode(VerifyCodeDto verifyCode, UserInfo currentUser) {
        // Type V sends to the contact stored on the logged-in user's record and ignores any phone
        // or email in the request.
        if("V".equals(verifyCode.getVerifyType())){
            checkCurrentSession(verifyCode.getUserCode(), currentUser);
            UserInfo userInfo = userInfoDao.getUserByCode(verifyCode.getUserCode());
            if("P".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(userInfo.getPhoneNumber())){
                return sendConfirmationSmsCode(userInfo.getPhoneNumber(),createVerifyCode(6, true));
            } else if("E".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(userInfo.getEmailId())){
                return sendConfirmationEmailCode(userInfo.getEmailId(),createVerifyCode(6, true));
            }
        }else if("C".equals(verifyCode.getVerifyType())){
            // Type C requires the same session check but sends to the phone or email given in the
            // request, so the target need not belong to any user.
            checkCurrentSession(verifyCode.getUserCode(), currentUser);
            if("P".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getPhoneNumber())){
                return sendConfirmationSmsCode(verifyCode.getPhoneNumber(),createVerifyCode(6, true));
            } else if("E".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getEmailId())){
                return sendConfirmationEmailCode(verifyCode.getEmailId(),createVerifyCode(6, true));
            }
        }else if("F".equals(verifyCode.getVerifyType())){
            // Type F needs no session, but the phone or email must already belong to a user, or
            // 611 is thrown.
            if("P".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getPhoneNumber())){
                UserInfo userInfo = userInfoDao.getUserByPhoneNumber(verifyCode.getPhoneNumber());
                if(userInfo==null){
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.no_user_for_phone", verifyCode.getPhoneNumber()));
                }
                return sendConfirmationSmsCode(verifyCode.getPhoneNumber(),createVerifyCode(6, true));
            } else if("E".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getEmailId())){
                UserInfo userInfo = userInfoDao.getUserByEmailId(verifyCode.getEmailId());
                if(userInfo==null){
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.no_user_for_email", verifyCode.getEmailId()));
                }
                return sendConfirmationEmailCode(verifyCode.getEmailId(),createVerifyCode(6, true));
            }
        }else if("R".equals(verifyCode.getVerifyType())){
            // Type R is the reverse: the phone or email must not be registered yet, and the
            // register template or subject is used.
            if("P".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getPhoneNumber())){
                UserInfo userInfo = userInfoDao.getUserByPhoneNumber(verifyCode.getPhoneNumber());
                if(userInfo!=null){
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.phone_already_registered", verifyCode.getPhoneNumber()));
                }
                return sendRegisterSmsCode(verifyCode.getPhoneNumber(), createVerifyCode(6, true));
            } else if("E".equals(verifyCode.getVerifyChannel()) && StringUtils.isNotBlank(verifyCode.getEmailId())){
                UserInfo userInfo = userInfoDao.getUserByEmailId(verifyCode.getEmailId());
                if(userInfo!=null){
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.email_already_registered", verifyCode.getEmailId()));
                }
                return sendRegisterEmailCode(verifyCode.getEmailId(),createVerifyCode(6, true));
            }
        }

        // Reached for an unknown type or channel, or a blank target. Under type V it is also
        // reached when the user has no phone or email for the chosen channel.
        throw new ObjectException(611,
            I18nSupport.getMessage("error.611.verify_request_incomplete"));
    }

    /**
     * Returns normally when the code matches and is fresh, and throws 611 otherwise. The lookup
     * key is the phone number or email address, matching the key the senders stored.
     */
    @Override
    public void checkVerifyCode(UserInfoDto userInfo, boolean useDBInfo) {
        if("P".equals(userInfo.getVerifyChannel())){
            String phoneNumber;
            // With useDBInfo the contact comes from the stored user found by user code, not from
            // the request, so the check follows the account's current phone number or email.
            if(useDBInfo) {
                UserInfo currentUser = userInfoDao.getUserByCode(userInfo.getUserCode());
                phoneNumber = currentUser.getPhoneNumber();
            }else{
                phoneNumber = userInfo.getPhoneNumber();
            }
            if(!this.checkVerifyCode(phoneNumber, userInfo.getVerifyCode())){
                throw new ObjectException(611,
                    I18nSupport.getMessage("error.701.invalid_check_code"));
            }
        }else if("E".equals(userInfo.getVerifyChannel())){
            String emailId;
            if(useDBInfo) {
                UserInfo currentUser = userInfoDao.getUserByCode(userInfo.getUserCode());
                emailId = currentUser.getEmailId();
            }else{
                emailId = userInfo.getEmailId();
            }
            if(!this.checkVerifyCode(emailId, userInfo.getVerifyCode())){
                throw new ObjectException(611,
                    I18nSupport.getMessage("error.701.invalid_check_code"));
            }
        }else{
            // Any channel other than P or E is rejected before any code lookup.
            throw new ObjectException(611,
                I18nSupport.getMessage("error.701.input_not_valid"));
        }
    }
}
