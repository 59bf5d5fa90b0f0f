package net.evnerix.platform;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser-like client of the started program: one cookie jar per instance, json in and out.
 */
public class WebSession {

    public static final Path HOSTS_DIR = Path.of(System.getProperty("hosts.dir", "/var/tmp/evnerix-hosts"));

    private static final java.util.Random RANDOM = new java.util.Random();

    private final String base;
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public WebSession(int port) {
        this.base = "http://localhost:" + port;
    }

    public HttpResponse<String> send(String method, String path, String contentType, String body) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        try {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Raw bytes in and out, with extra headers given as name, value pairs. */
    public HttpResponse<byte[]> exchange(String method, String path, byte[] body, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        try {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject call(String method, String path, Object body) {
        String json = body == null ? null : body instanceof String s ? s : JSON.toJSONString(body);
        return JSON.parseObject(send(method, path, body == null ? null : "application/json", json).body());
    }

    public JSONObject get(String path) {
        return call("GET", path, null);
    }

    /** The signed-in user's code. */
    public String userCode() {
        return get("/sys/auth/currentUser").getJSONObject("data").getString("userCode");
    }

    /** The check code a mobile client gets from beginSlide; it passes the next captcha check. */
    public String slideCode() {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return JSON.parseObject(send("POST", "/sys/auth/beginSlide", "text/plain", now).body()).getString("data");
    }

    public JSONObject login(String username, String password) {
        return call("POST", "/sys/auth/login", JSONObject.of("username", username, "password", password,
            "checkCode", slideCode(), "autoLogin", true));
    }

    public JSONObject sendVerifyCode(JSONObject verifyCode) {
        verifyCode.put("captchaCode", slideCode());
        return call("POST", "/sys/auth/sendVerifyCode", verifyCode);
    }

    /** A name no other run uses, for logins, mail addresses and groups. */
    public static String unique() {
        return Long.toString(System.nanoTime(), 36) + RANDOM.nextInt(1000);
    }

    /** Registers through a code mailed to loginName@example.com and returns the new user. */
    public JSONObject register(String loginName, String password) throws IOException {
        String email = loginName + "@example.com";
        sendVerifyCode(JSONObject.of("verifyType", "R", "verifyChannel", "E", "emailId", email));
        JSONObject user = call("POST", "/sys/person/register", JSONObject.of("loginName", loginName,
            "userName", loginName, "password", password, "verifyChannel", "E", "emailId", email,
            "verifyCode", lastMailCode(email)));
        if (user.getIntValue("code") != 0) {
            throw new IllegalStateException(user.toJSONString());
        }
        return user.getJSONObject("data");
    }

    /** Registers, signs in, and returns the user. */
    public JSONObject signUp(String loginName, String password) throws IOException {
        JSONObject user = register(loginName, password);
        login(loginName, password);
        return user;
    }

    /** A tenant created by this session's user, who becomes its owner; returns its topUnit. */
    public String createTenant() {
        JSONObject created = call("POST", "/sys/person/createTenant", JSONObject.of("tenantName", "tenant " + unique()));
        if (created.getIntValue("code") != 0) {
            throw new IllegalStateException(created.toJSONString());
        }
        com.alibaba.fastjson2.JSONArray tenants = get("/sys/user/listTenant").getJSONArray("data");
        return tenants.getJSONObject(tenants.size() - 1).getString("topUnit");
    }

    /** An application of the tenant with this session's user as its project manager; returns its id. */
    public String createApp(String topUnit, String appName) {
        return call("POST", "/app/info", JSONObject.of("appName", appName, "topUnit", topUnit, "projectManager", userCode()))
            .getString("data");
    }

    /**
     * An API in a new module of the application, published with the route, request type and flow
     * ({nodes, edges}); returns its id.
     */
    public String publishApi(String topUnit, String app, String routeUrl, String taskType, String flow) {
        String module = call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "api " + unique(),
            "isInToolbar", "T")).getJSONObject("data").getString("moduleId");
        String api = call("POST", "/dde/info/draft", JSONObject.of("optName", "api " + routeUrl, "topUnit", topUnit,
            "applicationId", app, "moduleId", module, "routeUrl", routeUrl, "taskType", taskType,
            "dataOptDescJson", JSON.parseObject(flow))).getJSONObject("data").getString("optApiId");
        call("POST", "/dde/info/publish/" + api, null);
        return api;
    }

    /** A flow ({nodes, edges}) of the nodes run one after another from start. */
    public static String chain(String... nodes) {
        StringBuilder edges = new StringBuilder();
        String previous = "s";
        for (String node : nodes) {
            String id = JSON.parseObject(node).getString("id");
            edges.append(edges.length() > 0 ? "," : "").append("{\"sourceNodeId\":\"").append(previous)
                .append("\",\"targetNodeId\":\"").append(id).append("\"}");
            previous = id;
        }
        return "{\"nodes\":[{\"id\":\"s\",\"type\":\"start\"}," + String.join(",", nodes) + "],\"edges\":[" + edges + "]}";
    }

    /** The last code the SMS stand-in got for this phone number. */
    public static String lastSmsCode(String phone) throws IOException {
        List<String> lines = Files.readAllLines(HOSTS_DIR.resolve("sms.log"));
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject sms = JSON.parseObject(lines.get(i));
            if (phone.equals(sms.getString("phoneNumbers"))) {
                return JSON.parseObject(sms.getString("templateParam")).getString("code");
            }
        }
        return null;
    }

    /** The last code mailed to this address through the SMTP sink. */
    public static String lastMailCode(String email) throws IOException {
        String log = Files.readString(HOSTS_DIR.resolve("smtp.log"));
        String code = null;
        Matcher mail = Pattern.compile("To: " + Pattern.quote(email) + "\\R(?s:.*?)\\R\\R(.*?)------------ END MESSAGE",
            Pattern.DOTALL).matcher(log);
        while (mail.find()) {
            String text = new String(Base64.getMimeDecoder().decode(mail.group(1).trim()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("verify code is :(\\d+)").matcher(text);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
