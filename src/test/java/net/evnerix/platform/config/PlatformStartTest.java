/*
 * Boots the whole application on a random port and checks it over plain HTTP with the JDK client.
 * The get helper builds requests against localhost at the injected port, and send runs them. One
 * test checks the security headers on the OpenAPI document. Another checks that a session id,
 * issued in both the x-auth-token header and the SESSION cookie, is recognised when sent back
 * either way and sits in the session Redis but not behind the cache template. A third checks that
 * a POST from a foreign Origin gets 403 while the allowed origin does not.
 */
package net.evnerix.platform.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The program starts on MariaDB and Redis and answers HTTP with its filters and session store.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PlatformStartTest {

    /**
     * Spring fills this after the server starts, so URIs are built inside each call of get and
     * never in a field initialiser, which would still see 0.
     */
    @LocalServerPort
    int port;

    /**
     * Used for a raw key lookup, so the session test can see the stored session key without any
     * template serializer in between.
     */
    @Autowired
    RedisConnectionFactory sessionRedisFactory;

    /**
     * The qualifier picks the cache template; the session test uses it to show that the session
     * key is not visible through it.
     */
    @Autowired
    @Qualifier("cacheRedisTemplate")
    StringRedisTemplate cacheRedisTemplate;

    /**
     * One client per test instance with no cookie handler, so each request carries only the
     * headers a test adds, and a session is resent only by hand.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Sends synchronously and reads the body as a String, so a test can assert on status, headers
     * and body together.
     */
    private HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the builder rather than a request, so callers can add headers or switch to POST
     * before send builds it; the default method is GET.
     */
    private HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    @Test
    void answersWithOpenApiDocumentAndSecurityHeaders() throws Exception {
        HttpResponse<String> resp = send(get("/v3/api-docs"));
        assertEquals(200, resp.statusCode());
        assertTrue(resp.body().contains("\"openapi\""));
        // orElse(null) turns a missing header into a failed equality instead of an exception.
        assertEquals("nosniff", resp.headers().firstValue("X-Content-Type-Options").orElse(null));
        assertEquals("SAMEORIGIN", resp.headers().firstValue("X-Frame-Options").orElse(null));
        assertEquals("1; mode=block", resp.headers().firstValue("X-XSS-Protection").orElse(null));
        assertEquals("strict-origin-when-cross-origin", resp.headers().firstValue("Referrer-Policy").orElse(null));
    }

    @Test
    void sessionIsFoundAgainByTokenHeaderAndByCookieAndLivesInRedis() throws Exception {
        // This request carries no session, so the id the server creates comes back in both the
        // header and the cookie.
        HttpResponse<String> first = send(get("/v3/api-docs"));
        String token = first.headers().firstValue("x-auth-token").orElse(null);
        // Keeps only the name=value part before the first ';' so it can be sent back as a Cookie
        // header; with no Set-Cookie the empty default makes the startsWith check fail.
        String cookie = first.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertNotNull(token);
        assertTrue(cookie.startsWith("SESSION="));

        // a known session is not replaced, so no new id is handed out
        HttpResponse<String> byHeader = send(get("/v3/api-docs").header("x-auth-token", token));
        assertNull(byHeader.headers().firstValue("x-auth-token").orElse(null));
        HttpResponse<String> byCookie = send(get("/v3/api-docs").header("Cookie", cookie));
        assertNull(byCookie.headers().firstValue("x-auth-token").orElse(null));

        // The session key is built from its prefix and the token, then turned into bytes because
        // the raw connection works on byte keys.
        byte[] key = ("spring:session:sessions:" + token).getBytes();
        assertTrue(sessionRedisFactory.getConnection().keyCommands().exists(key));
        // sessions and cache live in different Redis databases
        assertTrue(!Boolean.TRUE.equals(cacheRedisTemplate.hasKey("spring:session:sessions:" + token)));
    }

    @Test
    void csrfRejectsForeignOriginAndAcceptsAllowedOne() throws Exception {
        // The GET builder is switched to an empty POST so that CSRF checking applies to it.
        HttpResponse<String> foreign = send(get("/v3/api-docs").header("Origin", "http://evil.example")
            .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(403, foreign.statusCode());
        HttpResponse<String> allowed = send(get("/v3/api-docs").header("Origin", "http://localhost:3000")
            .POST(HttpRequest.BodyPublishers.noBody()));
        // Only a 403 would mean a CSRF refusal; any other status passes, since this path need not
        // accept POST.
        assertTrue(allowed.statusCode() != 403);
    }
}
