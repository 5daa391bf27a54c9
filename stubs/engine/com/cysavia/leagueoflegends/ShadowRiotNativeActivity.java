// Stand-in for the native game engine behind RiotNativeActivity's native methods: each call is recorded in Engine.
package com.cysavia.leagueoflegends;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RiotNativeActivity.class)
public class ShadowRiotNativeActivity extends ShadowNativeActivity {
    @Implementation
    protected void NativeHandleIntent(String eventString) {
        Engine.hear("NativeHandleIntent", eventString);
    }

    @Implementation
    protected void nativeSetText(int regionId, String textUtf8, String textUtf8Edited, int cursorPosStartByte) {
        Engine.hear("nativeSetText", regionId, textUtf8, textUtf8Edited, cursorPosStartByte);
    }

    @Implementation
    protected void nativeURLSchemeCalled(String URLUtf8, String regionIdUtf8) {
        Engine.hear("nativeURLSchemeCalled", URLUtf8, regionIdUtf8);
    }

    @Implementation
    protected void nativeKeyboardHeightChanged(int height) {
        Engine.hear("nativeKeyboardHeightChanged", height);
    }

    @Implementation
    protected void nativeReturnPressed(int regionId) {
        Engine.hear("nativeReturnPressed", regionId);
    }

    @Implementation
    protected void nativeSetDisplayInfo(int top, int bottom, int left, int right) {
        Engine.hear("nativeSetDisplayInfo", top, bottom, left, right);
    }

    @Implementation
    protected void nativeBackButtonPressed() {
        Engine.hear("nativeBackButtonPressed");
    }

    @Implementation
    protected void nativeOnReceivedWebViewMessage(String rawMessage) {
        Engine.hear("nativeOnReceivedWebViewMessage", rawMessage);
    }

    @Implementation
    protected void nativeWebViewClosed(boolean success) {
        Engine.hear("nativeWebViewClosed", success);
    }

    @Implementation
    protected void nativePageFinished() {
        Engine.hear("nativePageFinished");
    }

    @Implementation
    protected void nativePageReceivedError(int errorCode, String description, boolean didFailForMainFrame, String failingUrl) {
        Engine.hear("nativePageReceivedError", errorCode, description, didFailForMainFrame, failingUrl);
    }

    @Implementation
    protected void nativeNetworkConnected() {
        Engine.hear("nativeNetworkConnected");
    }

    @Implementation
    protected void nativeNetworkDisconnected() {
        Engine.hear("nativeNetworkDisconnected");
    }

    @Implementation
    protected boolean nativeLogUpdateAvailable(int installedVersionCode, int storeVersionCode, boolean updateAllowed) {
        Engine.hear("nativeLogUpdateAvailable", installedVersionCode, storeVersionCode, updateAllowed);
        return false;
    }

    @Implementation
    protected void nativeOnTrimMemory(int level) {
        Engine.hear("nativeOnTrimMemory", level);
    }

    @Implementation
    protected boolean nativeCollectUpdateSystemEvent(int installedVersionCode, int storeVersionCode) {
        Engine.hear("nativeCollectUpdateSystemEvent", installedVersionCode, storeVersionCode);
        return false;
    }
}
