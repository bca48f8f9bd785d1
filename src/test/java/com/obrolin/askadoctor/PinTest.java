/*
 * Checks PIN creation, confirmation, skipping and changing, and the PIN gate at launch. Each test
 * signs a user up through AppDriver and reaches the PIN screens either by relaunching or from
 * Home's drawer. It finds fragments with shown and fills them with enter. Results are read from
 * the password in AppPreferences, from toasts and from field errors. One test also checks that a
 * PIN kept by the backend comes back after logging out and signing in again.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obrolin.askadoctor.ui.activities.ConfirmPinActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.PinActivity;
import com.obrolin.askadoctor.ui.fragments.ChangePINFragment;
import com.obrolin.askadoctor.ui.fragments.ConfirmPINFragment;
import com.obrolin.askadoctor.ui.fragments.ConfirmPinNewFragment;
import com.obrolin.askadoctor.ui.fragments.CongratulationsFragment;
import com.obrolin.askadoctor.ui.fragments.CreatePINFragment;
import com.obrolin.askadoctor.ui.fragments.CreatePinNewFragment;
import com.obrolin.askadoctor.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAppThreads();
    }

    /** The view of the fragment shown last in the container, once it is of the given type. */
    static View shown(Activity activity, int container, Class<? extends Fragment> type) throws Exception {
        // A one-element array lets the lambda keep the fragment it found so it can be returned
        // after the wait.
        Fragment[] top = new Fragment[1];
        // Polls for up to five seconds until the container holds a fragment of the type whose view
        // exists; the type's simple name is the failure message.
        assertTrue(type.getSimpleName(), AppDriver.runUntil(() -> type.isInstance(top[0] =
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container))
                && top[0].getView() != null, 5000));
        return top[0].getView();
    }

    /**
     * The text is set before the click, so the screen reads the new value when the button handles
     * it.
     */
    static void enter(View screen, int field, String text, int button) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
    }

    @Test
    public void pinCreatedAtStartIsKeptByBackendAndAskedAtNextSignIn() throws Exception {
        String mobile = "9800000101";
        AppDriver.signUp(mobile);
        Activity pin = OnboardingTest.relaunch();
        assertTrue(String.valueOf(pin), pin instanceof PinActivity);
        // On PinActivity the create screen's fields are looked up inside the container view
        // itself.
        enter(pin.findViewById(R.id.pinContainer), R.id.pinContainer_1, "1234", R.id.confirm);
        View confirm = shown(pin, R.id.pinContainer, ConfirmPINFragment.class);
        // A mismatched confirmation shows the mismatch toast and stays on the confirm screen, so
        // the same view is used for the retry.
        enter(confirm, R.id.pinContainer_1, "1235", R.id.confirm);
        assertTrue(ShadowToast.showedToast(pin.getString(R.string.error_pin_mismath)));
        enter(confirm, R.id.pinContainer_1, "1234", R.id.confirm);
        shown(pin, R.id.pinContainer, CongratulationsFragment.class).findViewById(R.id.btn_continue).performClick();
        assertTrue(AppDriver.next(5000) instanceof HomeActivity);
        // The created PIN is what getPASSWORD returns afterwards.
        assertEquals("1234", AppPreferences.getInstance().getPASSWORD());

        Activity gate = OnboardingTest.relaunch();
        // With a PIN stored, the relaunch routes to ConfirmPinActivity instead of PinActivity.
        assertTrue(String.valueOf(gate), gate instanceof ConfirmPinActivity);
        // The gate's fields are found from the activity's decor view, since they are not in a
        // fragment container.
        enter(gate.getWindow().getDecorView(), R.id.pinContainer_1, "0000", R.id.confirm);
        assertTrue(ShadowToast.showedToast(gate.getString(R.string.enter_pin_correctly_text)));
        // A wrong PIN starts no screen within half a second.
        assertNull(AppDriver.next(500));
        enter(gate.getWindow().getDecorView(), R.id.pinContainer_1, "1234", R.id.confirm);
        Activity home = AppDriver.next(5000);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);

        // After logging out, signing in again brings the PIN back from the backend, and the gate asks for it.
        ((ListView) home.findViewById(R.id.drawerItems)).performItemClick(null, 5, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The two screens started after logout are passed over; the third is used as Landing.
        AppDriver.next(5000);
        AppDriver.next(5000);
        Activity landing = AppDriver.next(5000);
        // Read before the request so the wait below can tell when the new code has arrived.
        String first = AppDriver.otpFor(mobile);
        ((EditText) landing.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        landing.findViewById(R.id.btn_continue).performClick();
        Activity otp = AppDriver.next(10000);
        assertTrue(AppDriver.runUntil(() -> !first.equals(AppDriver.otpFor(mobile)), 5000));
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // A returning user whose PIN the backend kept goes straight from OTP to the gate.
        assertTrue(AppDriver.next(10000) instanceof ConfirmPinActivity);
        // The sign-in restores the PIN locally from the backend.
        assertEquals("1234", AppPreferences.getInstance().getPASSWORD());
    }

    @Test
    public void skippingThePinLeadsHomeNowAndAtNextStart() throws Exception {
        AppDriver.signUp("9800000102");
        Activity pin = OnboardingTest.relaunch();
        // Skip on the first PIN screen leads to Home.
        pin.findViewById(R.id.skip).performClick();
        assertTrue(AppDriver.next(5000) instanceof HomeActivity);
        // Skipping stores "cancelled" where the PIN goes, and the next relaunch goes Home instead
        // of to PinActivity.
        assertEquals("cancelled", AppPreferences.getInstance().getPASSWORD());
        assertTrue(OnboardingTest.relaunch() instanceof HomeActivity);
    }

    @Test
    public void drawerSetsPinThenChangesItRefusingAWrongCurrentPin() throws Exception {
        Activity home = AppDriver.signUp("9800000103");
        ListView drawer = (ListView) home.findViewById(R.id.drawerItems);
        // Drawer position 3 opens the PIN flow; with no PIN set, it shows the create screen in
        // Home's container.
        drawer.performItemClick(null, 3, 3);
        enter(shown(home, R.id.rlt_container, CreatePinNewFragment.class), R.id.edt_pin, "1234", R.id.btn_done);
        View confirm = shown(home, R.id.rlt_container, ConfirmPinNewFragment.class);
        enter(confirm, R.id.edt_pin, "4321", R.id.btn_done);
        // In this flow a mismatch shows as an error on the field, not as a toast.
        assertEquals(home.getString(R.string.error_pin_mismath), ((EditText) confirm.findViewById(R.id.edt_pin)).getError().toString());
        enter(confirm, R.id.edt_pin, "1234", R.id.btn_done);
        // The success toast follows the backend reply, so it is polled for.
        assertTrue(AppDriver.runUntil(() -> ShadowToast.showedToast(home.getString(R.string.success_pin_set)), 5000));
        assertEquals("1234", AppPreferences.getInstance().getPASSWORD());

        // The same drawer item, once a PIN exists, opens the change screen instead.
        drawer.performItemClick(null, 3, 3);
        View change = shown(home, R.id.rlt_container, ChangePINFragment.class);
        ((EditText) change.findViewById(R.id.txt_input_new_pin)).setText("5678");
        ((EditText) change.findViewById(R.id.txt_input_confirm_new_pin)).setText("5678");
        // New and confirm fields are already filled, so only the wrong current PIN can cause the
        // refusal.
        enter(change, R.id.txt_input_current_pin, "0000", R.id.btn_set_new_pin);
        assertEquals(home.getString(R.string.error_enter_original_pin_correctly),
                String.valueOf(((TextInputLayout) change.findViewById(R.id.txt_input_layout_current_pin)).getError()));
        // The backend takes the change only with the PIN that SetPin gave it.
        enter(change, R.id.txt_input_current_pin, "1234", R.id.btn_set_new_pin);
        assertTrue(AppDriver.runUntil(() -> ShadowToast.showedToast(home.getString(R.string.success_pin_changed)), 5000));
        // An accepted change replaces the stored PIN.
        assertEquals("5678", AppPreferences.getInstance().getPASSWORD());
    }

    @Test
    public void createPinScreenHostedInHomeOpensItsConfirmScreen() throws Exception {
        HomeActivity home = (HomeActivity) AppDriver.signUp("9800000104");
        // Hosts the onboarding create screen inside Home, to check that its confirm step opens in
        // Home's container.
        home.displayFragment(new CreatePINFragment());
        enter(shown(home, R.id.rlt_container, CreatePINFragment.class), R.id.pinContainer_1, "1234", R.id.confirm);
        enter(shown(home, R.id.rlt_container, ConfirmPINFragment.class), R.id.pinContainer_1, "1234", R.id.confirm);
        // The PIN is saved asynchronously, so the stored value is polled for.
        assertTrue(AppDriver.runUntil(() -> "1234".equals(AppPreferences.getInstance().getPASSWORD()), 5000));
    }
}
