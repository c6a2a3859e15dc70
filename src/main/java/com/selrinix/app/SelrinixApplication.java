/*
 * At process start, deletes the WebView's service worker and cache directories once, recorded by a
 * SharedPreferences flag, and 300 ms later clears the WebView HTTP cache through a throwaway
 * WebView instance.
 */
package com.selrinix.app;

import android.app.Application;
import android.util.Log;

/** Limpa stale JS/RSC storage do WebView na primeira execução nova (invalidação de cache). */
public class SelrinixApplication extends Application {
    private static final String TAG = "SelrinixApp";

    @Override
    public void onCreate() {
        super.onCreate();
        purgeWebViewStorageOnce();
        // limpeza adiantada do HTTP cache do WebView
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            try {
                android.webkit.WebView tmp = new android.webkit.WebView(this);
                tmp.clearCache(true); // remove só o cache, mantém cookies
                tmp.destroy();
                Log.i(TAG, "cache do WebView limpo");
            } catch (Exception e) {
                Log.w(TAG, "falha ao limpar cache", e);
            }
        }, 300);
    }

    private void purgeWebViewStorageOnce() {
        android.content.SharedPreferences prefs =
            getSharedPreferences("selrinix", MODE_PRIVATE);
        if (prefs.getBoolean("webview_purged_v17", false)) return;
        // The flag is written before anything is deleted, so a purge interrupted by a crash is not
        // retried on the next launch.
        prefs.edit().putBoolean("webview_purged_v17", true).apply();
        java.io.File base = new java.io.File(getApplicationInfo().dataDir, "app_webview");
        // Each name is removed both under app_webview/Default and directly under app_webview,
        // which covers either directory layout.
        String[] targets = { "Service Worker", "Cache", "Code Cache", "GPUCache" };
        java.io.File def = new java.io.File(base, "Default");
        for (String t : targets) {
            deleteRecursive(new java.io.File(def, t));
            deleteRecursive(new java.io.File(base, t));
        }
        Log.i(TAG, "storage de SW/cache do WebView removida");
    }

    private static void deleteRecursive(java.io.File f) {
        if (!f.exists()) return;
        if (f.isDirectory()) {
            java.io.File[] kids = f.listFiles();
            if (kids != null) for (java.io.File k : kids) deleteRecursive(k);
        }
        // Children are deleted first because File.delete removes only empty directories; a failed
        // delete is ignored.
        f.delete();
    }
}
