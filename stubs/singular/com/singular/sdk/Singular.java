// Stand-in for the Singular attribution SDK, which no registry here serves.
// It keeps what the app gives it, in public fields for runs and tests to read, and sends nothing.
package com.singular.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Singular {
    public static SingularConfig config;
    public static boolean resumed;
    public static String customUserId;
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private Singular() {
    }

    /**
     * The context argument is ignored here, whereas the real SDK uses it to start tracking and
     * reporting.
     */
    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
    }

    public static void onActivityResumed() {
        resumed = true;
    }

    public static void onActivityPaused() {
        resumed = false;
    }

    public static void setCustomUserId(String id) {
        customUserId = id;
    }

    public static void event(String name, Object... args) {
        events.add(name + Arrays.asList(args));
    }

    public static void customRevenue(String name, String currency, double amount) {
        events.add(name + " " + amount + " " + currency);
    }
}
