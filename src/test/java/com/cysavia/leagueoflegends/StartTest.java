/*
 * Starts the game activity once and checks what it takes from its start intent: the args extra and
 * the patch parameter of a VIEW link, replaced by later links. It also checks the monitor service
 * binding, the SDK and WebView checks, and that a second live instance finishes itself. Teardown
 * must unbind the service and clear its field. After teardown, a fresh instance must start
 * normally.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.cysavia.leagueoflegends.service.RiotSystemMonitorService;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;


// The start: the launcher intent with args, then VIEW links carrying a patch url.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        // The args extra comes back word for word, and the patch query value of the data URI
        // becomes the override patch URL.
        Intent launch = Host.launcher().putExtra("args", "-region EU -fast")
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("gamelink://launch?patch=https://patch.test/1"));
        ActivityController<RiotNativeActivity> controller = Host.start(launch);
        RiotNativeActivity activity = controller.get();
        assertEquals("-region EU -fast", activity.getCommandLineArgs());
        assertEquals("https://patch.test/1", activity.getOverridePatchUrl());
        // A later VIEW link delivered through onNewIntent replaces the patch URL from the start
        // intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gamelink://open?patch=https://patch.test/2")));
        assertEquals("https://patch.test/2", activity.getOverridePatchUrl());

        // The connection kept in this field must be the one the application reports as bound.
        Object connection = Host.field(activity, "mSystemMonitorServiceConnection");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getBoundServiceConnections().contains(connection));
        // Once bound, the field holds the service object itself.
        assertTrue(Host.field(activity, "mRiotSystemMonitorService") instanceof RiotSystemMonitorService);
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(activity.isWebViewSupported());

        // A second instance started while the first is alive finishes at once, and the first keeps
        // running.
        RiotNativeActivity second = org.robolectric.Robolectric.buildActivity(RiotNativeActivity.class, Host.launcher()).setup().get();
        assertTrue(second.isFinishing());
        assertFalse(activity.isFinishing());

        // Destroying the activity must unbind the same connection and set the service field back
        // to null.
        controller.pause().stop().destroy();
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        assertEquals(null, Host.field(activity, "mRiotSystemMonitorService"));
        // Closed, the game starts again in the same process
        assertFalse(org.robolectric.Robolectric.buildActivity(RiotNativeActivity.class, Host.launcher()).setup().get().isFinishing());
        System.out.println("Started: args=" + activity.getCommandLineArgs() + ", patch=" + activity.getOverridePatchUrl()
                + ", engine heard " + Engine.heard);
    }
}
