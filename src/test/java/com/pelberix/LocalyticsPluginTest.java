/*
 * Calls the Localytics plugin through JsBridge and reads back what the Localytics class recorded.
 * A fresh Sytetia activity and bridge are built before each test. The first test covers each
 * action's OK answer and the values stored. The second checks that argument-count and empty-name
 * failures answer without recording anything. The third checks that a resume hands the newest
 * intent on to test mode.
 */
package com.pelberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.localytics.android.Localytics;
import com.sytetia.uk.Sytetia;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Localytics plugin, called as the page calls it, hands its values to the Localytics SDK (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsPluginTest {
    ActivityController<Sytetia> controller;
    JsBridge js;

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(Sytetia.class).setup();
        js = new JsBridge(controller.get());
    }

    @Test
    public void actionsReachLocalytics() throws Exception {
        String tag = js.exec("Localytics", "tagEvent", "Played", new JSONObject().put("title", "Film").put("episode", 3), 5);
        // "S01 sOK" is success, keep flag 0, status 1 and the text payload OK.
        assertEquals(List.of("S01 sOK"), js.results(tag));
        Localytics.Event event = Localytics.recordedEvents().get(0);
        assertEquals("Played", event.name);
        // The numeric episode 3 comes out as the string "3", so attribute values reach the SDK as
        // text.
        assertEquals(Map.of("title", "Film", "episode", "3"), event.attributes);
        assertEquals(5, event.customerValueIncrease);
        js.exec("Localytics", "tagEvent", "Opened", new JSONObject(), 0);
        // An empty attributes object is passed on as null rather than as an empty map.
        assertNull(Localytics.recordedEvents().get(1).attributes);

        assertEquals(List.of("S01 sOK"), js.results(js.exec("Localytics", "tagScreen", "Home")));
        js.exec("Localytics", "setCustomerId", "C-42");
        js.exec("Localytics", "setValue", "plan", "gold");
        js.exec("Localytics", "registerPush", "90210");
        js.exec("Localytics", "setCustomDimension", 2, "uk");
        js.exec("Localytics", "setLoggingEnabled", true);
        // The four name and email setters write into the same customer map as setCustomerId, which
        // is checked as a whole below.
        for (String id : new String[] {js.exec("Localytics", "setCustomerEmail", "ann@example.org"),
                js.exec("Localytics", "setCustomerFirstName", "Ann"), js.exec("Localytics", "setCustomerLastName", "Lee"),
                js.exec("Localytics", "setCustomerFullName", "Ann Lee")})
            assertEquals(List.of("S01 sOK"), js.results(id));
        assertEquals(List.of("Home"), Localytics.recordedScreens());
        assertEquals(Map.of("id", "C-42", "email", "ann@example.org", "firstName", "Ann", "lastName", "Lee",
                "fullName", "Ann Lee"), Localytics.recordedCustomer());
        assertEquals(Map.of("plan", "gold"), Localytics.recordedIdentifiers());
        assertEquals("90210", Localytics.recordedPushSenderId());
        assertEquals(Map.of(2, "uk"), Localytics.recordedCustomDimensions());
        assertTrue(Localytics.recordedLoggingEnabled());
    }

    @Test
    public void wrongArgumentCountAndEmptyNameAreRefused() throws Exception {
        // Two arguments where three are required; the failure carries status 9 and names both
        // counts, and nothing reaches the recorded events.
        assertEquals(List.of("F09 sInvalid arguments count 2 should be : 3"),
                js.results(js.exec("Localytics", "tagEvent", "Played", 5)));
        assertEquals(List.of("F09 sExpected non-empty name argument."),
                js.results(js.exec("Localytics", "tagEvent", "", new JSONObject(), 0)));
        assertEquals(List.of("F09 sInvalid arguments count 0 should be : 1"),
                js.results(js.exec("Localytics", "tagScreen")));
        assertTrue(Localytics.recordedEvents().isEmpty());
        assertTrue(Localytics.recordedScreens().isEmpty());
    }

    @Test
    public void resumeHandsTheLatestIntentToTestMode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("amp5152://testMode/campaigns"));
        controller.newIntent(link);
        controller.pause().resume();
        List<Intent> seen = Localytics.recordedTestModeIntents();
        // Only the last recorded intent is checked, since the setup's own resume may already have
        // recorded one; assertSame requires the very object passed to newIntent.
        assertSame(link, seen.get(seen.size() - 1));
    }
}
