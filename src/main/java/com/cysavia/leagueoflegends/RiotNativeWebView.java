/*
 * Owns at most one WebView overlay for the game. Public entry points post their work to the UI
 * thread. There, load creates the WebView lazily and then reuses it, show attaches it full screen
 * to the activity, and close detaches, destroys and forgets it, then tells the native side whether
 * the close was normal. One main-thread Handler carries the optional auto-close timer, and every
 * display and every close clears it so that an older timer cannot close a newer page. Page events
 * and messages from page JavaScript are forwarded to the activity's native methods.
 */
package com.cysavia.leagueoflegends;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Web page shown over the game; the native game code drives it from its own thread
public class RiotNativeWebView
{
	private static final String BRIDGE_NAME = "riotSDK";

	private final RiotNativeActivity mActivity;
	/**
	 * Holds only the auto-close callback, so removeCallbacksAndMessages(null) can clear it
	 * wholesale.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null whenever no page exists, both before the first load and after every close.
	 */
	private WebView mWebView = null;

	public RiotNativeWebView(RiotNativeActivity activity)
	{
		mActivity = activity;
	}

	public void loadAndDisplayURLInWebView(final String url, final boolean allowScrolling, final int topColor, final int bottomColor,
										   final int closeEndPositionMillis, final int alphaEndPositionMillis)
	{
		mActivity.runOnUiThread(() -> {
			// Cancels a pending auto-close from an earlier call: a call with 800 ms followed by
			// one with 0 leaves the page up past 800 ms.
			mHandler.removeCallbacksAndMessages(null);
			load(url, allowScrolling);
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor }));
			show();
			// A zero or negative duration skips the fade and leaves the current alpha as it is.
			if (alphaEndPositionMillis > 0)
			{
				mWebView.setAlpha(0f);
				mWebView.animate().alpha(1f).setDuration(alphaEndPositionMillis);
			}
			if (closeEndPositionMillis > 0)
			{
				// The timer goes through the activity's hideWebView rather than close, so an
				// automatic close takes the same path as one the game asks for.
				mHandler.postDelayed(mActivity::hideWebView, closeEndPositionMillis);
			}
		});
	}

	public void loadURLInWebView(final String url, final boolean allowScrolling)
	{
		// Loads without attaching the view; displayWebViewInPopup must follow for the page to
		// appear.
		mActivity.runOnUiThread(() -> load(url, allowScrolling));
	}

	public void displayWebViewInPopup()
	{
		mActivity.runOnUiThread(this::show);
	}

	public void executeJavaScriptInWebView(final String js)
	{
		mActivity.runOnUiThread(() -> {
			// Script sent while no page exists is dropped.
			if (mWebView != null)
				mWebView.evaluateJavascript(js, null);
		});
	}

	public void hideWebView()
	{
		// Reports success as true when a page was open; with no page, close returns before
		// reporting anything.
		mActivity.runOnUiThread(() -> close(true));
	}

	// With no page on screen, the press is the game's
	public void goBack()
	{
		// Unlike the methods above, this one does not post, so it must already run on the UI
		// thread. Back first steps through page history and closes the page once history runs out;
		// with no page at all, both the native back press and the activity's hideWebView are
		// called.
		if (mWebView == null)
			mActivity.nativeBackButtonPressed();
		if (mWebView != null && mWebView.canGoBack())
			mWebView.goBack();
		else
			mActivity.hideWebView();
	}

	public void onWebViewRenderProcessGone(WebView view)
	{
		// Reports false, so the native side can tell a lost renderer from a normal close.
		close(false);
	}

	private void load(String url, final boolean allowScrolling)
	{
		if (mWebView == null)
		{
			// Settings, the bridge and the client are set only when the view is built, and later
			// loads reuse them.
			mWebView = new WebView(mActivity);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.addJavascriptInterface(new RiotSDKJSBridge(mActivity), BRIDGE_NAME);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url)
				{
					mActivity.nativePageFinished();
				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
				{
					mActivity.nativePageReceivedError(error.getErrorCode(), error.getDescription().toString(),
							request.isForMainFrame(), request.getUrl().toString());
				}

				@Override
				public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
				{
					// Returning true tells WebView the app has handled the loss, so the app
					// process is not killed along with the renderer.
					mActivity.onWebViewRenderProcessGone(view);
					return true;
				}
			});
		}
		// Reset on every load because the same WebView is reused for pages with different
		// scrolling.
		mWebView.setVerticalScrollBarEnabled(allowScrolling);
		mWebView.setHorizontalScrollBarEnabled(allowScrolling);
		// Without scrolling, drags never reach the page
		mWebView.setOnTouchListener(allowScrolling ? null : (v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
		mWebView.loadUrl(url);
	}

	private void show()
	{
		// The parent check makes showing idempotent, since adding a view that already has a parent
		// would throw.
		if (mWebView != null && mWebView.getParent() == null)
			mActivity.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void close(boolean success)
	{
		// Clears the auto-close timer even when no page exists.
		mHandler.removeCallbacksAndMessages(null);
		if (mWebView == null)
			return;
		if (mWebView.getParent() != null)
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		// The view is destroyed only after removal, and the field is nulled so the next load
		// builds a fresh WebView.
		mWebView.destroy();
		mWebView = null;
		// Reached at most once per WebView, because a second close finds the field null.
		mActivity.nativeWebViewClosed(success);
	}

	// Exposed to page JavaScript under the bridge name
	class RiotSDKJSBridge
	{
		private RiotNativeActivity activity;

		RiotSDKJSBridge(RiotNativeActivity activity)
		{
			this.activity = activity;
		}

		@JavascriptInterface
		public void sendMessage(String jsonEncodedMessage)
		{
			// JavaScript interface methods run on a WebView thread, not the UI thread; the message
			// string is passed on unchanged.
			this.activity.nativeOnReceivedWebViewMessage(jsonEncodedMessage);
		}
	}
}
