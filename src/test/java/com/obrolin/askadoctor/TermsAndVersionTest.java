/*
 * Robolectric tests of two app flows: accepting the chat terms, and the update dialogs that the
 * app-info answer drives. Before each test, AppDriver.startStubs is called, and
 * AppDriver.awaitAppThreads after it. The version test works in two relaunches. It first rewrites
 * the backend's app-info JSON through reflection and relaunches once, waiting until the new
 * version lands in persistent_prefs.xml. It then relaunches again and expects the dialog.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsAndVersionTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAppThreads();
    }

    @Test
    public void acceptingChatTermsStoresThemAndOpensTheChat() throws Exception {
        // Each test signs up its own number, because the backend answers 409 to a mobile it
        // already holds.
        Activity home = AppDriver.signUp("9800000201");
        assertFalse(AppPreferences.getInstance().getTndC());
        // Clearing the started-activity queue makes the intent read at the end the one that
        // accepting the terms starts, not one left over from sign-up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The terms shown for adding a doctor and closed unaccepted leave the chat's terms as they are.
        ((HomeActivity) home).drawerFragment.showTandCFragment("add_doc");
        // Idling the main looper lets the fragment transaction commit, so findFragmentByTag can
        // find the dialog fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.getFragmentManager().findFragmentByTag("TndCFragment")).dismiss();
        // Idling again commits the dismissal before the chat row is tapped, so the next lookup
        // cannot return the old fragment.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.rlt_gp_chat_details).performClick();
        // The lambda can only capture effectively final locals, so this one-element array carries
        // the found fragment back out of it.
        DialogFragment[] terms = new DialogFragment[1];
        // The check waits for both the fragment and its dialog, since the fragment can be attached
        // before its dialog exists.
        assertTrue(AppDriver.runUntil(() -> (terms[0] = (DialogFragment) home.getFragmentManager().findFragmentByTag("TndCFragment")) != null
                && terms[0].getDialog() != null, 5000));
        terms[0].getDialog().findViewById(R.id.acceptBtn).performClick();
        assertTrue(AppPreferences.getInstance().getTndC());
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("doc-gpchat", chat.getStringExtra("Device_id"));
    }

    /** Sets what the backend stand-in's GetAppInfo answers (test set-up of the stand-in's state). */
    static void appInfo(String latest, String force) throws Exception {
        // The backend field is static in StubServers, so get(null) below reads it without an
        // instance.
        Field backend = stub.StubServers.class.getDeclaredField("backend");
        backend.setAccessible(true);
        Field info = stub.BackendStub.class.getDeclaredField("appInfo");
        info.setAccessible(true);
        // GetAppInfo returns this same object as it is, so properties added here replace the old
        // values in every later answer without a server restart.
        JsonObject json = (JsonObject) info.get(backend.get(null));
        json.addProperty("LatestVersion", latest);
        json.addProperty("ForceUpdate", force);
    }

    /**
     * Gives null when there is no dialog, when the newest one is no longer showing, or when it has
     * no android.R.id.message view.
     */
    static String alertShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void newerVersionFromGetAppInfoShowsUpdateThenForceUpgradeDialogs() throws Exception {
        AppDriver.signUp("9800000202");
        OnboardingTest.relaunch().findViewById(R.id.skip).performClick();
        assertTrue(AppDriver.next(5000) instanceof HomeActivity);
        // The backend names the app's own version: no dialog.
        assertEquals(null, alertShown());
        try {
            // A version with one more part than the app's is newer too.
            appInfo("4.5.1", "0");
            OnboardingTest.relaunch();
            // stored gives "" until the key is written, so runUntil keeps polling until "4.5.1"
            // appears or time runs out.
            assertTrue(AppDriver.runUntil(() -> "4.5.1".equals(stored("last_updated_available_version")), 5000));
            assertTrue(OnboardingTest.relaunch() instanceof HomeActivity);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_available_text), alertShown());
            appInfo("4.6", "0");
            OnboardingTest.relaunch();
            assertTrue(AppDriver.runUntil(() -> "4.6".equals(stored("last_updated_available_version")), 5000));
            assertTrue(OnboardingTest.relaunch() instanceof HomeActivity);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_available_text), alertShown());
            // With ForceUpdate naming the latest version, the app stores the version under a
            // separate key and shows the force-upgrade text instead.
            appInfo("4.6", "4.6");
            OnboardingTest.relaunch();
            assertTrue(AppDriver.runUntil(() -> "4.6".equals(stored("last_updated_force_upgrade_version")), 5000));
            OnboardingTest.relaunch();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.force_upgrade_text), alertShown());
        } finally {
            // Restoring in finally keeps a failed assertion from leaving a forced 4.6 in place for
            // later tests that use the same backend object.
            appInfo("4.5", "0");
        }
    }

    /**
     * A missing key gives "", which the runUntil checks above treat as not stored yet.
     */
    static String stored(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE).getString(key, "");
    }
}
