/*
 * Walks one activity through the web overlay's whole life: a timed page that fades in and closes
 * itself, a page loaded and shown in two steps, a timer cancelled by a newer display, an explicit
 * hide, and a lost renderer. Page events, messages and closes are checked at the end as one
 * ordered list of native calls.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeWebViewTest {
    private static WebView webView(RiotNativeActivity activity) throws ReflectiveOperationException {
        // Reads the WebView through the activity's mNativeWebView; after each close it is read
        // again, because the old view has been destroyed.
        return (WebView) Host.field(activity.mNativeWebView, "mWebView");
    }

    @Test
    public void pagesShowReportAndClose() throws Exception {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // The page closes at 2000 ms and fades in over 500 ms.
        activity.loadAndDisplayURLInWebView("https://news.test/", false, Color.RED, Color.BLUE, 2000, 500);
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://news.test/", shadow.getLastLoadedUrl());
        assertNotNull(view.getParent());
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());
        assertArrayEquals(new int[] { Color.RED, Color.BLUE }, ((GradientDrawable) view.getBackground()).getColors());

        ((RiotNativeWebView.RiotSDKJSBridge) shadow.getJavascriptInterface("riotSDK")).sendMessage("{\"ready\":true}");
        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(view, "https://news.test/");
        client.onReceivedError(view, Host.request("https://news.test/img.png", false, false), Host.error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        activity.executeJavaScriptInWebView("show()");
        assertEquals("show()", shadow.getLastEvaluatedJavascript());
        shadow.setCanGoBack(true);
        // With history available, back steps the page back and does not close it.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        // The fade has not run yet, so alpha is still 0.
        assertEquals(0f, view.getAlpha(), 0);
        // Eight steps of 100 ms get past the 500 ms fade but stay under the 2000 ms close.
        for (int frame = 0; frame < 8; frame++)
            Host.idle(100);
        assertEquals(1f, view.getAlpha(), 0);
        assertNotNull(view.getParent());
        // 1200 ms more brings the total to 2000 ms, so the auto-close fires.
        Host.idle(1200);
        assertNull(view.getParent());
        assertTrue(shadow.wasDestroyCalled());
        // The activity drops its web view holder after a close, and the next load makes a new one.
        assertNull(activity.mNativeWebView);

        activity.loadURLInWebView("https://news.test/2", true);
        view = webView(activity);
        // Loading alone does not attach the view.
        assertNull(view.getParent());
        activity.displayWebViewInPopup();
        assertNotNull(view.getParent());
        // There is no history, so back closes the page, giving the second
        // nativeWebViewClosed[true].
        activity.onBackPressed();
        assertNull(view.getParent());

        activity.loadAndDisplayURLInWebView("https://news.test/3", true, 0, 0, 800, 0);
        // The second display clears the first call's 800 ms timer, so the page is still up after
        // 1000 ms.
        activity.loadAndDisplayURLInWebView("https://news.test/4", true, 0, 0, 0, 0);
        Host.idle(1000);
        assertNotNull(webView(activity).getParent());
        // Gives the third nativeWebViewClosed[true].
        activity.hideWebView();

        activity.loadURLInWebView("https://news.test/4", true);
        activity.displayWebViewInPopup();
        view = webView(activity);
        // The client reports the loss as handled, and the page closes with false.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
        assertNull(view.getParent());
        // With no page open, each back press reaches the engine, and showing a popup with no page
        // does nothing.
        activity.onBackPressed();
        activity.displayWebViewInPopup();
        activity.onBackPressed();
        assertEquals(Arrays.asList("nativeOnReceivedWebViewMessage[{\"ready\":true}]", "nativePageFinished[]",
                "nativePageReceivedError[-2, net::ERR_NAME_NOT_RESOLVED, false, https://news.test/img.png]",
                "nativeWebViewClosed[true]", "nativeWebViewClosed[true]", "nativeWebViewClosed[true]",
                "nativeWebViewClosed[false]", "nativeBackButtonPressed[]", "nativeBackButtonPressed[]"), Engine.heard);
    }
}
