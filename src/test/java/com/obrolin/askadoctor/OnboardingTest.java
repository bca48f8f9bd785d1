/*
 * Drives onboarding end to end under Robolectric. Each test starts the backend stubs and walks the
 * app from the launcher through Landing, OTP, profile and sync by typing into views and clicking.
 * It then checks the screen reached, the stored preferences and the content-provider rows. The
 * static helpers are reused elsewhere; PinTest calls relaunch, for example. Tests share the
 * application's preferences file opened with a null name and the app's content provider, and
 * tearDown waits for app threads so one test's background work does not run into the next.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.ui.activities.EditProfileLoginFlowActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.LandingActivity;
import com.obrolin.askadoctor.ui.activities.OtpActivity;
import com.obrolin.askadoctor.ui.activities.PinActivity;
import com.obrolin.askadoctor.ui.activities.SplashActivity;
import com.obrolin.askadoctor.ui.activities.SyncActivity;
import com.obrolin.askadoctor.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any launch the test makes, so the screens' backend
        // calls have something to answer them.
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting here keeps work started by one test from still running when the next test starts
        // its stubs.
        AppDriver.awaitAppThreads();
    }

    @Test
    public void newUserSignsUpVerifiesOtpFillsProfileAndSyncs() throws Exception {
        // Passing String.valueOf(screen) as the message names the screen actually reached, or
        // null, when the flow ends somewhere other than Home.
        Activity screen = AppDriver.signUp("9800000001");
        assertTrue(String.valueOf(screen), screen instanceof HomeActivity);
        assertEquals("Asha", AppPreferences.getInstance().getFirstName());
        // The sync stored the report types and the GP chat doctor, the patient's one connection, and finished.
        assertEquals("fetched", prefs().getString("fetched_history_status", ""));
        // With a null device id, count applies no selection, so this counts every stored dropdown
        // item.
        assertTrue(count(MDContract.DropdownSetItemEntry.CONTENT_URI, null) > 0);
        // Exactly one user row may carry this device id, so a duplicate insert during sync would
        // fail here.
        assertEquals(1, count(MDContract.UserEntry.CONTENT_URI, "doc-gpchat"));
    }

    /**
     * Filters on device_id only when one is given, binding it as an argument; null counts all rows
     * at the URI. The cursor is closed before the count is returned.
     */
    static int count(android.net.Uri uri, String deviceId) {
        android.database.Cursor rows = prefsContext().getContentResolver().query(uri, null,
                deviceId == null ? null : "device_id=?", deviceId == null ? null : new String[]{deviceId}, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /** Launches the app afresh, as the user does from the launcher, and returns the screen it routes to. */
    static Activity relaunch() throws Exception {
        // The running app is ended before the launch, so the route is decided from stored state
        // alone.
        AppDriver.end(true);
        // Clearing the queue leaves only screens started by this launch, so an older start is not
        // returned as the result.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppDriver.launch();
        // Returns the first screen the launch starts within five seconds.
        return AppDriver.next(5000);
    }

    static Context prefsContext() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same preferences the app writes fetched_history_status and payment_notification_count
     * to, read back by these tests.
     */
    static android.content.SharedPreferences prefs() {
        return prefsContext().getSharedPreferences((String) null, Context.MODE_PRIVATE);
    }

    /** From the launcher to the OTP screen for the number. */
    static Activity otpScreen(String mobile) throws Exception {
        // Landing is reached first; the number is typed with the +91 prefix the tests always add.
        Activity landing = landing();
        ((EditText) landing.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        // Continue sends the number, and the OTP screen is expected within ten seconds.
        landing.findViewById(R.id.btn_continue).performClick();
        return AppDriver.next(10000);
    }

    /**
     * The first screen the launch starts is passed over, and the second one is returned as
     * Landing.
     */
    static Activity landing() throws Exception {
        AppDriver.launch();
        AppDriver.next(5000);
        return AppDriver.next(5000);
    }

    @Test
    public void returningUserIsRoutedByStoredKeysAndPin() throws Exception {
        HomeTest.doctorInvites("doc-card-1", "9800000002"); // a pending invite is stored with the doctor
        AppDriver.signUp("9800000002");
        // Seeds a non-zero count so the relaunch can be checked to reset it to 0; the -1 default
        // makes a missing key fail.
        prefs().edit().putInt("payment_notification_count", 2).commit();
        // A signed-up user with no PIN yet is routed to PinActivity.
        assertTrue(relaunch() instanceof PinActivity);
        assertEquals(0, prefs().getInt("payment_notification_count", -1));
        // A sync cut short is resumed and still ends on Home.
        prefs().edit().putString("fetched_history_status", "in_progress").commit();
        Activity screen = relaunch();
        assertTrue(String.valueOf(screen), screen instanceof SyncActivity);
        // Sync gets up to twenty seconds to finish before Home is expected.
        screen = AppDriver.next(20000);
        assertTrue(String.valueOf(screen), screen instanceof HomeActivity);
        // Without the private channel the stored session is incomplete: the app starts over.
        AppPreferences.getInstance().setPrivateChannelId("");
        assertTrue(relaunch() instanceof SplashActivity);
    }

    @Test
    public void invalidMobileNumberShowsInlineError() throws Exception {
        Activity landing = landing();
        ((EditText) landing.findViewById(R.id.txt_input_mobile_number)).setText("+91" + "12345");
        // Five digits after +91 fail validation, so the error shows on the layout and no request
        // is made.
        landing.findViewById(R.id.btn_continue).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails with text
        // rather than a NullPointerException.
        assertEquals(landing.getString(R.string.error_invalid_mobile_number),
                String.valueOf(((TextInputLayout) landing.findViewById(R.id.txt_input_layout_mobile_number)).getError()));
        // No screen may start within a second after the refused number.
        assertNull(AppDriver.next(1000));
    }

    @Test
    public void existingNumberGetsNewOtpAndSignsInWithoutProfile() throws Exception {
        String mobile = "9800000003";
        Activity landing = landing();
        ((EditText) landing.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        landing.findViewById(R.id.btn_continue).performClick();
        // The first continue signs the number up, so the OTP screen gets sign_up true; the false
        // default makes a missing extra fail.
        assertTrue(AppDriver.next(10000).getIntent().getBooleanExtra("sign_up", false));
        // Kept so the test can tell when the second request has issued a different code.
        String first = AppDriver.otpFor(mobile);
        // Back on Landing, the number is now known to the backend (409): a new OTP, no sign-up.
        landing.findViewById(R.id.btn_continue).performClick();
        Activity otp = AppDriver.next(10000);
        assertTrue(String.valueOf(otp), otp instanceof OtpActivity);
        // The true default means only an explicit false passes.
        assertFalse(otp.getIntent().getBooleanExtra("sign_up", true));
        // The new code arrives asynchronously, so this polls for up to five seconds.
        assertTrue(AppDriver.runUntil(() -> !first.equals(AppDriver.otpFor(mobile)), 5000));
        // The reports request of the first sync fails: the sync screen closes, and the next launch syncs.
        stub.BackendStub.failNext = "App/GetMyDocuments";
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // Typing the code submits it; a number already known goes to Sync, not to the profile
        // screen.
        Activity screen = AppDriver.next(10000);
        assertTrue(String.valueOf(screen), screen instanceof SyncActivity);
        // The screen finishing is how the test sees the sync screen close after the failed
        // request.
        assertTrue(AppDriver.runUntil(screen::isFinishing, 10000));
        // The unfinished first sync makes the next launch route back to Sync.
        assertTrue(relaunch() instanceof SyncActivity);
        assertTrue(AppDriver.next(20000) instanceof HomeActivity);
    }

    @Test
    public void offlineSyncScreenCloses() throws Exception {
        String mobile = "9800000007";
        Activity otp = otpScreen(mobile);
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // A new number's verified code leads to the profile screen.
        Activity profile = AppDriver.next(10000);
        ((EditText) profile.findViewById(R.id.txt_input_firstname)).setText("Asha");
        ((EditText) profile.findViewById(R.id.txt_input_lastname)).setText("Rao");
        ((EditText) profile.findViewById(R.id.edt_birth_date)).setText("1990-05-14");
        profile.findViewById(R.id.btn_continue).performClick();
        // The network is removed after continue and before Sync opens, so the sync starts offline
        // and its screen is expected to close within five seconds.
        shadowOf((ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity sync = AppDriver.next(10000);
        assertTrue(String.valueOf(sync), sync instanceof SyncActivity);
        assertTrue(AppDriver.runUntil(sync::isFinishing, 5000));
    }

    @Test
    public void wrongOtpIsRefused() throws Exception {
        String mobile = "9800000004";
        Activity otp = otpScreen(mobile);
        String right = AppDriver.otpFor(mobile);
        ((EditText) otp.findViewById(R.id.otp)).setText(right.equals("0000") ? "1111" : "0000");
        // Waiting for submit to be enabled again gives the refusal time to arrive before the toast
        // is checked.
        assertTrue(AppDriver.runUntil(() -> otp.findViewById(R.id.submit).isEnabled(), 5000));
        assertTrue(ShadowToast.showedToast(otp.getString(R.string.otp_submit_401_error_msg)));
        // A refused code must leave the user on the OTP screen.
        assertNull(AppDriver.next(1000));
    }

    @Test
    public void resendOtpWaitsTenSecondsAndTheNewCodeWorks() throws Exception {
        String mobile = "9800000005";
        Activity otp = otpScreen(mobile);
        String first = AppDriver.otpFor(mobile);
        TextView resend = (TextView) otp.findViewById(R.id.resend);
        // A failed resend gives the button back at once.
        stub.BackendStub.failNext = "External/OtpRequest";
        resend.performClick();
        assertTrue(AppDriver.runUntil(resend::isEnabled, 5000));
        // The second resend disables the button at once, before any response.
        resend.performClick();
        assertFalse(resend.isEnabled());
        assertTrue(AppDriver.runUntil(() -> !first.equals(AppDriver.otpFor(mobile)), 5000));
        assertTrue(AppDriver.runUntil(() -> ShadowToast.showedToast(otp.getString(R.string.new_otp_in_10_secs_notification)), 5000));
        // The fifteen-second bound leaves headroom over the ten-second wait before the button
        // comes back.
        assertTrue(AppDriver.runUntil(resend::isEnabled, 15000));
        assertEquals(otp.getString(R.string.resend_otp_text), resend.getText().toString());
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // The code from the resend verifies and, for a new user, opens the profile screen.
        assertTrue(AppDriver.next(10000) instanceof EditProfileLoginFlowActivity);
    }

    @Test
    public void profileWithoutFirstNameShowsItsError() throws Exception {
        String mobile = "9800000006";
        Activity otp = otpScreen(mobile);
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // Done after the auto-submitted code verifies nothing twice.
        ((EditText) otp.findViewById(R.id.otp)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Activity profile = AppDriver.next(10000);
        ((EditText) profile.findViewById(R.id.txt_input_lastname)).setText("Rao");
        ((EditText) profile.findViewById(R.id.edt_birth_date)).setText("1990-05-14");
        // Continue without a first name shows the error on the first-name layout and starts no
        // screen.
        profile.findViewById(R.id.btn_continue).performClick();
        assertEquals(profile.getString(R.string.error_first_name_missing),
                String.valueOf(((TextInputLayout) profile.findViewById(R.id.txt_input_layout_firstname)).getError()));
        assertNull(AppDriver.next(1000));
        // The toast for the 410 response must not appear; it would show that the Done press
        // submitted the used code again.
        assertFalse(ShadowToast.showedToast(otp.getString(R.string.otp_submit_410_error_msg)));
    }
}
