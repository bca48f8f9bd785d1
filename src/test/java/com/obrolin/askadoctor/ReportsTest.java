/*
 * Covers the Reports tab: adding a report from a camera or a gallery pick, filling and saving the
 * form, the chunked upload and its retry, report details, sharing with a doctor or into a chat,
 * and downloading reports added on another phone. Camera and gallery apps are simulated with
 * Robolectric's package manager and activity-result shadows plus MediaStoreProvider registered
 * under the media authority, and photos are generated by jpeg. Results are read from the visible
 * list rows through row, shows and text, and from the app's content provider through media and
 * sharedTo. seedPatient and seedReport prepare backend state by calling its HTTP API directly
 * through post.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.network_elements.AddToReportRequestBody;
import com.obrolin.askadoctor.network.network_elements.UploadFileInChunkRequestBody;
import com.obrolin.askadoctor.ui.activities.AddMediaToReportActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.ReportListActivity;
import com.obrolin.askadoctor.ui.activities.SyncActivity;
import com.obrolin.askadoctor.ui.fragments.ReportDetailsDialog;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.awaitAppThreads();
    }

    @Test
    public void reportsTabListsAndSearchesReportsAndShowsTheEmptyState() throws Exception {
        Activity home = reportsTab("9800000801");
        // A new patient has no reports, so the empty state shows and the search field stays
        // hidden.
        assertTrue(AppDriver.runUntil(() -> home.findViewById(R.id.rlt_empty_reports).isShown(), 5000));
        assertFalse(home.findViewById(R.id.edt_search).isShown());

        // Type position 1 is the one the details test reads back as "Discharge summary".
        fillAndSave(addViaCamera(home), "Lipid panel", 1);
        assertTrue(AppDriver.runUntil(() -> row(home, "Lipid panel") != null, 5000));
        assertFalse(home.findViewById(R.id.rlt_empty_reports).isShown());

        EditText search = home.findViewById(R.id.edt_search);
        // "discharge" is not in the title but matches the report type, so the search also looks at
        // the type.
        search.setText("discharge");
        assertTrue(AppDriver.runUntil(() -> row(home, "Lipid panel") != null, 5000));
        // "x-ray" matches neither the name, the type nor the note, so the no-results text shows
        // and the list hides.
        search.setText("x-ray");
        assertTrue(AppDriver.runUntil(() -> home.findViewById(R.id.txt_no_search_results).isShown(), 5000));
        assertFalse(home.findViewById(R.id.rec_report_list).isShown());
    }

    @Test
    public void addsReportFromCameraUploadsItInChunksAndRegistersIt() throws Exception {
        Activity home = reportsTab("9800000802");
        Activity form = addViaCamera(home);
        assertTrue(String.valueOf(form), form instanceof AddMediaToReportActivity);
        fillAndSave(form, "Lipid panel", 1);
        // Saving finishes the form at once; the upload goes on without it.
        assertTrue(form.isFinishing());

        // The share icon appears only once the upload has finished; up to twenty seconds are
        // allowed.
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Lipid panel"), R.drawable.ic_share_black), 20000));
        // media returns the column as text, so the status is compared as the string "5".
        assertEquals("5", media("media_sync_status"));
        // A 1600×1200 noisy photo is stored as more than one part, and every part counts as
        // uploaded.
        assertTrue(Integer.parseInt(media("total_parts_uploaded")) > 1);
        assertEquals(media("total_parts"), media("total_parts_uploaded"));
    }

    @Test
    public void emptyReportNameShowsItsErrorAndAFailedUploadCanBeRetried() throws Exception {
        Activity home = reportsTab("9800000803");
        Activity form = addViaCamera(home);
        TextInputLayout nameLayout = form.findViewById(R.id.txt_input_layout_report_name);
        // An empty name with type position 4 sets the name error and leaves the form open.
        fillAndSave(form, "", 4);
        assertEquals("Enter report name", String.valueOf(nameLayout.getError()));
        assertFalse(form.isFinishing());

        String authKey = AppPreferences.getInstance().getAuthKey();
        AppPreferences.getInstance().setAuthKey("revoked"); // the backend refuses the upload
        fillAndSave(form, "Chest X-ray", 4);
        // Saving with a name clears the error even though the upload is then refused.
        assertNull(nameLayout.getError());
        // The row is listed and its rel_image_action_from_me view shows while the upload stays
        // refused.
        assertTrue(AppDriver.runUntil(() -> row(home, "Chest X-ray") != null
                && row(home, "Chest X-ray").findViewById(R.id.rel_image_action_from_me).isShown(), 20000));
        // The refused upload leaves the sync status at "1".
        assertEquals("1", media("media_sync_status"));
        // Part 1 of the refused upload is still stored, with the size checked below.
        try (Cursor part = form.getContentResolver().query(MDContract.MediaPartsEntry.CONTENT_URI,
                new String[]{"part_size"}, "part_number = 1", null, null)) {
            assertTrue(part.moveToFirst());
            assertEquals(65536, part.getInt(0)); // the part's byte length
        }

        // With the real key back, clicking the row retries the upload, and the share icon shows
        // that it went through.
        AppPreferences.getInstance().setAuthKey(authKey);
        row(home, "Chest X-ray").performClick();
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Chest X-ray"), R.drawable.ic_share_black), 20000));
    }

    @Test
    public void reportDetailsShowImageNameTypeDateAndNotes() throws Exception {
        Activity home = reportsTab("9800000804");
        // A 120×90 photo is small enough for Picasso to show under Robolectric, which the image
        // check at the end needs.
        fillAndSave(addViaCamera(home, 120, 90), "Lipid panel", 1);
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Lipid panel"), R.drawable.ic_share_black), 20000));
        row(home, "Lipid panel").performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof ReportDetailsDialog);
        assertEquals("Lipid panel", text(details, R.id.txt_report_name));
        // Type position 1 shows with a "Type:" prefix.
        assertEquals("Type: Discharge summary", text(details, R.id.txt_report_type));
        // The date picked in fillAndSave is shown as "10 March, 2024"; contains allows other text
        // in the field.
        assertTrue(text(details, R.id.txt_report_date), text(details, R.id.txt_report_date).contains("10 March, 2024"));
        assertEquals("Fasting sample", text(details, R.id.txt_report_notes));
        // The image loads asynchronously, so the test waits for a bitmap drawable.
        assertTrue(AppDriver.runUntil(() -> ((ImageView) details.findViewById(R.id.img_report)).getDrawable() instanceof BitmapDrawable, 5000));
    }

    @Test
    public void sharesReportFromGalleryWithADoctor() throws Exception {
        Activity home = reportsTab("9800000805");
        MediaStoreProvider.picked = null; // a pick from a provider that gives no file path
        // Registered here so the pick's query returns one row whose DATA is null.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        home.findViewById(R.id.img_add_report).performClick();
        home.findViewById(R.id.rel_button_gallery).performClick();
        // The for-result intent is needed to send the picker's result back.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        // Robolectric keeps a separate queue of started activities, so the pick is taken off it
        // too and not mistaken for the next screen.
        shadowOf(home).getNextStartedActivity();
        // A content Uri with no file path behind it makes the app show the generic error toast.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(home.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
        // A proper pick follows, saved with type position 0.
        fillAndSave(addViaGallery(home), "Blood count", 0);
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Blood count"), R.drawable.ic_share_black), 20000));

        // The share button opens a dialog listing the patient's doctors.
        row(home, "Blood count").findViewById(R.id.image_sync_status_or_share).performClick();
        Dialog doctors = ShadowDialog.getLatestDialog();
        RecyclerView list = doctors.findViewById(R.id.rec_doctor_list);
        // A new patient's only connection is the doctor stored at the first sync, so exactly one
        // row is expected.
        assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 1, 5000));
        String doctor = text(list.getChildAt(0), R.id.txt_doctor_name);
        list.getChildAt(0).performClick();
        // The toast shows and the dialog closes straight after the click, before the message
        // syncs.
        assertEquals("Report shared successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(doctors.isShowing());
        // The report message in that doctor's chat is polled until its status reads "7".
        assertTrue(AppDriver.runUntil(() -> "7".equals(sharedTo(doctor)), 20000));
    }

    @Test
    public void sharingOfflineStoresNothing() throws Exception {
        Activity home = reportsTab("9800000806");
        fillAndSave(addViaCamera(home), "Lipid panel", 1);
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Lipid panel"), R.drawable.ic_share_black), 20000));

        row(home, "Lipid panel").findViewById(R.id.image_sync_status_or_share).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rec_doctor_list);
        assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 1, 5000));
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes only after the doctor list has loaded, so the share click itself is
        // made offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        assertEquals(home.getString(R.string.error_message_no_network), ShadowToast.getTextOfLatestToast());
        // The offline share stores no report message for that doctor.
        assertNull(sharedTo(text(list.getChildAt(0), R.id.txt_doctor_name)));
    }

    @Test
    public void sendsAnUploadedReportIntoTheChatWithADoctor() throws Exception {
        String mobile = "9800000807";
        // The doctor is invited through the backend before this phone signs in, so the first sync
        // brings that doctor's chat.
        post("PatientV4/InviteDoctorUsingCode", seedPatient(mobile), Collections.singletonMap("InviteCode", "MAYA35"));
        // The patient already exists from seedPatient, so sign-in is used, not sign-up.
        Activity home = signIn(mobile);
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Tab 1 holds the reports and tab 0 the chats.
        tabs.getTabAt(1).select();
        fillAndSave(addViaCamera(home), "Lipid panel", 1);
        assertTrue(AppDriver.runUntil(() -> shows(row(home, "Lipid panel"), R.drawable.ic_share_black), 20000));

        tabs.getTabAt(0).select();
        ListView chats = home.findViewById(R.id.lst_live_chats);
        assertTrue(AppDriver.runUntil(() -> chats.getChildCount() == 1, 5000));
        // endsWith allows text before the doctor's name in the row.
        assertTrue(text(chats.getChildAt(0), R.id.txt_doctor_name).endsWith("Maya Lestari"));
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        // Runs the pending transaction so the terms dialog fragment can be found by its tag.
        home.getFragmentManager().executePendingTransactions();
        ((DialogFragment) home.getFragmentManager().findFragmentByTag("TndCFragment")).getDialog().findViewById(R.id.acceptBtn).performClick();
        Activity chat = AppDriver.next(5000);
        // The report button in the chat opens ReportListActivity to pick an uploaded report.
        chat.findViewById(R.id.rel_button_report).performClick();
        Activity pick = AppDriver.next(5000);
        assertTrue(String.valueOf(pick), pick instanceof ReportListActivity);
        assertTrue(AppDriver.runUntil(() -> row(pick, "Lipid panel") != null, 5000));
        assertTrue(AppDriver.visibleTexts(pick).contains("Select Report"));
        row(pick, "Lipid panel").performClick();
        // Picking finishes the list at once; the message is sent afterwards.
        assertTrue(pick.isFinishing());
        assertTrue(AppDriver.runUntil(() -> "7".equals(sharedTo("Maya Lestari")), 20000));
    }

    @Test
    public void downloadsThumbnailAndImageOfReportsFromTheFirstSync() throws Exception {
        String mobile = "9800000808";
        // The report is added on the backend before this phone signs in, so it arrives with the
        // first sync.
        seedReport(mobile, "Old prescription");
        Activity home = signIn(mobile);
        // As in reportsTab, the chat screen Home starts is taken off the queue.
        shadowOf(home).getNextStartedActivity();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        assertTrue(AppDriver.runUntil(() -> row(home, "Old prescription") != null, 5000));
        // The thumbnail download is polled until its state reads "3", and its file must then be
        // non-empty.
        assertTrue(AppDriver.runUntil(() -> "3".equals(media("media_thumb_download_state")), 10000));
        assertTrue(new File(media("thumb_media_local_path")).length() > 0);

        // Opening the details is what starts the download of the full image.
        row(home, "Old prescription").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReportDetailsDialog);
        assertTrue(AppDriver.runUntil(() -> "3".equals(media("media_main_download_state")), 10000));
        assertTrue(new File(media("main_media_local_path")).length() > 0);

        // Rebound to a thumbnail not downloaded (offline, so it stays so), the row drops the old one.
        assertTrue(AppDriver.runUntil(() -> ((ImageView) row(home, "Old prescription").findViewById(R.id.img_report)).getDrawable() instanceof BitmapDrawable, 5000));
        // Going offline keeps the thumbnail from being downloaded again once its state is reset.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ContentValues notDownloaded = new ContentValues();
        notDownloaded.put("media_thumb_download_state", 1);
        // A null selection updates every media row; the patient has just one.
        home.getContentResolver().update(MDContract.MediaEntry.CONTENT_URI, notDownloaded, null, null);
        // The rebound row shows the placeholder in place of the old bitmap.
        assertTrue(AppDriver.runUntil(() -> shadowOf(((ImageView) row(home, "Old prescription").findViewById(R.id.img_report))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_image_placeholder, 5000));
    }

    /**
     * The device's media store, as far as the app and the platform use it here: the scan that
     * Intent runs on a camera's file:// output (left as the file), and the DATA path of a picked
     * gallery image.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The DATA value the query returns for a gallery pick; null stands for a provider with no
         * file path. Static, so each pick sets it first.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a single row with only the DATA column for any Uri, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked});
            return cursor;
        }

        /**
         * The remaining operations are no-ops, which these tests never need.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Signs a new patient up, steps back from the GP chat that Home opens for a new patient to
     * Home, and selects its Reports tab.
     */
    static Activity reportsTab(String mobile) throws Exception {
        Activity home = AppDriver.signUp(mobile);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        // Taking the chat's start off the queue keeps AppDriver.next from returning it later.
        shadowOf(home).getNextStartedActivity();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        return home;
    }

    static Activity addViaCamera(Activity screen) throws Exception {
        // 1600×1200 yields a file over 64 KB, which Picasso does not show here; tests that check
        // the image pass 120×90.
        return addViaCamera(screen, 1600, 1200);
    }

    /**
     * Takes a photo of the size. Under Robolectric, Picasso shows only files under 64 KB: the
     * shadow BitmapFactory reads the whole stream, past the mark Picasso rewinds to.
     */
    static Activity addViaCamera(Activity screen, int width, int height) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A camera activity is registered together with the capture filter below, so the app finds
        // something to handle its capture intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.camera", "Camera"));
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.example.camera", "Camera"), filter);
        screen.findViewById(R.id.img_add_report).performClick();
        screen.findViewById(R.id.rel_button_camera).performClick();
        // The capture intent holds the output Uri the app chose for the photo.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity(); // the camera app takes it
        // The photo is written where the app asked, as a camera app would, before the result comes
        // back.
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
        // The result carries no data, so the app has to rely on its own output Uri.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // The report form the app opens after the capture.
        return AppDriver.next(10000);
    }

    /** A noisy photo, as a camera app would write it. */
    static void jpeg(File file, int width, int height) throws Exception {
        // Creates the folders, since the app's output or gallery path may not exist yet.
        file.getParentFile().mkdirs();
        int[] pixels = new int[width * height];
        // A fixed seed gives the same pixels every run, so file sizes and part counts repeat. The
        // noise keeps JPEG from compressing the photo small, so 1600×1200 spans several parts
        // whose first holds 65536 bytes.
        Random random = new Random(1);
        // Forces full alpha over a random 24-bit colour, so every pixel is opaque.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static Activity addViaGallery(Activity screen) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Written under the app's external files folder, at a path the provider will report as
        // DATA.
        File photo = new File(screen.getExternalFilesDir(null), "DCIM/blood.jpg");
        jpeg(photo, 1600, 1200);
        // The provider's query now returns this path for the pick.
        MediaStoreProvider.picked = photo.getPath();
        screen.findViewById(R.id.img_add_report).performClick();
        screen.findViewById(R.id.rel_button_gallery).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity(); // the gallery app takes it
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        return AppDriver.next(10000);
    }

    /** Fills the form with the name, 10 March 2024, the type at the position and a note, and saves. */
    static void fillAndSave(Activity form, String name, int type) throws Exception {
        ((EditText) form.findViewById(R.id.edt_report_name)).setText(name);
        // The date field opens the picker as a dialog fragment, which is committed before it can
        // be found by its tag.
        form.findViewById(R.id.edt_report_date).performClick();
        form.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("DATEPICKER_TAG");
        assertEquals(LocalDate.now(), picker.getMaxDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate()); // also after a pick
        // Months are zero-based here, so 2024, 2, 10 is 10 March 2024, the date the details test
        // reads back.
        picker.onDayOfMonthSelected(2024, 2, 10);
        picker.getDialog().findViewById(R.id.ok).performClick();
        // Commits the dialog's dismissal before the next fields are filled.
        form.getFragmentManager().executePendingTransactions();
        ((EditText) form.findViewById(R.id.edt_report_desc)).setText("Fasting sample");
        AutoCompleteTextView types = form.findViewById(R.id.edt_report_type);
        // Waits until the adapter holds more than type entries, so the position exists; position
        // 4, for example, needs at least five types loaded.
        assertTrue(AppDriver.runUntil(() -> types.getAdapter().getCount() > type, 5000));
        types.performClick();
        // Clicks the adapter's view for the position to select that type.
        types.getAdapter().getView(type, null, (ViewGroup) types.getParent()).performClick();
        form.findViewById(R.id.btn_add_to_report).performClick();
    }

    /** The list row showing the report name, or null. */
    static View row(Activity screen, String name) {
        // Only the attached children of the RecyclerView are scanned, so a row not laid out yet
        // counts as absent.
        RecyclerView list = screen.findViewById(R.id.rec_report_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The title must match the name exactly.
            if (name.equals(((TextView) row.findViewById(R.id.txt_report_title_value)).getText().toString())) return row;
        }
        return null;
    }

    /** Whether the row's sync-or-share button shows the drawable. */
    static boolean shows(View row, int drawable) {
        // False for a missing row; otherwise compares the resource id the drawable was created
        // from.
        return row != null && shadowOf(((ImageView) row.findViewById(R.id.image_sync_status_or_share)).getDrawable())
                .getCreatedFromResId() == drawable;
    }

    static String text(Object parent, int id) {
        // Accepts either a Dialog or a View as the parent to search.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** A column of the patient's one report, as the reports list reads it. */
    static String media(String column) {
        // Reads the first row with is_report = 1; the tests using it hold one report, and null
        // means none yet.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MDContract.MEDIA_WITH_REPORT_TYPE_CONTENT_URI,
                new String[]{column}, "is_report = 1", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The sync status of the report message in the chat with the named doctor, or null. */
    static String sharedTo(String doctor) {
        // The subquery turns the doctor's name into the device_id of their chat, and only messages
        // of type 601 count.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MDContract.ChatEntry.CONTENT_URI,
                new String[]{"message_sync_status"}, "message_type = 601 AND device_id = (SELECT device_id FROM users WHERE name = ?)",
                new String[]{doctor}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Signs in an existing patient from the launcher: mobile, OTP, first sync; returns Home. */
    static Activity signIn(String mobile) throws Exception {
        AppDriver.launch();
        // The first screen is passed over and the second is Landing.
        AppDriver.next(5000);
        Activity screen = AppDriver.next(5000);
        ((EditText) screen.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        // Read before continue so the wait below can tell when the new code for this existing
        // number arrives.
        String usedOtp = AppDriver.otpFor(mobile);
        screen.findViewById(R.id.btn_continue).performClick();
        Activity otp = AppDriver.next(10000);
        assertTrue(AppDriver.runUntil(() -> !usedOtp.equals(AppDriver.otpFor(mobile)), 5000));
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // An existing patient skips the profile and goes to Sync; twenty seconds are then allowed
        // for Home.
        assertTrue(String.valueOf(screen = AppDriver.next(10000)), screen instanceof SyncActivity);
        return AppDriver.next(20000);
    }

    /** A patient who signed up on another phone, through the backend's HTTP API; their headers. */
    static String[] seedPatient(String mobile) throws Exception {
        // Sign-up and verify go without headers, since the patient has none yet.
        post("External/PatientSignup", null, Collections.singletonMap("mobile_number", mobile));
        Map<String, String> verify = new HashMap<>();
        verify.put("mobile_number", mobile);
        verify.put("otp", AppDriver.otpFor(mobile));
        JsonObject auth = post("External/OtpVerify", null, verify).getAsJsonObject();
        // Index 0 is device_id and index 1 is auth_key, the order post reads them in.
        return new String[]{auth.get("device_id").getAsString(), auth.get("auth_key").getAsString()};
    }

    /** A patient who added a report on another phone. */
    static void seedReport(String mobile, String name) throws Exception {
        String[] headers = seedPatient(mobile);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed.jpg");
        jpeg(photo, 120, 90); // small enough for Picasso to show its thumbnail here
        byte[] bytes = Files.readAllBytes(photo.toPath());
        UploadFileInChunkRequestBody part = new UploadFileInChunkRequestBody();
        // The same file name in both requests ties the uploaded part to the report added below.
        part.setFileName("seed-" + mobile);
        part.setFileData(bytes);
        part.setPageNumber(1);
        // A single page, one of one, holds the whole file.
        part.setTotalPages(1);
        part.setMimeType("image/jpeg");
        post("App/UploadChunkedFile", headers, part);
        AddToReportRequestBody report = new AddToReportRequestBody();
        report.setFileName("seed-" + mobile);
        report.setHumanisedFileName(name);
        report.setCategory(1);
        report.setMimeType("image/jpeg");
        report.setNotes("From the clinic");
        report.setRecordDate("2023-11-02");
        // The size is the byte length of the uploaded file.
        report.setSize(bytes.length);
        post("App/AddToReportSection", headers, report);
    }

    static JsonElement post(String route, String[] headers, Object body) throws Exception {
        // The base URL comes from the askadoctor.api system property, followed by the fixed API
        // path and the route.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("askadoctor.api") + "/BrownSugar/api/" + route).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // Auth headers are sent only when given.
        if (headers != null) {
            http.setRequestProperty("device_id", headers[0]);
            http.setRequestProperty("auth_key", headers[1]);
        }
        // The body is serialised to JSON by Gson and sent as UTF-8.
        http.getOutputStream().write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test, with the route as the message.
        assertEquals(route, 200, http.getResponseCode());
        // The response body is parsed as JSON for the caller.
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
    }
}
