/*
 * Starts the program on a random port with machine-to-machine auth turned on and a fixed signing
 * key, then drives its HTTP endpoints through WebSession. The single test follows one API client
 * from start to end. An admin session creates a tenant, an app and a role, then registers and
 * renames the client. A separate session with no signed-in user trades the client's id and secret
 * for a bearer token and calls a published gateway route with it. The order is fixed: the gateway
 * call fails until the role holds the API's power, and after the client is deleted its secret no
 * longer gets a token.
 */
package net.evnerix.platform.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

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

    // Sends the form body unchanged and parses the reply body as JSON without checking the HTTP
    // status. Error replies such as invalid_client are therefore read the same way as a successful
    // token reply.
    private static JSONObject token(WebSession web, String form) {
        return JSON.parseObject(web.send("POST", "/sys/m2m/token", "application/x-www-form-urlencoded", form).body());
    }

    @Test
    void clientsIssueTokensThatCallTheGatewayAsTheClient() throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("m" + WebSession.unique(), "Secret#2026");
        String topUnit = admin.createTenant();
        String app = admin.createApp(topUnit, "erp");
        admin.call("POST", "/sys/power/role", JSONObject.of("roleName", "machines", "topUnit", topUnit, "roleType", "D"));
        // Reads the role code of the first entry in the tenant's role list, taking the role
        // created just above to be the only one there.
        String role = admin.get("/sys/power/topUnitRole/" + topUnit).getJSONArray("data").getJSONObject(0).getString("roleCode");
        JSONObject client = admin.call("POST", "/sys/m2m/client", JSONObject.of("topUnit", topUnit, "applicationId", app,
            "clientName", "erp", "clientSecret", "s3cret-value", "boundRoleCode", role)).getJSONObject("data");
        String clientId = client.getString("clientId");
        // Neither the plain secret nor its hash may come back in the created client.
        assertTrue(!client.containsKey("clientSecretHash") && !client.containsKey("clientSecret"), client.toJSONString());
        assertEquals(0, admin.call("PUT", "/sys/m2m/client", JSONObject.of("topUnit", topUnit, "clientId", clientId,
            "clientName", "erp2", "status", "T")).getIntValue("code"));
        // The renamed client must show up as the first entry of the tenant's client list.
        assertEquals("erp2", admin.get("/sys/m2m/clients/" + topUnit).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("clientName"));

        WebSession machine = new WebSession(port);
        // The client id and secret alone get the token; this session has never signed in.
        JSONObject issued = token(machine, "grant_type=client_credentials&client_id=" + clientId + "&client_secret=s3cret-value");
        assertEquals("Bearer", issued.getString("token_type"));
        assertEquals("invalid_client", token(machine, "grant_type=client_credentials&client_id=" + clientId
            + "&client_secret=wrong").getString("error"));
        // A password grant is refused before any client credentials are looked at.
        assertEquals("unsupported_grant_type", token(machine, "grant_type=password").getString("error"));
        // a call with the token acts as the client: the API runs once the client's role holds its power
        String route = "/whoami" + WebSession.unique();
        // The flow links a start node to a results node whose data is the session user's userCode.
        // The API therefore answers with the identity the call runs as.
        String flow = "{\"nodes\":[{\"id\":\"s\",\"type\":\"start\"},"
            + "{\"id\":\"r\",\"type\":\"results\",\"callParams\":{\"data\":{\"__type__\":\"variable\","
            + "\"value\":\"__session_user.userCode\"}}}],\"edges\":[{\"sourceNodeId\":\"s\",\"targetNodeId\":\"r\"}]}";
        // another tenant publishes the same route: the client's call takes its own tenant's API
        WebSession other = new WebSession(port);
        other.signUp("o" + WebSession.unique(), "Secret#2026");
        String otherTenant = other.createTenant();
        // The other tenant publishes the same route first and never grants it to this client's
        // role. If the gateway took that API, the grant below would not cover it and the call
        // would still fail.
        other.publishApi(otherTenant, other.createApp(otherTenant, "crm"), route, "G", flow);
        String api = admin.publishApi(topUnit, app, route, "G", flow);
        String bearer = "Bearer " + issued.getString("access_token");
        // Before the grant the gateway refuses the token's call, and the refusal code 403 is
        // carried in the JSON body.
        assertEquals(403, JSON.parseObject(machine.exchange("GET", "/dde/gateway" + route, null, "Authorization", bearer)
            .body()).getIntValue("code"));
        assertEquals(0, admin.call("POST", "/sys/power/rolePower?topUnit=" + topUnit,
            JSONObject.of("roleCode", role, "optApiId", api)).getIntValue("code"));
        JSONObject run = JSON.parseObject(machine.exchange("GET", "/dde/gateway" + route, null, "Authorization", bearer).body());
        // With a client token the session user code is "m2mApi:" followed by the clientId. For
        // example, client "c1" would read "m2mApi:c1".
        assertEquals("m2mApi:" + clientId, run.getString("data"), run.toJSONString());
        // A token with one extra character is rejected at the HTTP level with status 401, not as a
        // JSON code.
        assertEquals(401, machine.exchange("GET", "/dde/gateway" + route, null, "Authorization", bearer + "x").statusCode());

        assertEquals(0, admin.call("DELETE", "/sys/m2m/client/" + topUnit + "/" + clientId, null).getIntValue("code"));
        // The right secret fails once the client is deleted, so deletion also ends token issue.
        assertEquals("invalid_client", token(machine, "grant_type=client_credentials&client_id=" + clientId
            + "&client_secret=s3cret-value").getString("error"));
    }
}
