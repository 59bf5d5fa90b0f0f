/*
 * Issues and checks USB key login challenges, and keeps each user's key binding. generateChallenge
 * stores a random nonce in Redis under the resolved user code, with an expiry.
 * validateUsbKeyCredential must follow it: it matches the returned nonce, checks the signature
 * against the public key in the user's "UK" bind record, and then deletes the nonce so it works
 * only once. usbKeyLogin runs that check and hands the user to the shared login completion with a
 * USB-key context. The bind, unbind and lookup methods manage the one "UK" record that validation
 * reads.
 */
package net.evnerix.platform.system.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import net.evnerix.platform.config.AuthProperties;
import net.evnerix.platform.config.OnUsbKeyEnabledCondition;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.UserBindInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.dto.UsbKeyBindDto;
import net.evnerix.platform.system.dto.UsbKeyLoginCredential;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.UsbKeyManager;
import net.evnerix.platform.system.service.UserAuthManager;
import net.evnerix.platform.system.utils.LoginSessionHelper;
import net.evnerix.platform.system.utils.UsbKeySignatureUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("usbKeyManager")
@Conditional(OnUsbKeyEnabledCondition.class)
@Transactional
public class UsbKeyManagerImpl implements UsbKeyManager {

    private static final Logger logger = LoggerFactory.getLogger(UsbKeyManagerImpl.class);

    /**
     * The Redis key is this prefix plus the resolved user code. A challenge requested with an
     * email and answered with a login name for the same user therefore meets under one key.
     */
    private static final String CHALLENGE_KEY_PREFIX = "usbkey:challenge:";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    private UserBindInfoDao userBindInfoDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private UserAuthManager userAuthManager;

    @Autowired
    private SessionDataManager sessionDataManager;

    @Autowired
    private LoginInfoDao loginInfoDao;

    @Autowired
    private AuthProperties authProperties;

    @Autowired
    @Qualifier("cacheRedisTemplate")
    private StringRedisTemplate cacheRedisTemplate;

    @Override
    public String generateChallenge(String userIdentifier) {
        // Blank input is rejected here with its own message. Otherwise resolveUser would return
        // null and it would be reported as a missing user.
        if (StringUtils.isBlank(userIdentifier)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.user_code_required"));
        }
        UserInfo userInfo = resolveUser(userIdentifier);
        if (userInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.user_not_exist"));
        }

        // 32 random bytes become a 44-character Base64 string, which is both the stored value and
        // the text the client must sign.
        byte[] nonceBytes = new byte[32];
        RANDOM.nextBytes(nonceBytes);
        String nonce = Base64.getEncoder().encodeToString(nonceBytes);
        // A new nonce overwrites any earlier one for the user, so only the latest challenge can be
        // answered. The expiry is clamped, so a configured 0 or -5 still gives a 1-second expiry.
        cacheRedisTemplate.opsForValue().set(CHALLENGE_KEY_PREFIX + userInfo.getUserCode(), nonce,
            Duration.ofSeconds(Math.max(1, authProperties.getUsbKey().getChallengeExpireSeconds())));
        return nonce;
    }

    @Override
    public UserInfo validateUsbKeyCredential(UsbKeyLoginCredential credential) {
        if (credential == null || StringUtils.isBlank(credential.getUserCode())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.user_code_required"));
        }
        UserInfo userInfo = resolveUser(credential.getUserCode());
        if (userInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.user_not_exist"));
        }
        // "F" marks a deregistered user, who cannot answer a challenge even if one was issued
        // earlier.
        if ("F".equals(userInfo.getUserStatus())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.user_deregistered"));
        }

        String userCode = userInfo.getUserCode();
        String challengeKey = CHALLENGE_KEY_PREFIX + userCode;
        String storedNonce = (String) cacheRedisTemplate.opsForValue().get(challengeKey);
        // A missing nonce means it expired or was already consumed. A mismatched nonce reports the
        // same expired message.
        if (StringUtils.isBlank(storedNonce)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_challenge_expired"));
        }
        if (!storedNonce.equals(credential.getNonce())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_challenge_expired"));
        }

        // Only the record with info type "UK" counts, and a record without a public key is treated
        // as no binding.
        UserBindInfo bindInfo = userBindInfoDao.getByUserCodeAndInfoType(userCode, "UK");
        if (bindInfo == null || StringUtils.isBlank(bindInfo.getPublicKey())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_not_bound"));
        }

        // The signed data is the UTF-8 bytes of the Base64 nonce text itself, not the decoded
        // random bytes. The algorithm comes from configuration, not from the binding.
        boolean valid = UsbKeySignatureUtils.verify(
            authProperties.getUsbKey().getDefaultAlgorithm(),
            bindInfo.getPublicKey(),
            storedNonce.getBytes(StandardCharsets.UTF_8),
            credential.getSignature());
        if (!valid) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_signature_invalid"));
        }

