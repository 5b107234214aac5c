/*
 * Stand-in for a Crowd server (the sign-in service the Crowd integration talks to): a small HTTP
 * server that knows one application and a set of users, checks passwords, opens SSO sessions with
 * random tokens and tells their user again, and gives the SSO cookie configuration. It speaks the
 * protocol of com.atlassian.crowd.service.client.HttpCrowdClient.
 *
 * Run it by hand: CrowdServerStandIn <port> <application>:<password> <user>:<password>...
 */
package org.jalrenor.standin.crowd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrowdServerStandIn implements Closeable {
    public static final String COOKIE_NAME = "crowd.token_key";

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final String applicationCreds;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts on localhost; port 0 picks a free port.
     */
    public CrowdServerStandIn(int port, String applicationName, String applicationPassword) throws IOException {
        this.applicationCreds = applicationName + ":" + applicationPassword;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    public CrowdServerStandIn addUser(String username, String password) {
        users.put(username, password);
        return this;
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!isApplication(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, Map.of("reason", "APPLICATION_ACCESS_DENIED"));
                return;
            }
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            JsonNode body = "POST".equals(exchange.getRequestMethod()) ? mapper.readTree(exchange.getRequestBody()) : null;
            switch (route) {
                case "GET /rest/config/cookie" -> send(exchange, 200, Map.of("domain", "", "secure", false, "name", COOKIE_NAME));
                case "POST /rest/authentication" -> {
                    String username = authenticate(body);
                    send(exchange, username != null ? 200 : 400, username != null ? Map.of("name", username) :
                            Map.of("reason", "INVALID_USER_AUTHENTICATION"));
                }
                case "POST /rest/session" -> {
                    String username = authenticate(body);
                    if (username == null) {
                        send(exchange, 400, Map.of("reason", "INVALID_USER_AUTHENTICATION"));
                    } else {
                        byte[] token = new byte[18];
                        random.nextBytes(token);
                        String tokenValue = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
                        sessions.put(tokenValue, username);
                        send(exchange, 201, Map.of("token", tokenValue));
                    }
                }
                case "POST /rest/session/validate" -> {
                    String username = sessions.get(body.path("token").asText());
                    send(exchange, username != null ? 200 : 404, username != null ? Map.of("name", username) :
                            Map.of("reason", "INVALID_SSO_TOKEN"));
                }
                default -> send(exchange, 404, Map.of("reason", "NOT_FOUND"));
            }
        }
    }

    private boolean isApplication(String authorization) {
        return authorization != null && authorization.startsWith("Basic ") && applicationCreds.equals(
                new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
    }

    private String authenticate(JsonNode body) {
        String username = body.path("username").asText();
        String password = users.get(username);
        return password != null && password.equals(body.path("password").asText()) ? username : null;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] application = args[1].split(":", 2);
        CrowdServerStandIn crowd = new CrowdServerStandIn(Integer.parseInt(args[0]), application[0], application[1]);
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            crowd.addUser(user[0], user[1]);
        }
        System.out.println("Crowd stand-in at " + crowd.getBaseUrl());
    }
}
