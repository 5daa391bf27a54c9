/*
 * Tests the activity's wrappers around crash reporting, attribution, push messaging and store
 * services. Each test starts the activity through Host and checks what reaches each library:
 * Sentry's options and scope, the Singular class's recorded state and events, Firebase's queued
 * topic operations, and Play's update and review managers, reached through Robolectric shadows and
 * the libraries' fake managers.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.FirebaseApp;
import com.singular.sdk.Singular;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {
    @Test
    public void crashReportsLeaveWithConsentAndCarryTheirExtras() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // Initialisation returns a path ending in outbox.
        assertTrue(activity.sentryInit("http://key@127.0.0.1:9/1", "prod", "1.2.3").endsWith("outbox"));
        SentryOptions.BeforeSendCallback beforeSend = Sentry.getCurrentScopes().getOptions().getBeforeSend();
        SentryEvent event = new SentryEvent();
        for (String extra : new String[] { "environment", "exception", "netstats", "r3dlog", "ANRTrace", "kept" })
            event.setExtra(extra, extra + " data");
        // Without user consent, the before-send hook drops every event by returning null.
        assertNull(beforeSend.execute(event, new Hint()));
        activity.sentrySetUserConsent(true);
        Hint hint = new Hint();
        // With consent, the same event goes on but reshaped: the environment extra becomes the
        // event's environment, four named extras become attachments whose path is the extra's
        // value, and any other extra stays.
        assertSame(event, beforeSend.execute(event, hint));
        assertEquals("environment data", event.getEnvironment());
        assertEquals(Arrays.asList("exception data", "netstats data", "r3dlog data", "ANRTrace data"),
                hint.getAttachments().stream().map(a -> a.getPathname()).collect(java.util.stream.Collectors.toList()));
        // Only "kept" remains, which shows the moved extras are removed from the event.
        assertEquals(Arrays.asList("kept"), new ArrayList<>(event.getExtras().keySet()));

        activity.sentryAddAttachment("/logs/r3d.log", "logPath");
        // The app context's third argument lands under app_name, as the scope check below shows.
        activity.sentrySetAppContext("42", "1.2.3", "beta", "1700000000", "false");
        activity.sentrySetExtra("shard", "eu-1");
        // An extra tag is written both as an extra and as a tag.
        activity.sentrySetExtraTag("map", "rift");
        activity.sentrySetTag("mode", "ranked");
        activity.sentrySetUser("1001", "player");
        // The environment is stored here as a scope extra, not on the event.
        activity.sentrySetEnvironment("staging");
        Sentry.configureScope(scope -> {
            assertEquals("/logs/r3d.log", scope.getAttachments().get(0).getPathname());
            assertEquals("beta", ((java.util.Map<?, ?>) scope.getContexts().get("app")).get("app_name"));
            assertEquals(Arrays.asList("/logs/r3d.log", "eu-1", "rift", "staging"), Arrays.asList(scope.getExtras().get("logPath"),
                    scope.getExtras().get("shard"), scope.getExtras().get("map"), scope.getExtras().get("environment")));
            assertEquals(Arrays.asList("rift", "ranked"), Arrays.asList(scope.getTags().get("map"), scope.getTags().get("mode")));
            assertEquals(Arrays.asList("1001", "player"), Arrays.asList(scope.getUser().getId(), scope.getUser().getUsername()));
        });
        // Closing the SDK keeps its global state out of later tests.
        Sentry.close();
    }

    @Test
    public void attributionKeepsWhatTheGameSends() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // Singular here records its config, resumed flag, custom user id and events in fields the
        // test can read.
        activity.initSingular("api-key", "secret", true);
        // The debug flag becomes the global property "1" or "0".
        assertEquals("1", Singular.config.globalProperties.get("debug_event"));
        // A second init replaces the first one's settings and leaves the session resumed.
        activity.initSingular("api-key", "secret", false);
        assertEquals(Arrays.asList("api-key", "secret", "0", true),
                Arrays.asList(Singular.config.apiKey, Singular.config.secret, Singular.config.globalProperties.get("debug_event"), Singular.resumed));
        activity.stopSingular();
        assertTrue(!Singular.resumed);
        activity.setSingularCustomUserId("player-7");
        assertEquals("player-7", Singular.customUserId);
        Singular.events.clear();
        activity.sendSingularEvent("login");
        activity.sendSingularEventString("level", "name", "forest");
        activity.sendSingularEventInteger("score", "points", 42);
        activity.sendSingularEventDouble("time", "seconds", 1.5);
        // Arguments come as key-value pairs in one flat array and keep their order.
        activity.sendSingularEventMultipleArgs("match", new Object[] { "mode", "ranked", "won", true });
        // Revenue is recorded as name, amount and currency rather than as key-value arguments.
        activity.sendSingularCustomRevenueEvent("purchase", "EUR", 4.99);
        assertEquals(Arrays.asList("login[]", "level[name, forest]", "score[points, 42]", "time[seconds, 1.5]",
                "match[mode, ranked, won, true]", "purchase 4.99 EUR"), Singular.events);
    }

    @Test
    public void pushTopicsAndUserPropertiesReachFirebase() throws InterruptedException {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        FirebaseApp.initializeApp(activity);
        activity.pushNotificationTopicSubscribe("news");
        activity.pushNotificationTopicUnsubscribe("events");
        activity.setPushNotificationUserProperty("region", "EU");
        // The topic operations that the real library queues for its service, from its own threads
        String queue = "";
        // Polls up to 100 times, giving the looper and the library's threads 50 ms each per round,
        // until the unsubscribe shows up.
        for (int i = 0; i < 100 && !queue.contains("U!events"); i++) {
            Host.idle(50);
            Thread.sleep(50);
            queue = activity.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "");
        }
        // Subscribe is queued as S! and unsubscribe as U!, in call order; the user property is not
        // checked.
        assertEquals("S!news,U!events,", queue);
    }

    @Test
    public void withoutAStoreTheUpdateCheckFails() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        // With no store shadow, the update lookup fails, the version code stays 0 and the failure
        // is logged.
        Host.idle(100);
        assertEquals(0, activity.getStoreApplicationVersionCode());
        assertTrue(ShadowLog.getLogsForTag("RIOTLOG").stream().anyMatch(l -> l.msg.contains("failed to get app update info")));
    }

    @Implements(AppUpdateManagerFactory.class)
    public static class Store {
        /**
         * The test sets this before the activity starts, since the activity asks for its manager
         * during start.
         */
        static AppUpdateManager updates;
        /**
         * Every activity that a review flow was launched with.
         */
        static final List<Activity> reviews = new ArrayList<>();

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return updates;
        }
    }

    @Implements(ReviewManagerFactory.class)
    public static class Reviews {
        @Implementation
        protected static ReviewManager create(Context context) {
            // The library's fake manager, wrapped so that it records which activity launched the
            // flow.
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    Store.reviews.add(activity);
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    @Test
    @Config(shadows = { Store.class, Reviews.class }, instrumentedPackages = { "com.google.android.play.core.appupdate", "com.google.android.play.core.review" })
    public void anAvailableUpdateStartsOnceAllowedAndReviewsLaunch() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(org.robolectric.RuntimeEnvironment.getApplication());
        Store.updates = store;
        store.setUpdateAvailable(42);
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        Host.idle(100);
        // The activity reports the fake store's available version.
        assertEquals(42, activity.getStoreApplicationVersionCode());
        // An available update does not start the immediate flow until the game allows updates.
        assertTrue(!store.isImmediateFlowVisible());
        activity.setAllowAppUpdates(true);
        Host.idle(100);
        assertTrue(store.isImmediateFlowVisible());
        // The user cancels the flow; by the end, the engine has heard two identical update events.
        activity.onActivityResult(1627898067, Activity.RESULT_CANCELED, null);
        Host.idle(100);
        assertEquals(Arrays.asList("nativeCollectUpdateSystemEvent[1, 42]", "nativeCollectUpdateSystemEvent[1, 42]"), Engine.heard);

        activity.requestAppReview();
        Host.idle(100);
        // The review flow was launched exactly once, with this activity.
        assertEquals(Arrays.asList(activity), Store.reviews);
    }
}
