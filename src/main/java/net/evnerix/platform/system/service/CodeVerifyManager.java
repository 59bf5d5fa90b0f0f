/*
 * Sends a verification code on behalf of an operator, then checks a user's submitted code. A flag
 * chooses whether the stored code is deleted after the check.
 */
package net.evnerix.platform.system.service;

import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.dto.UserInfoDto;
import net.evnerix.platform.system.dto.VerifyCodeDto;
import net.evnerix.platform.system.po.UserInfo;

public interface CodeVerifyManager {
    ResponseData sendVerifyCode(VerifyCodeDto verifyCodeDto, UserInfo operator);
    void checkVerifyCode(UserInfoDto userInfoDto, boolean needDeleteCode);
}
