/*
 * Hosts the inherited web view screen inside a modal layout with a separate sheet view and
 * backdrop view. The find* overrides point the base class at this layout's views, and onCreate and
 * finish wrap its lifecycle in enter and exit animations. Before inflating, onCreate picks a theme
 * and orientation from intent extras, then starts the sheet's slide-in and the backdrop's fade-in
 * before the base setup runs. finish plays the reverse animations and completes the real finish
 * only when the slide-out ends. While a page loads, setLoadingIndicator swaps the spinner and the
 * web view.
 */
package com.cysavia.platformui.mobilefre;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.cysavia.platformui.webview.WebViewActivity;
import com.cysavia.pp.sdk.R;

public class MobileFREWebViewActivity extends WebViewActivity
{
    @Override
    protected View findWebViewRoot() {
        // Each find* method looks up an id in activity_webview_mobilefre, so it returns null until
        // onCreate has called setContentView.
        return findViewById(R.id.mobilefre_webviewRoot);
    }

    protected View findWebViewModalView() {
        return findViewById(R.id.mobilefre_webviewModalView);
    }

    @Override
    protected View findWebViewModal() {
        return findViewById(R.id.mobilefre_webviewModal);
    }

    @Override
    protected View findWebViewCancelToolbar() {
        return findViewById(R.id.mobilefre_webviewCancelToolbar);
    }

    @Override
    protected View findWebViewCancelToolbarButton() {
        return findViewById(R.id.mobilefre_webviewCancelToolbarButton);
    }

    @Override
    protected WebView findWebViewNativeWebView() {
        return findViewById(R.id.mobilefre_webviewNativeWebview);
    }

    protected View findWebViewLoadingIndicator() {
        return findViewById(R.id.mobilefre_webviewLoadingIndicator);
    }

    /**
     * Builds an explicit intent for this activity, lets the inherited setActivityIntentInfo store
     * the url and cancel flag as extras, and starts it from the given context.
     */
    public static void startActivity(Context context, String url, boolean displayCancel) {
        Intent intent = new Intent(context, MobileFREWebViewActivity.class);
        setActivityIntentInfo(intent, url, displayCancel);
        context.startActivity(intent);
    }

    @Override
    protected void configureWebView(WebView wv) {
        super.configureWebView(wv);
        // Runs after the base configuration, so the white background is the one that stays in
        // effect.
        wv.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void setLoadingIndicator(Boolean loading) {
        View loadingIndicator = findWebViewLoadingIndicator();
        View nativeWebView = findWebViewNativeWebView();
        // The indicator and the web view always get opposite states: true shows the indicator and
        // takes the web view out of layout (GONE), and false does the reverse.
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        nativeWebView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A theme must be applied before setContentView inflates views. With a cancel toolbar the
        // plain no-action-bar theme is used; otherwise the fullscreen variant hides the status
        // bar.
        if (intent.getBooleanExtra(KEY_DISPLAY_CANCEL, false)) {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        }
        if (intent.getBooleanExtra(KEY_FORCE_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Inflation has to come before the view lookups below, which would otherwise return null.
        setContentView(R.layout.activity_webview_mobilefre);

        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.mobilefre_login_slide_in);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.mobilefre_login_fade_in);
        View modalView = findWebViewModalView();
        View sheet = findWebViewModal();

        // The sheet slides in while the dimmed backdrop fades in. This starts before super.onCreate, whose
        // closeActivity (no uuid) starts the slide-out that finish awaits, so the slide-in can't replace it.
        sheet.startAnimation(slideInAnimation);
        modalView.startAnimation(fadeInAnimation);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void finish() {
        // The fade-out has no listener, so only the end of the slide-out decides when the activity
        // really closes.
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.mobilefre_login_slide_out);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.mobilefre_login_fade_out);

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Calls the base finish directly, because calling this.finish here would start the
                // exit animations again instead of closing.
                MobileFREWebViewActivity.super.finish();
                // Disable the default activity transition animations
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        View modalView = findWebViewModalView();
        View sheet = findWebViewModal();

        modalView.startAnimation(fadeOutAnimation);
        sheet.startAnimation(slideOutAnimation);
    }
}
