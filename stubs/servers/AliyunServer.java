/*
 * Stand-in for the Aliyun endpoints the program calls, for local runs and tests: an HTTPS server
 * that accepts SendSms calls made by the Aliyun SMS SDK, PushV2 calls made by the mobile push
 * stand-in client (stubs/src/main/java/com/aliyun/sdk/service/push20160801) and TranslateGeneral
 * calls made by the machine translation stand-in client (alimt20190107). Each message is
 * appended, as one json line, to sms.log or push.log in MESSAGE_DIR, where a run can read what was
 * sent. It answers from the request it gets.
 *
 *   java stubs/servers/AliyunServer.java PORT KEYSTORE STOREPASS MESSAGE_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AliyunServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        Path messageDir = Path.of(args[3]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> handle(exchange, messageDir));
        server.start();
    }

    private static Map<String, String> parse(String query, Map<String, String> into) {
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.put(name, value);
            }
        }
        return into;
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A string field of a flat json object. */
    private static String field(String json, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Not a translator: the text's words, each run of letters and digits lower-cased and each other
     * letter (such as a Chinese character) written as u and its code point, so the answer always
     * comes from the text sent.
     */
    private static String translate(String text) {
        StringBuilder out = new StringBuilder();
        StringBuilder word = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                word.append(Character.toLowerCase(c));
                continue;
            }
            if (word.length() > 0) {
                out.append(out.length() > 0 ? " " : "").append(word);
                word.setLength(0);
            }
            if (Character.isLetter(c)) {
                out.append(out.length() > 0 ? " " : "").append("u").append(Integer.toHexString(c));
            }
        }
        if (word.length() > 0) {
            out.append(out.length() > 0 ? " " : "").append(word);
        }
        return out.toString();
    }

    private static void append(Path file, String line) throws IOException {
        synchronized (AliyunServer.class) {
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private static void handle(HttpExchange exchange, Path messageDir) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String jsonAction = exchange.getRequestHeaders().getFirst("x-acs-action");
        // Parameters come from the query and the form body alike, and no signature, AccessKeyId or
        // timestamp is checked, so any credentials pass, unlike Aliyun, which rejects a request
        // whose signature does not match.
        if (!"PushV2".equals(jsonAction) && !"TranslateGeneral".equals(jsonAction)) {
            parse(body, params);
        }
        String action = params.getOrDefault("Action", exchange.getRequestHeaders().getFirst("x-acs-action"));
        String requestId = UUID.randomUUID().toString();
        String response;
        int status = 200;
        if ("PushV2".equals(action)) {
            String messageId = UUID.randomUUID().toString().replace("-", "");
            append(messageDir.resolve("push.log"), "{\"messageId\":" + json(messageId) + ",\"request\":"
                + body.replace("\n", " ") + "}\n");
            response = "{\"RequestId\":\"" + requestId + "\",\"MessageId\":\"" + messageId + "\"}";
        } else if ("TranslateGeneral".equals(action)) {
            String text = field(body, "SourceText");
            response = "{\"RequestId\":\"" + requestId + "\",\"Code\":\"200\",\"Data\":{\"Translated\":"
                + json(translate(text)) + ",\"WordCount\":\"" + text.length() + "\"}}";
        } else if (!"SendSms".equals(action)) {
            status = 400;
            response = "{\"Code\":\"InvalidAction\",\"Message\":\"unsupported action " + action + "\",\"RequestId\":\"" + requestId + "\"}";
        } else if (params.getOrDefault("PhoneNumbers", "").isEmpty() || params.getOrDefault("TemplateCode", "").isEmpty()) {
            response = "{\"Code\":\"isv.MISSING_PARAMETERS\",\"Message\":\"PhoneNumbers and TemplateCode are required\",\"RequestId\":\"" + requestId + "\"}";
        } else {
            String bizId = UUID.randomUUID().toString().replace("-", "");
            String line = "{\"bizId\":" + json(bizId) + ",\"phoneNumbers\":" + json(params.get("PhoneNumbers"))
                + ",\"signName\":" + json(params.get("SignName")) + ",\"templateCode\":" + json(params.get("TemplateCode"))
                + ",\"templateParam\":" + json(params.get("TemplateParam")) + "}\n";
            // A successful SendSms only appends this line; no text message reaches the phone,
            // unlike the real service.
            append(messageDir.resolve("sms.log"), line);
            response = "{\"Code\":\"OK\",\"Message\":\"OK\",\"BizId\":\"" + bizId + "\",\"RequestId\":\"" + requestId + "\"}";
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
