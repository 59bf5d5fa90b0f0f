package net.evnerix.platform.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.http.HttpResponse;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * M2M API clients and client-credentials tokens, with auth.m2m.enabled, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"auth.m2m.enabled=true", "auth.m2m.signing-key-base64=bTJtLXRlc3Qtc2lnbmluZy1rZXktb2YtMzItYnl0ZXMh"})
class M2MClientJobsTest {

    @LocalServerPort
    int port;

    private static JSONObject token(WebSession web, String form) {
        return JSON.parseObject(web.send("POST", "/sys/m2m/token", "application/x-www-form-urlencoded", form).body());
    }

    @Test
    void clientsIssueTokensThatTheGatewayFilterAccepts() throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("m" + WebSession.unique(), "Secret#2026");
        String topUnit = admin.createTenant();
        String userCode = admin.userCode();
        String app = admin.call("POST", "/app/info", JSONObject.of("appName", "erp", "topUnit", topUnit,
            "projectManager", userCode)).getString("data");
        JSONObject client = admin.call("POST", "/sys/m2m/client", JSONObject.of("topUnit", topUnit, "applicationId", app,
            "clientName", "erp", "clientSecret", "s3cret-value", "boundRoleCode", "public")).getJSONObject("data");
        String clientId = client.getString("clientId");
        assertTrue(!client.containsKey("clientSecretHash") && !client.containsKey("clientSecret"), client.toJSONString());
        assertEquals(0, admin.call("PUT", "/sys/m2m/client", JSONObject.of("topUnit", topUnit, "clientId", clientId,
            "clientName", "erp2", "status", "T")).getIntValue("code"));
        assertEquals("erp2", admin.get("/sys/m2m/clients/" + topUnit).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("clientName"));

        WebSession machine = new WebSession(port);
        JSONObject issued = token(machine, "grant_type=client_credentials&client_id=" + clientId + "&client_secret=s3cret-value");
        assertEquals("Bearer", issued.getString("token_type"));
        assertEquals("invalid_client", token(machine, "grant_type=client_credentials&client_id=" + clientId
            + "&client_secret=wrong").getString("error"));
        assertEquals("unsupported_grant_type", token(machine, "grant_type=password").getString("error"));
        // the gateway filter takes the token (the gateway's routes come with the API engine) and refuses a forged one
        String bearer = "Bearer " + issued.getString("access_token");
        HttpResponse<byte[]> accepted = machine.exchange("GET", "/dde/gateway/orders", null, "Authorization", bearer);
        assertTrue(accepted.statusCode() != 401, String.valueOf(accepted.statusCode()));
        assertEquals(401, machine.exchange("GET", "/dde/gateway/orders", null, "Authorization", bearer + "x").statusCode());

        assertEquals(0, admin.call("DELETE", "/sys/m2m/client/" + topUnit + "/" + clientId, null).getIntValue("code"));
        assertEquals("invalid_client", token(machine, "grant_type=client_credentials&client_id=" + clientId
            + "&client_secret=s3cret-value").getString("error"));
    }
}
