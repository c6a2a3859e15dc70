/*
 * Robolectric tests for SelrinixMessagingService and ConfirmActionReceiver. push turns key/value
 * pairs into a RemoteMessage and hands it to a fresh service. Notifications are then looked up by
 * their id: the hashCode of the url, or of "confirm:" plus request_id. confirm runs a local HTTP
 * server on the configured server URL's port, taps the accept action and waits for the receiver's
 * thread to finish.
 */
package com.selrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.CapConfig;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private static void push(String... data) {
        Bundle b = new Bundle();
        // Takes alternating keys and values, so data needs an even length.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        Robolectric.buildService(SelrinixMessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    @Test
    public void pushPostsNotificationThatOpensItsDeepLink() {
        // A message with no data posts nothing.
        push();
        assertEquals(0, notifications.size());
        push("title", "Rolê", "body", "Às 20h", "url", "/evento/1");
        Notification n = notifications.getNotification("/evento/1".hashCode());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals("selrinix", n.getChannelId());
        assertEquals("Rolê", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/evento/1", open.getStringExtra("selrinix_url"));
        // An empty title falls back to "Selrinix".
        push("title", "", "url", "/evento/2");
        assertEquals("Selrinix", notifications.getNotification("/evento/2".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Taps "accept" on a confirmation push, with a server at server.url answering status. */
    private List<String> confirm(int status) throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(
            URI.create(CapConfig.loadDefault(RuntimeEnvironment.getApplication()).getServerUrl()).getPort()), 0);
        server.createContext("/api/confirm", exchange -> {
            answers.add(exchange.getRequestMethod() + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // -1 means the response has no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            push("type", "confirm_req", "body", "Hoje", "from_name", "Ana", "request_id", "r1", "action_token", "t1");
            Notification n = notifications.getNotification("confirm:r1".hashCode());
            assertEquals("Ana pediu confirmação de encontro\nHoje", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals("✅ Confirmo", n.actions[0].title);
            assertEquals("❌ Não confirmo", n.actions[1].title);
            // Fires the action's broadcast. Idling the main looper delivers it to the receiver,
            // which then starts its own thread.
            n.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Polls for up to 100 × 50 ms, or 5 s, until the notification is gone or the receiver
            // logs a warning. One of these ends every run of the receiver's thread.
            for (int i = 0; i < 100 && notifications.size() > 0 && ShadowLog.getLogsForTag("SelrinixConfirm").isEmpty(); i++) {
                Thread.sleep(50);
            }
            return answers;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void acceptSendsAnswerAndDismissesNotification() throws Exception {
        // Each recorded answer is the method followed by the body, so "POST" is stripped before
        // parsing.
        JSONObject answer = new JSONObject(confirm(200).get(0).substring("POST".length()));
        assertEquals("r1", answer.getString("request_id"));
        assertEquals("accept", answer.getString("action"));
        assertEquals("t1", answer.getString("action_token"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void refusedAnswerLeavesNotification() throws Exception {
        // A 400 still reaches the server once, but the notification stays.
        assertEquals(1, confirm(400).size());
        assertEquals(1, notifications.size());
    }
}
