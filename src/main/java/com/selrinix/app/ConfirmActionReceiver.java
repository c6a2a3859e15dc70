/*
 * Sends the user's answer from a confirmation notification's button to the server, and dismisses
 * that notification once the server accepts the answer. onReceive takes request_id, action and
 * action_token from the broadcast's extras and builds a JSON body from them. A background thread
 * POSTs the body to the configured server URL plus /api/confirm. goAsync keeps the broadcast open
 * until that thread calls finish.
 */
package com.selrinix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.CapConfig;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Envia ao servidor a resposta dos botões do pedido de confirmação de encontro. */
public class ConfirmActionReceiver extends BroadcastReceiver {

    private static final String TAG = "SelrinixConfirm";

    @Override
    public void onReceive(Context context, Intent intent) {
        String requestId = intent.getStringExtra("request_id");
        // goAsync lets onReceive return while the worker thread runs, because the network call
        // can't run on the main thread. pending.finish sits in the finally block so the broadcast
        // is released on every path, including the early return and exceptions.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // org.json drops a key whose value is null, so a missing extra is left out of the
                // body rather than sent as null.
                byte[] body = new JSONObject()
                    .put("request_id", requestId)
                    .put("action", intent.getStringExtra("action"))
                    .put("action_token", intent.getStringExtra("action_token"))
                    .toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL(CapConfig.loadDefault(context).getServerUrl() + "/api/confirm");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                int code = c.getResponseCode();
                c.disconnect();
                // Only 200–299 count as success: for 400, 400 / 100 is 4, so the code logs and
                // returns.
                if (code / 100 != 2) {
                    // The notification stays, so the user can tap again.
                    Log.w(TAG, "servidor recusou a confirmação: HTTP " + code);
                    return;
                }
                // Same id SelrinixMessagingService gave the confirmation's notification.
                NotificationManagerCompat.from(context).cancel(("confirm:" + requestId).hashCode());
            } catch (Exception e) {
                // Any failure, whether a bad URL, a failed connection or a JSON error, only logs,
                // and the notification is left in place.
                Log.w(TAG, "falha ao enviar confirmação", e);
            } finally {
                pending.finish();
            }
        }).start();
    }
}
