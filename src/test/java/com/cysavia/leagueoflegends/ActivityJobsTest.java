/*
 * Robolectric tests for the activity's calls into and out of the native engine. Each test starts
 * the activity through Host, drives one group of platform events or engine requests, and checks
 * either the returned values or the native calls recorded in Engine.heard. The groups are screen
 * and system events, alert boxes, notification permission, stored preferences and crash records,
 * log trimming at start, and device, clipboard, browser and task info.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.system.OsConstants;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    @Test
    public void screenEventsReachTheEngine() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        View decor = activity.getWindow().getDecorView();
        // Three cutout insets with tops 80, 80 and 40 yield only two display-info calls, so a
        // repeated inset is not reported again.
        for (int top : new int[] { 80, 80, 40 })
            decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setDisplayCutout(new DisplayCutout(Insets.of(0, top, 0, 0), null, null, null, null)).build());
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // Laying the decor out 600 px below the visible frame is what the activity reads as a
        // keyboard 600 px high.
        decor.layout(0, 0, decor.getWidth(), visible.bottom + 600);
        // The layout change reaches the activity through its global-layout listener, which has to
        // be dispatched by hand here.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // With no web page open, the back press goes straight to the engine.
        activity.onBackPressed();
        // The trim level is passed through unchanged.
        activity.onTrimMemory(15);
        // Registers the callback here, and then each registered callback gets an available network
        // and a lost network in turn.
        activity.SetupNetworkCallback();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // The list is compared as a whole and in order, so an extra or missing native call in any
        // step fails the test.
        assertEquals(Arrays.asList("nativeSetDisplayInfo[80, 0, 0, 0]", "nativeSetDisplayInfo[40, 0, 0, 0]", "nativeKeyboardHeightChanged[600]",
                "nativeBackButtonPressed[]", "nativeOnTrimMemory[15]", "nativeNetworkConnected[]", "nativeNetworkDisconnected[]"), Engine.heard);
    }

    @Test
    public void anAlertBoxGivesTheChosenButtonsValue() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // -2 is returned when no box has been shown, or when its result has already been read.
        assertEquals(-2, activity.checkAlertBoxResult());
        // Labels and values are split on '|' and paired by position, so "Later" carries the value
        // 2.
        activity.showAlertBox("Update", "Restart now?", "Yes|No|Later", "1|0|2", 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With three buttons, the first goes to the positive slot, the second to the negative slot
        // and the third to the neutral slot.
        assertEquals(Arrays.asList("Yes", "No", "Later"), Arrays.asList(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText(),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText(), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText()));
        assertEquals(android.R.drawable.ic_dialog_info, shadowOf(dialog).getIconId());
        // -1 is returned while the box waits for a press.
        assertEquals(-1, activity.checkAlertBoxResult());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the click posted on the main looper before the result is read.
        Host.idle(16);
        assertEquals(2, activity.checkAlertBoxResult());
        // Reading the result once consumes it, and the state returns to -2.
        assertEquals(-2, activity.checkAlertBoxResult());
    }

    @Test
    public void notificationPermissionFollowsTheCheckAndTheRequest() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // Traced states: 0 before any check, 3 after a check while the permission is missing, 2
        // after a check once it is granted, and 0 again while a request is pending.
        assertEquals(0, activity.getNotificationsPermission());
        activity.startNotificationsPermissionCheck();
        assertEquals(3, activity.getNotificationsPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.startNotificationsPermissionCheck();
        assertEquals(2, activity.getNotificationsPermission());
        activity.requestNotificationsPermission();
        assertEquals(0, activity.getNotificationsPermission());
        // The request uses request code 1, which the results below reuse.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = { Manifest.permission.POST_NOTIFICATIONS };
        // An empty answer array, as when a request is interrupted, counts the same as a denial.
        int[][] answers = { { PackageManager.PERMISSION_GRANTED }, { PackageManager.PERMISSION_DENIED }, {} };
        int[] expected = { 2, 3, 3 };
        for (int i = 0; i < answers.length; i++) {
            activity.onRequestPermissionsResult(1, asked, answers[i]);
            assertEquals(expected[i], activity.getNotificationsPermission());
        }
    }

    private static ApplicationExitInfo exit(int reason, int status, long timestamp) {
        // Builds a fake process exit record for the shadow ActivityManager.
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setStatus(status).setTimestamp(timestamp).build();
    }

    @Test
    public void storageKeepsPreferencesTombstonesAndExitReasons() {
        ActivityController<RiotNativeActivity> controller = Host.start(Host.launcher());
        RiotNativeActivity activity = controller.get();
        // Reads of missing keys return the default that was passed in.
        activity.putPreferencesLong("launches", 5L);
        assertEquals(Arrays.asList(5L, "none", true), Arrays.asList(activity.getPreferencesLong("launches", 0L),
                activity.getPreferencesString("missing", "none"), activity.getPreferencesBoolean("missing", true)));
        activity.writeTombstone("native crash");
        assertTrue(activity.tombstoneExists());
        activity.removeTombstone();
        assertFalse(activity.tombstoneExists());
        activity.writeTombstone("native crash");
        // Pausing the activity clears a written tombstone, just as removeTombstone does.
        controller.pause();
        assertFalse(activity.tombstoneExists());

        // With this system property set, a kill by SIGKILL is reported as low memory rather than
        // as a plain signal.
        ShadowSystemProperties.override("persist.sys.lmk.reportkills", "true");
        assertEquals("NO_EXIT_INFO_AVAILABLE", activity.getApplicationExitReason());
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL, 100));
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, 0, 200));
        // Successive calls report successive records, first the kill and then the crash, and a
        // record added later is reported on the next call.
        assertTrue(activity.getApplicationExitReason().startsWith("LOW_MEMORY | "));
        assertTrue(activity.getApplicationExitReason().startsWith("APP_CRASH(EXCEPTION) | "));
        shadowOf(manager).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 0, 300));
        assertTrue(activity.getApplicationExitReason().startsWith("ANR | "));
    }

    private static File session(String name, long mebibytes, long time) throws Exception {
        // Session folders go under Logs/GameLogs in the no-backup files directory, which is where
        // the activity looks at start.
        File dir = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "Logs/GameLogs/" + name);
        dir.mkdirs();
        try (RandomAccessFile log = new RandomAccessFile(new File(dir, "game.log"), "rw")) {
            // Shifting by 20 turns mebibytes into bytes, so 60 << 20 is 62914560; the file is
            // sized rather than written, which keeps the test fast.
            log.setLength(mebibytes << 20);
        }
        // The folder's modification time decides which session counts as the oldest.
        dir.setLastModified(time);
        return dir;
    }

    @Test
    public void oversizedLogsLoseTheirOldestSessions() throws Exception {
        File oldest = session("s1", 60, 1000), newest = session("s2", 50, 2000);
        ActivityController<RiotNativeActivity> controller = Host.start(Host.launcher());
        // The two sessions hold 110 MiB together; the start deletes the older one and keeps the
        // newer.
        assertEquals(Arrays.asList(false, true), Arrays.asList(oldest.exists(), newest.exists()));
        // The newest session is then grown to 150 MiB on its own, and it still exists after
        // shutdown, so a lone newest session is kept even at this size.
        session("s2", 150, 2000);
        controller.pause().stop().destroy();
        assertTrue(newest.exists());
    }

    @Test
    public void deviceAndAppInfo() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // Values under the test environment are 160 dpi, API 35, en_US, and version 1.0 with code
        // 1; with no install source, the installer is the empty string.
        assertEquals(Arrays.asList(160, 35, "en_US", "1.0", 1, ""), Arrays.asList(activity.getPhsyicalDPI(), activity.getDeviceAPILevel(),
                activity.getLocaleString(), activity.getNativeApplicationVersionString(), activity.getNativeApplicationVersionCode(), activity.getInstallerString()));
        // Setting an install source shows that the installer name is read from the package
        // manager.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", activity.getInstallerString());
        assertTrue(activity.getExceptionDetails(new IllegalStateException("boom"))
                .startsWith("JNI: Uncaught Java Exception Error: java.lang.IllegalStateException: boom\nStackTrace: java.lang.IllegalStateException: boom"));
        // A non-Throwable argument is reported through the ClassCastException text instead of
        // throwing.
        assertTrue(activity.getExceptionDetails("not a throwable")
                .startsWith("JNI: Uncaught Java Exception Error: Unable to cast from JNI pointer - java.lang.ClassCastException"));

        activity.setGeneralClipboardText("copied");
        assertEquals("copied", activity.getPrimaryClipboardText());

        // The URL has no scheme and no app can handle it yet, so nothing is started.
        activity.openURLInExternalBrowser("example.test/page");
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser.test";
        browser.activityInfo.name = "Browser";
        // The registered intent uses https, so the scheme-less URL must get an https prefix for it
        // to resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/page")), browser);
        activity.openURLInExternalBrowser("example.test/page");
        // Confirms that the started intent carries the prefixed URL.
        assertEquals("https://example.test/page", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.moveToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
