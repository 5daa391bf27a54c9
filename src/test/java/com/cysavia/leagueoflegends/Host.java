package com.cysavia.leagueoflegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cysavia.leagueoflegends.service.RiotSystemMonitorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// The host's part of a start, which Robolectric leaves out: a bound service and a WebView provider.
final class Host {
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<RiotNativeActivity> start(Intent intent) {
        Engine.reset();
        RiotNativeActivity.sAlreadyrunning.set(false);
        Application app = RuntimeEnvironment.getApplication();
        RiotSystemMonitorService service = Robolectric.buildService(RiotSystemMonitorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RiotSystemMonitorService.class), service.onBind(null));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(RiotNativeActivity.class, intent).setup();
    }

    // A private field of the app's own, read as the engine would see its effect
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
