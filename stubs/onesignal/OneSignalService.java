/*
 * Stand-in for OneSignal's service, which can't be reached here: a loopback HTTP server on the
 * JDK's own server, answering the calls that the OneSignal SDK sends for the app's jobs. It gives
 * an app's parameters (none are set, so the SDK keeps its defaults) and creates users, assigning
 * each a new onesignal_id and each subscription sent an id, and keeps the users it created.
 * serveOneSignalHost() sends the SDK's calls for OneSignal's service to it.
 */
package onesignal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneSignalService {
    private final HttpServer server;
    /** The users created, by onesignal_id. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    public OneSignalService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/apps/", this::handle);
        server.start();
    }

    /**
     * Sends this JVM's https calls for OneSignal's service, the SDK's default apiUrl, to this
     * stand-in, and refuses https calls to any other host: no call leaves the machine.
     */
    public void serveOneSignalHost() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL call) throws IOException {
                if (!call.getHost().equals("api.onesignal.com")) {
                    throw new IOException("no network here for " + call);
                }
                return new URL(url + call.getFile()).openConnection();
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceFirst("^/apps/[^/]+/", "");
        // Every call but these two gets 404 here, unlike OneSignal's service, which also serves
        // the SDK's other calls, such as updating users.
        int status = 404;
        String answer = "{}";
        try {
            if (call.equals("GET android_params.js")) {
                status = 200;
            } else if (call.equals("POST users")) {
                answer = createUser(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The user as sent, with a new onesignal_id among its identities and an id on each subscription. */
    private JSONObject createUser(JSONObject user) throws JSONException {
        String onesignalId = UUID.randomUUID().toString();
        JSONArray subscriptions = user.optJSONArray("subscriptions");
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            subscriptions.getJSONObject(i).put("id", UUID.randomUUID().toString());
        }
        JSONObject identity = user.has("identity") ? user.getJSONObject("identity") : new JSONObject();
        user.put("identity", identity.put("onesignal_id", onesignalId));
        user.remove("refresh_device_metadata");
        users.put(onesignalId, user);
        return user;
    }
}
