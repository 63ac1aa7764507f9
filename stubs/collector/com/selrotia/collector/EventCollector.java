// Stand-in for the events server: an HTTP collector on localhost that keeps and prints each event
// POSTed to .../events with a tracker ID header.
package com.selrotia.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventCollector {
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    public EventCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getEndpoint() {
        return "http://localhost:" + getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/events")) {
            status = 404;
        } else if (exchange.getRequestHeaders().getFirst("X-Tracker-Id") != null) {
            try {
                JSONObject event = new JSONObject(body);
                event.getString("type");
                event.getJSONObject("data");
                System.out.println("collector received: " + event);
                synchronized (this) {
                    events.add(event);
                }
                status = 200;
            } catch (JSONException e) {
                System.out.println("collector refused: " + body);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
