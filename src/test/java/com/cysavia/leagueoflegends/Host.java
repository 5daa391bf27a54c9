/*
 * Test support that starts the activity the way a device would. start resets the recorded native
 * calls and the single-run flag, grants install-time permissions, wires up the bound service and a
 * WebView package, and pauses the choreographer to a 16 ms frame before building the activity
 * through setup. The other helpers supply fake WebView requests and errors, advance the main
 * looper's clock, and read private fields.
 */
package com.cysavia.leagueoflegends;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.cysavia.leagueoflegends.service.RiotSystemMonitorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

// The host's part of a start, which Robolectric leaves out: a bound service and a WebView provider.
public final class Host {
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher intent, so the activity starts as it would from the home
        // screen.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<RiotNativeActivity> start(Intent intent) {
        Engine.reset();
        // Cleared so that every start is treated as a first launch, whatever an earlier test left
        // in this static flag.
        RiotNativeActivity.sAlreadyrunning.set(false);
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions are granted at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        RiotSystemMonitorService service = Robolectric.buildService(RiotSystemMonitorService.class).create().get();
        // Makes bindService for this component connect straight to the binder of the service
        // created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RiotSystemMonitorService.class), service.onBind(null));
        device();
        // Frames at a device's pace: the activity's insets listener asks for a new layout pass on every pass
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // setup runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(RiotNativeActivity.class, intent).setup();
    }

    public static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
        // Only the fields the WebViewClient callbacks read carry test values; the method and
        // headers are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    // Robolectric has no WebView provider
    public static void device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    public static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time, advancing the shadow
        // clock by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // A private field of the app's own, read as the engine would see its effect
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // Needed because the fields are private; the lookup throws if the name is not declared on
        // the owner's own class, since superclasses are not searched.
        field.setAccessible(true);
        return field.get(owner);
    }
}
