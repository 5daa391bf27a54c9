/*
 * Hosts a full-screen WebView page session driven by native code: a caller starts the activity
 * with a session uuid, native code receives the activity through onLaunch, then loads pages with
 * launchUrl, pushes messages with sendJavaScriptMessage and ends pages or the whole activity with
 * closePage and closeActivity. Every navigation decision, load error, cancel and page-to-native
 * message goes through wrappers around the native callbacks, which do nothing once uuid or pageId
 * is cleared. The current page's settings are also written into the activity's intent, where
 * onCreate, onResume and onWindowFocusChanged read them back. Whether the cancel toolbar is shown
 * decides the system-bar mode and whether taps outside links block navigation.
 */
package com.cysavia.platformui.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebResourceRequestCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;

import com.cysavia.platformui.mobilefre.MobileFREWebViewActivity;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Subclasses only supply views and the loading indicator; all session state, WebView clients and
 * system-bar handling live here, and the public session methods may be called off the main thread
 * because they post their work to it.
 */
public abstract class WebViewActivity extends Activity {

    /**
     * Constants
     */
    protected static final String KEY_PAGE_ID = "pageId";
    protected static final String KEY_BUNDLE_ID = "bundleId";
    protected static final String KEY_UUID = "uuid";
    protected static final String KEY_LAUNCH_URL = "launchUrl";
    /**
     * Read back by onResume and onWindowFocusChanged to choose the bar mode; when the extra is
     * absent they fall back to false, which means immersive mode.
     */
    protected static final String KEY_DISPLAY_CANCEL = "displayCancel";
    protected static final String KEY_FORCE_PORTRAIT = "forcePortrait";
    protected static final String KEY_ACTIVITY_ID = "activityId";

    /**
     * The page sees the bridge object under this global name, and sendJavaScriptMessage calls
     * window.onRiotSDKMessage, so both names must match the page's script.
     */
    private static final String BRIDGE_NAME = "riotSDK";
    private static final String BRIDGE_MESSAGE_HANDLER = "onRiotSDKMessage";

    /**
     * Prefix of the WebView asset URL; loadUrlInWebView appends the bundleId and the file path to
     * it.
     */
    private static final String FILE_PATH = "file:///android_asset";

    private static final String LOG_TAG = "PlatformUIWebViewActivity";

    /* **************** STATIC ********************* */

    enum WebViewPageCloseReason {
        /**
         * None is passed when a native callback itself could not be linked; the other reasons come
         * from load and navigation failures.
         */
        None,
        UserRequestedClose,
        PageRequestedClose,
        ResourceNotFound,
        NavigationError
    }

    /**
     * IgnoreNavigation is also what the wrapper returns when no session is active or the native
     * method cannot be found, so an inactive session blocks navigation and suppresses error
     * reports.
     */
    enum WebViewNavigationDecision {
        IgnoreNavigation,
        OpenInWebView,
        OpenInBrowser
    }

    /**
     * ************* JNI interfaces ******************
     */

    static native void onLaunch(String uuid, WebViewActivity webView);

    /**
     * These native methods take uuid and pageId so native code can route each callback to its
     * session and page; calling one before its native implementation is linked throws
     * UnsatisfiedLinkError.
     */
    static native void onJavaScriptMessage(String uuid, String pageId, String message);

    static native void onJavaScriptError(String uuid, String pageId, String message);

    static native void onError(
            String uuid, String pageId, String message, WebViewPageCloseReason reason);

    static native void onCancel(String uuid, String pageId);

    /**
     * Consulted for every intercepted navigation, for new-window link taps and before any load
     * error is reported.
     */
    static native WebViewNavigationDecision decidePolicyForNavigationAction(
            String uuid, String pageId, String navigationActionUri);

    /**
     * Only asked for main-frame load errors that were not ignored; returning true suppresses the
     * error report.
     */
    static native boolean decideResourceIsOptional(String uuid, String pageId, String navigationActionUri);

    /**
     * NEW_TASK is added by setActivityIntentInfo because the given context need not be an
     * Activity; no page is set yet, so the activity starts with the WebView hidden until launchUrl
     * is called.
     */
    public static void startActivity(Context context, String uuid, boolean forcePortrait) {
        // This class is abstract: the page session runs in its one concrete activity
        Intent intent = new Intent(context, MobileFREWebViewActivity.class);
        setActivityIntentInfo(intent, uuid, forcePortrait);
        context.startActivity(intent);
    }

    /* **************** INSTANCE ****************** */

    private String launchUrl;
    private String pageId;
    private String uuid;
    private String bundleId;

