/*
 * Drives a MobileFREWebViewActivity page session the way the engine would, through the
 * WebViewActivity it receives in onLaunch. The engine's calls are checked through the shadow
 * WebView, and what the page tells the engine is checked through Engine.heard. The test covers
 * local bundle URLs, JavaScript messages both ways, navigation decisions, load errors, cancel and
 * back, closing pages, blocked navigation, new windows, and closing the activity. A start without
 * a session id must close quietly. told strips the engine's decide queries and clears the log, so
 * each check sees only the notifications since the previous one.
 */
package com.cysavia.platformui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysavia.leagueoflegends.Engine;
import com.cysavia.leagueoflegends.Host;
import com.cysavia.platformui.mobilefre.MobileFREWebViewActivity;
import com.cysavia.pp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MobileFREWebViewActivityTest {
    /**
     * decide queries are dropped because navigation and error handling ask them on every check,
     * and only the notifications are asserted.
     */
    private static List<String> told() {
        List<String> told = Engine.heard.stream().filter(s -> !s.startsWith("decide")).collect(Collectors.toList());
        Engine.heard.clear();
        return told;
    }

    private static MobileFREWebViewActivity open(String uuid) {
        // The engine is reset first so that onLaunch is the first thing heard and the decision
        // starts at OpenInWebView.
        Engine.reset();
        Host.device();
        Application app = RuntimeEnvironment.getApplication();
        MobileFREWebViewActivity.startActivity(app, uuid, true);
        return Robolectric.buildActivity(MobileFREWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theEngineDrivesAPageSession() throws Exception {
        MobileFREWebViewActivity activity = open("session-1");
        assertEquals(Arrays.asList("onLaunch[session-1]"), told());
        // The activity passes itself to the engine in onLaunch, and the rest of the test drives it
        // through that reference.
        assertSame(activity, Engine.launched);
        WebView web = activity.findViewById(R.id.mobilefre_webviewNativeWebview);
        ShadowWebView shadow = shadowOf(web);
        WebViewActivity page = Engine.launched;

        page.launchUrl("p1", "bundleA", "file:///login/index.html?lang=en#top", true);
        Host.idle(16);
        assertEquals("file:///android_asset/bundleA/login/index.html?lang=en#top", shadow.getLastLoadedUrl());
        // Without a bundle id, a local file URL is not loaded; the engine gets a ResourceNotFound
        // error naming the URL.
        page.launchUrl("p1", null, "file:///login/index.html", true);
        Host.idle(16);
        assertEquals(Arrays.asList("onError[session-1, p1, Error: bundleId required for local file file:///login/index.html, ResourceNotFound]"), told());
        page.launchUrl("p1", null, "https://login.test/", true);
        Host.idle(16);
        assertEquals("https://login.test/", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // Finishing the page shows the WebView and hides the loading indicator.
        client.onPageFinished(web, "https://login.test/");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mobilefre_webviewLoadingIndicator).getVisibility());

        ((WebViewActivity.RiotSDKJSBridge) shadow.getJavascriptInterface("riotSDK")).sendMessage("{\"signedIn\":true}");
        // Messages to the page go through atob as base64, so "hi" is sent as "aGk=".
        page.sendJavaScriptMessage("hi".getBytes("UTF-8"));
        Host.idle(16);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.onRiotSDKMessage(atob(\"aGk=\"))"));
        assertEquals(Arrays.asList("onJavaScriptMessage[session-1, p1, {\"signedIn\":true}]"), told());

        // Under OpenInWebView, a main-frame link is taken over and loaded by the activity itself,
        // while a subframe request is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://login.test/next", true, false)));
        assertFalse(client.shouldOverrideUrlLoading(web, Host.request("https://login.test/frame", false, false)));
        Host.idle(16);
        assertEquals("https://login.test/next", shadow.getLastLoadedUrl());
        // IgnoreNavigation consumes both kinds of request and loads nothing.
        Engine.decision = "IgnoreNavigation";
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://login.test/ignored", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://login.test/frame", false, false)));
        Engine.decision = "OpenInBrowser";
        // OpenInBrowser hands the URL to another activity.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://help.test/", true, false)));
        assertEquals("https://help.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        // A request flagged as a redirect is still loaded in the WebView under OpenInBrowser.
        assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://login.test/redirected", true, true)));
        Host.idle(16);
        assertEquals("https://login.test/redirected", shadow.getLastLoadedUrl());

        Engine.decision = "OpenInWebView";
        // Only the main-frame error on a required resource is reported, as a NavigationError with
        // the code (ERROR_HOST_LOOKUP is -2) and description; the subframe error and the optional
        // resource are not.
        client.onReceivedError(web, Host.request("https://login.test/", true, false), Host.error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        client.onReceivedError(web, Host.request("https://ads.test/", false, false), Host.error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        Engine.resourceIsOptional = true;
        client.onReceivedError(web, Host.request("https://login.test/font", true, false), Host.error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        assertEquals(Arrays.asList("onError[session-1, p1, Error: code=-2, description=net::ERR_NAME_NOT_RESOLVED url=https://login.test/, NavigationError]"), told());

        // The cancel button and back with no history each send onCancel; with history, back calls
        // goBack and tells the engine nothing.
        activity.findViewById(R.id.mobilefre_webviewCancelToolbarButton).performClick();
        activity.onBackPressed();
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(Arrays.asList("onCancel[session-1, p1]", "onCancel[session-1, p1]"), told());

        // Closing a page id that isn't showing changes nothing; closing the current one hides the
        // WebView and loads about:blank.
        page.closePage("p0");
        assertEquals(View.VISIBLE, web.getVisibility());
        page.closePage("p1");
        Host.idle(16);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("about:blank", shadow.getLastLoadedUrl());

        // A touch off any link blocks navigation while cancel shows; a page without cancel lifts that
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        page.launchUrl("p2", null, "https://login.test/2", false);
        client.shouldOverrideUrlLoading(web, Host.request("https://login.test/3", true, false));
        Host.idle(16);
        assertEquals("https://login.test/3", shadow.getLastLoadedUrl());
        // A new window's link that no app opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "nohandler:x"));
        Engine.decision = "OpenInBrowser";
        // The new window's URL is taken from the hit test result, and a failed launch is reported
        // as a NavigationError for the current page p2.
        shadow.getWebChromeClient().onCreateWindow(web, false, true, null);
        assertEquals(Arrays.asList("onError[session-1, p2, Activity not found to open url. Check that the device has a browser installed., NavigationError]"), told());

        // closeActivity does not finish at once; the finish comes within 500 ms of idling.
        page.closeActivity();
        assertFalse(activity.isFinishing());
        Host.idle(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStartWithoutUuidCloses() {
        // Without a session id the activity finishes without notifying the engine, not even
        // onLaunch.
        MobileFREWebViewActivity activity = open(null);
        Host.idle(500);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(), told());
        // WebViewActivity.startActivity opens the MobileFREWebViewActivity class.
        WebViewActivity.startActivity(RuntimeEnvironment.getApplication(), "s", false);
        assertEquals(MobileFREWebViewActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
