/*
 * Stores and reads verification codes by id; saving merges, so reading an id returns the code
 * saved last for that phone number or email.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.system.po.VerifyCode;

import org.springframework.stereotype.Repository;

/**
 * f_verify_code DAO：验证码以手机号或邮箱为主键，重新发送时覆盖
 */
@Repository("verifyCodeDao")
public class VerifyCodeDao extends BaseDaoImpl<VerifyCode, String> {

    public void saveVerifyCode(VerifyCode verifyCode) {
        super.mergeObject(verifyCode);
    }

    public VerifyCode getVerifyCode(String verifyId) {
        return super.getObjectById(verifyId);
    }
}
