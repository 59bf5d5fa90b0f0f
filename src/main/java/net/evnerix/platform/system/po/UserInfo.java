/*
 * JPA entity for table F_USER_INFO, holding a user's account, contact and profile fields plus
 * audit columns. The login service looks users up by login name, email or phone. It rejects status
 * "F" and checks the stored password and its expiry time. UserInfoUtil strips the password, ID
 * card number and last access token before the object is sent out as JSON. copyNormalInfo copies
 * only the profile fields a user may edit, leaving account, status and contact fields untouched.
 */
package net.evnerix.platform.system.po;

import com.alibaba.fastjson2.annotation.JSONField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "F_USER_INFO")
@Schema(title = "用户信息")
public class UserInfo {

    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "用户代码")
    private String userCode;

    @Column(name = "USER_NAME")
    @Schema(title = "用户姓名")
    private String userName;

    @Column(name = "LOGIN_NAME")
    @Schema(title = "登录名")
    private String loginName;

    /**
     * Excluded from fastjson serialization, so JSON built directly from this entity omits the
     * stored password text.
     */
    @Column(name = "USER_PIN")
    @Schema(title = "密码（密文）")
    @JSONField(serialize = false)
    private String userPin;

    /**
     * The login checks compare against "F" only, so any other value, including null, is treated as
     * not deregistered.
     */
    @Column(name = "USER_STATUS")
    @Schema(title = "状态", description = "T 正常，F 禁用")
    private String userStatus;

    @Column(name = "USER_TYPE")
    @Schema(title = "用户类型", description = "R 自行注册，M 管理员创建")
    private String userType;

    @Column(name = "EMAIL_ID")
    @Schema(title = "电子邮箱")
    private String emailId;

    @Column(name = "PHONE_NUMBER")
    @Schema(title = "手机号码")
    private String phoneNumber;

    @Column(name = "ID_CARD_NO")
    @Schema(title = "身份证号")
    private String idCardNo;

    /**
     * UserInfoUtil.extraTopUnitFromUserWord returns the text before the first colon, e.g.
     * "T01:alice" gives "T01".
     */
    @Column(name = "USER_WORD")
    @Schema(title = "用户标识", description = "如 topUnit:loginName")
    private String userWord;

    @Column(name = "USER_SEX")
    @Schema(title = "性别")
    private String userSex;

    @Column(name = "USER_BIRTHDAY")
    @Schema(title = "生日")
    private Date userBirthday;

    @Column(name = "USER_AVATAR")
    @Schema(title = "头像")
    private String userAvatar;

    @Column(name = "USER_DESC")
    @Schema(title = "用户描述")
    private String userDesc;

    /**
     * validatePasswordCredential treats null as never expiring and rejects a correct password once
     * this time is before the current time.
     */
    @Column(name = "PWD_EXPIRED_TIME")
    @Schema(title = "密码过期时间")
    private Date pwdExpiredTime;

    /**
     * One of the fields UserInfoUtil removes from JSON output.
     */
    @Column(name = "LAST_ACCESS_TOKEN")
    @Schema(title = "最后的访问凭证")
    private String lastAccessToken;

    @Column(name = "CREATOR")
    private String creator;

    @Column(name = "CREATE_TIME")
    private Date createTime;

    @Column(name = "LAST_UPDATOR")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;

    /**
     * 复制用户可以自己修改的基本信息：姓名、性别、生日、头像、描述
     */
    public void copyNormalInfo(UserInfo other) {
        // Every listed field is assigned even when null in other, so a partial source clears those
        // fields. other must be non-null.
        this.userName = other.getUserName();
        this.userSex = other.getUserSex();
        this.userBirthday = other.getUserBirthday();
        this.userAvatar = other.getUserAvatar();
        this.userDesc = other.getUserDesc();
    }
}
