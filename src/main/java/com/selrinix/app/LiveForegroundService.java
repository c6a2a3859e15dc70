/*
 * Runs a started foreground service whose only job is to show an ongoing, low-importance
 * notification while the live is on. onStartCommand creates the channel on Android 8 and later and
 * then calls startForeground with the notification. Callers build the start and stop intent with
 * intent(ctx). Binding returns null.
 */
package com.selrinix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Mantém a live rodando em segundo plano, com uma notificação fixa. */
public class LiveForegroundService extends Service {

    static final String CHANNEL_ID = "selrinix_live";
    private static final int NOTIF_ID = 1;

    static Intent intent(Context ctx) {
        return new Intent(ctx, LiveForegroundService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26. Creating a channel that already exists has no effect,
        // so repeating this on every start command is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Live", NotificationManager.IMPORTANCE_LOW));
        }
        // Must run within a few seconds of startForegroundService; the notification goes with the
        // service when it stops.
        startForeground(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Selrinix")
            .setContentText("Você está ao vivo")
            .setOngoing(true)
            .build());
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
