// Stand-in for the native game engine, which can't be had here: what the Java side tells it, in order.
// The shadows beside it record into it; runs and tests read it and may set how it answers.
package com.cysavia.leagueoflegends;

import com.cysavia.platformui.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine {
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    // The name of the WebViewNavigationDecision that decidePolicyForNavigationAction answers
    public static String decision = "OpenInWebView";

    // What decideResourceIsOptional answers
    public static boolean resourceIsOptional = false;

    // The web page activity last handed over by onLaunch
    public static WebViewActivity launched;

    private Engine() {
    }

    public static void hear(String method, Object... args) {
        heard.add(method + Arrays.asList(args));
    }

    public static void reset() {
        heard.clear();
        decision = "OpenInWebView";
        resourceIsOptional = false;
        launched = null;
    }
}
