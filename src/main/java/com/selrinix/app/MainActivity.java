/*
 * Hosts the Capacitor web app, registers three native plugins and exposes a SelrinixNative
 * JavaScript interface that opens system settings screens. The launch intent and each new intent
 * both go through handleIntent, which accepts a selrinix_url extra only if it starts with a slash.
 * deliverDeepLink then polls every 400 ms until the WebView exists and window.__selrinixReady is
 * true, then sets window.__selrinixDeepLink and fires a selrinix-deeplink event.
 */
package com.selrinix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "SelrinixDeepLink";
    /**
     * Bound to the main looper so the retries that deliverDeepLink posts run on the UI thread,
     * where the WebView is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge, so that the
        // bridge sees them when it starts.
        registerPlugin(MicPermissionPlugin.class);
        registerPlugin(CameraPermissionPlugin.class);
        registerPlugin(LiveServicePlugin.class);
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        // Limpa o cache do WebView logo após a inicialização do bridge.
        android.webkit.WebView wv =
            (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv != null) {
            // Unlike the purge in SelrinixApplication, this runs on every activity creation.
            wv.clearCache(true);
            // Bridge JS → app abre tela nativa de notificação do sistema.
            wv.addJavascriptInterface(new Object() {
                @android.webkit.JavascriptInterface
                public void openNotificationSettings() {
                    try {
                        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(i);
                    } catch (Exception e) {
                        // fallback: configurações gerais do app
                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                    }
                }
                /** Abre a tela de links do app; cai nas configurações gerais do app se falhar. */
                @android.webkit.JavascriptInterface
                public void openAppLinkSettings() {
                    // JavaScript interface methods are called on a background thread, so the
                    // activity launch is posted back to the UI thread.
                    runOnUiThread(() -> {
                        try {
                            // The settings action is given by its string value; if startActivity
                            // throws, the app details screen is tried next, and a second failure
                            // is ignored.
                            Intent i = new Intent("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS",
                                Uri.parse("package:" + getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            try {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } catch (Exception ignored) {}
                        }
                    });
                }
            }, "SelrinixNative");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest link when this
        // activity instance is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_DEEP_LINK_URL) : null;
        if (url == null || url.isEmpty()) return;
        // Aceita SÓ path relativo do Selrinix.
        if (!url.startsWith("/")) return;
        deliverDeepLink(url, 0);
    }

    private static final String EXTRA_DEEP_LINK_URL = "selrinix_url";

    /**
     * Entrega o deep link só quando o React está PRONTO (window.__selrinixReady).
     */
    private void deliverDeepLink(String url, int attempt) {
        // Attempts run from 0 to 75 with 400 ms between them, so delivery gives up after 75
        // retries, about 30 seconds.
        if (attempt > 75) { // ~30s aguardando o React — desiste
            Log.w(TAG, "React não ficou pronto — deep link descartado");
            return;
        }
        android.webkit.WebView wv =
            (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) {
            handler.postDelayed(() -> deliverDeepLink(url, attempt + 1), 400);
            return;
        }
        // evaluateJavascript returns the result JSON-encoded, so a ready page yields the string
        // true; null, false or undefined schedules another attempt.
        wv.evaluateJavascript("window.__selrinixReady===true", res -> {
            if (!"true".equals(res)) {
                handler.postDelayed(() -> deliverDeepLink(url, attempt + 1), 400);
                return;
            }
            // Backslashes are escaped before single quotes so that the quote escapes added next
            // are not doubled; the path then sits inside a single-quoted JS literal.
            String jsUrl = url.replace("\\", "\\\\").replace("'", "\\'");
            wv.evaluateJavascript(
                "window.__selrinixDeepLink='" + jsUrl + "';" +
                "window.dispatchEvent(new Event('selrinix-deeplink'))", null);
            Log.i(TAG, "deep link entregue: " + url);
        });
    }
}
