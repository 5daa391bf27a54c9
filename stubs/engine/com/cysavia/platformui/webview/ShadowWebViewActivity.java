// Stand-in for the native game engine behind WebViewActivity's native methods: each call is recorded in Engine,
// onLaunch keeps the activity for the engine's calls, and decisions come from Engine.decision and
// Engine.resourceIsOptional.
package com.cysavia.platformui.webview;

import com.cysavia.leagueoflegends.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WebViewActivity.class)
public class ShadowWebViewActivity extends ShadowActivity {
    @Implementation
    protected static void onLaunch(String uuid, WebViewActivity webView) {
        Engine.launched = webView;
        Engine.hear("onLaunch", uuid);
    }

    @Implementation
    protected static void onJavaScriptMessage(String uuid, String pageId, String message) {
        Engine.hear("onJavaScriptMessage", uuid, pageId, message);
    }

    @Implementation
    protected static void onJavaScriptError(String uuid, String pageId, String message) {
        Engine.hear("onJavaScriptError", uuid, pageId, message);
    }

    @Implementation
    protected static void onError(String uuid, String pageId, String message, WebViewActivity.WebViewPageCloseReason reason) {
        Engine.hear("onError", uuid, pageId, message, reason);
    }

    @Implementation
    protected static void onCancel(String uuid, String pageId) {
        Engine.hear("onCancel", uuid, pageId);
    }

    @Implementation
    protected static WebViewActivity.WebViewNavigationDecision decidePolicyForNavigationAction(
            String uuid, String pageId, String navigationActionUri) {
        Engine.hear("decidePolicyForNavigationAction", uuid, pageId, navigationActionUri);
        return WebViewActivity.WebViewNavigationDecision.valueOf(Engine.decision);
    }

    @Implementation
    protected static boolean decideResourceIsOptional(String uuid, String pageId, String navigationActionUri) {
        Engine.hear("decideResourceIsOptional", uuid, pageId, navigationActionUri);
        return Engine.resourceIsOptional;
    }
}
