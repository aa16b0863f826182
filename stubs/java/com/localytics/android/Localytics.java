package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics Android SDK (com.localytics.android, not served here): only the
 * members the app calls. It sends nothing; it records what it is given, and a run reads that back
 * through the recorded...() methods.
 */
public final class Localytics {

    /** One tagEvent call. attributes is null when the app gave none. */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;
        public final long customerValueIncrease;

        Event(String name, Map<String, String> attributes, long customerValueIncrease) {
            this.name = name;
            this.attributes = attributes == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
            this.customerValueIncrease = customerValueIncrease;
        }
    }

    /**
     * Static and never cleared, so records pile up for the life of the process; the SDK keeps no
     * such store and has no read-back methods.
     */
    private static final List<Event> events = new ArrayList<>();
    private static final List<String> screens = new ArrayList<>();
    private static final Map<String, String> customer = new LinkedHashMap<>();
    private static final Map<String, String> identifiers = new LinkedHashMap<>();
    private static final Map<Integer, String> dimensions = new LinkedHashMap<>();
    private static final List<Intent> testModeIntents = new ArrayList<>();
    private static String pushSenderId;
    private static boolean loggingEnabled;
    private static boolean pushDisabled;
    private static Activity inAppMessageDisplayActivity;

    private Localytics() {
    }

    /**
     * The flag is only stored for read-back; unlike the SDK, no logging is turned on.
     */
    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized void setPushDisabled(boolean disabled) {
        pushDisabled = disabled;
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        events.add(new Event(eventName, attributes, customerValueIncrease));
    }

    public static synchronized void tagScreen(String screen) {
        screens.add(screen);
    }

    public static synchronized void setCustomerId(String customerId) {
        customer.put("id", customerId);
    }

    public static synchronized void setCustomerEmail(String email) {
        customer.put("email", email);
    }

    public static synchronized void setCustomerFirstName(String firstName) {
        customer.put("firstName", firstName);
    }

    public static synchronized void setCustomerLastName(String lastName) {
        customer.put("lastName", lastName);
    }

    public static synchronized void setCustomerFullName(String fullName) {
        customer.put("fullName", fullName);
    }

    public static synchronized void setIdentifier(String key, String value) {
        identifiers.put(key, value);
    }

    /**
     * Only stores the sender id; unlike the SDK, no push registration is made.
     */
    public static synchronized void registerPush(String senderId) {
        pushSenderId = senderId;
    }

    public static synchronized void setCustomDimension(int dimension, String value) {
        dimensions.put(dimension, value);
    }

    public static synchronized void setInAppMessageDisplayActivity(FragmentActivity activity) {
        inAppMessageDisplayActivity = activity;
    }

    public static synchronized void clearInAppMessageDisplayActivity() {
        inAppMessageDisplayActivity = null;
    }

    /**
     * Only records the intent; the SDK would act on it instead.
     */
    public static synchronized void handleTestMode(Intent intent) {
        testModeIntents.add(intent);
    }

    // What was recorded, for a run to read back.

    public static synchronized List<Event> recordedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized List<String> recordedScreens() {
        return new ArrayList<>(screens);
    }

    /** Customer id and fields under the keys id, email, firstName, lastName and fullName. */
    public static synchronized Map<String, String> recordedCustomer() {
        return new LinkedHashMap<>(customer);
    }

    public static synchronized Map<String, String> recordedIdentifiers() {
        return new LinkedHashMap<>(identifiers);
    }

    public static synchronized Map<Integer, String> recordedCustomDimensions() {
        return new LinkedHashMap<>(dimensions);
    }

    public static synchronized String recordedPushSenderId() {
        return pushSenderId;
    }

    public static synchronized boolean recordedLoggingEnabled() {
        return loggingEnabled;
    }

    public static synchronized boolean recordedPushDisabled() {
        return pushDisabled;
    }

    public static synchronized Activity recordedInAppMessageDisplayActivity() {
        return inAppMessageDisplayActivity;
    }

    public static synchronized List<Intent> recordedTestModeIntents() {
        return new ArrayList<>(testModeIntents);
    }
}
