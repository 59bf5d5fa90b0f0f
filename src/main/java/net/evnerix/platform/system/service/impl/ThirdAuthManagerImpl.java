/*
 * Runs third-party OAuth2 login and account binding for four platform codes, plus a QR-code scan
 * login, and records each flow's progress in a ThirdAuthState row keyed by a generated id.
 * generateAuthUrl saves a pending state tied to the browser session and returns the provider's
 * authorize URL. handleCallback checks that state, trades the code for the provider's user profile
 * over RestTemplate, then either binds the account or logs in through UserBindInfo. A login with
 * no binding returns the state id as a temp token, which bindThirdAccount later consumes. QR login
 * moves a state through generateQrCode, scanQrCode, confirmQrCodeLogin and completeQrCodeLogin
 * while checkQrCodeStatus polls, and each status change is accepted only when the DAO reports
 * exactly one row changed.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.evnerix.platform.config.AuthProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.ThirdAuthStateDao;
import net.evnerix.platform.system.dao.UserBindInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dto.BindThirdAccountDto;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.dto.QrCodeLoginDto;
import net.evnerix.platform.system.dto.ThirdAuthCallbackDto;
import net.evnerix.platform.system.dto.ThirdAuthRequestDto;
import net.evnerix.platform.system.dto.ThirdAuthResultDto;
import net.evnerix.platform.system.dto.ThirdUserInfoDto;
import net.evnerix.platform.system.po.ThirdAuthState;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.ThirdAuthManager;
import net.evnerix.platform.system.utils.LoginSessionHelper;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * 第三方登录管理实现（OAuth2.0 标准流程）
 */
@Service
@Transactional
public class ThirdAuthManagerImpl implements ThirdAuthManager {

    private static final Logger logger =
        LoggerFactory.getLogger(ThirdAuthManagerImpl.class);

    private static final int DEFAULT_STATE_EXPIRE_MINUTES = 5;
    /**
     * Only generateAuthUrl and unbindThirdAccount check against this set, but buildAuthUrl,
     * getPlatformName and fetchThirdUserInfo each switch on these same four codes, so a new
     * platform needs a case in every one of them.
     */
    private static final Set<String> SUPPORTED_PLATFORMS =
        Set.of("WX", "DD", "QQ", "FS");
    private static final int HTTP_CONNECT_TIMEOUT = 5000; // 5秒
    private static final int HTTP_READ_TIMEOUT = 10000; // 10秒
    /**
     * handleCallback rejects a callback whose code is longer than this before any provider call,
     * so an oversized value never reaches a token request URL or body.
     */
    private static final int MAX_CODE_LENGTH = 1024;

    @Autowired
    private ThirdAuthStateDao thirdAuthStateDao;

    @Autowired
    private UserBindInfoDao userBindInfoDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private LoginInfoDao loginInfoDao;

    @Autowired
    private AuthProperties authProperties;

    /**
     * Passed with loginInfoDao to LoginSessionHelper.completeLogin by both thirdPartyLogin and
     * completeQrCodeLogin.
     */
    @Autowired
    private SessionDataManager sessionDataManager;

    /**
     * Built once in init and shared by every provider call. It stays null until the PostConstruct
     * method has run.
     */
    private RestTemplate restTemplate;

    /**
     * Every read of third-party settings goes through here. The result is used without a null
     * check anywhere in this class.
     */
    private AuthProperties.ThirdParty thirdParty() {
        return authProperties.getThirdParty();
    }

    @PostConstruct
    public void init() {
        var factory = new SimpleClientHttpRequestFactory();
        // The values are in milliseconds. A connect or read timeout surfaces as an exception,
        // which fetchThirdUserInfo catches and turns into a null profile.
        factory.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        factory.setReadTimeout(HTTP_READ_TIMEOUT);
        this.restTemplate = new RestTemplate(factory);
    }

    /**
     * The configured lifetime is used only when the security section exists and its value is
     * positive. For example, a setting of 10 gives 10, while 0, a negative value or a missing
     * section gives DEFAULT_STATE_EXPIRE_MINUTES, which is 5.
     */
    private int getStateExpireMinutes() {
        if (thirdParty().getSecurity() != null
            && thirdParty().getSecurity().getStateExpireMinutes() > 0) {
            return thirdParty().getSecurity().getStateExpireMinutes();
        }
        return DEFAULT_STATE_EXPIRE_MINUTES;
    }

    /**
     * 生成第三方授权URL（标准流程）
     */
    @Override
    public String generateAuthUrl(ThirdAuthRequestDto request,
                                  String userCode,
                                  HttpServletRequest httpRequest) {
        String platform = request.getPlatform();
        if (!SUPPORTED_PLATFORMS.contains(platform)) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.unsupported_platform", platform));
        }

