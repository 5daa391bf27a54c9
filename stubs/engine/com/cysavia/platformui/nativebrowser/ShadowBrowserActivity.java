// Stand-in for the native game engine behind BrowserActivity's native methods: each call is recorded in Engine.
package com.cysavia.platformui.nativebrowser;

import com.cysavia.leagueoflegends.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BrowserActivity.class)
public class ShadowBrowserActivity extends ShadowActivity {
    @Implementation
    protected static void onCancel(String uuid) {
        Engine.hear("onCancel", uuid);
    }

    @Implementation
    protected static void onError(String uuid) {
        Engine.hear("onError", uuid);
    }

    @Implementation
    protected static void onRedirect(String uuid, String redirectUrl) {
        Engine.hear("onRedirect", uuid, redirectUrl);
    }
}
