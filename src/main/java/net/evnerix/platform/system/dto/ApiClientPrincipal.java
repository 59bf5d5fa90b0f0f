/*
 * Carries an API client's identity fields and builds a UserInfo from them, naming the user after
 * the client.
 */
package net.evnerix.platform.system.dto;

import java.io.Serializable;

import lombok.Data;
import net.evnerix.platform.system.po.UserInfo;

/**
 * @description API 应用
 * 
 */
@Data
public class ApiClientPrincipal implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String USER_CODE_PREFIX = "m2mApi:";

    private String clientId;
    private String clientName;
    private String applicationId;
    private String topUnit;
    private String roleCode;

    public UserInfo toUserInfo() {
        var userInfo = new UserInfo();
        // User code and login name get the same value, so clientId "c1" yields "m2mApi:c1";
        // topUnit, applicationId and roleCode are not copied.
        userInfo.setUserCode(USER_CODE_PREFIX + clientId);
        userInfo.setLoginName(USER_CODE_PREFIX + clientId);
        userInfo.setUserName(clientName);
        userInfo.setUserStatus("T");
        return userInfo;
    }
}
