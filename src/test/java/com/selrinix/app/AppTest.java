/*
 * Robolectric tests for the app and MainActivity: the one-time WebView storage purge, the launcher
 * entry and JavaScript bridge, deep-link delivery, the permission plugins and the live service
 * plugin. webViewPackage runs before every test because Capacitor needs a WebView version. Each
 * test drives the real activity through Robolectric's lifecycle. call sends plugin methods through
 * a MessageHandler stub that captures the plugin's answer.
 */
package com.selrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Records started activities and services, stopped services and granted permissions, so the
     * tests can assert on what the app asked the system to do.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void webViewPackage() {
        // Capacitor reads the WebView package's version, which Robolectric leaves unset.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    private static MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, so the Bridge and its WebView
        // exist when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartPurgesWebViewStorageOnce() throws Exception {
        SelrinixApplication application = (SelrinixApplication) RuntimeEnvironment.getApplication();
        File base = new File(application.getApplicationInfo().dataDir, "app_webview");
        File cookies = new File(base, "Default/Cookies");
        // Cookies plus four storage folders, each placed both under Default/ and directly under
        // app_webview: nine files in all.
        List<File> files = new ArrayList<>(List.of(cookies));
        for (String t : new String[] { "Service Worker", "Cache", "Code Cache", "GPUCache" }) {
            files.add(new File(base, "Default/" + t + "/js/0"));
            files.add(new File(base, t + "/js/0"));
        }
        // Robolectric started the app already; without the flag, this start is a first one.
        application.getSharedPreferences("selrinix", Context.MODE_PRIVATE).edit().clear().commit();
        create(files);
        application.onCreate();
        // After the first start only the cookies file may remain. The path is the failure message,
        // and f == cookies is the expected existence.
        for (File f : files) assertEquals(f.getPath(), f == cookies, f.exists());
        create(files);
        // The second start runs with the flag set, so the purge must not run again and every
        // recreated file survives.
        application.onCreate();
        for (File f : files) assertTrue(f.exists());
        // The expected log line is checked only after 300 ms of simulated time has passed on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowLog.getLogsForTag("SelrinixApp").stream().anyMatch(l -> l.msg.equals("cache do WebView limpo")));
    }

    private static void create(List<File> files) throws Exception {
        for (File f : files) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
    }

    @Test
    public void launcherOpensMainScreen() throws Exception {
        // Resolved from the manifest, which proves MainActivity is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selrinix.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = launch(launch);
        ShadowWebView wv = shadowOf(activity.getBridge().getWebView());
        assertEquals("http://localhost:8765", wv.getLastLoadedUrl());
        for (String plugin : new String[] { "MicPermission", "CameraPermission", "LiveService" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertTrue(wv.wasClearCacheCalled());

        // The interface object's type isn't known here, so its methods are reached by reflection.
        Object js = wv.getJavascriptInterface("SelrinixNative");
        js.getClass().getMethod("openNotificationSettings").invoke(js);
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.selrinix.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        js.getClass().getMethod("openAppLinkSettings").invoke(js);
        settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, settings.getAction());
        assertEquals("package:com.selrinix.app", settings.getDataString());
    }

    @Test
    public void deepLinkWaitsUntilPageIsReady() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("selrinix_url", "/evento/1")).setup();
        ShadowWebView wv = shadowOf(c.get().getBridge().getWebView());
        // Nothing is delivered at first: the activity only checks the page's ready flag.
        assertEquals("window.__selrinixReady===true", wv.getLastEvaluatedJavascript());
        ValueCallback<String> notReady = wv.getLastEvaluatedJavascriptCallback();
        notReady.onReceiveValue("false");
        // A "false" answer causes a new check, seen as a fresh callback after 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotSame(notReady, wv.getLastEvaluatedJavascriptCallback());
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        String delivered = "window.__selrinixDeepLink='/evento/1';window.dispatchEvent(new Event('selrinix-deeplink'))";
        assertEquals(delivered, wv.getLastEvaluatedJavascript());

        // A URL pointing to another host is ignored, so the last script stays the earlier
        // delivery.
        c.newIntent(new Intent().putExtra("selrinix_url", "https://outro.site/evento/2"));
        assertEquals(delivered, wv.getLastEvaluatedJavascript());
        c.newIntent(new Intent().putExtra("selrinix_url", "/evento/it's"));
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The apostrophe is escaped as \' so the path stays inside the JavaScript single-quoted
        // string.
        assertTrue(wv.getLastEvaluatedJavascript().startsWith("window.__selrinixDeepLink='/evento/it\\'s';"));
    }

    /** Calls a plugin through the bridge as the web app does: its answer, "resolved" or "rejected". */
    private static String call(MainActivity activity, String plugin, String method) throws Exception {
        // A one-element array so the anonymous handler can write the answer. Reading it right
        // after invoke relies on the plugin answering synchronously.
        String[] answer = new String[1];
        MessageHandler handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // An error wins, giving "rejected". Otherwise the result's JSON text is returned,
                // or "resolved" when there is no result.
                answer[0] = error != null ? "rejected" : ok != null ? ok.toString() : "resolved";
            }
        };
        activity.getBridge().getPlugin(plugin).invoke(method, new PluginCall(handler, plugin, "1", method, new JSObject()));
        return answer[0];
    }

    @Test
    public void permissionPluginsAskForTheirPermission() throws Exception {
        MainActivity activity = launch(null);
        String[][] plugins = { { "MicPermission", "microphone", Manifest.permission.RECORD_AUDIO },
            { "CameraPermission", "camera", Manifest.permission.CAMERA } };
        for (String[] p : plugins) {
            // Before any grant, each plugin reports its alias as "prompt".
            assertEquals("{\"" + p[1] + "\":\"prompt\"}", call(activity, p[0], "checkPermissions"));
            call(activity, p[0], "requestPermissions");
            assertArrayEquals(new String[] { p[2] }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            app.grantPermissions(p[2]);
            assertEquals("{\"" + p[1] + "\":\"granted\"}", call(activity, p[0], "checkPermissions"));
        }
    }

    @Test
    public void liveServiceRunsInForegroundUntilStopped() throws Exception {
        MainActivity activity = launch(null);
        // A stop with nothing running still resolves, and it records a stopped service, as checked
        // at the end.
        assertEquals("resolved", call(activity, "LiveService", "stop"));
        assertEquals("resolved", call(activity, "LiveService", "start"));
        Intent started = app.getNextStartedService();
        // Robolectric does not run the started service, so the test builds it from the recorded
        // intent and runs startCommand itself.
        Notification n = shadowOf(Robolectric.buildService(LiveForegroundService.class, started)
            .create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Você está ao vivo", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("resolved", call(activity, "LiveService", "stop"));
        // The first stop, with nothing running, and this one.
        assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
        assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
    }
}
