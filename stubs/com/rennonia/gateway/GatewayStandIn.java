package com.rennonia.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Rennonia payment gateway, a payment service that can't be had here: an HTTP
 * server on loopback. With a business key it turns the card data it is sent into a token and the
 * card's last four digits, and serves the reader's contactless configuration from
 * mobile-device.json beside this file. Every other POST, such as a remote log line or HyperLog
 * lines, is kept by path.
 */
public class GatewayStandIn {
    private static final Pattern TRACK_2 = Pattern.compile(";(\\d{12,19})=(\\d{4})");

    private final HttpServer server;
    private final List<String[]> received = new CopyOnWriteArrayList<>();

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The bodies posted to the path, oldest first.
     */
    public List<String> getReceived(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] post : received)
            if (post[0].equals(path))
                bodies.add(post[1]);
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String businessKey = exchange.getRequestHeaders().getFirst("X-Business-Key");
        boolean authorized = businessKey != null && !businessKey.isEmpty();
        if (path.equals("/transaction-token")) {
            Matcher track = TRACK_2.matcher(body);
            if (!authorized || !track.find()) {
                respond(exchange, authorized ? 400 : 401, "{}");
                return;
            }
            String cardNumber = track.group(1);
            String token = UUID.randomUUID().toString();
            respond(exchange, 200, "{\"transactionToken\":\"" + token + "\",\"lastFour\":\""
                    + cardNumber.substring(cardNumber.length() - 4) + "\"}");
        } else if (path.equals("/mobile-device")) {
            if (!authorized) {
                respond(exchange, 401, "{}");
                return;
            }
            try (InputStream data = GatewayStandIn.class.getResourceAsStream("mobile-device.json")) {
                respond(exchange, 200, new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else {
            received.add(new String[]{path, body});
            respond(exchange, 200, "{}");
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
