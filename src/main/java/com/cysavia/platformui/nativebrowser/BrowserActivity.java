/*
 * Sends the user to an external browser for a web flow identified by a uuid and reports the result
 * to native code. launch starts this activity in a new task, carrying a prepared browser intent
 * that the first onResume starts and then drops. A redirect under /platform-ui/ is turned by
 * createResponseIntent into an intent that reaches the existing instance through onNewIntent; the
 * next onResume passes the uuid and URL to onRedirect. Resuming with neither a browser intent nor
 * data means the user came back without a redirect, and onCancel is reported. Every resume that
 * does not launch the browser ends in finish.
 */
package com.cysavia.platformui.nativebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

public class BrowserActivity extends Activity {

    static final String KEY_BROWSER_INTENT = "browserIntent";

    static final String KEY_UUID = "uuid";

    static final String REDIRECT_PATH_PREFIX = "/platform-ui/";

    static void launch(String uuid, Context context, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // NEW_TASK lets callers pass a context that is not an Activity, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_BROWSER_INTENT, createBrowserIntent(context, url));
        intent.putExtra(KEY_UUID, uuid);
        context.startActivity(intent);
    }

    /**
     * The uuid extra is copied from the redirect path so that onResume can pair the redirect with
     * its original request.
     */
    public static Intent createResponseIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setData(uri);

        // Set the UUID of the originating browser request if present.
        String uuid = parseUUIDFromUri(uri);
        if (uuid != null) {
            intent.putExtra(KEY_UUID, uuid);
        }
        // CLEAR_TOP removes activities above an existing BrowserActivity in its task, and
        // SINGLE_TOP then delivers this intent to that instance through onNewIntent instead of
        // creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * A redirect is accepted on path shape alone: any URI whose path has at least 36 characters
     * after /platform-ui/ qualifies, with no check of scheme, host or UUID format.
     */
    public static boolean isValidRedirect(Uri uri) {
        return (parseUUIDFromUri(uri) != null);
    }

    // Returns the UUID specified in a valid redirect URI.
    private static String parseUUIDFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.getPath();
        if (path == null || !path.startsWith(REDIRECT_PATH_PREFIX)) {
            return null;
        }

        // UUID is 36 characters, path starts with constant REDIRECT_PATH_PREFIX.
        if (path.length() < (REDIRECT_PATH_PREFIX.length() + 36)) {
            return null;
        }

        String uuid = path.substring(REDIRECT_PATH_PREFIX.length(),
                REDIRECT_PATH_PREFIX.length() + 36);
        return uuid;
    }

    private static Intent createBrowserIntent(Context context, String url) {
        PackageManager pm = context.getPackageManager();
        Uri parsedUrl = Uri.parse(url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        // The data and referrer go only on the custom tab intent; the plain ACTION_VIEW fallback
        // at the end is a fresh intent without them.
        customTabsIntent.intent.setData(parsedUrl);
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                Uri.parse("android-app://" + context.getPackageName()));

        // Find the apps that can handle a browsable http intent.
        Intent testIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));
        // A bare http URI serves as a probe for browser apps, and resolveActivity gives the
        // preferred handler, which is tried first.
        ResolveInfo info = pm.resolveActivity(testIntent, 0);
        if (info != null && hasCustomTabsService(pm, info.activityInfo.packageName)) {
            customTabsIntent.intent.setPackage(info.activityInfo.packageName);
            return customTabsIntent.intent;
        }

        // The default app doesn't support custom tabs, so search for other compatible apps.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(testIntent, 0)) {
            if (hasCustomTabsService(pm, resolveInfo.activityInfo.packageName)) {
                customTabsIntent.intent.setPackage(resolveInfo.activityInfo.packageName);
                return customTabsIntent.intent;
            }
        }

        // No apps that support custom tabs were found, just fall back to ACTION_VIEW with the url.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static boolean hasCustomTabsService(PackageManager pm, String packageName) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(packageName);
        // A package counts as Custom Tabs capable when a service in it resolves for the Custom
        // Tabs service action.
        return pm.resolveService(serviceIntent, 0) != null;
    }

    // JNI callbacks.
    static native void onCancel(String uuid);
    static native void onError(String uuid);
    static native void onRedirect(String uuid, String redirectUrl);

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume read the redirect's data and uuid rather than
        // the original launch extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Intent browserIntent = bundle.getParcelable(KEY_BROWSER_INTENT);
            if (browserIntent != null) {
                Log.i("BrowserActivity", "Launching BrowserActivity with package=" + browserIntent.getPackage());
                // Removing the extra before starting the browser means the next resume, after the
                // user returns, takes the redirect or cancel path.
                getIntent().removeExtra(KEY_BROWSER_INTENT); // Ensure we don't relaunch.
                startActivity(browserIntent);
                return;
            }
        }

        // No BrowserIntent provided, we've either been cancelled or been redirected.
        String uuid = getIntent().getStringExtra(KEY_UUID);
        Uri redirectUrl = getIntent().getData();
        // A redirect intent without a uuid reports nothing and only finishes.
        if (redirectUrl != null) {
            if (uuid != null) {
                try {
                    onRedirect(uuid, redirectUrl.toString());
                }
                catch (UnsatisfiedLinkError e) {
                    Log.e("BrowserActivity", "Error finding onRedirect handler");
                }
            }
        } else if (uuid != null) {
            // No redirectUrl, the user cancelled the request flow.
            try {
                onCancel(uuid);
            }
            catch (UnsatisfiedLinkError e) {
                Log.e("BrowserActivity", "Error finding onCancel handler");
            }
        }
        finish();
    }
}
