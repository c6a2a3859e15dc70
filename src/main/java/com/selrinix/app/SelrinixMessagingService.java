/*
 * Turns Firebase data messages into local notifications on the selrinix channel. Tapping a
 * notification opens MainActivity with the message url as the selrinix_url extra, which the
 * activity passes into the web app. Messages of type confirm_req also get expanded text and two
 * buttons that broadcast accept or decline, along with request_id and action_token, to
 * ConfirmActionReceiver.
 */
package com.selrinix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SelrinixMessagingService extends FirebaseMessagingService {

    static final String CHANNEL_ID = "selrinix";
    private static final String TAG = "SelrinixFCM";

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
    }

    private void ensureChannel() {
        // Channels exist only from Android O on; creating a channel whose id already exists does
        // not reset settings the user changed, so running this on every message keeps the user's
        // choices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "Selrinix",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Rolês rolando e gente pertinho");
        ch.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Intent que abre o app navegado até `url` (path relativo do Selrinix). */
    private PendingIntent openIntent(String url, int requestCode) {
        Intent i = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.isEmpty()) i.putExtra("selrinix_url", url);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent that has the same
        // request code, and callers pass the url hash as that code.
        return PendingIntent.getActivity(this, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void addAction(NotificationCompat.Builder b, String action, String label,
                           RemoteMessage msg, int requestCode) {
        Map<String, String> d = msg.getData();
        Intent i = new Intent(this, ConfirmActionReceiver.class)
            .putExtra("action", action)
            .putExtra("request_id", d.get("request_id"))
            .putExtra("action_token", d.get("action_token"));
        b.addAction(0, label, PendingIntent.getBroadcast(this, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Só tratamos mensagens data-only.
        Map<String, String> d = msg.getData();
        // A message with an empty data map has nothing to show, so the method returns.
        if (d.isEmpty()) return;

        ensureChannel();

        String type = d.get("type");
        String title = d.get("title");
        String body = d.get("body");
        String url = d.get("url");
        if (title == null || title.isEmpty()) title = "Selrinix";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentTitle(title)
            .setContentText(body != null ? body : "")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(url, (url != null ? url : "").hashCode()));

        int notifId;
        if ("confirm_req".equals(type)) {
            // Keyed on request_id, so a repeated request replaces its earlier notification instead
            // of adding another.
            notifId = ("confirm:" + d.get("request_id")).hashCode();
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(
                (d.get("from_name") != null ? d.get("from_name") + " pediu confirmação de encontro\n" : "")
                    + (body != null ? body : "")));
            // Request codes 2n and 2n+1 keep the two button intents apart; for example, id 10
            // gives 20 for accept and 21 for decline, and they stay distinct even when the
            // multiplication wraps.
            addAction(b, "accept", "✅ Confirmo", msg, notifId * 2);
            addAction(b, "decline", "❌ Não confirmo", msg, notifId * 2 + 1);
        } else {
            // Other messages get one notification per url, so a later message for the same path
            // replaces the earlier one, and all messages without a url share one id.
            notifId = (url != null ? url : "").hashCode();
        }

        try {
            NotificationManagerCompat.from(this).notify(notifId, b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "sem permissão de notificação");
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
