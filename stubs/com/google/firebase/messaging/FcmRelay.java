// Stands in for the FCM server's legacy HTTP endpoint: an HTTP server on loopback that takes
// POST /fcm/send with {"to":"/topics/X","data":{...}}, answers as FCM does (200,
// {"message_id":...}), keeps each payload (received()) and hands the message to the app's
// FirebaseMessagingService on the main looper when this process subscribed to topic X.
// Setting: system property fcm.send.url (http://localhost:<port>/fcm/send). When it is set the
// relay listens on its port; when not, on a free port; the property then names the relay.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FcmRelay {
    public static final String URL_PROPERTY = "fcm.send.url";
    private static final String TAG = "FcmRelay";

    private static HttpServer server;
    private static String ownUrl;
    private static long nextMessageId = System.currentTimeMillis();
    private static final Set<String> topics = new HashSet<>();
    private static final List<String> received = new ArrayList<>();

    /**
     * Starts the relay once per class loader (each Robolectric sandbox has its own) and points
     * the setting at it, so the app of the running sandbox reaches its own relay; returns that URL.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            String url = System.getProperty(URL_PROPERTY);
            // A URL that a relay of another class loader (another Robolectric sandbox) set is not ours.
            if (url != null && url.equals(System.getProperty("fcm.relay.url")))
                url = null;
            int port = url == null ? 0 : new URL(url).getPort() == -1 ? new URL(url).getDefaultPort() : new URL(url).getPort();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/fcm/send", FcmRelay::handle);
            server.start();
            ownUrl = "http://localhost:" + server.getAddress().getPort() + "/fcm/send";
            Log.i(TAG, "listening at " + ownUrl);
        }
        System.setProperty(URL_PROPERTY, ownUrl);
        System.setProperty("fcm.relay.url", ownUrl);
        return ownUrl;
    }

    static synchronized void subscribe(String topic) {
        topics.add(topic);
    }

    /** The JSON payloads received so far, in order. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static void handle(HttpExchange exchange) {
        try {
            int status;
            String answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "";
            } else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
                answer = "";
            } else {
                String body = readAll(exchange.getRequestBody());
                JSONObject payload;
                try {
                    payload = new JSONObject(body);
                } catch (Exception e) {
                    payload = null;
                }
                if (payload == null || !payload.has("to")) {
                    status = 400;
                    answer = "";
                } else {
                    long messageId;
                    synchronized (FcmRelay.class) {
                        received.add(body);
                        messageId = nextMessageId++;
                    }
                    // A "to" that is not a topic still gets 200 and a message_id here but reaches
                    // no app; FCM answers a device token with a results list instead.
                    deliver(payload.getString("to"), payload.optJSONObject("data"));
                    status = 200;
                    answer = new JSONObject().put("message_id", messageId).toString();
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
            }
        } catch (Exception e) {
            Log.e(TAG, "request failed", e);
        } finally {
            exchange.close();
        }
    }

    /** Hands a message for "/topics/X" to the app's messaging service if topic X is subscribed. */
    private static void deliver(final String to, JSONObject data) throws Exception {
        if (!to.startsWith("/topics/"))
            return;
        synchronized (FcmRelay.class) {
            if (!topics.contains(to.substring("/topics/".length())))
                return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("from", to);
        if (data != null)
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, data.isNull(key) ? null : data.get(key).toString());
            }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Application app = ActivityThread.currentApplication();
                List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                        new Intent(FirebaseMessagingService.ACTION).setPackage(app.getPackageName()), 0);
                if (services == null || services.isEmpty()) {
                    Log.w(TAG, "no messaging service declared for " + FirebaseMessagingService.ACTION);
                    return;
                }
                FirebaseMessagingService service = (FirebaseMessagingService) Class
                        .forName(services.get(0).serviceInfo.name, true, app.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                service.attach(app);
                service.onCreate();
                service.onMessageReceived(new RemoteMessage(bundle));
                service.onDestroy();
            } catch (Exception e) {
                Log.e(TAG, "delivery failed", e);
            }
        });
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1)
            buffer.write(chunk, 0, n);
        return buffer.toString(StandardCharsets.UTF_8.name());
    }
}
