// Stand-in for the library's server, which cannot be had here: a small in-memory HTTP server on
// the JDK's com.sun.net.httpserver. It answers the routes that the library calls and no others.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps subscriptions and deliveries in memory and serves the in-app messages of a JSON file. */
public final class ApiServer {

  /** Per "appId/personHash": usage_seconds, last_notification_hash, updates. */
  public final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
  /** "appId/hash body" per delivery report, and "METHOD uri body" per request. */
  public final List<String> deliveries = Collections.synchronizedList(new ArrayList<>());
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private final JSONObject inApp;
  private final HttpServer http;

  /** Starts on a loopback port (0 for a free one) with the in-app messages file. */
  public ApiServer(int port, String messagesFile) throws IOException, JSONException {
    inApp = new JSONObject(Files.readString(Paths.get(messagesFile)));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/sdk/apps/", this::handle);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String request = method + " " + exchange.getRequestURI() + " " + body;
    System.out.println("server took: " + request);
    requests.add(request);
    // "", api, sdk, apps, appId, route, id
    String[] parts = exchange.getRequestURI().getPath().split("/");
    String route = method + " " + (parts.length > 5 ? parts[5] : "") + " " + parts.length;
    String answer = "{}";
    int code = 200;
    try {
      if (route.equals("PUT subscriptions 7")) {
        JSONObject update = new JSONObject(body);
        JSONObject sub = subscriptions.computeIfAbsent(parts[4] + "/" + parts[6],
            key -> new JSONObject());
        sub.put("updates", sub.optInt("updates") + 1);
        sub.put("usage_seconds",
            sub.optLong("usage_seconds") + update.optLong("usage_duration_delta_seconds"));
        if (update.has("last_notification_hash")) {
          sub.put("last_notification_hash", update.getString("last_notification_hash"));
        }
      } else if (route.equals("POST deliveries 7")) {
        deliveries.add(parts[4] + "/" + parts[6] + " " + new JSONObject(body));
      } else if (route.equals("GET in-app 6")) {
        answer = inAppAnswer(parts[4], exchange.getRequestURI().getQuery());
      } else {
        code = 404;
      }
    } catch (JSONException e) {
      code = 400;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private String inAppAnswer(String appId, String query) throws JSONException {
    JSONArray all = inApp.getJSONArray("messages");
    JSONArray matching = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject message = all.getJSONObject(i);
      if (appId.equals(message.getString("appId"))
          && ("&" + query + "&").contains("&trigger=" + message.getString("trigger") + "&")) {
        matching.put(message);
      }
    }
    return new JSONObject().put("messages", matching)
        .put("retry_after_sec", inApp.getInt("retry_after_sec")).toString();
  }
}