        // getAndDelete reads and removes the key in one Redis step, so when two requests carry the
        // same valid signature only one gets the nonce back. The other request, or one whose nonce
        // expired after the first read, sees a different value and is rejected.
        String consumedNonce = cacheRedisTemplate.opsForValue().getAndDelete(challengeKey);
        if (!Strings.CS.equals(storedNonce, consumedNonce)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_challenge_expired"));
        }
        return userInfo;
    }

    @Override
    public UserInfo usbKeyLogin(UsbKeyLoginCredential credential, HttpServletRequest request) {
        UserInfo userInfo = validateUsbKeyCredential(credential);
        // The login is recorded with method code "K", top unit "system", no application and no
        // auto-login, at the auth level configured for USB keys.
        LoginContext ctx = LoginContext.builder()
            .loginSource("USB_KEY")
            .autoLogin(false)
            .topUnit("system")
            .applicationId(null)
            .methodCode("K")
            .authLevel(authProperties.getUsbKey().getAuthLevel())
            .build();
        return LoginSessionHelper.completeLogin(request, userInfo, ctx, sessionDataManager, loginInfoDao);
    }

    @Override
    public void bindUsbKey(String userCode, UsbKeyBindDto bindDto) {
        if (StringUtils.isBlank(userCode)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.user_code_required"));
        }
        if (bindDto == null || StringUtils.isBlank(bindDto.getPublicKey())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.usbkey_publickey_required"));
        }
        // Each user keeps at most one "UK" record. An existing record is updated in place,
        // otherwise a new one is created, and the key serial is stored as its bind id.
        UserBindInfo bindInfo = userBindInfoDao.getByUserCodeAndInfoType(userCode, "UK");
        if (bindInfo == null) {
            bindInfo = new UserBindInfo();
            bindInfo.setUserCode(userCode);
            bindInfo.setInfoType("UK");
        }
        bindInfo.setBindId(bindDto.getKeySerial());
        bindInfo.setPublicKey(bindDto.getPublicKey());
        bindInfo.setBindTime(DatetimeOpt.currentUtilDate());
        userBindInfoDao.mergeObject(bindInfo);
        logger.info("用户绑定USBKey, userCode={}, keySerial={}", userCode, bindDto.getKeySerial());
    }

    @Override
    public void unbindUsbKey(String userCode) {
        // Unbinding a user who has no binding does nothing and logs nothing.
        UserBindInfo bindInfo = userBindInfoDao.getByUserCodeAndInfoType(userCode, "UK");
        if (bindInfo != null) {
            userBindInfoDao.deleteObject(bindInfo);
            logger.info("用户解绑USBKey, userCode={}", userCode);
        }
    }

    @Override
    public UserBindInfo getUsbKeyBinding(String userCode) {
        return userBindInfoDao.getByUserCodeAndInfoType(userCode, "UK");
    }

    /**
     * Tries the login lookup first (email, phone or login name, chosen by the identifier's form),
     * and only then treats the identifier as a user code primary key.
     */
    private UserInfo resolveUser(String identifier) {
        if (StringUtils.isBlank(identifier)) {
            return null;
        }
        UserInfo userInfo = userAuthManager.fetchLoginUser(identifier);
        if (userInfo != null) {
            return userInfo;
        }
        return userInfoDao.getObjectById(identifier);
    }
}
