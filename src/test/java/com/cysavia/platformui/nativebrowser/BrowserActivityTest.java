/*
 * Follows a sign-in round trip through BrowserActivity. On its first resume it opens the URL. With
 * no Custom Tabs browser installed, this is a plain VIEW intent with no package. Once one is
 * registered, the intent targets that package and names the app as referrer. Coming back without a
 * redirect finishes the activity. A game link whose path carries the session UUID is passed by the
 * game activity to the browser activity, and the engine hears a cancel and then the redirect.
 */
package com.cysavia.platformui.nativebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.cysavia.leagueoflegends.Engine;
import com.cysavia.leagueoflegends.Host;
import com.cysavia.leagueoflegends.RiotNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The session id that launch is given and that a redirect link must carry in its path to be
     * routed back.
     */
    private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";

    // BrowserActivity as launch starts it; it opens the browser on its first resume
    private static ActivityController<BrowserActivity> launch(String url) {
        Application app = RuntimeEnvironment.getApplication();
        BrowserActivity.launch(UUID, app, url);
        // launch only starts an intent from the application, so the test builds the activity from
        // that started intent.
        return Robolectric.buildActivity(BrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void aBrowserRoundTripReachesTheEngine() {
        ActivityController<RiotNativeActivity> game = Host.start(Host.launcher());
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BrowserActivity> browser = launch("https://login.test/");
        // With no browser registered, the plain VIEW intent has no package, leaving the choice to
        // the system.
        Intent plain = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://login.test/", null), Arrays.asList(plain.getAction(), plain.getDataString(), plain.getPackage()));
        // A second resume without a redirect finishes the activity; this is the point where the
        // onCancel checked at the end is expected.
        browser.pause().resume();
        assertTrue(browser.get().isFinishing());

        // Registers an app that handles BROWSABLE http VIEW intents.
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "com.browser.test";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), browserApp);
        // The same package also answers the CustomTabsService action, which marks it as a Custom
        // Tabs browser, so the next launch targets it.
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "com.browser.test";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.browser.test"), tabs);
        browser = launch("https://login.test/again");
        Intent tab = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(Arrays.asList("https://login.test/again", "com.browser.test", Uri.parse("android-app://" + app.getPackageName())),
                Arrays.asList(tab.getDataString(), tab.getPackage(), (Uri) tab.getParcelableExtra(Intent.EXTRA_REFERRER)));

        // A platform-ui link without a UUID segment makes the game activity start nothing.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gamelink://auth/platform-ui/short")));
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        String redirect = "gamelink://auth/platform-ui/" + UUID + "/done?code=7";
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        // The game activity answers the redirect link by starting an intent, and the test hands
        // that intent to the waiting browser activity before it resumes.
        browser.pause().stop().newIntent(shadowOf(game.get()).getNextStartedActivity()).restart().start().resume();
        assertEquals(Arrays.asList("onCancel[" + UUID + "]", "onRedirect[" + UUID + ", " + redirect + "]"), Engine.heard);
        assertTrue(browser.get().isFinishing());
    }
}
