/*
 * Robolectric tests drive the app's Home screen end to end. Each test signs up a fresh mobile
 * number through AppDriver, then works through drawer rows, tabs, dialogs and the activities they
 * start, while stub servers answer the app's network calls. setUp starts the stubs before every
 * test and tearDown runs AppDriver.awaitAppThreads after it. The shared helpers lean on the
 * Robolectric application's shadow: home() clears its queue of started activities, started() takes
 * the next activity and checks its type, and drawerRow() clicks a row and then drains the main
 * looper. Results are read back from views, toasts, the app's content provider and its
 * SharedPreferences file, and two nested providers serve fixed rows for the contacts and photo
 * authorities.
 */
package com.obrolin.askadoctor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.ui.activities.AddDoctorActivity;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.ContactListActivity;
import com.obrolin.askadoctor.ui.activities.DoctorProfileActivity;
import com.obrolin.askadoctor.ui.activities.EditProfileActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.IndexActivity;
import com.obrolin.askadoctor.ui.activities.InviteDocActivity;
import com.obrolin.askadoctor.ui.activities.QRScannerActivity;
import com.obrolin.askadoctor.ui.adapter.DoctorListSingleSelectCursorRecyclerAdapter;
import com.obrolin.askadoctor.ui.elements.PseudoConnectedUser;
import com.obrolin.askadoctor.ui.fragments.CoachMarkDialog;
import com.obrolin.askadoctor.ui.fragments.ContactUsFragment;
import com.obrolin.askadoctor.ui.fragments.CreatePinNewFragment;
import com.obrolin.askadoctor.ui.fragments.EditProfileDialogFragment;
import com.obrolin.askadoctor.ui.fragments.InviteDocFragment;
import com.obrolin.askadoctor.ui.fragments.QRScannerFragment;
import com.obrolin.askadoctor.ui.fragments.ViewDoctorsFragment;
import com.obrolin.askadoctor.ui.fragments.ViewProfileFragment;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: Home, its drawer, the doctors, adding a doctor and the profile, from the start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The one Robolectric application the helpers share; its shadow records started activities,
     * granted permissions and system features, and the tests read these back or set them up
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each sign-up, invite and search below has the stub servers to
        // talk to.
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, once its assertions are done, so the next test's setUp only
        // begins after this call returns.
        AppDriver.awaitAppThreads();
    }

    /** Signs up; the GP chat that the first Home may open by itself is left unopened. */
    private HomeActivity home(String mobile) throws Exception {
        // The cast fails with ClassCastException if sign-up ends anywhere other than Home.
        HomeActivity home = (HomeActivity) AppDriver.signUp(mobile);
        // Drops the chat that the first Home may start by itself, so peekNextStartedActivity and
        // getNextStartedActivity in a test only see activities that the test itself caused.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    /** Home → drawer DOCTORS → ADD DOCTOR. */
    private AddDoctorActivity addDoctor(HomeActivity home) throws Exception {
        // Row 1 is the doctors screen, which drawerRowsOpenTheirScreens... checks by fragment tag
        // and title.
        drawerRow(home, 1);
        home.findViewById(R.id.btn_add_doctor).performClick();
        // Takes the activity started by the click, with a limit of 5000; the cast throws if a
        // different activity comes next.
        return (AddDoctorActivity) AppDriver.next(5000);
    }

    private static String toast() {
        // The conditions polled below put the literal first, as in "...".equals(toast()), so the
        // check stays a plain comparison whatever this returns.
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T> T started(Class<T> type) throws Exception {
        // The limit here is 10000, twice the one used by addDoctor.
        Activity next = AppDriver.next(10000);
        // The assertion message is the started activity's string form, so a failure shows what
        // came instead of the expected type.
        assertTrue(String.valueOf(next), type.isInstance(next));
        return type.cast(next);
    }

    private static void idle() {
        // Runs the tasks queued on the main thread, such as fragment transactions and posted view
        // updates, so that views reflect a click before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawerRow(HomeActivity home, int row) {
        ListView items = home.drawerFragment.drawerItems;
        // The clicked view is built fresh from the adapter for that position, and the position is
        // also passed as the id, so the listener sees the same number both ways.
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        // Without idling, the fragment swap the row starts would still be queued and title() would
        // read the old toolbar text.
        idle();
    }

    private static String title(HomeActivity home) {
        // The toolbar title is the visible sign of which drawer screen is on top.
        return ((TextView) home.findViewById(R.id.txt_toolbar_title)).getText().toString();
    }

    @Test
    public void homeShowsTabsCoachMarkOnceAndUpdateDialogs() throws Exception {
        // signUp is called directly instead of home(), so the chat that opens by itself is still
        // in the queue for the next line to check.
        HomeActivity home = (HomeActivity) AppDriver.signUp("9800006001");
        // The GP chat, the only doctor, opens by itself on the first Home.
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppDriver.visibleTexts(home).containsAll(Arrays.asList("CHATS", "REPORTS", "Home")));
        Dialog coachMark = ShadowDialog.getLatestDialog();
        assertTrue(coachMark instanceof CoachMarkDialog && coachMark.isShowing());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab selection reach the ViewPager, so getCurrentItem reads 1.
        idle();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Asha", ((TextView) home.drawerFragment.getView().findViewById(R.id.txt_first_name)).getText().toString());

        // A newer version from an earlier AppInfo answer: the optional dialog, and no coach mark again.
        prefs().edit().putString("last_updated_available_version", "4.6").apply();
        // A new Home is opened after each preference write, so the version check runs against the
        // value just stored.
        AppDriver.open(new Intent(app, HomeActivity.class));
        Dialog update = ShadowDialog.getLatestDialog();
        // Checking isShowing as well as the type separates an update prompt that is on screen from
        // one that was only created.
        assertTrue(update instanceof AlertDialog && update.isShowing());
        assertEquals(app.getString(R.string.new_version_available_text),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // Dismissing it here means the assertSame below can only pass if the reopened Home showed
        // no new dialog.
        update.dismiss();
        // Within a day it is not offered again.
        prefs().edit().putString("last_updated_available_version", "4.6").apply();
        AppDriver.open(new Intent(app, HomeActivity.class));
        // The same version is written again first, so the missing dialog comes from the one-day
        // rule and not from an absent preference.
        assertSame(update, ShadowDialog.getLatestDialog());
        // A forced upgrade shows the dialog that cannot be cancelled.
        prefs().edit().putString("last_updated_force_upgrade_version", "4.6").apply();
        AppDriver.open(new Intent(app, HomeActivity.class));
        Dialog force = ShadowDialog.getLatestDialog();
        // The forced dialog must be a new object; the dismissed optional one would fail the first
        // half.
        assertTrue(force != update && force.isShowing());
        assertEquals(app.getString(R.string.force_upgrade_text),
                ((TextView) force.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable means back or a touch outside leaves the dialog on screen.
        assertFalse(shadowOf(force).isCancelable());
    }

    private SharedPreferences prefs() {
        // The update tests write their version keys into this file before reopening Home.
        return app.getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE);
    }

    @Test
    public void drawerRowsOpenTheirScreensAndLogOutReturnsToTheStart() throws Exception {
        // Drawer rows in order: 0 Home, 1 Doctors, 2 Profile, 3 Set PIN, 4 Contact Us, 5 log out.
        HomeActivity home = home("9800006002");
        drawerRow(home, 1);
        // Each drawer screen is looked up by its fragment tag, and the toolbar title is checked
        // with it.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ViewDoctorsFragment") instanceof ViewDoctorsFragment);
        assertEquals("Doctors", title(home));
        drawerRow(home, 2);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ViewProfileFragment") instanceof ViewProfileFragment);
        assertEquals("Profile", title(home));
        drawerRow(home, 3);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("CreatePinNewFragment") instanceof CreatePinNewFragment);
        assertEquals("Set PIN", title(home));
        drawerRow(home, 4);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ContactUsFragment") instanceof ContactUsFragment);
        assertEquals("Contact Us", title(home));
        assertTrue(AppDriver.visibleTexts(home).contains("feedback@mail.example"));
        drawerRow(home, 0);
        assertEquals("Home", title(home));
        // Choosing Home again leaves no screens on the back stack, so back from here does not
        // reopen an earlier drawer screen.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());

        // Row 5 asks for confirmation first; only the positive button logs out.
        drawerRow(home, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After log out the start screen comes next, Home is finishing, the stored keys are gone
        // and the device id reads as an empty string.
        assertTrue(AppDriver.next(5000) instanceof IndexActivity);
        assertTrue(home.isFinishing());
        assertFalse(Checks.allKeysPresent());
        assertEquals("", AppPreferences.getInstance().getDeviceId());
    }

    @Test
    public void doctorsListShowsThumbnailsAndTheProfileChatsAfterTheTerms() throws Exception {
        // Two doctors invited the patient before sign-up: two pending invites, listed in Chats too.
        doctorInvites("doc-card-1", "9800006003");
        // Two different doctors invite the same number, so the patient starts with two pending
        // invites.
        doctorInvites("doc-derm-1", "9800006003");
        HomeActivity home = home("9800006003");
        ListView chats = home.findViewById(R.id.lst_live_chats);
        // Chats wait for exactly two rows, one per invite.
        assertTrue(AppDriver.runUntil(() -> chats.getChildCount() == 2, 10000));
        drawerRow(home, 1);
        ListView doctors = home.findViewById(R.id.lst_doctors);
        // Three doctors: the two invites plus the general physician entry.
        assertTrue(AppDriver.runUntil(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 3, 10000));
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(doctors).equals(
                Arrays.asList("Dr. Arif Wijaya", "Ask a General Physician", "General Physician", "Online")), 5000));
        // The invite's thumbnail comes through GetImage and is kept as a local file.
        assertTrue(AppDriver.runUntil(() -> new File(String.valueOf(user("Arif Wijaya", "image_local_url"))).isFile(), 10000));
        // image_state is read as a string; "3" goes with a stored file, while the failure test
        // below reads "2".
        assertEquals("3", user("Arif Wijaya", "image_state"));

        // Position 1 is the second row, the general physician, going by the order of the visible
        // texts checked above.
        doctors.performItemClick(null, 1, 1);
        DoctorProfileActivity profile = started(DoctorProfileActivity.class);
        TextView description = profile.findViewById(R.id.txt_description);
        // The description is loaded after the screen opens, so the test waits for it to become
        // non-empty before comparing.
        assertTrue(AppDriver.runUntil(() -> description.getText().length() > 0, 10000));
        assertEquals("Ask a general physician any medical question.", description.getText().toString());
        assertEquals(app.getString(R.string.gp_chat_new_name), ((TextView) profile.findViewById(R.id.txt_doctor_name)).getText().toString());
        // Terms not yet accepted: Chat shows them first, and accepting opens the chat.
        profile.findViewById(R.id.btn_chat_now).performClick();
        idle();
        // The terms dialog is found by its fragment tag on the framework fragment manager.
        DialogFragment terms = (DialogFragment) profile.getFragmentManager().findFragmentByTag("TndCFragment");
        // Nothing has started yet, which shows Chat waits for the terms to be accepted.
        assertNull(shadowOf(app).peekNextStartedActivity());
        terms.getDialog().findViewById(R.id.acceptBtn).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened for the general physician's device id, passed in the "Device_id"
        // extra.
        assertEquals("doc-gpchat", chat.getStringExtra("Device_id"));
    }

    /** A seeded doctor invites the mobile number, as the doctors' app does. */
    static void doctorInvites(String doctor, String mobile) throws Exception {
        // The base URL comes from the askadoctor.api system property, with the invite path
        // appended.
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("askadoctor.api") + "/BrownSugar/api/DoctorApp/InvitePatient").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("device_id", doctor);
        // Both headers come from the doctor id; for "doc-card-1" the key is "doc-card-1-key".
        post.setRequestProperty("auth_key", doctor + "-key");
        post.setDoOutput(true);
        // The number gets a +91 prefix, so "9800006003" is sent as "+919800006003".
        post.getOutputStream().write(("{\"PhoneNumber\":\"+91" + mobile + "\"}").getBytes("UTF-8"));
        // getResponseCode sends the request, and a status other than 200 fails the calling test
        // before the app starts.
        assertEquals(200, post.getResponseCode());
    }

    private String user(String name, String column) {
        // Looks up users by exact name in the app's own provider; try-with-resources closes the
        // cursor on every path.
        try (Cursor c = app.getContentResolver().query(MDContract.UserEntry.CONTENT_URI, null, "name=?", new String[]{name}, null)) {
            // Gives the named column of the first matching row as a string, or null when no user
            // has that name.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void qrCodeInviteConnectsAndACodeWithoutInviteCodeIsRefused() throws Exception {
        HomeActivity home = home("9800006004");
        AppDriver.startServices(); // PubNub listens on the private channel
        AddDoctorActivity add = addDoctor(home);
        // The camera permission, the camera feature and one back-facing camera at index 0 are all
        // set up before the scan button is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        add.findViewById(R.id.btn_scan_qr_code).performClick();
        QRScannerActivity scanner = started(QRScannerActivity.class);
        QRScannerFragment reader = (QRScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qr_scanner_container);
        // A URL without an inviteCode parameter is rejected, and the toast is read straight away
        // with no wait.
        reader.onQRCodeRead("http://127.0.0.1/BrownSugar/invite?doctor=ARIF47", null);
        assertEquals(app.getString(R.string.error_invalid_qr_code), toast());
        // A code the backend does not know is refused, and the next scan is still read.
        reader.onQRCodeRead("http://127.0.0.1/BrownSugar/invite?inviteCode=NOPE99", null);
        // An unknown code needs the backend's answer, so the test polls for the toast.
        assertTrue(AppDriver.runUntil(() -> "No doctor has the invite code NOPE99".equals(toast()), 10000));
        reader.onQRCodeRead("http://127.0.0.1/BrownSugar/invite?inviteCode=ARIF47", null);
        // A good code returns to Home and the scanner finishes.
        HomeActivity after = started(HomeActivity.class);
        assertTrue(scanner.isFinishing());
        assertEquals("You are now connected to Dr. Arif Wijaya", toast());
        // The backend's 401 makes the app reload its doctors: listed with the city, in Chats too.
        ListView chats = after.findViewById(R.id.lst_live_chats);
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(chats).contains("Dr. Arif Wijaya"), 10000));
        drawerRow(after, 1);
        ListView doctors = after.findViewById(R.id.lst_doctors);
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(doctors).containsAll(Arrays.asList("Dr. Arif Wijaya", "Surabaya")), 10000));
        // No chat row exists for a doctor that this patient was never linked to.
        try (Cursor c = app.getContentResolver().query(MDContract.ChatEntry.CONTENT_URI, null, "device_id=?", new String[]{"doc-card-1"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void leavingTheScannerOrTheContactsBeforeTheInviteAnswerKeepsTheAppRunning() throws Exception {
        // Registers the contacts provider under the real contacts authority, so the app's contact
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        HomeActivity home = home("9800006009");
        AddDoctorActivity add = addDoctor(home);
        add.findViewById(R.id.btn_scan_qr_code).performClick();
        QRScannerActivity scanner = started(QRScannerActivity.class);
        ((QRScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qr_scanner_container))
                .onQRCodeRead("http://127.0.0.1/BrownSugar/invite?inviteCode=MAYA35", null);
        // The scanner is cancelled right after the read, before the invite answer arrives.
        scanner.findViewById(R.id.cancelAction).performClick();
        AppDriver.end(false);
        // The connection toast still appears after the scanner is gone.
        assertTrue(AppDriver.runUntil(() -> "You are now connected to Dr. Maya Lestari".equals(toast()), 10000));
        // Goes back to the same AddDoctorActivity and opens the contacts list from it.
        ImageView invite = contactInviteButton(add);
        invite.performClick();
        ((Activity) invite.getContext()).finish();
        AppDriver.end(false);
        // As with the scanner, the invite's answer is still shown after its screen has finished.
        assertTrue(AppDriver.runUntil(() -> "Invite sent to Lee Tan".equals(toast()), 10000));
    }

    @Test
    public void backClosesTheReportPanelAfterRecreationAndPopsADrawerScreenAboveHome() throws Exception {
        HomeActivity home = home("9800006010");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        // Opens the report panel on the reports tab, then row 1 puts the doctors screen above
        // Home.
        home.findViewById(R.id.img_add_report).performClick();
        drawerRow(home, 1);
        // The first back pops the drawer screen, leaving an empty back stack and the Home title.
        home.onBackPressed();
        idle();
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Home", title(home));

        // After recreation the panel is opened on the new Home, and the test reads its own views
        // from it.
        HomeActivity again = (HomeActivity) AppDriver.recreate(home);
        ((TabLayout) again.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        View panel = again.findViewById(R.id.lin_attachment);
        again.findViewById(R.id.img_add_report).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back with the panel open hides the panel and does not finish Home.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertTrue(AppDriver.runUntil(() -> panel.getVisibility() == View.GONE, 5000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledDoctorRowWithoutAStoredImageShowsThePlaceholder() {
        // The selection callback does nothing, because only binding is tested.
        DoctorListSingleSelectCursorRecyclerAdapter adapter = new DoctorListSingleSelectCursorRecyclerAdapter(app, deviceId -> { });
        // These are the columns the row binding reads from the cursor.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "image_state", "image_server_url", "is_connected", "device_id", "invite_id", "name", "image_local_url"});
        // image_state is 1 and both image URLs are null, so the row has no stored image.
        rows.addRow(new Object[]{1, 1, null, 1, "doc-card-1", null, "Arif Wijaya", null});
        adapter.swapCursor(rows);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        ImageView image = holder.itemView.findViewById(R.id.img_doctor_profile);
        image.setImageDrawable(new ColorDrawable(Color.RED)); // the photo of the row it showed before
        ((RecyclerView.Adapter) adapter).onBindViewHolder(holder, 0);
        // getCreatedFromResId shows that the placeholder resource replaced the red drawable left
        // from the earlier row.
        assertEquals(R.drawable.profile_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aThumbnailThatFailedToLoadIsRequestedAgain() throws Exception {
        // Reflection reaches the static backend in StubServers and the files map inside it.
        Field backend = stub.StubServers.class.getDeclaredField("backend");
        backend.setAccessible(true);
        Field field = stub.BackendStub.class.getDeclaredField("files");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, byte[]> files = (Map<String, byte[]>) field.get(backend.get(null));
        // Removing the thumbnail makes GetImage fail for this doctor until it is put back.
        byte[] thumbnail = files.remove("dr_doc-card-1_tn");
        try {
            doctorInvites("doc-card-1", "9800006011");
            HomeActivity home = home("9800006011");
            drawerRow(home, 1);
            AppDriver.runUntil(() -> false, 2000); // GetImage answers 404 meanwhile
        } finally {
            // Restored in finally, so the map holds the thumbnail again even if the steps above
            // throw.
            files.put("dr_doc-card-1_tn", thumbnail);
        }
        // The failed image waits for the connection to come back; it is not requested in a loop.
        assertEquals("2", user("Arif Wijaya", "image_state"));
        // The connectivity broadcast is what brings the image request back, and the state then
        // reaches "3".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppDriver.runUntil(() -> "3".equals(user("Arif Wijaya", "image_state")), 10000));
    }

    @Test
    public void contactInviteShowsThePopupAndTheInvitedContactIsNotOfferedAgain() throws Exception {
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        // The contacts permission is granted before the list opens, so the single row can load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = home("9800006005");
        ImageView invite = contactInviteButton(addDoctor(home));
        // A contact who has not been invited shows an invite button.
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        // The invite returns to Home, where the popup comes as a framework DialogFragment.
        HomeActivity after = started(HomeActivity.class);
        assertTrue(AppDriver.runUntil(() -> after.getFragmentManager().findFragmentByTag("PopupFragment") != null, 5000));
        TextView popup = ((DialogFragment) after.getFragmentManager().findFragmentByTag("PopupFragment")).getDialog().findViewById(R.id.text);
        assertEquals("You have invited Dr. Lee Tan. Please use the chat for valid medical queries only.", popup.getText().toString());
        // GetMyDoctors now lists the pending invite, so the contact has no invite button.
        assertEquals(View.GONE, contactInviteButton(addDoctor(after)).getVisibility());
    }

    /**
     * Opens the contact list, waits for exactly one row, checks its number and returns that row's
     * invite button.
     */
    private ImageView contactInviteButton(AddDoctorActivity add) throws Exception {
        add.findViewById(R.id.btn_invite_using_contacts).performClick();
        ContactListActivity contacts = started(ContactListActivity.class);
        ListView list = contacts.findViewById(R.id.lst_contacts);
        assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 1, 10000));
        assertEquals("9812300001", ((TextView) list.getChildAt(0).findViewById(R.id.txt_contact_number)).getText().toString());
        return list.getChildAt(0).findViewById(R.id.btn_invite_contact);
    }

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Serves the same single row for any URI, selection or sort order, with only the requested
         * columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection in the caller's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Each requested column is looked up in a fixed map; a column not in the map gets
                // null.
                row[i] = Map.of("_id", 1, "lookup", "lee", "display_name", "Lee Tan", "data1", "9812300001", "has_phone_number", 1).get(projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write methods change nothing
         * and report zero rows or null.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void searchInvitesAFoundDoctorAndAnUnlistedOneByNameAndMobile() throws Exception {
        HomeActivity home = home("9800006006");
        AddDoctorActivity add = addDoctor(home);
        // The search panel opens through a posted task, hence the idle before its views are read.
        add.findViewById(R.id.btn_search_doctors).performClick();
        idle();
        EditText search = add.findViewById(R.id.search);
        ListView results = add.findViewById(R.id.searchResults);
        search.setText("May");
        // "May" matches one listed doctor, and selecting that result connects at once.
        assertTrue(AppDriver.runUntil(() -> results.getAdapter().getCount() == 1, 10000));
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(add).contains("Dr. Maya Lestari"), 5000));
        results.performItemClick(null, 0, 0);
        assertTrue(AppDriver.runUntil(() -> "You are now connected to Dr. Maya Lestari".equals(toast()), 10000));

        search.setText("Zed");
        // "Zed" matches nobody, so the only result is a PseudoConnectedUser entry that leads to
        // the invite dialog.
        assertTrue(AppDriver.runUntil(() -> results.getAdapter().getCount() == 1 && results.getAdapter().getItem(0) instanceof PseudoConnectedUser, 10000));
        results.performItemClick(null, 0, 0);
        idle();
        Dialog dialog = ((DialogFragment) add.getFragmentManager().findFragmentByTag("AddDoctorDialogFragment")).getDialog();
        EditText name = dialog.findViewById(R.id.docName);
        // The dialog's name field is prefilled with the search text.
        assertEquals("Zed", name.getText().toString());
        name.setText("");
        // With an empty name the name error comes first; once a name is given, the missing mobile
        // number is reported next.
        dialog.findViewById(R.id.inviteDoctor).performClick();
        assertEquals(app.getString(R.string.error_doctor_name_not_entered), toast());
        name.setText("Zed Doe");
        dialog.findViewById(R.id.inviteDoctor).performClick();
        assertEquals(app.getString(R.string.error_doctor_mob_no_not_entered), toast());
        ((EditText) dialog.findViewById(R.id.docMobileNumber)).setText("9812300002");
        dialog.findViewById(R.id.inviteDoctor).performClick();
        // With both fields filled the invite is sent and the dialog closes.
        assertTrue(AppDriver.runUntil(() -> "Invite sent to Zed Doe".equals(toast()), 10000));
        assertFalse(dialog.isShowing());

        // "Invite a doctor" opens the contacts screen under its own name.
        add.findViewById(R.id.addDoctor).performClick();
        // The contacts permission is granted before the started activity is taken.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteDocActivity invite = started(InviteDocActivity.class);
        assertTrue(invite.getSupportFragmentManager().findFragmentById(R.id.contact_list_container) instanceof InviteDocFragment);
    }

    @Test
    public void profileShowsTheStoredDetailsAndEditingSavesThem() throws Exception {
        HomeActivity home = home("9800006007");
        drawerRow(home, 2);
        // The profile screen shows the stored name, the birth date as dd.MM.yyyy and the gender.
        assertTrue(AppDriver.visibleTexts(home).containsAll(Arrays.asList("Asha Rao", "14.05.1990", "Woman")));
        home.findViewById(R.id.btn_edit_profile).performClick();
        // peek leaves the intent in the queue, so started() still finds the activity and the
        // intent is kept to pass back to Home later.
        Intent request = shadowOf(app).peekNextStartedActivity();
        EditProfileActivity edit = started(EditProfileActivity.class);
        EditText firstName = edit.findViewById(R.id.txt_input_firstname);
        // A single space counts as a missing first name; the error goes on the input layout and
        // the screen stays open.
        firstName.setText(" ");
        edit.findViewById(R.id.btn_update_profile).performClick();
        assertEquals(app.getString(R.string.error_first_name_missing),
                String.valueOf(((TextInputLayout) edit.findViewById(R.id.txt_input_layout_firstname)).getError()));
        assertFalse(edit.isFinishing());
        firstName.setText("Ashanti");
        edit.findViewById(R.id.btn_update_profile).performClick();
        assertTrue(AppDriver.runUntil(edit::isFinishing, 10000));
        // Robolectric does not route results between activities, so result code 2 is checked here
        // and then delivered to Home by hand.
        assertEquals(2, shadowOf(edit).getResultCode());
        shadowOf(home).receiveResult(request, 2, null);
        idle();
        assertTrue(AppDriver.visibleTexts(home).contains("Ashanti Rao"));
        assertEquals("Ashanti", ((TextView) home.drawerFragment.getView().findViewById(R.id.txt_first_name)).getText().toString());
    }

    @Test
    public void profileDialogSavesAndTheDrawerShowsTheNewName() throws Exception {
        HomeActivity home = home("9800006008");
        // A patient whose details were never captured is asked for them when adding a doctor.
        AppPreferences.getInstance().setIsUserInfoCapture(false);
        AddDoctorActivity add = addDoctor(home);
        add.findViewById(R.id.btn_search_doctors).performClick();
        idle();
        Dialog dialog = ((DialogFragment) add.getFragmentManager().findFragmentByTag(EditProfileDialogFragment.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.firstName)).setText("");
        ((EditText) dialog.findViewById(R.id.city)).setText("Agra");
        dialog.findViewById(R.id.btnContinue).performClick();
        // An empty first name is refused with a toast, even though a city was given.
        assertEquals(app.getString(R.string.error_first_name_missing), toast());
        ((EditText) dialog.findViewById(R.id.firstName)).setText("Rina");
        dialog.findViewById(R.id.btnContinue).performClick();
        TextView drawerName = home.drawerFragment.getView().findViewById(R.id.txt_first_name);
        // Once saved, the drawer header shows the new first name.
        assertTrue(AppDriver.runUntil(() -> "Rina".equals(drawerName.getText().toString()), 10000));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void profilePhotoWithoutLocalFileIsSkippedAndAnUnchosenGenderIsKept() throws Exception {
        // Registers the photo provider under the "cloud.photos" authority that the gallery result
        // points to.
        Robolectric.buildContentProvider(CloudPhotos.class).create("cloud.photos");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        HomeActivity home = home("9800006012");
        // An empty gender means none was chosen.
        AppPreferences.getInstance().setGender("");
        drawerRow(home, 2);
        home.findViewById(R.id.btn_edit_profile).performClick();
        EditProfileActivity edit = started(EditProfileActivity.class);
        edit.findViewById(R.id.img_change_picture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the picture chooser is followed by a content URI whose row has only null
        // columns, so no local file path can be read.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.photos/1")));
        edit.findViewById(R.id.btn_update_profile).performClick();
        assertTrue(AppDriver.runUntil(edit::isFinishing, 10000));
        // Saving keeps the empty gender and does not set a default in its place.
        assertEquals("", AppPreferences.getInstance().getGender());
    }

    @Test
    public void drawerProfileDialogSkipsPhotosWithoutFileAndCancelDuringSaveCloses() throws Exception {
        Robolectric.buildContentProvider(CloudPhotos.class).create("cloud.photos");
        HomeActivity home = home("9800006013");
        home.drawerFragment.showEditProfileFragment();
        idle();
        DialogFragment fragment = (DialogFragment) home.getFragmentManager().findFragmentByTag(EditProfileDialogFragment.TAG);
        Dialog dialog = fragment.getDialog();
        // "none" makes the provider return no cursor at all, and "1" returns a row of nulls; the
        // dialog has to survive both picks.
        for (String photo : new String[]{"none", "1"}) {
            dialog.findViewById(R.id.startGallery).performClick();
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://cloud.photos/" + photo)));
        }
        ((EditText) dialog.findViewById(R.id.city)).setText("Agra");
        // Cancel is pressed right after continue, while the save request is still outstanding.
        dialog.findViewById(R.id.btnContinue).performClick();
        dialog.findViewById(R.id.btnCancel).performClick();
        // As on a device, the dialog is gone before the server answers.
        home.getFragmentManager().executePendingTransactions();
        // The city is saved from the server's answer even though the dialog was cancelled.
        assertTrue(AppDriver.runUntil(() -> "Agra".equals(AppPreferences.getInstance().getCity()), 10000));
        assertFalse(dialog.isShowing());
    }

    /** Photos kept in the cloud: no local file path, and "none" gives no cursor at all. */
    public static class CloudPhotos extends Contacts {
        /**
         * Extends Contacts to reuse its no-op overrides; only query changes.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The "/none" path returns null instead of a cursor.
            if (uri.getPath().equals("/none")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Otherwise one row with every requested column set to null, so no path or name can be
            // read.
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
    }
}
