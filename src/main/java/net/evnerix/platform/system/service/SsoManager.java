package net.evnerix.platform.system.service;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 单点登录（SSO）预留接口
 */
public interface SsoManager {

    /**
     * 获取 SSO 登录地址
     *
     * @param tenantId     所属租户
     * @param service      回跳地址参数
     * @param request      请求对象
     * @return 第三方登录 URL
     */
    String generateAuthUrl(String tenantId, String service, HttpServletRequest request);

    /**
     * 回调处理：第三方认证平台回调回来后调用
     *
     * @param code         第三方回调码
     * @param request      请求对象
     * @return 登录成功后的用户主页地址
     */
    String handleCallback(String code, HttpServletRequest request);
}