        // Binding attaches a provider account to a user who already exists, so a BIND request
        // needs a logged-in caller. Any other action may arrive with a blank userCode, and that
        // value is stored as it is.
        if ("BIND".equals(request.getAction())
            && StringUtils.isBlank(userCode)) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.bind_requires_login"));
        }

        // The front-end redirect is optional. When one is given, it must pass the configured allow
        // check. A blank one skips the check, is stored as it is, and is later handed back in
        // results.
        if (StringUtils.isNotBlank(request.getFrontRedirectUri())
            && !thirdParty().isValidRedirectUri(
                request.getFrontRedirectUri())) {
            throw new ObjectException(611,
                "重定向地址不在允许范围内");
        }

        // This id is sent to the provider as the OAuth state parameter. For an unbound login it is
        // also returned as the temp token that bindThirdAccount accepts.
        String stateId = UuidOpt.getUuidAsString22();

        var state = new ThirdAuthState();
        state.setStateId(stateId);
        state.setAuthType(platform);
        state.setAuthAction(request.getAction());
        state.setUserCode(userCode);
        // A blank client type is stored as WEB. buildAuthUrl, however, receives the raw request
        // value, so only an explicit "APP" changes the WX endpoint and scope.
        state.setClientType(StringUtils.defaultIfBlank(
            request.getClientType(), "WEB"));
        state.setRedirectUri(request.getFrontRedirectUri());
        state.setTopUnit(request.getTopUnit());
        state.setApplicationId(request.getApplicationId());
        // getSession(true) creates a session if none exists, so the state is always tied to a
        // session id. handleCallback and bindThirdAccount later require a request from that same
        // session.
        state.setSessionId(httpRequest.getSession(true).getId());
        // "P" is the only status handleCallback accepts, so a new state can complete one callback.
        state.setAuthStatus("P");
        state.setCreateTime(DatetimeOpt.currentUtilDate());

        // The expiry is creation time plus the lifetime. For example, a state created at 10:00
        // with the default lifetime expires at 10:05.
        int expireMinutes = getStateExpireMinutes();
        state.setExpireTime(DatetimeOpt.addMinutes(
            DatetimeOpt.currentUtilDate(), expireMinutes));
        // The state row is saved before the URL is built, so it already exists when the provider
        // redirects back carrying this id.
        thirdAuthStateDao.saveNewObject(state);

        return buildAuthUrl(platform, stateId, request.getClientType());
    }

    /**
     * Throws 611 with the platform's display name when the config is missing, disabled or has no
     * app id. The same callback redirect_uri from the config is sent to every provider.
     */
    private String buildAuthUrl(String platform, String state,
                                String clientType) {
        var config = thirdParty().getPlatformConfig(platform);
        if (config == null || !config.isEnabled()
            || StringUtils.isBlank(config.getAppId())) {
            throw new ObjectException(611,
                I18nSupport.getMessage(
                    "error.611.platform_login_not_configured",
                    getPlatformName(platform)));
        }

        try {
            // URLEncoder applies form encoding, so for example a space becomes '+'.
            // fetchQqUserInfo encodes the same config value the same way, so its token request
            // repeats this exact string.
            String encodedRedirectUri = URLEncoder.encode(
                config.getRedirectUri(),
                StandardCharsets.UTF_8);

            return switch (platform) {
                case "WX" -> {
                    // For WX, a client type of "APP" selects the qrconnect endpoint with scope
                    // snsapi_login and ignores any configured scope. Otherwise the
                    // oauth2/authorize endpoint is used with the configured scope, or
                    // snsapi_userinfo when none is set.
                    String wxScope = "APP".equals(clientType)
                        ? "snsapi_login"
                        : StringUtils.defaultIfBlank(config.getScope(),
                        "snsapi_userinfo");
                    String wxAuthUrl = baseUrl(config.getAuthBaseUrl(), "https://open.weixin.qq.com")
                        + ("APP".equals(clientType) ? "/connect/qrconnect" : "/connect/oauth2/authorize");
                    // The fragment is added after the state parameter. With app id A, state S and
                    // no configured scope, a web client gets the path
                    // /connect/oauth2/authorize?appid=A&redirect_uri=…&response_type=code&scope=snsapi_userinfo&state=S#wechat_redirect.
                    yield String.format(
                        "%s?appid=%s&redirect_uri=%s&response_type=code&scope=%s&state=%s#wechat_redirect",
                        wxAuthUrl, config.getAppId(),
                        encodedRedirectUri, wxScope, state);
                }
                // DD defaults the scope to openid and always adds prompt=consent.
                case "DD" -> String.format(
                    "%s/oauth2/auth?client_id=%s&redirect_uri=%s&response_type=code&scope=%s&state=%s&prompt=consent",
                    baseUrl(config.getAuthBaseUrl(), "https://login.dingtalk.com"), config.getAppId(),
                    encodedRedirectUri,
                    StringUtils.defaultIfBlank(config.getScope(),
                        "openid"),
                    state);
                // QQ defaults the scope to get_user_info.
                case "QQ" -> String.format(
                    "%s/oauth2.0/authorize?client_id=%s&redirect_uri=%s&response_type=code&scope=%s&state=%s",
                    baseUrl(config.getAuthBaseUrl(), "https://graph.qq.com"), config.getAppId(),
                    encodedRedirectUri,
                    StringUtils.defaultIfBlank(config.getScope(),
                        "get_user_info"),
                    state);
                // The FS URL carries only app_id, redirect_uri and state. It has no response_type
                // or scope parameter.
                case "FS" -> String.format(
                    "%s/open-apis/authen/v1/authorize?app_id=%s&redirect_uri=%s&state=%s",
                    baseUrl(config.getAuthBaseUrl(), "https://open.feishu.cn"), config.getAppId(),
                    encodedRedirectUri,
                    state);
                default -> throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.unsupported_platform", platform));
            };
        } catch (ObjectException e) {
            // ObjectException is rethrown unchanged so its own code and message survive. Without
            // this catch, the generic catch below would wrap it a second time.
            throw e;
        } catch (Exception e) {
            logger.error("构建授权URL失败", e);
            // Any other failure, such as a null redirect URI reaching URLEncoder, is logged and
            // wrapped as a 611 carrying the cause's message.
            throw new ObjectException(611,
                I18nSupport.getMessage("error.704.build_auth_url_failed",
                    e.getMessage()));
        }
    }

    /**
     * A provider's base URL from the settings, or the provider's own address.
     */
    private static String baseUrl(String setting, String providerUrl) {
        // Both null and whitespace-only settings fall back. For example, "" or "  " gives
        // providerUrl, and any other text is returned unchanged.
        return StringUtils.defaultIfBlank(setting, providerUrl);
    }

    /**
     * Used only for error messages. An unknown code is returned as it is.
     */
    private String getPlatformName(String platform) {
        return switch (platform) {
            case "WX" -> "微信";
            case "DD" -> "钉钉";
            case "QQ" -> "QQ";
            case "FS" -> "飞书";
            default -> platform;
        };
    }

    /**
     * 统一处理OAuth2回调（标准流程）
     */
    @Override
    public ThirdAuthResultDto handleCallback(String platform,
                                             ThirdAuthCallbackDto callback,
                                             HttpServletRequest httpRequest) {
        // A provider-reported error is checked before the code and state. These early results
        // carry action "UNKNOWN" because no state has been loaded yet.
        if (StringUtils.isNotBlank(callback.getError())) {
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR",
                "授权失败: " + callback.getErrorDescription());
        }

        if (StringUtils.isBlank(callback.getCode())) {
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR", "授权码不能为空");
        }
        if (callback.getCode().length() > MAX_CODE_LENGTH) {
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR", "授权码格式错误");
        }

        if (StringUtils.isBlank(callback.getState())) {
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR", "授权状态不能为空");
        }

        // A null result from getValidState gives the same error whatever the reason, so the caller
        // cannot tell an unknown id from any other rejection.
        var state = thirdAuthStateDao.getValidState(callback.getState());
        if (state == null) {
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR", "授权已过期或无效");
        }

        // Only a pending state goes on. A second callback with the same state, after success ("C")
        // or after failure ("F"), is logged and rejected, so a state cannot be replayed.
        if (!"P".equals(state.getAuthStatus())) {
            logger.warn("State已被使用, stateId={}, status={}",
                state.getStateId(), state.getAuthStatus());
            return ThirdAuthResultDto.error("UNKNOWN", "ERROR",
                "授权状态无效，请重新发起授权");
        }

        // The callback path's platform must match the one the state was created for. For example,
        // a state made for "QQ" that returns on the "WX" callback is rejected. From here on,
        // results carry the state's own action.
        if (!platform.equals(state.getAuthType())) {
            return ThirdAuthResultDto.error(state.getAuthAction(), "ERROR",
                "平台类型不匹配");
        }

        // The callback must come from the browser session that started the flow. getSession(false)
        // never creates a session, so a request with no session fails this check.
        if (StringUtils.isBlank(state.getSessionId())
            || httpRequest == null
            || httpRequest.getSession(false) == null
            || !Strings.CS.equals(state.getSessionId(),
            httpRequest.getSession(false).getId())) {
            return ThirdAuthResultDto.error(state.getAuthAction(), "ERROR",
                "授权状态无效，请重新发起授权");
        }

        // fetchThirdUserInfo already turns its own errors into null. This catch therefore mainly
        // covers failures in the DAO updates and in the bind or login handlers.
        try {
            ThirdUserInfoDto thirdUser = fetchThirdUserInfo(
                platform, callback.getCode());

            if (thirdUser == null
                || StringUtils.isBlank(thirdUser.getOpenId())) {
                // A failed fetch moves the state from "P" to "F", so the same state cannot be used
                // by a later callback.
                thirdAuthStateDao.updateStatusFrom(
                    state.getStateId(), "P", "F");
                return ThirdAuthResultDto.error(state.getAuthAction(), "ERROR",
                    "获取第三方用户信息失败");
            }

            // This stores the openId and the serialized profile on the state and marks it "C". Any
            // count other than 1 is treated as the state having been taken by another request, so
            // only one concurrent callback carries on.
            int updated = thirdAuthStateDao.updateStateWithThirdUser(
                state.getStateId(), "C",
                thirdUser.getOpenId(),
                JSON.toJSONString(thirdUser));
            if (updated != 1) {
                return ThirdAuthResultDto.error(state.getAuthAction(), "ERROR",
                    "授权状态已被使用，请重新发起授权");
            }

            // Only the action "BIND" goes to binding. Any other action, including null, goes to
            // login.
            if ("BIND".equals(state.getAuthAction())) {
                return handleBindCallback(state, thirdUser);
            } else {
                return handleLoginCallback(state, thirdUser, httpRequest);
            }
        } catch (Exception e) {
            logger.error("处理OAuth回调失败", e);
            thirdAuthStateDao.updateStatusFrom(
                state.getStateId(), "P", "F");
            return ThirdAuthResultDto.error(state.getAuthAction(), "ERROR",
                "处理授权回调失败: " + e.getMessage());
        }
    }

    /**
     * Looks up an existing binding for this platform and openId. Both the case where the same user
     * already holds it and the case where another user holds it return BINDEXIST rather than
     * ERROR, so a client can tell a duplicate apart from a failure. Only when no binding exists is
     * a new one merged for the state's userCode.
     */
    private ThirdAuthResultDto handleBindCallback(ThirdAuthState state,
                                                  ThirdUserInfoDto thirdUser) {
        UserBindInfo existBind = userBindInfoDao.getByBindId(
            state.getAuthType(), thirdUser.getOpenId());

        if (existBind != null) {
            if (existBind.getUserCode().equals(state.getUserCode())) {
                logger.info("用户重复绑定同一账号, "
                        + "userCode={}, platform={}, openId={}",
                    state.getUserCode(), state.getAuthType(),
                    thirdUser.getOpenId());
                return ThirdAuthResultDto.error("BIND", "BINDEXIST",
                    "您已绑定该账号");
            }
            logger.warn("第三方账号已被其他用户绑定, "
                    + "platform={}, openId={}, existUserCode={}",
                state.getAuthType(), thirdUser.getOpenId(),
                existBind.getUserCode());
            return ThirdAuthResultDto.error("BIND", "BINDEXIST",
                "该第三方账号已被其他用户绑定");
        }

        UserBindInfo bindInfo = new UserBindInfo();
        bindInfo.setUserCode(state.getUserCode());
        bindInfo.setInfoType(state.getAuthType());
        bindInfo.setBindId(thirdUser.getOpenId());
        bindInfo.setBindTime(DatetimeOpt.currentUtilDate());
        userBindInfoDao.mergeObject(bindInfo);

        logger.info("用户绑定第三方账号成功, "
                + "userCode={}, platform={}, openId={}",
            state.getUserCode(), state.getAuthType(),
            thirdUser.getOpenId());

        // Only the success result carries the stored redirect; the BINDEXIST results above return
        // without it.
        var result = ThirdAuthResultDto.success("BIND", "绑定成功");
        result.setRedirectUri(state.getRedirectUri());
        return result;
    }

    private ThirdAuthResultDto handleLoginCallback(ThirdAuthState state,
                                                   ThirdUserInfoDto thirdUser,
                                                   HttpServletRequest
                                                       httpRequest) {
        UserBindInfo bindInfo = userBindInfoDao.getByBindId(
            state.getAuthType(), thirdUser.getOpenId());

        // With no binding, the result is NOTBOUND and carries the provider profile and the state
        // id as tempToken. The state is already "C", which is the status bindThirdAccount requires
        // before it accepts that token.
        if (bindInfo == null) {
            var result = ThirdAuthResultDto.error("LOGIN", "NOTBOUND",
                "该账号未绑定平台用户");
            result.setThirdUserInfo(thirdUser);
            result.setTempToken(state.getStateId());
            result.setRedirectUri(state.getRedirectUri());
            return result;
        }

        // thirdPartyLogin repeats the binding lookup and also checks the user's status before it
        // opens a session.
        UserInfo userInfo = thirdPartyLogin(
            state.getAuthType(),
            thirdUser,
            state.getTopUnit(),
            state.getApplicationId(),
            httpRequest);
        // A null here covers both a binding whose user row is missing and a user whose status is
        // "F".
        if (userInfo == null) {
            return ThirdAuthResultDto.error("LOGIN", "ERROR",
                "登录失败，用户不存在或已禁用");
        }

        var result = ThirdAuthResultDto.success("LOGIN", "登录成功");
        // The user is returned as JSON with sensitive fields removed, not as the entity itself.
        result.setUserInfo(UserInfoUtil.toJsonWithoutSensitive(userInfo));
        result.setRedirectUri(state.getRedirectUri());
        return result;
    }

    /**
     * Every exception from a provider call is logged and turned into null here. This includes
     * timeouts, JSON errors and the exceptions RestTemplate raises by default for 4xx and 5xx
     * responses. handleCallback treats a null result as a failed fetch.
     */
    private ThirdUserInfoDto fetchThirdUserInfo(String platform, String code) {
        logger.info("获取第三方用户信息, platform={}", platform);

        try {
            return switch (platform) {
                case "WX" -> fetchWxUserInfo(code);
                case "DD" -> fetchDdUserInfo(code);
                case "QQ" -> fetchQqUserInfo(code);
                case "FS" -> fetchFsUserInfo(code);
                default -> {
                    logger.error("不支持的平台类型: {}", platform);
                    yield null;
                }
            };
        } catch (Exception e) {
            logger.error("获取第三方用户信息失败, platform={}", platform, e);
            return null;
        }
    }

    /**
     * Makes two GET calls: one trades the code for an access token and openid, and the next reads
     * the profile with them. An errcode key in either response counts as failure and returns null.
     */
    private ThirdUserInfoDto fetchWxUserInfo(String code) {
        var config = thirdParty().getWx();
        if (config == null || !config.isEnabled()) {
            logger.error("微信配置未启用");
            return null;
        }

        String apiBaseUrl = baseUrl(config.getApiBaseUrl(), "https://api.weixin.qq.com");
        String tokenUrl = String.format(
            "%s/sns/oauth2/access_token?"
                + "appid=%s&secret=%s&code=%s&grant_type=authorization_code",
            apiBaseUrl, config.getAppId(),
            config.getAppSecret(),
            code);

        var tokenResult = restTemplate.getForObject(tokenUrl,
            JSONObject.class);
        if (tokenResult == null
            || tokenResult.containsKey("errcode")) {
            logger.error("微信获取access_token失败: {}", tokenResult);
            return null;
        }

        // The openid and unionid come from the token response, not the profile. The unionid is
        // null when the response has none.
        String accessToken = tokenResult.getString("access_token");
        String openId = tokenResult.getString("openid");
        String unionId = tokenResult.getString("unionid");

        String userInfoUrl = String.format(
            "%s/sns/userinfo?"
                + "access_token=%s&openid=%s&lang=zh_CN",
            apiBaseUrl, accessToken, openId);

        var userResult = restTemplate.getForObject(userInfoUrl,
            JSONObject.class);
        if (userResult == null
            || userResult.containsKey("errcode")) {
            logger.error("微信获取用户信息失败: {}", userResult);
            return null;
        }

        var userInfo = new ThirdUserInfoDto();
        userInfo.setPlatform("WX");
        userInfo.setOpenId(openId);
        userInfo.setUnionId(unionId);
        userInfo.setNickname(userResult.getString("nickname"));
        userInfo.setAvatarUrl(userResult.getString("headimgurl"));

        // The provider's integer is passed through unchanged and may be null.
        Integer sex = userResult.getInteger("sex");
        userInfo.setGender(sex);

        // rawData holds only the profile response, so the access token from the first call is not
        // kept in the DTO that handleCallback serializes into the state.
        userInfo.setRawData(
            userResult.toJSONString());

        logger.info("微信用户信息获取成功, openId={}, nickname={}",
            openId, userInfo.getNickname());
        return userInfo;
    }

    /**
     * POSTs a JSON body with the client id, secret and code. Success is judged only by a non-blank
     * accessToken in the reply, not by any error field.
     */
    private ThirdUserInfoDto fetchDdUserInfo(String code) {
        var config = thirdParty().getDd();
        if (config == null || !config.isEnabled()) {
            logger.error("钉钉配置未启用");
            return null;
        }

        String apiBaseUrl = baseUrl(config.getApiBaseUrl(), "https://api.dingtalk.com");
        String tokenUrl = apiBaseUrl + "/v1.0/oauth2/userAccessToken";

        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        var tokenBody = new JSONObject();
        tokenBody.put("clientId", config.getAppId());
        tokenBody.put("clientSecret", config.getAppSecret());
        tokenBody.put("code", code);
        tokenBody.put("grantType", "authorization_code");

        var tokenRequest = new HttpEntity<>(
            tokenBody.toJSONString(),
            headers);

        var tokenResponse = restTemplate.exchange(
            tokenUrl, HttpMethod.POST, tokenRequest,
            JSONObject.class);

        var tokenResult = tokenResponse.getBody();
        if (tokenResult == null
            || StringUtils.isBlank(
            tokenResult.getString("accessToken"))) {
            logger.error("钉钉获取access_token失败: {}", tokenResult);
            return null;
        }

        String accessToken = tokenResult.getString("accessToken");

        String userInfoUrl = apiBaseUrl + "/v1.0/contact/users/me";

        var userHeaders = new HttpHeaders();
        // The user token goes in the x-acs-dingtalk-access-token header, not in Authorization.
        userHeaders.set("x-acs-dingtalk-access-token",
            accessToken);

        var userRequest = new HttpEntity<>(userHeaders);

        var userResponse = restTemplate.exchange(
            userInfoUrl, HttpMethod.GET, userRequest,
            JSONObject.class);

        var userResult = userResponse.getBody();
        // Only a null body is rejected here. A body with no openId still yields a DTO, and
        // handleCallback then rejects it because its openId is blank.
        if (userResult == null) {
            logger.error("钉钉获取用户信息失败");
            return null;
        }

        var userInfo = new ThirdUserInfoDto();
        userInfo.setPlatform("DD");
        userInfo.setOpenId(userResult.getString("openId"));
        userInfo.setUnionId(userResult.getString("unionId"));
        userInfo.setNickname(userResult.getString("nick"));
        userInfo.setAvatarUrl(userResult.getString("avatarUrl"));
        userInfo.setEmail(userResult.getString("email"));
        userInfo.setMobile(userResult.getString("mobile"));

        userInfo.setRawData(
            userResult.toJSONString());

        logger.info("钉钉用户信息获取成功, openId={}, nickname={}",
            userInfo.getOpenId(), userInfo.getNickname());
        return userInfo;
    }

    /**
     * Makes three calls: the token exchange, /oauth2.0/me for the openid, and the profile read.
     * Each asks for fmt=json where the API takes it, so every reply parses as a JSONObject.
     */
    private ThirdUserInfoDto fetchQqUserInfo(String code) {
        var config = thirdParty().getQq();
        if (config == null || !config.isEnabled()) {
            logger.error("QQ配置未启用");
            return null;
        }

        // The redirect_uri must be encoded the same way as in the authorize URL, since OAuth2
        // token requests must repeat the redirect_uri used there. The URL is already encoded, so it
        // goes to RestTemplate as a URI, which is sent as it is.
        String apiBaseUrl = baseUrl(config.getApiBaseUrl(), "https://graph.qq.com");
        String tokenUrl = String.format(
            "%s/oauth2.0/token?"
                + "grant_type=authorization_code&client_id=%s"
                + "&client_secret=%s&code=%s&redirect_uri=%s&fmt=json",
            apiBaseUrl, config.getAppId(),
            config.getAppSecret(),
            code,
            URLEncoder.encode(config.getRedirectUri(),
                StandardCharsets.UTF_8));

        var tokenResult = restTemplate.getForObject(URI.create(tokenUrl),
            JSONObject.class);
        if (tokenResult == null
            || StringUtils.isBlank(
            tokenResult.getString("access_token"))) {
            logger.error("QQ获取access_token失败: {}", tokenResult);
            return null;
        }

        String accessToken = tokenResult.getString("access_token");

        String openIdUrl = String.format(
            "%s/oauth2.0/me?"
                + "access_token=%s&fmt=json",
            apiBaseUrl, accessToken);

        var openIdResult = restTemplate.getForObject(openIdUrl,
            JSONObject.class);
        if (openIdResult == null
            || StringUtils.isBlank(
            openIdResult.getString("openid"))) {
            logger.error("QQ获取openid失败: {}", openIdResult);
            return null;
        }

        String openId = openIdResult.getString("openid");

        String userInfoUrl = String.format(
            "%s/user/get_user_info?"
                + "access_token=%s&oauth_consumer_key=%s&openid=%s",
            apiBaseUrl, accessToken,
            config.getAppId(),
            openId);

        var userResult = restTemplate.getForObject(userInfoUrl,
            JSONObject.class);
        // A ret other than 0 means failure. fastjson2's getIntValue reads a missing key as 0, so a
        // body with no ret counts as success.
        if (userResult == null
            || userResult.getIntValue("ret") != 0) {
            logger.error("QQ获取用户信息失败: {}", userResult);
            return null;
        }

        var userInfo = new ThirdUserInfoDto();
        userInfo.setPlatform("QQ");
        userInfo.setOpenId(openId);
        userInfo.setNickname(userResult.getString("nickname"));

        // The figureurl_qq_2 avatar is preferred, and figureurl_qq_1 is used only when that one is
        // blank.
        String avatarUrl = userResult.getString("figureurl_qq_2");
        if (StringUtils.isBlank(avatarUrl)) {
            avatarUrl = userResult.getString("figureurl_qq_1");
        }
        userInfo.setAvatarUrl(avatarUrl);

        // "男" maps to 1 and "女" maps to 2. Any other value, including a missing one, maps to 0.
        String genderStr = userResult.getString("gender");
        if ("男".equals(genderStr)) {
            userInfo.setGender(1);
        } else if ("女".equals(genderStr)) {
            userInfo.setGender(2);
        } else {
            userInfo.setGender(0);
        }

        userInfo.setRawData(
            userResult.toJSONString());

        logger.info("QQ用户信息获取成功, openId={}, nickname={}",
            openId, userInfo.getNickname());
        return userInfo;
    }

    /**
     * Needs an app-level token first, from getFsAppAccessToken. That token is sent as the bearer
     * for the code exchange, and the user token it returns is then the bearer for the profile
     * read.
     */
    private ThirdUserInfoDto fetchFsUserInfo(String code) {
        var config = thirdParty().getFs();
        if (config == null || !config.isEnabled()) {
            logger.error("飞书配置未启用");
            return null;
        }

        String apiBaseUrl = baseUrl(config.getApiBaseUrl(), "https://open.feishu.cn");
        String tokenUrl = apiBaseUrl + "/open-apis/authen/v1/oidc/access_token";

        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        var tokenBody = new JSONObject();
        tokenBody.put("grant_type", "authorization_code");
        tokenBody.put("code", code);

        // The app token is requested again on every callback; nothing here caches it.
        String appAccessToken = getFsAppAccessToken(config);
        if (StringUtils.isBlank(appAccessToken)) {
            logger.error("飞书获取app_access_token失败");
            return null;
        }
        headers.set("Authorization", "Bearer " + appAccessToken);

        var tokenRequest = new HttpEntity<>(
            tokenBody.toJSONString(),
            headers);

        var tokenResponse = restTemplate.exchange(
            tokenUrl, HttpMethod.POST, tokenRequest,
            JSONObject.class);

        var tokenResult = tokenResponse.getBody();
        // A code other than 0 means failure. As with QQ, a missing code reads as 0 and passes.
        if (tokenResult == null
            || tokenResult.getIntValue("code") != 0) {
            logger.error("飞书获取user_access_token失败: {}",
                tokenResult);
            return null;
        }

        // The openId and unionId come from the token response's data object. The profile data
        // supplies only the name, avatar, email and mobile.
        JSONObject tokenData = tokenResult.getJSONObject("data");
        String userAccessToken = tokenData.getString(
            "access_token");
        String openId = tokenData.getString("open_id");
        String unionId = tokenData.getString("union_id");

        String userInfoUrl = apiBaseUrl + "/open-apis/authen/v1/user_info";

        var userHeaders = new HttpHeaders();
        userHeaders.set("Authorization",
            "Bearer " + userAccessToken);

        var userRequest = new HttpEntity<>(userHeaders);

        var userResponse = restTemplate.exchange(
            userInfoUrl, HttpMethod.GET, userRequest,
            JSONObject.class);

        var userResult = userResponse.getBody();
        if (userResult == null
            || userResult.getIntValue("code") != 0) {
            logger.error("飞书获取用户信息失败: {}", userResult);
            return null;
        }

        JSONObject userData = userResult.getJSONObject("data");

        var userInfo = new ThirdUserInfoDto();
        userInfo.setPlatform("FS");
        userInfo.setOpenId(openId);
        userInfo.setUnionId(unionId);
        userInfo.setNickname(userData.getString("name"));
        userInfo.setAvatarUrl(
            userData.getString("avatar_url"));
        userInfo.setEmail(userData.getString("email"));
        userInfo.setMobile(userData.getString("mobile"));

        // rawData keeps the whole profile response, including its code wrapper, not just its data
        // object.
        userInfo.setRawData(
            userResult.toJSONString());

        logger.info("飞书用户信息获取成功, openId={}, nickname={}",
            openId, userInfo.getNickname());
        return userInfo;
    }

    /**
     * POSTs the app id and secret to the internal app-token endpoint. It returns the token only
     * when the reply's code is 0; otherwise it logs the reply and returns null.
     */
    private String getFsAppAccessToken(
        AuthProperties.ThirdParty.PlatformConfig config) {
        String url = baseUrl(config.getApiBaseUrl(), "https://open.feishu.cn") + "/open-apis/auth/v3/" +
            "app_access_token/internal";

        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        var body = new JSONObject();
        body.put("app_id", config.getAppId());
        body.put("app_secret", config.getAppSecret());

        var request = new HttpEntity<>(
            body.toJSONString(),
            headers);

        var response = restTemplate.exchange(
            url, HttpMethod.POST, request, JSONObject.class);

        var result = response.getBody();
        if (result != null
            && result.getIntValue("code") == 0) {
            return result.getString("app_access_token");
        }

        logger.error("飞书获取app_access_token失败: {}", result);
        return null;
    }

    /**
     * 绑定第三方账号（使用辅助登录临时令牌）
     */
    @Override
    public boolean bindThirdAccount(String userCode,
                                    BindThirdAccountDto bindDto,
                                    HttpServletRequest httpRequest) {
        // The temp token is the state id that a NOTBOUND login result handed out. Only a state in
        // "C", which handleCallback sets, is accepted.
        var state = thirdAuthStateDao.getValidState(
            bindDto.getTempToken());

        if (state == null || !"C".equals(state.getAuthStatus())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.temp_token_invalid"));
        }

        // This is the same session check handleCallback applies: the bind must come from the
        // browser session that started the OAuth flow.
        if (httpRequest == null
            || httpRequest.getSession(false) == null
            || StringUtils.isBlank(state.getSessionId())
            || !Strings.CS.equals(state.getSessionId(),
            httpRequest.getSession(false).getId())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.temp_token_invalid"));
        }

        // The platform the client names must match the state's platform. For example, a "DD" bind
        // against a state made for "QQ" throws.
        if (!bindDto.getPlatform().equals(state.getAuthType())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.platform_type_mismatch"));
        }

        // The third-party id stored on the state is checked against every user's bindings, not
        // only the caller's. Binding an account that is already held by anyone therefore throws.
        if (userBindInfoDao.isAlreadyBound(
            state.getAuthType(), state.getThirdUserId())) {
            logger.warn("第三方账号已被绑定, platform={}, thirdUserId={}",
                state.getAuthType(), state.getThirdUserId());
            throw new ObjectException(611,
                I18nSupport.getMessage(
                    "error.702.third_account_already_bound"));
        }

        // The binding goes to the userCode passed in by the caller, not to any userCode stored on
        // the state.
        var bindInfo = new UserBindInfo();
        bindInfo.setUserCode(userCode);
        bindInfo.setInfoType(state.getAuthType());
        bindInfo.setBindId(state.getThirdUserId());
        bindInfo.setBindTime(DatetimeOpt.currentUtilDate());
        userBindInfoDao.mergeObject(bindInfo);

        // Moving the state from "C" to "U" consumes the token, so a second bind with the same
        // token fails the "C" check at the top of this method.
        if (thirdAuthStateDao.updateStatusFrom(
            state.getStateId(), "C", "U") != 1) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.temp_token_invalid"));
        }

        logger.info("用户通过临时令牌绑定第三方账号成功, "
                + "userCode={}, platform={}, thirdUserId={}",
            userCode, state.getAuthType(),
            state.getThirdUserId());

        return true;
    }

    /**
     * 解绑第三方账号
     */
    @Override
    public boolean unbindThirdAccount(String userCode, String platform) {
        // Deletes every binding the user has for that platform. It returns true even when there
        // was nothing to delete.
        if (!SUPPORTED_PLATFORMS.contains(platform)) {
            throw new ObjectException(611,
                I18nSupport.getMessage(
                    "error.611.unsupported_platform_type"));
        }

        userBindInfoDao.deleteObjectsByProperties(
            CollectionsOpt.createHashMap(
                "userCode", userCode,
                "infoType", platform));

        logger.info("用户解绑第三方账号, userCode={}, platform={}",
            userCode, platform);
        return true;
    }

    /**
     * 查询用户绑定的第三方账号列表
     */
    @Override
    public List<UserBindInfo> listUserThirdBindings(
        String userCode) {
        return userBindInfoDao.listThirdBindings(userCode);
    }

    /**
     * The LoginContext takes its loginSource from the DTO's platform, not from the platform
     * argument. It records method "T" and auth level 1, compared with level 2 for the QR login.
     */
    @Override
    public UserInfo thirdPartyLogin(String platform,
                                    ThirdUserInfoDto thirdUser,
                                    String topUnit,
                                    String applicationId,
                                    HttpServletRequest httpRequest) {
        UserInfo userInfo = validateThirdPartyBinding(
            platform, thirdUser);
        if (userInfo == null) {
            return null;
        }

        var ctx = LoginContext.builder()
            .loginSource(thirdUser.getPlatform())
            .autoLogin(false)
            .topUnit(topUnit)
            .applicationId(applicationId)
            .methodCode("T")
            .authLevel(1)
            .build();
        return LoginSessionHelper.completeLogin(
            httpRequest, userInfo, ctx,
            sessionDataManager, loginInfoDao);
    }

    /**
     * Returns the bound user only when both the binding and the user row exist and the user's
     * status is not "F". It opens no session, so it can be used as a check alone.
     */
    @Override
    public UserInfo validateThirdPartyBinding(String platform,
                                              ThirdUserInfoDto thirdUser) {
        UserBindInfo bindInfo = userBindInfoDao.getByBindId(
            platform, thirdUser.getOpenId());
        if (bindInfo == null) {
            return null;
        }
        var userInfo = userInfoDao.getObjectById(bindInfo.getUserCode());
        if (userInfo == null
            || "F".equals(userInfo.getUserStatus())) {
            return null;
        }
        return userInfo;
    }

    /**
     * Throws 611 when QR login is disabled or not configured. The new state has type SCAN, starts
     * at "P" and is tied to this browser's session; topUnit and applicationId are never set, so
     * completeQrCodeLogin later passes nulls for both.
     */
    @Override
    public QrCodeLoginDto generateQrCode(
        HttpServletRequest httpRequest) {
        if (thirdParty().getQrcode() == null
            || !thirdParty().getQrcode().isEnabled()) {
            throw new ObjectException(611,
                "扫码登录未启用");
        }

        String qrToken = UuidOpt.getUuidAsString22();
        int expireMinutes = 3;
        // A configured positive lifetime overrides the 3-minute default. For example, 0 keeps 3
        // and 10 gives 10.
        if (thirdParty().getQrcode() != null
            && thirdParty().getQrcode().getExpireMinutes() > 0) {
            expireMinutes =
                thirdParty().getQrcode().getExpireMinutes();
        }

        var state = new ThirdAuthState();
        state.setStateId(qrToken);
        state.setAuthType("SCAN");
        state.setAuthAction("LOGIN");
        state.setAuthStatus("P");
        state.setClientType("WEB");
        state.setSessionId(httpRequest.getSession(true).getId());
        state.setCreateTime(DatetimeOpt.currentUtilDate());
        state.setExpireTime(DatetimeOpt.addMinutes(
            DatetimeOpt.currentUtilDate(), expireMinutes));
        thirdAuthStateDao.saveNewObject(state);

        String qrCodeBaseUrl =
            thirdParty().getQrcode() != null
                ? thirdParty().getQrcode().getBaseUrl()
                : null;
        String qrContent;
        // For example, a base URL of /scan with token T gives /scan?token=T. A blank base URL
        // falls back to the fixed app scheme.
        if (StringUtils.isNotBlank(qrCodeBaseUrl)) {
            qrContent = qrCodeBaseUrl + "?token=" + qrToken;
        } else {
            qrContent = "evnerix://scan-login?token=" + qrToken;
        }

        var dto = new QrCodeLoginDto();
        dto.setQrToken(qrToken);
        dto.setQrContent(qrContent);
        dto.setStatus("PENDING");
        // The expiry is sent as epoch milliseconds.
        dto.setExpireTime(state.getExpireTime().getTime());

        return dto;
    }

    /**
     * Loads the row by id and checks expiry itself. A missing token, an expired token and a poll
     * from another session all report EXPIRED, so such a poll cannot tell whether the token
     * exists.
     */
    @Override
    public QrCodeLoginDto checkQrCodeStatus(
        String qrToken,
        HttpServletRequest httpRequest) {
        var state = thirdAuthStateDao.getObjectById(qrToken);

        if (state == null) {
            var dto = new QrCodeLoginDto();
            dto.setQrToken(qrToken);
            dto.setStatus("EXPIRED");
            return dto;
        }

        if (state.getExpireTime()
            .before(DatetimeOpt.currentUtilDate())) {
            var dto = new QrCodeLoginDto();
            dto.setQrToken(qrToken);
            dto.setStatus("EXPIRED");
            return dto;
        }

        if (!isQrBrowserSession(state, httpRequest)) {
            var dto = new QrCodeLoginDto();
            dto.setQrToken(qrToken);
            dto.setStatus("EXPIRED");
            return dto;
        }

        var dto = new QrCodeLoginDto();
        dto.setQrToken(qrToken);
        dto.setExpireTime(state.getExpireTime().getTime());

        // "P", "S", "C" and "F" map to PENDING, SCANNED, CONFIRMED and CANCELLED. Any other
        // status, including "U" after completeQrCodeLogin, reports EXPIRED. SCANNED adds only the
        // user's name, and CONFIRMED adds the desensitized user JSON.
        switch (state.getAuthStatus()) {
            case "P":
                dto.setStatus("PENDING");
                break;
            case "S":
                dto.setStatus("SCANNED");
                if (StringUtils.isNotBlank(state.getUserCode())) {
                    var user = userInfoDao.getObjectById(
                        state.getUserCode());
                    if (user != null) {
                        dto.setScannedUserName(user.getUserName());
                    }
                }
                break;
            case "C":
                dto.setStatus("CONFIRMED");
                if (StringUtils.isNotBlank(state.getUserCode())) {
                    var user = userInfoDao.getObjectById(
                        state.getUserCode());
                    if (user != null) {
                        dto.setUserInfo(
                            UserInfoUtil.toJsonWithoutSensitive(user));
                    }
                }
                break;
            case "F":
                dto.setStatus("CANCELLED");
                break;
            default:
                dto.setStatus("EXPIRED");
        }

        return dto;
    }

    /**
     * Called from the scanning side. It moves a pending SCAN state to "S" and records userCode. It
     * returns true only when exactly one row changed, so of two scans at once at most one wins.
     */
    @Override
    public boolean scanQrCode(String qrToken, String userCode,
                              String userName) {
        var state = thirdAuthStateDao.getValidState(qrToken);
        if (state == null
            || !"SCAN".equals(state.getAuthType())) {
            return false;
        }

        if (!"P".equals(state.getAuthStatus())) {
            return false;
        }

        return thirdAuthStateDao.updateScanStatus(
            qrToken, "S", userCode) == 1;
    }

    @Override
    public boolean confirmQrCodeLogin(String qrToken,
                                      String userCode) {
        var state = thirdAuthStateDao.getValidState(qrToken);
        if (state == null
            || !"SCAN".equals(state.getAuthType())) {
            return false;
        }

        if (!"S".equals(state.getAuthStatus())) {
            return false;
        }

        // Confirmation must come from the account that scanned. For example, if U1 scans and U2
        // confirms, the result is false and the state stays "S".
        if (!userCode.equals(state.getUserCode())) {
            return false;
        }

        return thirdAuthStateDao.updateStatusFrom(
            qrToken, "S", "C") == 1;
    }

    /**
     * Only the browser session that created the code can cancel it. "P" to "F" is tried first, and
     * "S" to "F" runs only if that changed nothing. A state already in "C" cannot be cancelled.
     */
    @Override
    public boolean cancelQrCodeLogin(
        String qrToken,
        HttpServletRequest httpRequest) {
        var state = thirdAuthStateDao.getValidState(qrToken);
        if (state == null
            || !"SCAN".equals(state.getAuthType())) {
            return false;
        }
        if (!isQrBrowserSession(state, httpRequest)) {
            return false;
        }
        return thirdAuthStateDao.updateStatusFrom(
            qrToken, "P", "F") == 1
            || thirdAuthStateDao.updateStatusFrom(
            qrToken, "S", "F") == 1;
    }

    @Override
    public UserInfo completeQrCodeLogin(
        String qrToken,
        HttpServletRequest httpRequest) {
        // Loads by id, then requires type SCAN, status "C" and the creating browser's session, in
        // that order.
        var state = thirdAuthStateDao.getObjectById(qrToken);

        if (state == null
            || !"SCAN".equals(state.getAuthType())) {
            return null;
        }

        if (!"C".equals(state.getAuthStatus())) {
            return null;
        }

        if (!isQrBrowserSession(state, httpRequest)) {
            return null;
        }

        // The state moves from "C" to "U" before the user is loaded, so a confirmed code logs in
        // at most once. It stays "U" even when the user lookup below returns null.
        if (thirdAuthStateDao.updateStatusFrom(
            qrToken, "C", "U") != 1) {
            return null;
        }

        var userInfo = userInfoDao.getObjectById(
            state.getUserCode());
        if (userInfo == null
            || "F".equals(userInfo.getUserStatus())) {
            return null;
        }

        // The QR login records source WEB, method "T" and auth level 2.
        var ctx = LoginContext.builder()
            .loginSource("WEB")
            .autoLogin(false)
            .topUnit(state.getTopUnit())
            .applicationId(state.getApplicationId())
            .methodCode("T")
            .authLevel(2)
            .build();
        return LoginSessionHelper.completeLogin(
            httpRequest, userInfo, ctx,
            sessionDataManager, loginInfoDao);
    }

    /**
     * True only when the request already has a session whose id equals the one stored on the
     * state. getSession(false) is used so the check itself never creates a session.
     */
    private boolean isQrBrowserSession(ThirdAuthState state,
                                       HttpServletRequest request) {
        return request != null
            && request.getSession(false) != null
            && StringUtils.isNotBlank(state.getSessionId())
            && Strings.CS.equals(state.getSessionId(),
            request.getSession(false).getId());
    }

}
