/*
 * Hosts the native game inside a NativeActivity and connects it to Android: it loads the two
 * native libraries, keeps a single running instance, and forwards platform events (cutout insets,
 * keyboard height, network changes, back presses, memory trims) to the native methods declared
 * near the end. In the other direction it offers helpers for text input regions, alert dialogs,
 * the web view, clipboard, preferences, exit-reason and tombstone tracking, crash reporting,
 * attribution events, store updates and push topics. The static activity field holds the current
 * instance and is what listeners and UI-thread runnables use. Helpers called off the UI thread
 * post their work with runOnUiThread, and some then block on a latch or are polled through a
 * semaphore for the result. onCreate claims the single-instance flag and onDestroy releases it
 * only for the owning instance, while onPause and onDestroy both clear the tombstone preference.
 */
package com.cysavia.leagueoflegends;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cysavia.leagueoflegends.handler.RiotMediaAssetsHandler;
import com.cysavia.leagueoflegends.service.RiotSystemMonitorService;
import com.cysavia.platformui.nativebrowser.BrowserActivity;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import io.sentry.Attachment;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.ndk.NdkScopeObserver;
import io.sentry.protocol.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

// Class for native activity
public class RiotNativeActivity extends NativeActivity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the update flow apart from
	 * the media picker by these values, so they must stay distinct.
	 */
	private static final int APPUPDATE_REQUESTID = 1627898067;
	private static final int GET_MEDIA_ASSETS_REQUESTID = 1627898068;

	/**
	 * Latest instance, set in onCreate and reassigned by several helpers before they post
	 * runnables; onDestroy compares against it to decide whether to release the single-instance
	 * flag.
	 */
	static RiotNativeActivity activity;
	/**
	 * Preferences key holding the timestamp of the newest exit record already reported, so
	 * getApplicationExitReason only looks at exits after it.
	 */
	private static final String sExitInfoTimestampKey = "ExitInfoTimestamp";
	
	// Load any needed shared libraries for the native game code
	static
	{
		// Loaded in the static initializer so both libraries are present before any native method
		// on this class can run; a missing library throws UnsatisfiedLinkError and the class fails
		// to initialize.
		System.loadLibrary("RiotGamesApi");
		System.loadLibrary("leagueoflegends");
	}

	// layout for edit text controls
	protected ViewGroup mLayout = null;

	// track cut out insets
	int mDisplayCutoutTop = 0;
	/**
	 * With the top value, these are the last safe insets in pixels sent to native code; the insets
	 * listener compares against them so nativeSetDisplayInfo fires only on a change, and since all
	 * four start at zero the first non-zero cutout is always reported.
	 */
	int mDisplayCutoutBottom = 0;
	int mDisplayCutoutLeft = 0;
	int mDisplayCutoutRight = 0;

	// mapping of edit text id to edit text object
	Map<Integer, InputCatcherView> mIdToEdit = new HashMap<Integer, InputCatcherView>();

	// web view if it's visible
	protected RiotNativeWebView mNativeWebView = null;

	// permissions
	private enum NotificationPermission
	{
		/**
		 * kWaitingForResult is both the starting state and the state while a request dialog is
		 * open; getNotificationsPermission maps the four constants to 0 to 3 in declaration order.
		 */
		kWaitingForResult,
		kNotAsked,
		kGranted,
		kDenied
	}

	/**
	 * Codes passed to requestPermissions; onRequestPermissionsResult handles the notification code
	 * itself and sends any other code to the generic warning loop.
	 */
	private static final int sGenericPermissionRequestCode = 0;
	private static final int sNotifPermissionRequestCode = 1;
	/**
	 * Only meaningful once sNotificationsPermissionCheckComplete is true; until then the getter
	 * reports 0 whatever this holds.
	 */
	private NotificationPermission mNotificationPermission = NotificationPermission.kWaitingForResult;

	// keyboard tracking
	static int keyboardHeight = 0;

	/**
	 * Static gate for getNotificationsPermission: set by startNotificationsPermissionCheck and by
	 * the permission result, and cleared again while a notification request is pending.
	 */
	private static boolean sNotificationsPermissionCheckComplete = false;

	// Command Line Args
	private String mArgsString;

	// Single Instance Check
	static AtomicBoolean sAlreadyrunning = new AtomicBoolean(false);

	// Support flag for the running installation
	private boolean mIsWebViewSupported = true;
	
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes, the cap on the whole Logs folder that cleanLogFolder
	 * trims down to.
	 */
	private static final int sMaxLogFileSize = 100 * 1024 * 1024;

	// Sentry state
	private AtomicBoolean mSentryHasUserConsent = new AtomicBoolean(false);
	
	/**
	 * Set by getMediaAssetsWithPhotoPicker before the picker starts so onActivityResult can hand
	 * the result to it; only the most recently created handler receives a result.
	 */
	private RiotMediaAssetsHandler mMediaAssetsHandler = null;

	/**
	 * Filled in asynchronously by onServiceConnected and null again after a disconnect or unbind,
	 * so readers must expect null.
	 */
	private RiotSystemMonitorService mRiotSystemMonitorService;
	/**
	 * Records what bindService returned, so onDestroy only unbinds a connection that was actually
	 * bound.
	 */
	private boolean mIsMonitorServiceBound = false;
	/**
	 * Kept so onDestroy can unregister the same callback object; it stays null until
	 * registerNetworkCalls runs.
	 */
	private ConnectivityManager.NetworkCallback mNetworkCallback = null;
	/**
	 * Connection passed to bindService in onCreate.
	 */
	private final ServiceConnection mSystemMonitorServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the monitor service's binder is taken; a connection for any other component
			// name is ignored.
			if (name.getClassName().equals(RiotSystemMonitorService.class.getName())) {
				try {
					// The cast only works when the binder is the service's local object in this
					// process; a proxy from another process throws ClassCastException and the
					// service reference stays null.
					RiotSystemMonitorService.RiotSystemMonitorBinder binder = (RiotSystemMonitorService.RiotSystemMonitorBinder) service;
					mRiotSystemMonitorService = binder.getService();
				} catch (ClassCastException e) {
					Log.w("RIOTLOG", "RiotSystemMonitorService connection failed, service may be running from a separate or dead process.");
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process goes away; a bound connection may later reconnect
			// and set the reference again.
			mRiotSystemMonitorService = null;
		}
	};

	// Called when activity is created
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("RIOTLOG", "onCreate called");

		// Reject any instance created while another one is already running
		if(!sAlreadyrunning.compareAndSet(false, true))
		{
			// The base onCreate must still run even for a rejected instance, since Activity throws
			// when super.onCreate is skipped; compareAndSet lets only one of two racing creations
			// win.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		// Request the internet permission if it has not been granted yet
		List<String> permissionRequest = new ArrayList<>();
		// INTERNET is a normal permission that is usually granted at install, so
		// requestAppPermissions normally finds it granted and shows nothing.
		permissionRequest.add(Manifest.permission.INTERNET);
		requestAppPermissions(permissionRequest.toArray(new String[permissionRequest.size()]));

		// Cache command line args
		mArgsString = getIntent().getStringExtra("args");
		// A launch without an args extra gives an empty string, so getCommandLineArgs never
		// returns null.
		if(mArgsString == null)
			mArgsString = "";

		// Clear oversized logs first
		cleanLogFolder();

		// Logs are trimmed before the base NativeActivity.onCreate hands control to the native
		// code.
		super.onCreate(savedInstanceState);
		// Immersive mode is applied right after creation and again on insets changes, focus gain
		// and resume, since the system can bring the bars back at any of these points.
		setImmersiveSticky();

		// Listens to window cutout changes
		View decorView = getWindow().getDecorView();
		// The listener returns the insets unchanged; it only watches them to reapply immersive
		// mode and report cutout changes.
		decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
			{
				setImmersiveSticky();
				// getDisplayCutout exists from API 28, so older devices never report cutouts and
				// native code keeps the zero values.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
				{
					DisplayCutout dc = insets.getDisplayCutout();
					if(dc != null)
					{
						boolean dirty = false;
						if(mDisplayCutoutTop != dc.getSafeInsetTop())
						{
							dirty = true;
							mDisplayCutoutTop = dc.getSafeInsetTop();
						}
						if(mDisplayCutoutBottom != dc.getSafeInsetBottom())
						{
							dirty = true;
							mDisplayCutoutBottom = dc.getSafeInsetBottom();
						}
						if(mDisplayCutoutLeft != dc.getSafeInsetLeft())
						{
							dirty = true;
							mDisplayCutoutLeft = dc.getSafeInsetLeft();
						}
						if(mDisplayCutoutRight != dc.getSafeInsetRight())
						{
							dirty = true;
							mDisplayCutoutRight = dc.getSafeInsetRight();
						}
						// All four values go out together: if only the top changes from 0 to 80
						// the call is nativeSetDisplayInfo(80, 0, 0, 0).
						if(dirty)
							nativeSetDisplayInfo(mDisplayCutoutTop, mDisplayCutoutBottom, mDisplayCutoutLeft, mDisplayCutoutRight);
					}
				}
				return insets;
			}
		});

		// Listen for keyboard changes
		activity = this;
		// Runs on every layout pass; the keyboard height is the decor height minus the bottom of
		// the visible frame. With a 2400 px decor and a visible bottom of 1500 the height is 900,
		// and it drops back when the keyboard closes.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout()
			{
				Rect rec = new Rect();
				View decorView = activity.getWindow().getDecorView();
				decorView.getWindowVisibleDisplayFrame(rec);
				int heightDiff = decorView.getHeight() - rec.bottom;

				// Only changes are forwarded, so repeated layouts with the same height don't call
				// native code.
				if(keyboardHeight != heightDiff)
				{
					activity.nativeKeyboardHeightChanged(heightDiff);
					keyboardHeight = heightDiff;
				}
			}
		});

		// On Android 13 and greater back events arrive through the back invoked dispatcher
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			// From API 33 back gestures arrive through this dispatcher, which routes them to the
			// same onBackPressed used on older versions.
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
		}

		// Initialized with the application context so the SDK does not hold on to this activity.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// Read the patch override from the launch intent
		handleIntent(getIntent());

		// BIND_AUTO_CREATE starts the service if needed; the connection arrives later on the main
		// thread, so the service reference is null right after this line.
		mIsMonitorServiceBound = bindService(new Intent(this, RiotSystemMonitorService.class),
				mSystemMonitorServiceConnection, Context.BIND_AUTO_CREATE);

		// Web View support check
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Web views are only usable when a web view package is currently selected
			mIsWebViewSupported = (WebView.getCurrentWebViewPackage() != null);
		}
		else
		{
			// Older platforms only report whether the web view feature exists
			mIsWebViewSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
		}
	}
	
	/**
	 * Not called from onCreate; network events reach native code only after SetupNetworkCallback
	 * has been called.
	 */
	private void registerNetworkCalls()
	{
	    final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // onAvailable and onLost are called on a ConnectivityManager thread, not the UI thread,
	    // and forward straight to native code.
	    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                RiotNativeActivity.this.nativeNetworkConnected();
            }

            @Override
            public void onLost(Network network) {
                RiotNativeActivity.this.nativeNetworkDisconnected();
            }
        };
	    // Registering the default-network callback delivers onAvailable right away when a default
	    // network already exists.
	    manager.registerDefaultNetworkCallback(mNetworkCallback);
	}

	@Override
	public void onDestroy()
	{
		// Removing the tombstone on a normal teardown means tombstoneExists only reports true when
		// a session ended without reaching onPause or onDestroy.
		removeTombstone();
		// Logs are trimmed on exit as well as on start.
		cleanLogFolder();

		if (mIsMonitorServiceBound)
		{
			unbindService(mSystemMonitorServiceConnection);
			mRiotSystemMonitorService = null;
			mIsMonitorServiceBound = false;
		}

		if (mNetworkCallback != null)
		{
			((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
			mNetworkCallback = null;
		}

		// Only the instance that holds the single-instance flag gives it up, so the game can start again
		if (activity == this)
		{
			// A rejected duplicate returns from onCreate before setting activity, so its onDestroy
			// leaves the flag held by the running instance.
			sAlreadyrunning.set(false);
		}

		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		// Lifecycle overrides that only defer to NativeActivity.
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	// Display cutout, force the app to render to the very edges of the screen regardless of the status bars
	public void setMaximumSizeRender()
	{
		// SHORT_EDGES lets the window draw into the cutout area on the short edges; below API 28
		// the field does not exist and nothing changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	}

	@SuppressWarnings("deprecation")
	private void hideSystemBars()
	{
		// The controller hides status and navigation bars and lets a swipe show them briefly
		// before they hide again.
		WindowInsetsControllerCompat windowInsetsController =
				WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		if (windowInsetsController == null)
		{
			return;
		}
		windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
	}

	private long calculateFileSize(File dir)
	{
		// Returns total bytes under a path, recursing into subdirectories; a missing path is not a
		// directory and File.length gives 0 for it, so a missing Logs folder measures 0 and
		// nothing is cleaned.
		if (!dir.isDirectory())
		{
			return dir.length();
		}
		else
		{
			long dirSize = 0;
			File[] files = dir.listFiles();
			for (File file : files)
			{
				if (file.isDirectory())
				{
					// call self to keep moving deeper
					dirSize += calculateFileSize(file);
				}
				else
				{
					dirSize += file.length();
				}
			}
			return dirSize;

		}
	}

	private void cleanLogFolder()
	{
		// Logs live in the no-backup files directory, which is left out of automatic backups.
		File dir = new File(getNoBackupFilesDir(), "Logs");
		long dirSize = calculateFileSize(dir);
		// Size is measured over the whole Logs folder but only the GameLogs subfolder is trimmed;
		// at 120 MiB the target is 20 MiB, that is 20,971,520 bytes.
		if (dirSize > sMaxLogFileSize)
		{
			Log.w("RIOTLOG", String.format("Log File Size has reached %d. Removing to limit of %d", dirSize, sMaxLogFileSize));
			long sizeToBeRemoved = dirSize - sMaxLogFileSize;
			deleteOldestGameLogs(new File(dir, "GameLogs"), sizeToBeRemoved);
		}
	}

	/**
	 * Deletes entries of the folder oldest first until the tracked total reaches sizeToBeRemoved.
	 */
	private void deleteOldestGameLogs(File folder, long sizeToBeRemoved)
	{
		File[] files = folder.listFiles();

		// With zero or one entry nothing is deleted, so a single remaining log is kept.
		if(files.length <= 1) //Never clean last game log
			return;

		// "Sort" the files, oldest are first.
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		
		long amountRemoved = 0;
		for(File sortedFile : files)
		{
			// Delete sub-directories
			if (sortedFile.isDirectory())
			{
				// Only files directly inside a subdirectory are deleted; File.delete fails on a
				// directory that still has contents, so nested folders keep their parent.
				File[] subFiles = sortedFile.listFiles();

				// Delete each file
				for (File subFile : subFiles)
				{
					// The length is read before deleting because a deleted file reports 0.
					long tempAmountRemoved = subFile.length();
					if (subFile.delete())
					{
						amountRemoved += tempAmountRemoved;
					}
				}
			}

			// Then delete Parent folder
			if (sortedFile.delete())
			{
				Log.i("RIOTLOG", "Cleaning up old log: " + sortedFile.getName());

				if (amountRemoved >= sizeToBeRemoved)
				{
					return;
				}
			}
		}
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// Intents delivered to the running activity go through the same handler as the launch
		// intent, so a later link can replace the patch override.
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/** if patch parameter exists, return it */
	private String mOverridePatchUrl = "";
	/**
	 * Empty until a VIEW intent arrives; Uri.getQueryParameter returns null when the patch
	 * parameter is absent, so after such an intent this can return null.
	 */
	public String getOverridePatchUrl()
	{
		return mOverridePatchUrl;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Dialogs or other windows taking focus can bring the bars back, so immersive mode is
		// reapplied when focus returns.
		if (hasFocus)
		{
			setImmersiveSticky();
		}
	}

	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		Uri data = intent.getData();
		
		// Only ACTION_VIEW intents with data are read; a plain launcher intent leaves the patch
		// override as it was.
		if(Intent.ACTION_VIEW.equals(action) && data != null)
		{
			// A browser redirect back to the app goes on to the browser round trip
			if(BrowserActivity.isValidRedirect(data))
			{
				// A redirect is handed to the browser round trip and its patch parameter is not
				// read.
				startActivity(BrowserActivity.createResponseIntent(this, data));
				return;
			}
			mOverridePatchUrl = data.getQueryParameter("patch");
			Log.d("RIOTLOG", "Patch Url set to " + mOverridePatchUrl);
		}
	}

	private void requestAppPermissions(final String[] requestedPermissions)
	{
		// The whole array is requested once, at the first permission not yet granted; the break
		// prevents a second dialog, and the result arrives with the generic request code.
		for (String permission : requestedPermissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, requestedPermissions, sGenericPermissionRequestCode);
				break;
			}
		}
	}

	public boolean isDebuggerConnected() {
		// Always returns false; no debugger state is queried.
		return false;
	}	

	/*** START NOTIFICATION PUSH CODE ***/
	public void startNotificationsPermissionCheck() {
		// Maps the current grant state without showing any dialog.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
		if(permission == PackageManager.PERMISSION_GRANTED)
		{
			mNotificationPermission = NotificationPermission.kGranted;
		}
		else if(permission == PackageManager.PERMISSION_DENIED)
		{
			mNotificationPermission = NotificationPermission.kDenied;
		}
		else
		{
			// Unexpected values are recorded as denied
			Log.w("RIOTLOG", "Unknown notification permission received: check APIs but record as denied.");
			mNotificationPermission = NotificationPermission.kDenied;
		}
		// Marks the state as readable so getNotificationsPermission stops returning 0.
		sNotificationsPermissionCheckComplete = true;
	}

	public int getNotificationsPermission()
	{
		// Codes are 0 waiting or unknown, 1 not asked, 2 granted, 3 denied; 0 is also returned
		// whenever the check is incomplete, such as while a request dialog is open.
		if(sNotificationsPermissionCheckComplete)
		{
			if(mNotificationPermission == NotificationPermission.kWaitingForResult)
			{
				return 0;
			}
			else if(mNotificationPermission == NotificationPermission.kNotAsked)
			{
				return 1;
			}
			else if(mNotificationPermission == NotificationPermission.kGranted)
			{
				return 2;
			}
			else if(mNotificationPermission == NotificationPermission.kDenied)
			{
				return 3;
			}
			else
			{
				return 0;
			}
		}
		return 0;
	}

	public void requestNotificationsPermission()
	{
		// Below API 33 there is no runtime notification permission to ask for, so the state is
		// left as it was.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			// This process was added in Android 13 as its own permission, prior to this it was covered by the generic install permissions.
			// This call would automatically return without a dialog, so warn users if codepath was used
			Log.i("RIOTLOG", "Notification permission cannot be directly requested from within an app on this version of Android.");
			return;
		}

		Log.i("RIOTLOG", "Requesting Notification permission.");
		// While the dialog is open the getter reports 0, until onRequestPermissionsResult marks
		// the check complete again.
		sNotificationsPermissionCheckComplete = false; //Since we're requesting these have to swap to block.
		mNotificationPermission = NotificationPermission.kWaitingForResult;
		// The notification request code routes the answer to the notification branch of
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, sNotifPermissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if(requestCode == sNotifPermissionRequestCode)
		{
			Log.i("RIOTLOG", "Notification permission returned");
			sNotificationsPermissionCheckComplete = true;
			// One permission was requested, so exactly one result is expected; an empty array, as
			// when the request is interrupted, is recorded as denied.
			if(grantResults.length == 1)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					mNotificationPermission = NotificationPermission.kGranted;
					Log.i("RIOTLOG", "Notification Permission granted by the user.");
				}
				else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					mNotificationPermission = NotificationPermission.kDenied;
					Log.i("RIOTLOG", "Notification Permission was not granted by the user.");
				}
				else
				{
					mNotificationPermission = NotificationPermission.kDenied;
					Log.d("RIOTLOG", "Unknown Notification Permission value received: check if APIs have changed. Recording as denied.");
				}
			}
			else
			{
				Log.e("RIOTLOG", "Error receiving requested notification permission status. Recording as denied.");
				mNotificationPermission = NotificationPermission.kDenied;
			}
		}
		else
		{
			// Other requests are only logged per permission that was refused; no state changes.
			for(int i = 0; i != grantResults.length; ++i)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					Log.w("RIOTLOG", "Permission wasn't granted by the user: " + permissions[i]);
				}
			}
		}
	}
	/*** END NOTIFICATION PUSH CODE ***/

	// Called when activity is resumed
	@Override
	protected void onResume()
	{
		Log.d("RIOTLOG", "onResume called");
		super.onResume();
		// Resume is also where update checks restart, so returning from the store or another app
		// checks again.
		setImmersiveSticky();
		startAppUpdateChecks();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed()
	{
		// While a web view exists it takes the back action for its own navigation; otherwise
		// native code decides what back means.
		if(mNativeWebView != null)
		{
			mNativeWebView.goBack();
		}
		else
		{
			nativeBackButtonPressed();
		}
	}

	void setImmersiveSticky()
	{
		View decorView = getWindow().getDecorView();
		// API 30 and later use the insets controller; older versions set the legacy visibility
		// flags directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
		{
			// Not fitting system windows lets content draw behind where the bars would be.
			getWindow().setDecorFitsSystemWindows(false);
			hideSystemBars();
		}
		else
		{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                          | View.SYSTEM_UI_FLAG_FULLSCREEN
                                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
	}
	
	public String getCommandLineArgs()
	{
		// Never null, since onCreate replaces a missing extra with an empty string.
		return mArgsString;
	}
	
	void SetupNetworkCallback()
	{
	    // The only shown entry point to registerNetworkCalls.
	    registerNetworkCalls();
	}

	void initSingular(String singularAPIKey, String singularSecret, boolean verboseLogs)
	{
		// The resume notification is sent before init; stopSingular sends the matching pause.
		Singular.onActivityResumed();
		// The verbose flag becomes the string "1" or "0" in the debug_event global property.
		String logging = "0";
		if(verboseLogs)
		{
			logging = "1";
		}

		SingularConfig config = new SingularConfig(singularAPIKey, singularSecret).withGlobalProperty("debug_event", logging, true);
		Singular.init(this, config);
	}

	void stopSingular()
	{
		Singular.onActivityPaused();
	}

	void setSingularCustomUserId(String userId)
	{
		Singular.setCustomUserId(userId);
	}

	void sendSingularEvent(String eventName)
	{
		Singular.event(eventName);
	}

	void sendSingularCustomRevenueEvent(String eventName, String currency, double revenue)
	{
		Singular.customRevenue(eventName, currency, revenue);
	}

	void sendSingularEventString(String eventName, String key, String value)
	{
		Singular.event(eventName, key, value);
	}

	void sendSingularEventInteger(String eventName, String key, int value)
	{
		Singular.event(eventName, key, value);
	}

	void sendSingularEventDouble(String eventName, String key, double value)
	{
		Singular.event(eventName, key, value);
	}

	void sendSingularEventMultipleArgs(String eventName, Object args)
	{
		// The argument must be an Object[] at runtime, otherwise the cast throws
		// ClassCastException.
		Singular.event(eventName, (Object[])args);
	}

	void sentryAddAttachment(String path, String key)
	{
		// Added to the scope, so the file goes with every later event; the path is also recorded
		// as an extra under key.
		final Attachment attachment = new Attachment(path);
		Sentry.configureScope(scope -> {
			scope.addAttachment(attachment);
		});
		Sentry.setExtra(key, path);
	}

	void sentrySetExtraAsAttachment(String key, SentryEvent event, Hint hint)
	{
		// Treats the extra as a file path: it is removed from the event and attached through the
		// hint, so it goes only with this event. An r3dlog extra holding a log path becomes that
		// file's attachment.
		Object rawData = event.getExtra(key);
		if(rawData != null)
		{
			String data = rawData.toString();
			if(data != null)
			{
				event.removeExtra(key);
				hint.addAttachment(new Attachment(data));
			}
		}
	}
	
	String sentryInit(String dsn, String environment, String release)
	{
		// The options escape the lambda through an AtomicReference because a lambda cannot assign
		// a local; the return line relies on the callback having run by the time init returns.
		final AtomicReference<SentryAndroidOptions> capturedOptions = new AtomicReference<>();
		SentryAndroid.init(this, options -> {
			options.setDsn(dsn);
			options.setEnvironment(environment);
			options.setRelease(release);
			// ANR detection reports application-not-responding states as events.
			options.setAnrEnabled(true);
			
			// Disable session tracking
			options.setEnableAutoSessionTracking(false);

			options.setEnableNdk(false);
			options.addScopeObserver(new NdkScopeObserver(options));
			// Runs for every event before sending; returning null drops the event.
			options.setBeforeSend((event, hint) -> {
				// Consent is read when the event is processed, so events captured while consent is
				// false are dropped, not held for later.
				if(!mSentryHasUserConsent.get()) //Don't send events unless the user consents; checked at event time.
				{
					return null;
				}

				// Move the environment extra into the event environment
				Object rawData = event.getExtra("environment");
				// The environment extra set by sentrySetEnvironment replaces the environment given
				// at init for each event.
				if(rawData != null)
				{
					String data = rawData.toString();
					if(data != null)
					{
						event.removeExtra("environment");
						event.setEnvironment(data);
					}
				}
				
				// Move these extras into attachments
				sentrySetExtraAsAttachment("exception", event, hint);
				sentrySetExtraAsAttachment("netstats", event, hint);
				sentrySetExtraAsAttachment("r3dlog", event, hint);
				sentrySetExtraAsAttachment("ANRTrace", event, hint);

				return event;
			});

			capturedOptions.set(options);
		});
		// Capture outbox after options are parsed.
		return capturedOptions.get().getOutboxPath();
	}

	void sentrySetAppContext(String build, String version, String flavor, String startTime, String debug)
	{
		// Replaces the "app" context on the scope with these five string values, so every later
		// event carries them.
		Sentry.configureScope(scope -> {
			scope.getContexts();
			Map<String, Object> values = new HashMap<>();
			values.put("app_build", build);
			values.put("app_version", version);
			values.put("app_name", flavor);
			values.put("app_start_time", startTime);
			values.put("build_type", debug);
			scope.setContexts("app", values);
		});
	}

	void sentrySetEnvironment(String environment)
	{
		// Applied to each event in the beforeSend callback
		Sentry.setExtra("environment", environment);
	}
	
	void sentrySetExtra(String key, String value)
	{
		Sentry.setExtra(key, value);
	}

	void sentrySetExtraTag(String key, String value)
	{
		// Stored both as an extra and as a tag, so the value shows in event details and can be
		// filtered on.
		Sentry.setExtra(key, value);
		Sentry.setTag(key, value);
	}
	
	void sentrySetTag(String key, String value)
	{
		Sentry.setTag(key, value);
	}
	
	void sentrySetUser(String id, String username)
	{
		// Only id and username are set; other user fields stay empty.
		User sentryUser = new User();
		sentryUser.setId(id);
		sentryUser.setUsername(username);
		Sentry.setUser(sentryUser);
	}

	void sentrySetUserConsent(boolean value)
	{
		// Atomic because beforeSend can run on a different thread from the caller.
		mSentryHasUserConsent.set(value);
	}

	/**
	 * Invisible focusable view laid over a native text region; soft keyboard input goes through a
	 * CustomInputConnection tied to the region id, and hardware keys arrive through onKey.
	 */
	class InputCatcherView extends View implements View.OnKeyListener {

		int _regionId;
		RiotNativeActivity _activity;
		InputConnection _inputConnection;

		/**
		 * Focusable in touch mode, so focusTextRegion's requestFocus succeeds while the user is
		 * touching the screen.
		 */
		public InputCatcherView(RiotNativeActivity activity, int regionId, Context context) {
			super(context);
			_activity = activity;
			_regionId = regionId;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setOnKeyListener(this);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// No suggestions, no extract UI and no fullscreen editor, so the keyboard does not
			// cover the game with its own text field.
			outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			// A new connection is made each time an input method connects, and onKey always uses
			// the latest one.
			_inputConnection = new CustomInputConnection(_activity, _regionId, this, true);
			return _inputConnection;
		}

		public boolean isTextInputEvent(KeyEvent event)
		{
			// Printable keys and space become committed text; all other keys are passed on as key
			// events.
			return event.isPrintingKey() || event.getKeyCode() == KeyEvent.KEYCODE_SPACE;
		}

		@Override
		public boolean onCheckIsTextEditor() {
			// Returning true tells the input method manager that this view accepts text.
			return true;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			// Only key-down is consumed; key-up returns false and goes on to default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isTextInputEvent(event)) {
					// The key's Unicode value is committed as one character with the cursor after
					// it: pressing a commits "a".
					_inputConnection.commitText(String.valueOf((char) event.getUnicodeChar()), 1);
				} else {
					_inputConnection.sendKeyEvent(event);
				}
				return true;
			}

			return false;
		}
    }

	void hideSoftInput(final int regionId)
	{
		// Posted to the UI thread because the input method manager must be used from it; an
		// unknown region id does nothing.
		activity = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				InputCatcherView edit = mIdToEdit.get(regionId);
				if(edit != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}
			}
		});
	}

    public void registerTextRegion(final int regionId, final int x, final int y, final int width, final int height)
	{
		activity = this;
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				// The layout is created once, on the first region, and becomes the content view;
				// later regions are added to it.
				if(mLayout == null)
				{
					mLayout = new RelativeLayout(activity);
					activity.setContentView(mLayout);
				}
				
				InputCatcherView editText = new InputCatcherView(activity, regionId, getBaseContext());
					
				// submit coords into new RelativeLayout wrapper
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
				lp.leftMargin = x;
				lp.topMargin = y;
				
				mLayout.addView(editText, lp);
				// Registering an id twice leaves the map holding only the newest view, while the
				// earlier one stays in the layout.
				mIdToEdit.put(regionId, editText);		
			}
		});
	}
	
	// Default shared preferences used for persisted values
	private SharedPreferences getSharedPreferencesInstance()
	{
		// Both branches return the default preferences file for this package, so values written on
		// one path are read on the other.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return PreferenceManager.getDefaultSharedPreferences(this);
		}
		return android.preference.PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	public String getPreferencesString(String key, String defaultValue)
	{
		return getSharedPreferencesInstance().getString(key, defaultValue);
	}
	
	public boolean getPreferencesBoolean(String key, boolean defaultValue)
	{
		return getSharedPreferencesInstance().getBoolean(key, defaultValue);
	}
	
	public Long getPreferencesLong(String key, Long defaultValue)
	{
		// defaultValue is unboxed, so it must not be null.
		return getSharedPreferencesInstance().getLong(key, defaultValue);
	}
	
	public void putPreferencesLong(String key, Long value)
	{
		SharedPreferences.Editor editor = getSharedPreferencesInstance().edit();
		editor.putLong(key, value);
		// commit writes to disk before returning, so the value survives even if the process dies
		// right after.
		editor.commit();
	}

	public ArrayList<String> getMediaAssetsWithPhotoPicker(boolean supportTransparency)
	{
		final RiotMediaAssetsHandler handler = new RiotMediaAssetsHandler(this, supportTransparency);
		// Stored before the picker launches so onActivityResult can find it.
		mMediaAssetsHandler = handler;
		runOnUiThread(() -> {
			Intent intent;
			// API 33 and later use the system photo picker at its maximum selection; older
			// versions ask any app for images with multiple selection.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
				intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
			}
			else
			{
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			// The result comes back to onActivityResult under GET_MEDIA_ASSETS_REQUESTID.
			startActivityForResult(intent, GET_MEDIA_ASSETS_REQUESTID);
		});
		// Waits for the picker's result like getPrimaryClipboardText waits for the UI thread
		return handler.getMediaAssetPaths();
	}
	
	/** 
	* Maps the reason of an ApplicationExitInfo to a readable string.
	* A process killed by SIGKILL is reported as a low memory kill.
	*/
	public static String getReasonString(ApplicationExitInfo info)
	{
		switch (info.getReason())
		{
			case ApplicationExitInfo.REASON_ANR: return "ANR";
			case ApplicationExitInfo.REASON_CRASH: return "APP_CRASH(EXCEPTION)";
			case ApplicationExitInfo.REASON_CRASH_NATIVE: return "APP_CRASH(NATIVE)";
			case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
			case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
			case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
			case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
			case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
			case ApplicationExitInfo.REASON_OTHER: return "OTHER_KILLS_BY_SYSTEM";
			case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
			case ApplicationExitInfo.REASON_SIGNALED:
				if(info.getStatus() == OsConstants.SIGKILL) return "LOW_MEMORY";
				return "SIGNALED";
			case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
			case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
			case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
			case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "STATE_CHANGE";
			case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
		}

		// Reasons not listed here, such as REASON_UNKNOWN, give "UNKNOWN".
		return "UNKNOWN";
	}

	public boolean isLowMemoryKill(ApplicationExitInfo info)
	{
		// Same rule as getReasonString: a low memory reason, or a signal exit whose status is
		// SIGKILL.
		if(info.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY || (info.getReason() == ApplicationExitInfo.REASON_SIGNALED && info.getStatus() == OsConstants.SIGKILL))
		{
			return true;
		}
		return false;
	}

	/**
	* On Android R and later, queries the ActivityManager for the last exit reason of this app.
	* Exits newer than the last recorded timestamp are checked, and a low memory kill among them is preferred.
	*/
	public String getApplicationExitReason()
	{
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			// Without low memory kill reporting the method returns "NOT_SUPPORTED" and leaves the
			// stored timestamp untouched.
			if(ActivityManager.isLowMemoryKillReportSupported())
			{
				// Package name with pid 0 and max 0 asks for all recorded exits, which the
				// platform returns newest first.
				List<ApplicationExitInfo> exitInfos = activityManager.getHistoricalProcessExitReasons(this.getPackageName(), 0, 0);

				if(exitInfos == null || exitInfos.isEmpty())
				{
					return "NO_EXIT_INFO_AVAILABLE";
				}
				// Defaults to the newest exit, which is what is returned when no newer low memory
				// kill is found, even if it was already reported.
				ApplicationExitInfo bestInfo = exitInfos.get(0);
				
				// Only consider exits newer than the last recorded timestamp
				long lastLogTime = getPreferencesLong(sExitInfoTimestampKey, 0l);
				List<ApplicationExitInfo> filteredInfos = new ArrayList<ApplicationExitInfo>();
				for(ApplicationExitInfo info : exitInfos)
				{
					// Because the list is newest first, the loop stops at the first exit that is
					// not newer than the stored one.
					if(info.getTimestamp() <= lastLogTime)
					{
						break;
					}
					filteredInfos.add(info);
				}

				// Record the timestamp of the first new exit
				if(filteredInfos.size() > 0)
				{
					// The newest timestamp is saved so the next call skips these exits. Stored 100
					// and exits at 300, 200, 50 give filtered [300, 200] and store 300.
					long mostRecentTimestamp = filteredInfos.get(0).getTimestamp();
					putPreferencesLong(sExitInfoTimestampKey, mostRecentTimestamp);
				}

				// A later match overwrites an earlier one, so the oldest low memory kill among the
				// new exits wins; in the example above, a kill at 200 is chosen over a crash at
				// 300.
				for(ApplicationExitInfo info : filteredInfos)
				{
					if(isLowMemoryKill(info))
					{
						bestInfo = info;
					}
				}

				// Append info to help beef up the understanding of the processes being collected.
				return getReasonString(bestInfo) + " | " + bestInfo.toString();
			}
			return "NOT_SUPPORTED";
		}
		return "NOT_SUPPORTED";
	}
	
	public void writeTombstone(String data)
	{
		// Written synchronously; onPause and onDestroy remove the key, so it only survives when
		// the process ends while resumed.
		SharedPreferences.Editor editor = getSharedPreferencesInstance().edit();
		editor.putString("Tombstone.RIP", data);
		editor.commit();
		Log.i("RIOTLOG", "writeTombstone: Writing tombstone file");
	}
	
	public void removeTombstone()
	{
		SharedPreferences.Editor editor = getSharedPreferencesInstance().edit();
		editor.remove("Tombstone.RIP");
		editor.commit();
		Log.i("RIOTLOG", "removeTombstone: Removing tombstone file");
	}
	
	public boolean tombstoneExists()
	{
		// Checks only that the key is present, not its contents.
		return getSharedPreferencesInstance().contains("Tombstone.RIP");
	}
	
	public int getPhsyicalDPI()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			// API 30 and later give densityDpi, the bucketed logical density; older versions give
			// the larger of the measured x and y DPI, so xdpi 401.2 and ydpi 403.4 return 403
			// after truncation.
			return getResources().getDisplayMetrics().densityDpi;
		}
		else
		{
			// Return the higher of the two physical DPI values
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			return (int)Math.max(dm.xdpi, dm.ydpi);
		}
	}

	public int getDeviceAPILevel()
	{
		// Using as a quick check to see the OS generation
		return android.os.Build.VERSION.SDK_INT;
	}

	public String getLocaleString()
	{
		// Locale.toString joins language and country with an underscore, for example "en_US".
		return Locale.getDefault().toString();
	}

	public String getExceptionDetails(Object throwable)
	{
		// A throwable passed as Object is cast back; wrapping it in an Exception makes getMessage
		// return the cause's toString, such as "java.lang.IllegalStateException: msg".
		String description = "";
		try
		{
			Exception ex = new Exception((Throwable)throwable);
			String stackTrace = Log.getStackTraceString((Throwable)throwable);
			description = String.format("JNI: Uncaught Java Exception Error: %s\nStackTrace: %s", ex.getMessage(), stackTrace);
		}catch(Exception e)
		{
			// A non-Throwable argument fails the cast and produces this fallback text instead of
			// propagating.
			description = "JNI: Uncaught Java Exception Error: Unable to cast from JNI pointer - " + e.toString();
		}
		return description;
	}
	
	public void updateTextRegion(final int regionId, final int x, final int y, final int width, final int height)
	{
		activity = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				InputCatcherView edit = mIdToEdit.get(regionId);
				if(edit != null) {
					// New layout params replace the old ones with the same pixel and margin
					// meaning as in registerTextRegion; an unknown id does nothing.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.leftMargin = x;
					lp.topMargin = y;
					edit.setLayoutParams(lp);
				}
			}
		});
	}
	
	public void focusTextRegion(final int regionId)
	{
		activity = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				InputCatcherView edit = mIdToEdit.get(regionId);
				if(edit != null) {
					// Focus comes first so the input method connects to this view before the
					// keyboard is asked for; SHOW_IMPLICIT is a request the system may decline.
					edit.requestFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}
	
	public void deleteTextRegion(final int regionId)
	{
		activity = this;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				InputCatcherView edit = mIdToEdit.get(regionId);
				if(edit != null) {
					// The view leaves both the layout and the map; an unknown id does nothing.
					mLayout.removeView(edit);
					mIdToEdit.remove(regionId);
				}
			}
		});
	}

	/**
	 * Builds the dialog on the UI thread and hands back the chosen button's value through a
	 * semaphore that starts with no permits, so checkAlertBoxResult can poll without blocking.
	 */
	class AlertBoxRunnable implements Runnable
	{
		//Dialog response tracking
		final Semaphore mutex = new Semaphore(0);
		/**
		 * Written before release; the release and a successful tryAcquire order the write, so the
		 * polling thread sees the value.
		 */
		int result = 0;

		//Dialog parameters
		public String title;
		public String message;
		public String options;
		public String optionsValues;
		public int iconIndex;

		void setResult(int res)
		{
			result = res;
			// Releases one permit, which the next checkAlertBoxResult takes.
			mutex.release();
		}

		public void run()
		{
			// Uses the static activity as the dialog context.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			// Not cancelable, so closing the dialog always goes through a button and setResult.
			builder.setCancelable(false);

			//Icon selection
			switch(iconIndex)
			{
				// Error and warning use the same alert icon; any other index shows no icon.
				case 1://MessageBoxErrorIcon
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					break;
				case 2://MessageBoxWarningIcon
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					break;
				case 3://MessageBoxInfoIcon
					builder.setIcon(android.R.drawable.ic_dialog_info);
					break;
				default: break;
			}

			// Labels and values are pipe-separated and paired by position: "OK|Cancel" with "1|0"
			// gives OK returning 1 and Cancel returning 0. At most three buttons are shown, each
			// value must parse as an int, and the value list must be at least as long as the label
			// list.
			String [] optionList = options.split("\\|");
			final String [] optionsValuesList = optionsValues.split("\\|");
			if(optionList.length >= 1)
				builder.setPositiveButton(optionList[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(Integer.parseInt(optionsValuesList[0]));
					}
				});
			if(optionList.length >= 2)
				builder.setNegativeButton(optionList[1], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(Integer.parseInt(optionsValuesList[1]));
					}
				});
			if(optionList.length >= 3)
				builder.setNeutralButton(optionList[2], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(Integer.parseInt(optionsValuesList[2]));
					}
				});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

		}
	}

	private AlertBoxRunnable alertBox = null;
	public void showAlertBox(final String title, final String message, final String options, final String optionsValues, final int iconIndex)
	{
		// Replaces any pending box, so an earlier dialog's result is never read.
		alertBox = new AlertBoxRunnable();
		alertBox.title = title;
		alertBox.message = message;
		alertBox.options = options;
		alertBox.optionsValues = optionsValues;
		alertBox.iconIndex = iconIndex;
		runOnUiThread(alertBox);
	}

	public int checkAlertBoxResult()
	{
		// -2 means no dialog is tracked, -1 that no button was pressed yet, otherwise the chosen
		// value; a value is returned once, after which the tracker is cleared and the next call
		// gives -2.
		if(alertBox == null)
			return -2;

		if (alertBox.mutex.tryAcquire())
		{
			int result = alertBox.result;
			alertBox = null;
			return result;
		}
		else
			return -1;
	}

	public void loadAndDisplayURLInWebView(String url,
										 boolean allowScrolling,
										 final int topColor,
										 final int bottomColor,
										 final int closeEndPositionMillis,
										 final int alphaEndPositionMillis)
	{
		// Created on first use; hideWebView drops it, so the next call builds a fresh one, and
		// onBackPressed treats a non-null wrapper as the web view being present.
		if(mNativeWebView == null)
			mNativeWebView = new RiotNativeWebView(this);
		mNativeWebView.loadAndDisplayURLInWebView(url, allowScrolling, topColor, bottomColor, closeEndPositionMillis, alphaEndPositionMillis);
	}

	public void loadURLInWebView(String url, boolean allowScrolling)
	{
		if(mNativeWebView == null)
			mNativeWebView = new RiotNativeWebView(this);
		mNativeWebView.loadURLInWebView(url, allowScrolling);
	}

	public void displayWebViewInPopup()
	{
		if(mNativeWebView == null)
			mNativeWebView = new RiotNativeWebView(this);
		mNativeWebView.displayWebViewInPopup();
	}

	public void onWebViewRenderProcessGone(WebView view)
	{
		// Passes the render-process loss to the current wrapper.
		mNativeWebView.onWebViewRenderProcessGone(view);
	}

	public void hideWebView()
	{
		if(mNativeWebView != null)
		{
			mNativeWebView.hideWebView();
			// Cleared so back presses return to native code and later loads create a new wrapper.
			mNativeWebView = null;
		}
	}

	public void executeJavaScriptInWebView(String js)
	{
		// Script is ignored when no web view exists.
		if(mNativeWebView != null)
			mNativeWebView.executeJavaScriptInWebView(js);
	}
	
	/**
	 * Implemented in the loaded libraries and bound by JNI naming from this package and class
	 * name, so renaming either makes calls fail with UnsatisfiedLinkError.
	 */
	public native void NativeHandleIntent(String eventString);
	public native void nativeSetText(int regionId, String textUtf8, String textUtf8Edited, int cursorPosStartByte);
	public native void nativeURLSchemeCalled(String URLUtf8, String regionIdUtf8);
	public native void nativeKeyboardHeightChanged(int height);
	public native void nativeReturnPressed(int regionId);
	public native void nativeSetDisplayInfo(int top, int bottom, int left, int right);
	public native void nativeBackButtonPressed();
	public native void nativeOnReceivedWebViewMessage(String rawMessage);
	public native void nativeWebViewClosed(boolean success);
	public native void nativePageFinished();
	public native void nativePageReceivedError(int errorCode, String description, boolean didFailForMainFrame, String failingUrl);
	public native void nativeNetworkConnected();
	public native void nativeNetworkDisconnected();
	public native boolean nativeLogUpdateAvailable(int installedVersionCode, int storeVersionCode, boolean updateAllowed);
	public native void nativeOnTrimMemory(int level);
	public native boolean nativeCollectUpdateSystemEvent(int installedVersionCode, int storeVersionCode);

	public String getPrimaryClipboardText()
	{
		//Have wrapper s.t. we can output value
		final AtomicReference<String> clipboardContent = new AtomicReference<>("");
		// The latch makes the caller wait until the UI thread has read the clipboard.
		final CountDownLatch latch = new CountDownLatch(1);

		// When the caller is already on the UI thread, runOnUiThread runs the block at once, so
		// the latch is counted down before the wait.
		runOnUiThread(() -> {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData primaryClip = clipboard.getPrimaryClip();
			if (primaryClip != null && primaryClip.getItemCount() > 0)
			{
				// Only the first item is used; its text is null for items holding only a URI or
				// intent, which leaves the empty string.
				if(primaryClip.getItemAt(0).getText() != null)
				{
					clipboardContent.set(primaryClip.getItemAt(0).getText().toString());
				}
			}
			latch.countDown();
		});

		try
		{
			// Wait for the runOnUiThread operation to complete before continuing
			latch.await();
		}
		catch(InterruptedException ig)
		{
			Log.e("ClipboardError", "Thread was interrupted while waiting for clipboard text", ig);
		}
		// Empty string when the clipboard is empty, holds no text, or the wait was interrupted.
		return clipboardContent.get();
	}

	public void setGeneralClipboardText(String writeText)
	{
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard != null)
		{
			// A null label with plain text replaces the whole primary clip.
			ClipData clip = ClipData.newPlainText(null, writeText);
			clipboard.setPrimaryClip(clip);
		}
		else
		{
			Log.e("RIOTLOG", "Failed to set clipboard text");
		}
	}

	public void moveToBack()
	{
		activity = this;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The argument true moves the task back even when this activity is not its root.
				activity.moveTaskToBack(true);
			}
		});
	}

	public void openURLInExternalBrowser(String URL)
	{
		Log.d("RIOTLOG", "Opening browser to url: " + URL);

		// Checks if a browser is available before starting the intent.
		Uri uriUrl;
		
		if (URL.startsWith("http://") || URL.startsWith("https://"))
		{
			uriUrl = Uri.parse(URL);
		}
		else
		{
			uriUrl = Uri.parse("https://" + URL);
		}
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		// resolveActivity is null when no installed app handles the URL, so nothing is started
		// then.
		if (launchBrowser.resolveActivity(getPackageManager()) != null)
		{
			startActivity(launchBrowser);
		}
		else
		{
			Log.e("RIOTLOG", "URL or browser not found: " + uriUrl);
		}
	}

	@Override
	protected void onPause()
	{
		// The tombstone is cleared at every pause; it only survives if something writes it again
		// afterwards.
		removeTombstone();
		Log.d("RIOTLOG", "onPause called");
		super.onPause();
	}
	
	
	@Override
	public void onTrimMemory(int level)
	{
		// Passes the trim level straight to native code through the static activity.
		activity.nativeOnTrimMemory(level);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A failed or cancelled immediate update restarts the request, so the update screen comes
		// back until it succeeds.
		if (requestCode == APPUPDATE_REQUESTID) {
			if (resultCode != RESULT_OK) {
				// If the attempt failed (canceled, backpressed during), pull the info and try again.
				Log.e("RIOTLOG", "AppUpdate: attempt has failed, possibly cancelled, restarting: " + resultCode);
				startAppUpdateRequest();
			}
		}
		else if (requestCode == GET_MEDIA_ASSETS_REQUESTID && mMediaAssetsHandler != null) {
			mMediaAssetsHandler.onActivityResult(resultCode, data);
		}
	}

	public String getNativeApplicationVersionString()
	{
		PackageInfo pInfo = null;
		String versionName = "";
		try {
			// Returns an empty string when the package lookup fails.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			else
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			versionName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("RIOTLOG", Log.getStackTraceString(e));
		}

		return versionName;
	}

	public int getNativeApplicationVersionCode()
	{
		PackageInfo pInfo = null;
		long vCode = 0;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The long version code is cast to int, keeping only its low 32 bits, which equals
			// versionCode when no major version is set; 0 is returned when the lookup fails.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				vCode = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
			else
				vCode = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("RIOTLOG", Log.getStackTraceString(e));
		}
		return (int)vCode;
	}

	public String getInstallerString()
	{
		String installerName = "";
		try
		{
			// API 30 and later read the installing package from the install source info; an
			// exception from either call is logged and leaves the empty string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				installerName = getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
			else
				installerName = getPackageManager().getInstallerPackageName(getPackageName());
		}
		catch (Exception e)
		{
			Log.e("RIOTLOG", Log.getStackTraceString(e));
		}
		// Fall back to an empty string when no installer is recorded
		if (installerName == null)
		{
			installerName = "";
		}
		return installerName;
	}

	/**
	 * Both are reset at the start of each availability check and filled in only when the store
	 * reports an update, so 0 means unknown or none.
	 */
	private boolean _updateAvailable = false;
	private int _storeAppVersionCode = 0;
	public int getStoreApplicationVersionCode()
	{
		return _storeAppVersionCode;
	}

	public void startAppUpdateAvailableCheck() {
		_updateAvailable = false;
		_storeAppVersionCode = 0;
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		// The listener runs later on the main thread; until then the update fields keep their
		// reset values.
		appUpdateInfoTask.addOnCompleteListener(task -> {
			if (appUpdateInfoTask.isSuccessful()) {
				AppUpdateInfo appUpdateInfo = appUpdateInfoTask.getResult();
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
					_updateAvailable = true;
					_storeAppVersionCode = appUpdateInfo.availableVersionCode();
				}
				// When an immediate update is allowed, control goes on to startAppUpdateIfAllowed,
				// which still requires setAllowAppUpdates(true).
				if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					startAppUpdateIfAllowed();
				}
			} else {
				Log.e("RIOTLOG", "AppUpdateAvailable failed to get app update info.");
			}
		});
	}

	public void startAppUpdateRequest() {
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		// Fetches fresh update info because one AppUpdateInfo can start an update flow only once.
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			try {
				// Native code is told the installed and store version codes before the flow
				// starts.
				nativeCollectUpdateSystemEvent(getNativeApplicationVersionCode(), _storeAppVersionCode);
				// The flow's outcome returns to onActivityResult under APPUPDATE_REQUESTID.
				appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, APPUPDATE_REQUESTID);
			} catch (IntentSender.SendIntentException e) {
				Log.e("RIOTLOG", "StartAppUpdate failed to startUpdateFlowForResult: " + e);
			}
		});
	}

	public void requestAppReview() {
		try {
			ReviewManager manager = ReviewManagerFactory.create(this);
			Task<ReviewInfo> request = manager.requestReviewFlow();
			// A failed review request does nothing; the catch only covers exceptions thrown while
			// setting up the request.
			request.addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					// We got the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();

					manager.launchReviewFlow(activity, reviewInfo);
				}
			});
		}
		catch (Exception e) {
			Log.e("RIOTLOG", "Failed to request android app review");
		}
	}

	private boolean _appUpdateAllowed = false;
	public void setAllowAppUpdates(boolean allowed)
	{
		// Only a change triggers work, and only a change to true starts a check; repeated calls
		// with the same value do nothing.
		if (_appUpdateAllowed != allowed)
		{
			_appUpdateAllowed = allowed;
			if (allowed)
			{
				startAppUpdateChecks();
			}
		}
	}

	public void startAppUpdateChecks() {
		// The first call asks the store; once an update is known, later calls such as the one in
		// onResume go straight to the request when allowed.
		if (!_updateAvailable)
		{
			// check whether an update is available
			startAppUpdateAvailableCheck();
		}
		else
		{
			// an update is already known, start it if allowed
			startAppUpdateIfAllowed();
		}
	}

	// start the update process if updates are allowed
	public void startAppUpdateIfAllowed() {
		if (_appUpdateAllowed)
		{
			startAppUpdateRequest();
		}
	}

	public boolean isWebViewSupported()
	{
		// Starts from the check in onCreate and can be overridden by setWebViewSupported.
		return mIsWebViewSupported;
	}

    public void setWebViewSupported(boolean value)
	{
		mIsWebViewSupported = value;
	}
	
	public void pushNotificationTopicSubscribe(String aTopic)
	{
		// The returned task is not observed, so a failed subscribe or unsubscribe is not reported
		// to the caller.
		FirebaseMessaging.getInstance().subscribeToTopic(aTopic);
	}
	
	public void pushNotificationTopicUnsubscribe(String aTopic)
	{
		FirebaseMessaging.getInstance().unsubscribeFromTopic(aTopic);
	}
	
	public void setPushNotificationUserProperty(String aName, String aValue)
	{
		// The property is set on the analytics instance for this app.
		FirebaseAnalytics.getInstance(this).setUserProperty(aName, aValue);
	}
}
