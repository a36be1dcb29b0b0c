// Stand-in for the SMS gateway that SmsVerifyModule posts to: a small HTTP server on 127.0.0.1.
// It reads the POSTed form, checks the fields it needs and answers JSON computed from them.
// Run: java stubs/src/test/java/standin/SmsGateway.java PORT
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SmsGateway {
    static final String[] REQUIRED = {"sid", "token", "appid", "templateid", "mobile"};

    public final HttpServer server;
    /** the last request's form fields and headers */
    public volatile Map<String, String> form;
    public volatile Headers headers;

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> fields = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            form = fields;
            headers = exchange.getRequestHeaders();
            String answer = answer(fields);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + fields + " -> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    static String answer(Map<String, String> fields) {
        for (int i = 0; i < REQUIRED.length; i++) {
            if (fields.getOrDefault(REQUIRED[i], "").isEmpty()) {
                return String.format("{\"code\":\"10500%d\",\"msg\":\"%s is missing\"}", i + 1, REQUIRED[i]);
            }
        }
        String mobile = fields.get("mobile");
        String uid = fields.getOrDefault("uid", "");
        return String.format("{\"code\":\"000000\",\"msg\":\"OK\",\"count\":%d,\"mobile\":\"%s\",\"uid\":\"%s\",\"smsid\":\"%s\"}",
                mobile.split(",").length, quote(mobile), quote(uid), UUID.randomUUID().toString().replace("-", ""));
    }

    static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        new SmsGateway(Integer.parseInt(args[0]));
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
