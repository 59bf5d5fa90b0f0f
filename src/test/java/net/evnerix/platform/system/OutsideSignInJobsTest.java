/*
 * Runs the outside sign-in paths against the started program and checks the login type each path
 * records. The paths are a USB-key challenge, tenant user directories, QR-code login, CAS and OIDC
 * sign-on, LDAP login and sync, and third-party platform binding. Each test creates its own users
 * and tenants with unique names, so the tests share no rows. Where a step needs an outside party,
 * the test plays it itself. It runs the key program, follows provider redirects with a plain HTTP
 * client, or writes rows through JdbcTemplate. It then checks the results through the API or
 * straight in the database.
 */
package net.evnerix.platform.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Outside sign-in: LDAP directory sync and login (the slapd scripts/hosts.sh seeds), CAS and OIDC
 * single sign-on (with the stand-ins of stubs/servers), QR-code login,
 * user-directory configuration, and the USB-key challenge login, with the key's
 * stand-in (stubs/servers/UsbKeyDevice) signing the challenge.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OutsideSignInJobsTest {

    @LocalServerPort
    int port;

    /**
     * Used to insert and read rows directly where a test needs a state the API does not expose,
     * such as an already expired sign-in state.
     */
    @org.springframework.beans.factory.annotation.Autowired
    org.springframework.jdbc.core.JdbcTemplate jdbcTemplate;

    /**
     * Called directly so the cleanup runs at once rather than waiting for its schedule.
     */
    @org.springframework.beans.factory.annotation.Autowired
    net.evnerix.platform.system.service.ThirdAuthCleanupTask thirdAuthCleanupTask;

    /** Runs the USB key stand-in and returns what it prints. */
    private static String usbKey(Path keyFile, String... command) throws Exception {
        // The argument array is "java", the key program's source file and the key file, followed
        // by the command words. So three fixed slots come before the command is copied in at index
        // 3.
        String[] args = new String[command.length + 3];
        args[0] = "java";
        args[1] = "stubs/servers/UsbKeyDevice.java";
        args[2] = keyFile.toString();
        System.arraycopy(command, 0, args, 3, command.length);
        // Standard error is merged into standard output, so any failure text ends up in the
        // assertion message.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A nonzero exit fails the test with the program's own output as the reason.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void usbKeyChallengeLoginAndBinding() throws Exception {
        // Every call to usbKey gets this same key file path. The public key that is bound and the
        // signatures made later therefore come from one key pair.
        Path keyFile = Files.createTempDirectory("usbkey").resolve("key");
        WebSession owner = new WebSession(port);
        String loginName = "k" + WebSession.unique();
        owner.signUp(loginName, "Secret#2026");
        JSONObject bind = owner.call("POST", "/sys/auth/usbkey/bind",
            JSONObject.of("keySerial", "SN-1", "publicKey", usbKey(keyFile, "publicKey")));
        assertEquals(0, bind.getIntValue("code"), bind.toJSONString());
        JSONObject bindInfo = owner.get("/sys/auth/usbkey/bindInfo").getJSONObject("data");
        assertEquals("SN-1", bindInfo.getString("bindId"));
        // The bind info returns the bound serial but never the public key.
        assertNull(bindInfo.get("publicKey"));

        WebSession device = new WebSession(port);
        // The challenge is asked for anonymously, with the login name given as userCode. It
        // returns the nonce the device must sign.
        String nonce = device.call("POST", "/sys/auth/usbkey/challenge?userCode=" + loginName, null).getString("data");
        // a wrong signature is refused, and the challenge stays for the right one
        JSONObject refused = device.call("POST", "/sys/auth/usbkey/login", JSONObject.of("userCode", loginName,
            "nonce", nonce, "signature", usbKey(keyFile, "sign", nonce + "x")));
        assertNotEquals(0, refused.getIntValue("code"));
        String signature = usbKey(keyFile, "sign", nonce);
        JSONObject login = device.call("POST", "/sys/auth/usbkey/login", JSONObject.of("userCode", loginName,
            "nonce", nonce, "signature", signature));
        assertEquals(0, login.getIntValue("code"), login.toJSONString());
        JSONObject loginInfo = device.get("/sys/auth/loginInfo").getJSONObject("data");
        // "K" marks a USB-key login, which this login raises to auth level 3.
        assertEquals("K", loginInfo.getString("loginType"));
        assertEquals(3, loginInfo.getIntValue("authLevel"));
        // a challenge is used once
        assertNotEquals(0, new WebSession(port).call("POST", "/sys/auth/usbkey/login", JSONObject.of("userCode", loginName,
            "nonce", nonce, "signature", signature)).getIntValue("code"));

        assertEquals(0, owner.call("POST", "/sys/auth/usbkey/unbind", null).getIntValue("code"));
        // After unbinding, a new challenge signed with the old key is refused, because no key is
        // bound to check it against.
        String next = device.call("POST", "/sys/auth/usbkey/challenge?userCode=" + loginName, null).getString("data");
        assertNotEquals(0, device.call("POST", "/sys/auth/usbkey/login", JSONObject.of("userCode", loginName,
            "nonce", next, "signature", usbKey(keyFile, "sign", next))).getIntValue("code"));
    }

    @Test
    void userDirectoryConfiguration() throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("y" + WebSession.unique(), "Secret#2026");
        String tenant = admin.createTenant();
        // The password and the extProps clientSecret are stored with the directory, and the list
        // below must hide both.
        assertEquals(0, admin.call("POST", "/sys/user-directory", JSONObject.of("topUnit", tenant, "directoryName", "corp",
            "directoryType", "LDAP", "canLogin", true, "directoryUrl", "ldap://localhost:389", "userName", "cn=admin",
            "userPwd", "secret", "extProps", JSONObject.of("userSearchBase", "ou=people", "clientSecret", "x")))
            .getIntValue("code"));
        JSONObject directory = admin.get("/sys/user-directory/list/" + tenant).getJSONArray("data").getJSONObject(0);
        // secrets are not listed
        assertNull(directory.get("userPwd"));
        assertNull(directory.getJSONObject("extProps").get("clientSecret"));
        String directoryId = directory.getString("directoryId");
        assertEquals(0, admin.call("PUT", "/sys/user-directory", JSONObject.of("directoryId", directoryId, "topUnit", tenant,
            "directoryName", "corp 2")).getIntValue("code"));
        // The can-login list is read by an anonymous session and must already show the new name.
        // This confirms the update reached the public listing.
        assertEquals(true, new WebSession(port).get("/sys/user-directory/listCanLogin/LDAP").toJSONString()
            .contains("corp 2"));
        assertEquals(0, admin.call("DELETE", "/sys/user-directory/" + directoryId, null).getIntValue("code"));
        // Deleting the tenant's only directory leaves its list empty.
        assertEquals(0, admin.get("/sys/user-directory/list/" + tenant).getJSONArray("data").size());
    }

    @Test
    void qrCodeLoginScannedAndConfirmedOnTheMobile() throws Exception {
        WebSession browser = new WebSession(port);
        JSONObject qr = browser.call("POST", "/sys/third/qrcode/generate", null).getJSONObject("data");
        String token = qr.getString("qrToken");
        // A new code starts as PENDING, and complete fails while it is in that state.
        assertEquals("PENDING", browser.get("/sys/third/qrcode/status?qrToken=" + token).getJSONObject("data").getString("status"));
        // the browser cannot finish before the mobile confirms
        assertNotEquals(0, browser.call("POST", "/sys/third/qrcode/complete?qrToken=" + token, null).getIntValue("code"));

        WebSession mobile = new WebSession(port);
        String userCode = mobile.signUp("r" + WebSession.unique(), "Secret#2026").getString("userCode");
        // The mobile is signed in by signUp. Scan and confirm then tie the code to that user,
        // after which the status reads CONFIRMED.
        assertEquals(0, mobile.call("POST", "/sys/third/qrcode/scan?qrToken=" + token, null).getIntValue("code"));
        assertEquals(0, mobile.call("POST", "/sys/third/qrcode/confirm?qrToken=" + token, null).getIntValue("code"));
        assertEquals("CONFIRMED", browser.get("/sys/third/qrcode/status?qrToken=" + token).getJSONObject("data").getString("status"));
        // complete signs the browser in as the mobile's user and records login type "T".
        assertEquals(userCode, browser.call("POST", "/sys/third/qrcode/complete?qrToken=" + token, null)
            .getJSONObject("data").getString("userCode"));
        assertEquals("T", browser.get("/sys/auth/loginInfo").getJSONObject("data").getString("loginType"));
        // a used code cannot sign in a second browser
        assertNotEquals(0, new WebSession(port).call("POST", "/sys/third/qrcode/complete?qrToken=" + token, null)
            .getIntValue("code"));

        // the browser that showed the code cancels it; then it cannot be confirmed
        String other = browser.call("POST", "/sys/third/qrcode/generate", null).getJSONObject("data").getString("qrToken");
        // The scan result is not checked here. This step only moves the second code along before
        // the browser cancels it.
        mobile.call("POST", "/sys/third/qrcode/scan?qrToken=" + other, null);
        assertEquals(0, browser.call("POST", "/sys/third/qrcode/cancel?qrToken=" + other, null).getIntValue("code"));
        assertNotEquals(0, mobile.call("POST", "/sys/third/qrcode/confirm?qrToken=" + other, null).getIntValue("code"));
    }

    @Test
    void cleanUpOfExpiredThirdPartyAndQrStates() {
        String expired = "X" + WebSession.unique();
        String live = "L" + WebSession.unique();
        // One state expired a minute ago and one expires in five minutes. Both are written
        // straight to the table so the cleanup has a known pair to tell apart.
        jdbcTemplate.update("insert into F_THIRD_AUTH_STATE (STATE_ID, AUTH_TYPE, AUTH_STATUS, EXPIRE_TIME)"
            + " values (?, 'SCAN', 'P', date_sub(now(), interval 1 minute))", expired);
        jdbcTemplate.update("insert into F_THIRD_AUTH_STATE (STATE_ID, AUTH_TYPE, AUTH_STATUS, EXPIRE_TIME)"
            + " values (?, 'SCAN', 'P', date_add(now(), interval 5 minute))", live);
        // Other tests may leave expired rows too, so the count is only checked to be at least one.
        assertTrue(thirdAuthCleanupTask.cleanExpiredStates() >= 1);
        // Of the two rows written, only the live one remains.
        assertEquals(java.util.List.of(live), jdbcTemplate.queryForList(
            "select STATE_ID from F_THIRD_AUTH_STATE where STATE_ID in (?, ?)", String.class, expired, live));
    }

    /** A sign-on through a tenant directory of the given type; the provider signs in a new user. */
    private void singleSignOnCreatesTheUserOnFirstLogin(String directoryType, JSONObject extProps) throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("w" + WebSession.unique(), "Secret#2026");
        String tenant = admin.createTenant();
        // extProps carries the provider's settings for the given type. The new directory is the
        // tenant's only one, so it is read back as the first list entry.
        admin.call("POST", "/sys/user-directory", JSONObject.of("topUnit", tenant, "directoryName", directoryType,
            "directoryType", directoryType, "canLogin", true, "extProps", extProps));
        String directoryId = admin.get("/sys/user-directory/list/" + tenant).getJSONArray("data").getJSONObject(0)
            .getString("directoryId");

        WebSession browser = new WebSession(port);
        // authUrl returns the provider address that the browser would be sent to, with /home as
        // where to land afterwards.
        String idpUrl = browser.get("/sys/sso/authUrl/" + directoryId + "?redirect=/home").getString("data");
        String ssoUser = "sso" + WebSession.unique();
        // the user signs in at the provider, which sends the browser back with a ticket or code
        java.net.http.HttpResponse<String> atIdp = java.net.http.HttpClient.newHttpClient().send(
            java.net.http.HttpRequest.newBuilder(java.net.URI.create(idpUrl + "&username=" + ssoUser)).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString());
        String callback = atIdp.headers().firstValue("Location").orElseThrow();
        // Everything before /sys/sso is cut off, so the callback is replayed as a path on this
        // program inside the browser session.
        callback = callback.substring(callback.indexOf("/sys/sso"));
        java.net.http.HttpResponse<String> back = browser.send("GET", callback, null, null);
        assertEquals(302, back.statusCode(), back.body());
        assertTrue(back.headers().firstValue("Location").orElse("").endsWith("/home"));
        JSONObject me = browser.get("/sys/auth/currentUser").getJSONObject("data");
        // A user created on first sign-on gets userWord tenant, directory type and provider user
        // name joined by colons, for example "t1:CAS:sso42". Login type "E" is recorded for it.
        assertEquals(tenant + ":" + directoryType + ":" + ssoUser, me.getString("userWord"));
        assertEquals("E", browser.get("/sys/auth/loginInfo").getJSONObject("data").getString("loginType"));
        // a ticket or code is good once, and only in the browser that started the sign-on
        assertNotEquals(302, new WebSession(port).send("GET", callback, null, null).statusCode());
    }

    @Test
    void casSingleSignOn() throws Exception {
        singleSignOnCreatesTheUserOnFirstLogin("CAS",
            JSONObject.of("casServerUrl", "http://localhost:18092/cas", "allowHttp", true));
    }

    @Test
    void oidcSingleSignOnWithASignedIdToken() throws Exception {
        String provider = "http://localhost:18093/oidc";
        singleSignOnCreatesTheUserOnFirstLogin("OIDC", JSONObject.of("authorizationEndpoint", provider + "/authorize",
            "tokenEndpoint", provider + "/token", "userInfoEndpoint", provider + "/userinfo", "jwksUri", provider + "/jwks",
            "issuer", provider, "clientId", "platform", "clientSecret", "s3cret", "allowHttp", true));
    }

    @Test
    void ldapLoginBeforeSyncAndSyncIntoTheGroupsUnit() throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("j" + WebSession.unique(), "Secret#2026");
        String tenant = admin.createTenant();
        String base = "dc=evnerix,dc=local";
        // the directory's own search filters and membership field are left at their defaults
        admin.call("POST", "/sys/user-directory", JSONObject.of("topUnit", tenant, "directoryName", "ldap",
            "directoryType", "LDAP", "canLogin", true, "directoryUrl", "ldap://127.0.0.1:389",
            "userName", "sync", "userPwd", "sync-secret", "extProps", JSONObject.of(
                "userURIFormat", "uid={loginName},ou=people," + base, "unitSearchBase", "ou=groups," + base,
                "unitFieldMap", JSONObject.of("unitName", "cn", "unitWord", "distinguishedName"),
                "userSearchBase", "ou=people," + base,
                "userFieldMap", JSONObject.of("loginName", "sAMAccountName", "userName", "cn", "emailId", "mail"))));
        String directoryId = admin.get("/sys/user-directory/list/" + tenant).getJSONArray("data").getJSONObject(0)
            .getString("directoryId");

        WebSession lily = new WebSession(port);
        // Each login call fetches a new slide code, because a code is checked only once.
        JSONObject wrong = lily.call("POST", "/sys/ldap/login", JSONObject.of("directoryId", directoryId,
            "username", "lily", "password", "nope", "checkCode", lily.slideCode(), "autoLogin", false));
        assertNotEquals(0, wrong.getIntValue("code"));
        JSONObject login = lily.call("POST", "/sys/ldap/login", JSONObject.of("directoryId", directoryId,
            "username", "lily", "password", "lily-secret", "checkCode", lily.slideCode(), "autoLogin", false));
        // lily can sign in before any sync, and the reply already carries the userWord
        // tenant:lily.
        assertEquals(tenant + ":lily", login.getJSONObject("data").getString("userWord"), login.toJSONString());
        assertEquals(tenant, lily.get("/sys/auth/loginInfo").getJSONObject("data").getString("topUnit"));

        JSONObject sync = admin.call("POST", "/sys/ldap/sync/" + directoryId, null);
        assertEquals(0, sync.getIntValue("code"), sync.toJSONString());
        // The sync imports both lily and max as users of this tenant.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from F_USER_INFO where USER_WORD in (?, ?)",
            Integer.class, tenant + ":lily", tenant + ":max"));
        // Units take their unitWord from the group's distinguishedName. The research group is
        // therefore found by its full DN, and lily is its only member among these users.
        assertEquals(List.of(tenant + ":lily"), jdbcTemplate.queryForList("select i.USER_WORD from F_USER_UNIT uu"
            + " join F_UNIT_INFO u on u.UNIT_CODE = uu.UNIT_CODE join F_USER_INFO i on i.USER_CODE = uu.USER_CODE"
            + " where u.TOP_UNIT = ? and u.UNIT_WORD = ?", String.class, tenant, "cn=research,ou=groups," + base));
    }

    /**
     * Signs in at the provider stand-in as providerUser through the URL authUrl gave, and follows its
     * redirect back to the callback in this session; returns where the callback sends the browser.
     */
    private static String thirdPartySignIn(WebSession web, String platform, String action, String providerUser)
        throws Exception {
        // authUrl holds a state tied to this session. That is why the callback below is sent
        // through the same WebSession.
        String authUrl = web.call("POST", "/sys/third/authUrl", JSONObject.of("platform", platform, "action", action))
            .getString("data");
        java.net.http.HttpResponse<Void> provider = java.net.http.HttpClient.newHttpClient().send(
            java.net.http.HttpRequest.newBuilder(java.net.URI.create(authUrl.replaceAll("#.*", "") + "&username=" + providerUser))
                .build(), java.net.http.HttpResponse.BodyHandlers.discarding());
        java.net.URI callback = java.net.URI.create(provider.headers().firstValue("Location").orElseThrow());
        // The callback is replayed as path plus query in this session. Its Location header tells
        // the outcome, for example success=true or status=NOTBOUND with a tempToken.
        return web.send("GET", callback.getRawPath() + "?" + callback.getRawQuery(), null, null).headers()
            .firstValue("Location").orElseThrow();
    }

    @Test
    void thirdPartyBindingAndLoginForEachPlatform() throws Exception {
        WebSession owner = new WebSession(port);
        owner.signUp("t" + WebSession.unique(), "Secret#2026");
        String userCode = owner.userCode();
        String providerUser = "bob" + WebSession.unique();
        // One provider user name is bound on four platforms, and the list below shows four
        // bindings.
        for (String platform : new String[]{"WX", "DD", "QQ", "FS"}) {
            String back = thirdPartySignIn(owner, platform, "BIND", providerUser);
            assertTrue(back.contains("success=true"), platform + " " + back);
        }
        assertEquals(4, owner.get("/sys/third/bindList").getJSONArray("data").size());

        WebSession browser = new WebSession(port);
        // A QQ login from a new browser signs in the owner who bound that account, and records
        // login type "T".
        assertTrue(thirdPartySignIn(browser, "QQ", "LOGIN", providerUser).contains("success=true"));
        assertEquals(userCode, browser.userCode());
        assertEquals("T", browser.get("/sys/auth/loginInfo").getJSONObject("data").getString("loginType"));

        // an account nobody has bound yields a temporary token, which binds it (in place of bob's) in the same session
        String unbound = thirdPartySignIn(owner, "WX", "LOGIN", "carol" + WebSession.unique());
        assertTrue(unbound.contains("status=NOTBOUND"), unbound);
        // The temporary token is everything after "tempToken=" in the redirect. Binding it
        // replaces the owner's WX binding with carol's account.
        ok(owner.call("POST", "/sys/third/bind", JSONObject.of("tempToken", unbound.replaceAll(".*tempToken=", ""),
            "platform", "WX")));
        // Since carol's account took the WX binding, bob's WX account is now unbound again.
        assertTrue(thirdPartySignIn(new WebSession(port), "WX", "LOGIN", providerUser).contains("status=NOTBOUND"));
        ok(owner.call("POST", "/sys/third/unbind?platform=WX", null));
        // Unbinding WX takes the list from four bindings to three.
        assertEquals(3, owner.get("/sys/third/bindList").getJSONArray("data").size());

        // the state belongs to the session that asked for it; an outside redirect target is refused
        String authUrl = owner.call("POST", "/sys/third/authUrl", JSONObject.of("platform", "DD", "action", "LOGIN"))
            .getString("data");
        String state = authUrl.replaceAll(".*state=([^&]+).*", "$1");
        // A state posted from a session that did not ask for it gets the
        // invalid-authorization-state message.
        assertTrue(new WebSession(port).call("POST", "/sys/third/callback/DD", JSONObject.of("code", "c-x", "state", state))
            .getJSONObject("data").getString("message").contains("授权状态无效"));
        // A frontRedirectUri on an outside host is refused with code 611 before any URL is issued.
        assertEquals(611, owner.call("POST", "/sys/third/authUrl", JSONObject.of("platform", "DD", "action", "LOGIN",
            "frontRedirectUri", "https://evil.example.com/")).getIntValue("code"));
    }

    /**
     * Fails with the whole reply as the message when its code is not 0.
     */
    private static void ok(JSONObject result) {
        assertEquals(0, result.getIntValue("code"), result.toJSONString());
    }
}
