package net.evnerix.platform.system.sso;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

/**
 * SSO 协议适配器（策略）。
 *
 * @see CasProtocolAdapter
 * @see OidcProtocolAdapter
 */
public interface SsoProtocolAdapter {

    /**
     * @return 该适配器处理的协议类型，例如 CAS、OIDC
     */
    String protocol();

    /**
     * 构造协议认证入口地址。
     *
     * @param protocolConfig 接入配置（已解析的 JSON 对象）
     * @param callbackServiceUrl 系统回调 service URL
     * @param state 系统生成的 state
     * @return 浏览器跳转到协议认证入口的完整 URL
     */
    String buildAuthUrl(JSONObject protocolConfig, String callbackServiceUrl, String state);

    /**
     * 处理协议回调。CAS 校验 ticket，OIDC 用授权码换 token 并读取 userinfo。
     *
     * @param protocolConfig 接入配置
     * @param callbackServiceUrl 系统回调 service URL（与 buildAuthUrl 一致）
     * @param request 当前回调请求，用于读取 ticket / code / state 等参数
     * @return 解析出的统一用户主体
     */
    SsoUserPrincipal handleCallback(JSONObject protocolConfig, String callbackServiceUrl, HttpServletRequest request);
}
