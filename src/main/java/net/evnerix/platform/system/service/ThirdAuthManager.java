package net.evnerix.platform.system.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.system.dto.BindThirdAccountDto;
import net.evnerix.platform.system.dto.QrCodeLoginDto;
import net.evnerix.platform.system.dto.ThirdAuthCallbackDto;
import net.evnerix.platform.system.dto.ThirdAuthRequestDto;
import net.evnerix.platform.system.dto.ThirdAuthResultDto;
import net.evnerix.platform.system.dto.ThirdUserInfoDto;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 第三方认证平台功能
 */
public interface ThirdAuthManager {
    /**
     * 获取第三方登录的url
     *
     * @param authRequest
     * @param source
     * @param request
     * @return
     */
    String generateAuthUrl(ThirdAuthRequestDto authRequest, String source, HttpServletRequest request);

    /**
     * 登录回调 处理
     *
     * @param source
     * @param auCallback
     * @param request
     * @return 回调处理结果
     */
    ThirdAuthResultDto handleCallback(String source, ThirdAuthCallbackDto auCallback, HttpServletRequest request);


    /**
     * 绑定第三方账号
     *
     * @param userCode            用户代码
     * @param userthird           第三方平台用户信息
     * @param request             请求对象
     * @return 是否绑定成功
     */
    boolean bindThirdAccount(String userCode, BindThirdAccountDto userthird, HttpServletRequest request);

    // 解绑 第三方平台的用户信息
    boolean unbindThirdAccount(String source, String userCode);

    // 查询用户（userCode）绑定的第三方账号信息
    List<UserBindInfo> listUserThirdBindings(String userCode);

    /**
     * 用第三方授权获得的身份标识直接换取系统内 UserInfo 并完成登录。
     *
     * @param authSource 第三方平台标识
     * @param userInfo   第三方用户信息
     * @param userAgent  用户代理
     * @param topUnit    租户编码
     * @param request    请求对象
     * @return 已登录用户信息
     */
    UserInfo thirdPartyLogin(String authSource, ThirdUserInfoDto userInfo, String userAgent
        , String topUnit, HttpServletRequest request);

    // 生成一个二维码
    QrCodeLoginDto generateQrCode(HttpServletRequest request);

    // 根据二维码 id 检测当前状态
    QrCodeLoginDto checkQrCodeStatus(String qrCodeId, HttpServletRequest request);

    /**
     * Every QR login call takes a qrCodeId. Scanning also takes authSource and uuId, and
     * confirming takes userCode. Checking, cancelling and completing take the request. Only
     * completeQrCodeLogin returns a UserInfo; generateQrCode and checkQrCodeStatus return a
     * QrCodeLoginDto, and the rest return a boolean.
     */
    boolean scanQrCode(String qrCodeId, String authSource, String uuId);

    // 确认登录
    boolean confirmQrCodeLogin(String qrCodeId, String userCode/*用户代码*/);

     //取消登录
    boolean cancelQrCodeLogin(String qrCodeId, HttpServletRequest request);

    // 完成登录
    UserInfo completeQrCodeLogin(String qrCodeId, HttpServletRequest request);

    /**
     * 校验第三方绑定关系。
     *
     * @param authSource 第三方平台标识
     * @param ouInfo     第三方回调返回的用户信息
     * @return 校验通过后对应的 UserInfo
     */
    UserInfo validateThirdPartyBinding(String authSource, ThirdUserInfoDto ouInfo);

}