    // Set on every touch while cancel is displayed: true when the touched element is not a link.
    // A page without cancel clears it.
    // While true, navigations that are not redirects are blocked without
    // asking decidePolicyForNavigationAction.
    private boolean ignoreNavigation = false;

    // When the webview is shown without displayCancel, immersive mode is used.
    // Once the system UI becomes visible, immersive mode is reapplied after this delay.
    private final int NAV_DISMISS_DELAY = 2000;

    /**
     * Set from the system UI visibility listener and from window focus; checkImmersiveMode only
     * reapplies immersive mode while it is true.
     */
    private boolean isSystemUiVisible = false;
    /**
     * Kept so the previous layout listener can be removed when updateDisplayCancel runs for a new
     * page; only one listener stays attached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener resizeListener;
    /**
     * Constructed without a looper argument, so it posts to the main thread that constructs the
     * activity; both the delayed immersive checks and their removal go through it.
     */
    private final Handler navDismissHandler = new Handler();
    private final Runnable checkSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            checkImmersiveMode();
        }
    };

    /**
     * Shared by startActivity and subclasses so every launch carries the uuid that onCreate
     * requires; CLEAR_TOP removes activities above an existing instance in the task.
     */
    protected static void setActivityIntentInfo(Intent intent, String uuid, boolean forcePortrait) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(KEY_UUID, uuid);
        intent.putExtra(KEY_FORCE_PORTRAIT, forcePortrait);
    }

    // Safe JNI wrappers:

    /**
     * If we're in the process of closing this webview, uuid/pageId
     * might have been set to null at any time.
     */
    private void safeOnLaunch() {
        // uuid is copied into a local before the null check so a concurrent closeActivity clearing
        // the field cannot make the call see null after the check.
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                onLaunch(uuid, this);
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError("Error finding onLaunch handler", WebViewPageCloseReason.None);
        }
    }

    /**
     * Reached from the bridge's sendMessage; messages arriving after closePage or closeActivity
     * are dropped because pageId or uuid is then null.
     */
    private void safeOnJavaScriptMessage(String jsonEncodedMessage) {
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    onJavaScriptMessage(uuid, pageId, jsonEncodedMessage);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError("Error finding onJavaScriptMessage handler", WebViewPageCloseReason.None);
        }
    }

    private void safeOnJavaScriptError(String jsonEncodedMessage) {
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    onJavaScriptError(uuid, pageId, jsonEncodedMessage);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError("Error finding onJavaScriptError handler", WebViewPageCloseReason.None);
        }
    }

    /**
     * Triggered by the cancel button and by Back when the WebView has no history; native code
     * decides what to close.
     */
    private void safeOnCancel() {
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    onCancel(uuid, pageId);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError("Error finding onCancel handler", WebViewPageCloseReason.None);
        }
    }

    /**
     * A link failure here is only logged, so failures of the other wrappers end here without
     * recursion.
     */
    private void safeOnError(String errorMessage, WebViewPageCloseReason reason) {
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    onError(uuid, pageId, errorMessage, reason);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "Error finding onError handler", e);
        }
    }

    /**
     * Falls back to IgnoreNavigation when no decision can be made.
     *
     * @param navigationActionUri uri that will be navigated
     */
    private WebViewNavigationDecision safeDecidePolicyForNavigationAction(String navigationActionUri) {
        // The native decision is returned as is; any path that cannot call native code falls
        // through to IgnoreNavigation below.
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    return decidePolicyForNavigationAction(uuid, pageId, navigationActionUri);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError(
                    "Error finding decidePolicyForNavigationAction handler",
                    WebViewPageCloseReason.None);
        }

        return WebViewNavigationDecision.IgnoreNavigation;
    }

    /**
     * Defaults to true, which makes handleOnReceivedError drop the error instead of reporting it.
     */
    private boolean safeDecideResourceIsOptional(String navigationActionUri) {
        try {
            String uuid = this.uuid;
            if (uuid != null) {
                String pageId = this.pageId;
                if (pageId != null) {
                    return decideResourceIsOptional(uuid, pageId, navigationActionUri);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            safeOnError(
                    "Error finding decideResourceIsOptional handler",
                    WebViewPageCloseReason.None);
        }

        // ignore if we can't make a decision
        return true;
    }

    // Main thread JNI wrappers:
    // Open a url to start a new PlatformUI webview session.
    public synchronized void launchUrl(
            String pageId, String bundleId, String launchUrl, boolean displayCancel) {
        // Field updates, intent extras and view changes all run on the main thread; synchronized
        // only orders the postings from concurrent callers.
        this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        WebViewActivity.this.pageId = pageId;
                        WebViewActivity.this.launchUrl = launchUrl;
                        WebViewActivity.this.bundleId = bundleId;

                        // The page's settings are stored in the activity's intent so onResume and
                        // onWindowFocusChanged pick the right bar mode, and onCreate reloads the
                        // page when an instance is created with this intent.
                        Intent intent = getIntent();
                        intent.putExtra(KEY_PAGE_ID, pageId);
                        intent.putExtra(KEY_BUNDLE_ID, bundleId);
                        intent.putExtra(KEY_LAUNCH_URL, launchUrl);
                        intent.putExtra(KEY_DISPLAY_CANCEL, displayCancel);
                        // Must run before loading so the toolbar, touch listener and
                        // ignoreNavigation reset match the new page before it navigates.
                        updateDisplayCancel(displayCancel);

                        loadUrlInWebView(launchUrl);
                    }
                });
    }

    // Send a js message to the current webpage.
    //
    // The message is base64 encoded to avoid j/s messaging escaping issues.
    public synchronized void sendJavaScriptMessage(byte[] message) {
        // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet contains no quotes or
        // backslashes, so the payload cannot break out of the JavaScript string literal; for
        // example the bytes of "hi" become aGk=, decoded in the page with atob.
        String base64Message = Base64.encodeToString(message, Base64.NO_WRAP);

        // The script evaluates to true when the page handler exists and was called, and to false
        // when it is not yet defined, so the callback below can tell an undelivered message apart.
        String js =
                String.format(
                        "(function(){"
                                + "   if (\"%s\" in window) {"
                                + "       window.%s(atob(\"%s\"));"
                                + "       return true;"
                                + "   }"
                                + "   return false;"
                                + "})()",
                        BRIDGE_MESSAGE_HANDLER, BRIDGE_MESSAGE_HANDLER, base64Message);

        // evaluateJavascript is posted to the WebView's own queue so it runs on the UI thread
        // whatever thread called this method; when no WebView is found the message is dropped
        // silently.
        final WebView webView = findWebViewNativeWebView();
        if (webView != null) {
            webView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(
                                    js,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String result) {
                                            // evaluateJavascript hands back the script's value as
                                            // JSON text, for example "true" or "false"; the
                                            // lenient reader parses it, any non-boolean result is
                                            // ignored, and only false is logged.
                                            JsonReader jsonReader = new JsonReader(new StringReader(result));
                                            jsonReader.setLenient(true);
                                            try {
                                                if ((jsonReader.peek() != JsonToken.NULL)
                                                        && (jsonReader.peek() == JsonToken.BOOLEAN)) {
                                                    final boolean didExecute = jsonReader.nextBoolean();
                                                    if (!didExecute) {
                                                        logInfo(
                                                                "Unable to send message. js-bridge was not yet loaded -- "
                                                                        + base64Message);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                try {
                                                    jsonReader.close();
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * The page id is compared on the UI thread, after any earlier launchUrl posting has run, so a
     * close for a page that was already replaced is dropped.
     */
    public synchronized void closePage(String toPageId) {
        this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // A page was requested for close. If it does not match the
                        // current page (i.e. the application has already moved on to a new page), ignore the request.
                        if (!Objects.equals(pageId, toPageId)) {
                            return;
                        }

                        // Clearing pageId turns every page callback wrapper into a no-op while
                        // uuid stays set, so the session itself remains open for the next
                        // launchUrl.
                        WebViewActivity.this.pageId = null;
                        WebViewActivity.this.launchUrl = null;

                        Intent intent = getIntent();
                        intent.removeExtra(KEY_PAGE_ID);
                        intent.removeExtra(KEY_BUNDLE_ID);
                        intent.removeExtra(KEY_LAUNCH_URL);
                        intent.removeExtra(KEY_DISPLAY_CANCEL);

                        // The WebView is hidden and reset to about:blank; onCreate treats
                        // about:blank like no URL, keeping the WebView hidden.
                        WebViewActivity.this.setLoadingIndicator(true);
                        clearWebView();
                    }
                });
    }

    /**
     * Ends the whole session; posted so it runs after any page operations already queued on the
     * main thread.
     */
    public synchronized void closeActivity() {
        this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // reset these so subsequent safe* calls become noop
                        WebViewActivity.this.uuid = null;
                        WebViewActivity.this.finish();
                    }
                });
    }

    /* **************** View Hierarchy Methods ******************** */

    // Subclasses supply the views from their layout.
    protected abstract View findWebViewRoot();

    protected abstract View findWebViewCancelToolbar();

    protected abstract View findWebViewCancelToolbarButton();

    /**
     * onCreate, onDestroy, updateDisplayCancel and clearWebView use the result without a null
     * check, so subclasses must return the WebView from onCreate onward.
     */
    protected abstract WebView findWebViewNativeWebView();

    protected abstract View findWebViewModal();

    /**
     * Shown on creation and when a page is closed, and hidden from onPageFinished in either
     * WebView client.
     */
    protected abstract void setLoadingIndicator(Boolean isLoading);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero resource ids disable the activity open transition.
        overridePendingTransition(0, 0);

        // extract launch url and id.
        Intent intent = getIntent();
        uuid = intent.getStringExtra(KEY_UUID);

        // Without a uuid no native callback can be routed, so the activity finishes before any
        // view is configured.
        if (uuid == null) {
            logError("No uuid defined for webview");
            closeActivity();
            return;
        }

        // The intent of a fresh launch has no page extras, so displayCancel is false and immersive
        // mode applies until launchUrl says otherwise.
        boolean displayCancel = intent.getBooleanExtra(KEY_DISPLAY_CANCEL, false);
        updateDisplayCancel(displayCancel);
        setLoadingIndicator(true);

        WebView webView = findWebViewNativeWebView();
        // The client, settings and JavaScript interface are installed before any load because an
        // added interface becomes visible to the page only on the next page load.
        webView.setWebViewClient(getWebViewClient());
        configureWebView(webView);
        webView.addJavascriptInterface(new RiotSDKJSBridge(this), BRIDGE_NAME);
        webView.setWebChromeClient(getWebChromeClient());

        pageId = intent.getStringExtra(KEY_PAGE_ID);
        bundleId = intent.getStringExtra(KEY_BUNDLE_ID);
        launchUrl = intent.getStringExtra(KEY_LAUNCH_URL);
        // A closed page leaves either no URL or about:blank in the intent, and in both cases the
        // WebView stays hidden until launchUrl.
        if (launchUrl != null && !launchUrl.equals("about:blank")) {
            loadUrlInWebView(launchUrl);
        } else {
            webView.setVisibility(View.GONE);
        }

        // safeOnLaunch runs last so native code receives the activity only after the WebView is
        // configured and may call launchUrl at once.
        findWebViewModal().setVisibility(View.VISIBLE);
        safeOnLaunch();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Apply the system UI mode that matches displayCancel whenever the activity is resumed.
        setNavigationBarDisplay(getIntent().getBooleanExtra(KEY_DISPLAY_CANCEL, false));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus marks the bars as hidden and cancels pending checks; gaining focus marks
        // them visible, so a later system UI change restarts the periodic reapplication.
        isSystemUiVisible = hasFocus;
        // reapply the system UI mode on focus; drop pending immersive-mode checks when focus is lost
        if (hasFocus) {
            setNavigationBarDisplay(getIntent().getBooleanExtra(KEY_DISPLAY_CANCEL, false));
        } else {
            navDismissHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only at its start is the cancel sent to native code.
        WebView webView = findWebViewNativeWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            safeOnCancel();
        }
    }

    @Override
    protected void onDestroy() {
        // The interface is removed and pending immersive checks are cancelled before
        // super.onDestroy so no posted runnable touches the window afterwards.
        WebView webView = findWebViewNativeWebView();
        webView.removeJavascriptInterface(BRIDGE_NAME);
        // clean up pending callbacks so setImmersiveMode is not run
        // after the activity is destroyed
        navDismissHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Configures the toolbar, touch tracking and window flags for the current page; the resize
     * listener is replaced first, even when the subclass has no toolbar.
     */
    private void updateDisplayCancel(boolean displayCancel) {
        setSystemUIResizeListener(displayCancel);

        final View cancel = findWebViewCancelToolbar();
        if (cancel == null) {
            return;
        }
        if (displayCancel) {
            findWebViewNativeWebView()
                    .setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    // A touch whose hit test has no extra and UNKNOWN_TYPE is
                                    // taken as not being on a link, so navigations that follow it
                                    // are blocked by handleUrlLoading until a touch lands on a
                                    // link.
                                    WebView webView = (WebView) view;
                                    WebView.HitTestResult result = webView.getHitTestResult();
                                    WebViewActivity.this.ignoreNavigation =
                                            result.getExtra() == null
                                                    && result.getType() == WebView.HitTestResult.UNKNOWN_TYPE;
                                    // Returning false leaves the touch to the WebView, so
                                    // scrolling and clicks still work.
                                    return false;
                                }
                            });
            findWebViewCancelToolbarButton()
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    safeOnCancel();
                                }
                            });

            // With the cancel toolbar shown the navigation bar is made opaque again; the else
            // branch makes it translucent for immersive mode.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
            findWebViewNativeWebView().setOnTouchListener(null);
            // With no touch listener left to clear it, a block set on the last page would stay
            ignoreNavigation = false;
            findWebViewCancelToolbarButton().setOnClickListener(null);

            // Only the no-cancel case sets the bar mode here; with cancel shown, onResume and
            // focus changes apply it from the intent extra.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            setNavigationBarDisplay(displayCancel);
        }
    }

    /**
     * Pads the root view above an on-screen keyboard when the cancel toolbar is hidden, because
     * the window does not resize itself in immersive mode.
     */
    private void setSystemUIResizeListener(final boolean displayCancel) {
        final View decorView = this.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        // Only the listener for the current page's displayCancel stays
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(resizeListener);
        // previousHeight starts at 0, so the first layout pass always sets the padding.
        resizeListener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            private int previousHeight;

                            @Override
                            public void onGlobalLayout() {
                                View rootView = findWebViewRoot();

                                Rect r = new Rect();
                                decorView.getWindowVisibleDisplayFrame(r);

                                int height = r.bottom - r.top;
                                if (height != previousHeight) {
                                    // Example: screen height 2000 and visible height 1200 give
                                    // diff 800, more than 2000 / 4 = 500, so the bottom padding
                                    // becomes 800; a diff of 100 from a navigation bar resets it
                                    // to 0.
                                    int screenHeight = decorView.getRootView().getHeight();
                                    int diff = screenHeight - height;

                                    // keyboard is open (at least 1/4 of screen height is covered) and
                                    // we're not displaying the cancel button.
                                    if (diff > (screenHeight / 4) && !displayCancel) {
                                        rootView.setPadding(0, 0, 0, diff);
                                    } else {
                                        rootView.setPadding(0, 0, 0, 0);
                                    }
                                    rootView.requestLayout();
                                    // Remembering the height skips repeated layout passes with the
                                    // same visible frame, which would otherwise call requestLayout
                                    // in a loop.
                                    previousHeight = height;
                                }
                            }
                        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(resizeListener);
    }

    /**
     * Hides the system bars so they reappear only transiently after a swipe, using
     * WindowInsetsController from API 30 and the deprecated visibility flags before it.
     */
    private void setImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // consume safe areas & set immersive behavior for our decorview
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                int barsToHide = WindowInsets.Type.statusBars();
                // The navigation bar is hidden only when the app's minSdkVersion is at least 24;
                // otherwise only the status bar is hidden.
                if (getApplicationContext().getApplicationInfo().minSdkVersion >= Build.VERSION_CODES.N) {
                    barsToHide |= WindowInsets.Type.navigationBars();
                }
                c.hide(barsToHide);
            }
        } else {
            // IMMERSIVE_STICKY lets the bars reappear by swipe and hide again without clearing
            // these flags.
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Keeps the status bar hidden but shows the navigation bar, so the cancel page gets a visible
     * system Back button.
     */
    private void removeImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.statusBars());
                c.show(WindowInsets.Type.navigationBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Reschedules itself every NAV_DISMISS_DELAY while isSystemUiVisible stays true, so a revealed
     * bar is hidden again within about 2000 ms.
     */
    private void checkImmersiveMode() {
        if (isSystemUiVisible) {
            setImmersiveMode();
            navDismissHandler.removeCallbacks(checkSystemUiRunnable);
            navDismissHandler.postDelayed(checkSystemUiRunnable, NAV_DISMISS_DELAY);
        }
    }

    /**
     * Called on resume, on focus gain and from updateDisplayCancel; the listener is installed only
     * in immersive mode so the cancel mode never schedules rehiding.
     */
    private void setNavigationBarDisplay(boolean displayCancel) {
        final View decorView = this.getWindow().getDecorView();
        if (displayCancel) {
            removeImmersiveMode();
            decorView.setOnSystemUiVisibilityChangeListener(null);
        } else {
            setImmersiveMode();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int flags) {
                            // The bars count as visible when FULLSCREEN is missing from the flags;
                            // any pending check is replaced so only one runs 2000 ms later.
                            WebViewActivity.this.isSystemUiVisible =
                                    (View.SYSTEM_UI_FLAG_FULLSCREEN & flags) == 0;

                            if (isSystemUiVisible) {
                                navDismissHandler.removeCallbacks(checkSystemUiRunnable);
                                navDismissHandler.postDelayed(
                                        checkSystemUiRunnable, NAV_DISMISS_DELAY);
                            }
                        }
                    });
        }
    }

    /**
     * Reports only main-frame, non-optional errors of allowed navigations, in this order; a
     * missing file maps to ResourceNotFound, the listed network codes to NavigationError, and any
     * other code is only logged.
     */
    private void handleOnReceivedError(
            int errorCode, String description, String failingUrl, boolean isMainFrame) {
        // check if we really should allow this navigation
        if (safeDecidePolicyForNavigationAction(failingUrl) == WebViewNavigationDecision.IgnoreNavigation) {
            return;
        }

        // Ignore all errors for non-main frames -- those are loaded inside the page.
        if (!isMainFrame) {
            logInfo(String.format("Ignoring failed resource for subframe %s", failingUrl));
            return;
        }

        // Asked only after the policy allowed the URL and it was a main-frame load.
        if (safeDecideResourceIsOptional(failingUrl)) {
            logInfo(String.format("Ignoring failed optional resource %s", failingUrl));
            return;
        }

        String errorMessage =
                String.format(
                        "Error: code=%d, description=%s url=%s", errorCode, description, failingUrl);

        // The description check also catches a missing file reported under a different error code.
        if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND
                || description.equals("net::ERR_FILE_NOT_FOUND")) {
            safeOnError(errorMessage, WebViewPageCloseReason.ResourceNotFound);
            return;
        }

        // Example: a DNS failure arrives as ERROR_HOST_LOOKUP and is reported as NavigationError;
        // ERROR_AUTHENTICATION is not listed and only logged.
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_UNKNOWN:
                safeOnError(errorMessage, WebViewPageCloseReason.NavigationError);
                break;
            default:
                logError(String.format("Unhandled webview error: %s", errorMessage));
                break;
        }
    }

    /**
     * New-window requests are possible because configureWebView enables multiple windows and
     * script-opened windows; this client never creates one.
     */
    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Open the touched link target in an external app
                WebView.HitTestResult result = view.getHitTestResult();
                // Only taps on plain anchors are handled; other hit types fall through to return
                // false.
                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    String url = result.getExtra();
                    if (url == null) {
                        logInfo(
                                "WebChromeClient::onCreateWindow() called but had no touch info: "
                                        + resultMsg.toString());
                        return false;
                    }

                    // Any decision other than IgnoreNavigation opens the link outside the WebView,
                    // including OpenInWebView.
                    if (safeDecidePolicyForNavigationAction(url)
                            == WebViewNavigationDecision.IgnoreNavigation) {
                        logInfo("onCreateWindow IgnoreNavigation: " + url);
                        return false;
                    }

                    Uri uri = Uri.parse(url);
                    try {
                        view.getContext()
                                .startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        safeOnError(
                                "Activity not found to open url. Check that the device has a browser installed.",
                                WebViewPageCloseReason.NavigationError);
                    }
                }

                // Returning false tells the WebView no window was created, so the page stays as it
                // is.
                return false;
            }
        };
    }

    /**
     * Chosen once in onCreate; both clients route navigations through handleUrlLoading and errors
     * through handleOnReceivedError.
     */
    private WebViewClient getWebViewClient() {
        boolean useNonCompatWebViewClient = useNonCompatWebViewClient();
        logInfo(String.format("WebViewClient library: %s", (useNonCompatWebViewClient ? "WebViewClient" : "WebViewClientCompat")));

        if (useNonCompatWebViewClient) {
            return getNonCompatWebViewClient();
        } else {
            return getWebViewClientCompat();
        }
    }

    /**
     * Implements both shouldOverrideUrlLoading overloads and both onReceivedError overloads so
     * older and newer WebViews reach the same handlers.
     */
    private WebViewClient getNonCompatWebViewClient() {
        final Activity activity = this;

        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string overload carries no frame or redirect information, so the load is
                // treated as a main-frame navigation that is not a redirect.
                return handleUrlLoading(view, url, false, false, activity);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean isSubFrame = !request.isForMainFrame();
                boolean isRedirect = request.isRedirect();
                return handleUrlLoading(
                        view, request.getUrl().toString(), isSubFrame, isRedirect, activity);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebViewActivity.this.setLoadingIndicator(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // From API 23 the request overload below handles errors, and its super call forwards here
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
                // check if we really should allow this navigation
                if (safeDecidePolicyForNavigationAction(failingUrl) == WebViewNavigationDecision.IgnoreNavigation) {
                    return;
                }

                // The deprecated overload only passes the URL, so the error is treated as
                // main-frame; the policy is asked again inside handleOnReceivedError.
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleOnReceivedError(errorCode, description, failingUrl, true);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {

                int errorCode = error.getErrorCode();
                String description = error.getDescription().toString();
                String failingUrl = request.getUrl().toString();

                // check if we really should allow this navigation
                if (safeDecidePolicyForNavigationAction(failingUrl) == WebViewNavigationDecision.IgnoreNavigation) {
                    return;
                }

                super.onReceivedError(view, request, error);
                handleOnReceivedError(errorCode, description, failingUrl, request.isForMainFrame());
            }

            // The error is reported to native code as NavigationError without calling proceed on
            // the handler.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                safeOnError(error.toString(), WebViewPageCloseReason.NavigationError);
            }
        };
    }

    /**
     * WebViewClientCompat reads redirect information through the androidx feature check, since not
     * every WebView provider exposes it.
     */
    private WebViewClient getWebViewClientCompat() {
        final Activity activity = this;

        return new WebViewClientCompat() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean isSubFrame = !request.isForMainFrame();
                // Without the redirect feature every request counts as a non-redirect, so
                // ignoreNavigation can block it and OpenInBrowser sends it to an external app.
                boolean isRedirect = false;
                if (WebViewFeature.isFeatureSupported(
                        WebViewFeature.WEB_RESOURCE_REQUEST_IS_REDIRECT)) {
                    isRedirect = WebResourceRequestCompat.isRedirect(request);
                }
                return handleUrlLoading(
                        view, request.getUrl().toString(), isSubFrame, isRedirect, activity);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebViewActivity.this.setLoadingIndicator(false);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceErrorCompat error) {

                int errorCode = error.getErrorCode();
                String description = error.getDescription().toString();
                String failingUrl = request.getUrl().toString();

                // check if we really should allow this navigation
                if (safeDecidePolicyForNavigationAction(failingUrl) == WebViewNavigationDecision.IgnoreNavigation) {
                    return;
                }

                super.onReceivedError(view, request, error);
                handleOnReceivedError(errorCode, description, failingUrl, request.isForMainFrame());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                safeOnError(error.toString(), WebViewPageCloseReason.NavigationError);
            }
        };
    }

    /**
     * History is cleared so Back after a closed page goes straight to cancel instead of returning
     * to the old page.
     */
    private void clearWebView() {
        WebView webView = findWebViewNativeWebView();
        // Hide webview immediately
        webView.setVisibility(View.GONE);
        webView.clearHistory();
        webView.clearFormData();
        // Loaded through loadUrlInWebView, so it is posted after the clearing calls and passes
        // through unchanged because its scheme is not file.
        loadUrlInWebView("about:blank");
    }

    /**
     * Protected so subclasses can add settings; enabling multiple windows and automatic window
     * opening is what makes onCreateWindow in the chrome client receive link targets.
     */
    protected void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setSupportMultipleWindows(true);
        settings.setOffscreenPreRaster(true);
    }

    /**
     * A null URL is ignored; the load is posted to the WebView's queue so it runs on the UI thread
     * and after earlier posted work.
     */
    private void loadUrlInWebView(final String url) {
        if (url == null) {
            return;
        }

        final WebView webView = findWebViewNativeWebView();
        if (webView != null) {
            webView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(url);
                            String scheme = uri.getScheme();
                            if (scheme != null && scheme.equals("file")) {
                                String path = uri.getPath();
                                String query = uri.getQuery();
                                String fragment = uri.getFragment();

                                // A file URL cannot be mapped without a bundle folder, so it is
                                // reported as ResourceNotFound and nothing loads.
                                if (bundleId == null || bundleId.isEmpty()) {
                                    String err =
                                            String.format("Error: bundleId required for local file %s", url);
                                    safeOnError(err, WebViewPageCloseReason.ResourceNotFound);
                                    return;
                                }

                                // local files are served from the bundle's asset folder
                                String assetUrl = FILE_PATH + "/" + bundleId;
                                if (path != null) {
                                    assetUrl += path;
                                }
                                if (query != null) {
                                    assetUrl += "?" + query;
                                }
                                if (fragment != null) {
                                    assetUrl += "#" + fragment;
                                }

                                logInfo("loadUrl: " + assetUrl);

                                webView.loadUrl(assetUrl);
                            } else {
                                logInfo("loadUrl: " + url);

                                webView.loadUrl(url);
                            }
                        }
                    });
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself and false only for iframes it may
     * load; OpenInWebView reloads the URL through loadUrlInWebView and still returns true.
     */
    public boolean handleUrlLoading(
            WebView view, String url, Boolean isIframe, Boolean isRedirect, Activity activity) {

        // Redirects pass even while navigation is blocked so a load already in progress can
        // finish.
        if (!isRedirect && ignoreNavigation) {
            logInfo("handleUrlLoading during ignoreNavigation: " + url);
            return true;
        }

        // The native decision is asked before the iframe check so an ignored iframe URL is still
        // blocked.
        WebViewNavigationDecision decision = safeDecidePolicyForNavigationAction(url);

        // Let the webview load iframes itself unless the navigation is ignored
        if (isIframe && (decision != WebViewNavigationDecision.IgnoreNavigation)) {
            logInfo("handleUrlLoading for iframe: " + url);
            return false;
        }

        // IgnoreNavigation only logs, and the true returned below cancels the load.
        switch (decision) {
            case IgnoreNavigation:
                logInfo("handleUrlLoading IgnoreNavigation: " + url);
                break;
            case OpenInWebView:
                logInfo("handleUrlLoading OpenInWebView: " + url);
                loadUrlInWebView(url);
                break;
            case OpenInBrowser:
                try {
                    // Example: an allowed link answered with a server redirect to another URL
                    // loads that URL in the WebView, while a direct tap on the same URL opens an
                    // ACTION_VIEW activity.
                    if (isRedirect) {
                        // Server redirects are loaded in the webview instead of an external app
                        logInfo("handleUrlLoading server redirect in webview: " + url);
                        loadUrlInWebView(url);
                    } else {
                        logInfo("handleUrlLoading OpenInBrowser: " + url);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                } catch (ActivityNotFoundException e) {
                    String errorMessage =
                            "Activity not found to open url. Check that the device has a browser installed.";
                    safeOnError(errorMessage, WebViewPageCloseReason.NavigationError);
                }
                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Appends pageId and launchUrl while a page is active, so lines can be matched to a page; both
     * logging helpers share this format.
     */
    private void logInfo(String log) {
        if (pageId != null) {
            Log.i(LOG_TAG, log + " " + pageId + " " + launchUrl);
        } else {
            Log.i(LOG_TAG, log);
        }
    }

    private void logError(String log) {
        if (pageId != null) {
            Log.e(LOG_TAG, log + " " + pageId + " " + launchUrl);
        } else {
            Log.e(LOG_TAG, log);
        }
    }

    private boolean useNonCompatWebViewClient() {
        PackageInfo webViewPackage;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the Android System WebView package info.
            webViewPackage = WebView.getCurrentWebViewPackage();
        } else {
            // Below API 26 the package info is read via reflection
            try {
                // WebViewFactory.getLoadedPackageInfo is looked up by name below API 26; any
                // failure to find or invoke it selects the plain client.
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfo = webViewFactoryClass.getMethod("getLoadedPackageInfo");
                webViewPackage = (PackageInfo) getLoadedPackageInfo.invoke(null);
            } catch (Exception e) {
                logInfo("Exception getting Class or Method when getting version of webViewClient. Falling back to legacy webViewClient");
                return true;
            }
        }

        logInfo(String.format("Device WebView Package Version: %s", webViewPackage.versionName));

        // The version name is split on dots and whitespace; a non-numeric part such as a text
        // suffix makes parsing fail and selects the plain client.
        String[] currentWebViewPackageVersionParts = webViewPackage.versionName.split("\\.|\\s");

        // The shorter of the two versions is padded with zeros, so 73.0 compares as 73.0.0.0.0.
        int maxVersionCount = Math.max(currentWebViewPackageVersionParts.length, WEBVIEW_PROVIDER_FIXED_COMPAT_LIB.length);

        for (int i = 0; i < maxVersionCount; i++) {
            Integer segment = 0;
            try {
                // if we're past available length just use a value of zero for the comparison
                segment = i < currentWebViewPackageVersionParts.length ? Integer.parseInt(currentWebViewPackageVersionParts[i]) : 0;
            } catch (NumberFormatException e) {
                // unknown version format has invalid syntax; default to legacy
                return true;
            }

            // if we're past available length just use a value of zero for the comparison as described above
            int libSegment = i < WEBVIEW_PROVIDER_FIXED_COMPAT_LIB.length ? WEBVIEW_PROVIDER_FIXED_COMPAT_LIB[i] : 0;
            // The first differing segment decides: 72.0.3626.121 has 72 < 73 and returns true,
            // while 73.0.3683.90 differs first at 3683 > 0 and returns false.
            int cmp = segment.compareTo(libSegment);
            if (cmp != 0) {
                return cmp < 0;
            }
        }

        // versions compare equal; default to legacy
        return true;
    }

    // Exposed to page JavaScript under the bridge name.
    class RiotSDKJSBridge {

        private WebViewActivity activity;

        /**
         * Holds the activity so calls from the page reach the session's message wrapper.
         */
        RiotSDKJSBridge(WebViewActivity activity) {
            this.activity = activity;
        }

        /**
         * WebView calls interface methods on its own background thread, so the wrapper reads uuid
         * and pageId once each to cope with concurrent clearing.
         */
        @JavascriptInterface
        public void sendMessage(String jsonEncodedMessage) {
            this.activity.safeOnJavaScriptMessage(jsonEncodedMessage);
        }
    }

    // WebView provider versions above this use WebViewClientCompat;
    // lower versions use the plain WebViewClient.
    private final int[] WEBVIEW_PROVIDER_FIXED_COMPAT_LIB = { 73, 0, 0, 0, 0 };
}
