/*
 * Captcha check run during login. It reads two session attributes, then resets both so a code
 * serves for only one attempt.
 */
package net.evnerix.platform.system.utils;

import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.image.CaptchaImageUtil;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.common.I18nSupport;

/**
 * 登录相关的校验
 */
public abstract class LoginUtil {

    /**
     * 校验验证码：已经通过异步校验（checkCaptcha）的 session 直接通过，否则与 session 中的验证码比较；
     * 校验后验证码作废
     */
    public static void verifyCheckCode(HttpServletRequest request, String checkCode) {
        // Both values are read before being reset. A failed match below still leaves the old code
        // unusable.
        Object ajaxCheckResult = request.getSession().getAttribute("ajaxCheckCaptchaResult");
        String sessionCode = StringBaseOpt.objectToString(request.getSession().getAttribute("session_checkcode"));
        request.getSession().setAttribute("ajaxCheckCaptchaResult", false);
        // A fresh random 6-character code replaces the old one, so repeating the same code fails.
        request.getSession().setAttribute("session_checkcode", CaptchaImageUtil.getRandomString(6));
        // Boolean.TRUE.equals treats a missing attribute (null) as not checked, so the typed code
        // is compared.
        if (Boolean.TRUE.equals(ajaxCheckResult)) {
            return;
        }
        if (!CaptchaImageUtil.checkcodeMatch(sessionCode, checkCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.captcha_not_match"));
        }
    }
}
