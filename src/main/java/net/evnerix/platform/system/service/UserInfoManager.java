/*
 * Declares the user account service: registering a user from a DTO, creating a user together with
 * a unit membership, changing single account fields such as login name, phone, email, password and
 * status, listing users by property map or by a set of codes, and deleting a user within a top
 * unit.
 */
package net.evnerix.platform.system.service;

import com.centit.support.database.utils.PageDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.dto.UserInfoDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

public interface UserInfoManager {

    UserInfo registerUser(UserInfoDto newUser);

    UserInfo createUser(UserInfo newUser, UserUnit unitMember);

    void blankOut(String userCode);
    void updateUserInfo(UserInfo user);
    void changeLoginName(String userCode, String newLogin);
    void changePhoneNumber(String userCode, String newPhone);
    void changeEmailId(String userCode, String newEmail);
    void changeUserPassword(LoginDto user, int pwdType);
    void changeUserStatus(String userCode, String userStatus);

    /**
     * Two overloads filter users by a property map; this one also takes a PageDesc for paging, the
     * next one takes none.
     */
    List<UserInfo> listUsersByProperties(Map<String, Object> properties, PageDesc pageDesc);
    List<UserInfo> listUsersByProperties(Map<String, Object> properties);
    List<UserInfo> listUsersByCodes(Collection<String> userCodes);
    UserInfo getUserByCode(String userCode);
    void deleteUser(String userCode, String topUnit, boolean force);

}
