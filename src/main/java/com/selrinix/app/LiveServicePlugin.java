/*
 * Exposes two calls to the web layer: start builds the service intent from
 * LiveForegroundService.intent and launches it as a foreground service, and stop builds the same
 * intent and stops that service.
 */
package com.selrinix.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Inicia e para o foreground service da live.
 *
 * Chamado via `Capacitor.Plugins.LiveService.start()` e `.stop()`.
 */
@CapacitorPlugin(name = "LiveService")
public class LiveServicePlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        try {
            Intent i = LiveForegroundService.intent(getContext());
            // startForegroundService lets the start go through while the app is in the background
            // on newer Android releases, but the service must then promote itself to the
            // foreground.
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (Exception e) {
            // Any exception becomes a rejected promise on the JavaScript side instead of escaping
            // the plugin call.
            call.reject("falha ao iniciar live service: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Intent i = LiveForegroundService.intent(getContext());
            getContext().stopService(i);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
