package net.evnerix.platform.system.service;

import com.centit.support.common.TreeNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 系统用户认证 服务
 * 1、用户登录认证，登录信息返回
 * 2、用户身份校验（校验和提供用户 UserInfo、用户设定信息、Token 信息）
 */
public interface UserAuthManager {

    /**
     * Resolves the user from an access token alone, without the request.
     */
    UserInfo fetchLoginUser(String accessToken);

    UserInfo userLogin(LoginDto loginDto, HttpServletRequest request);

    /**
     * Auto-login takes the same LoginDto and request as userLogin.
     */
    UserInfo userAutoLogin(LoginDto loginDto, HttpServletRequest request);

    /**
     * Logout takes the LoginInfo record rather than a user code or a token.
     */
    void userLogout(LoginInfo loginInfo);

    boolean checkUserId(String userCode);

    /**
     * 返回用户权限组信息
     * @param appId 可能为空，那么就去查询 未设定模块权限
     * @return 用户的操作权限代码
     */
    Set<String> listUserOptPowers(String userCode,String appId);

    /**
     * 根据用户代码获取用户菜单
     * @param appId 可能为空，那么就去查询 未设定模块权限
     * @return 用户菜单模组权限
     */
    List<TreeNode<ModuleInfo>> listUserOptModules(String userCode, String appId);

    /**
     * １、验证用户名密码
     * @param loginDto 用户登录时的输入信息
     * @return
     */
    UserInfo validatePasswordCredential(LoginDto loginDto);


}
