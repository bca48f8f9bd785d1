/*
 * End-to-end Robolectric tests that sign a patient up through the real screens, then drive the GP
 * chat, payment, chat images, push handling and the doctor card against the servers that AppDriver
 * starts. Shared helpers build a paid chat (chatWithGpDoctor, payGpQuestion), act as the doctor
 * over HTTP (asDoctor) or PubNub (publishAsDoctor), and find chat rows on screen.
 * Checkout.paidPaymentId and BackendStub.failNext are static switches shared with code beyond
 * these tests. tearDown resets both and waits for the app's background threads, so no payment,
 * failure or late database write carries into the next test. Each test signs up a different mobile
 * number. row and imageRow search only the list's laid-out children, which the tall screen
 * qualifier keeps numerous.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.pubnub.PubnubService;
import com.obrolin.askadoctor.services.GCMListenerService;
import com.obrolin.askadoctor.ui.activities.AddMediaToReportActivity;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.activities.ImageActivity;
import com.obrolin.askadoctor.ui.activities.LandingActivity;
import com.obrolin.askadoctor.ui.activities.OtpActivity;
import com.obrolin.askadoctor.ui.activities.SplashActivity;
import com.obrolin.askadoctor.ui.activities.SyncActivity;
import com.obrolin.askadoctor.ui.fragments.ReportDetailsDialog;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.Checks;
import com.obrolin.askadoctor.utils.DBUtils;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.razorpay.Checkout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, jobs 5-9: images, payment, GP chat, push and the doctor card, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChatJobsTest {

    static final String QUESTION = "I have had a mild fever and a dry cough for three days.";
    /**
     * The doctor's id keys the pending payment map, sends the PubNub messages and authenticates
     * doctor calls. The name is what the chat screen must show once it is open with that doctor.
     */
    static final String DOCTOR = "doc-gp-2";
    static final String DOCTOR_NAME = "Budi Hartono";

    @Before
    public void setUp() throws Exception {
        // startStubs starts the servers only once per JVM, so calling it before every test costs
        // nothing after the first.
        AppDriver.startStubs();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before waiting on app threads, so a leftover payment or failure switch cannot
        // affect work still finishing from this test.
        Checkout.paidPaymentId = null;
        stub.BackendStub.failNext = null;
        AppDriver.awaitAppThreads();
    }

    /**
     * Signs a new patient up; Home opens the GP chat, where the patient asks a question, pays
     * (the payment stand-in set to paid) and lands in the chat with that doctor.
     */
    static Activity chatWithGpDoctor(String mobile) throws Exception {
        AppDriver.signUp(mobile);
        return payGpQuestion(mobile);
    }

    /**
     * The GP chat screen, which Home opens once for a new patient, with Budi Hartono
     * (doc-gp-2, fee INR 450) picked from the doctors GetGpChatDoctors lists.
     */
    static Activity gpScreenWithDoctorPicked() throws Exception {
        // Home has asked for services and opens the GP screen. The services are started first,
        // then the test waits up to 5 s for that screen.
        AppDriver.startServices();
        Activity gp = AppDriver.next(5000);
        Spinner doctors = gp.findViewById(R.id.spinner_doctors);
        // The doctor list loads in the background, so the spinner is polled until it holds two
        // entries; index 1 is the doctor these tests use.
        assertTrue(AppDriver.runUntil(() -> doctors.getCount() == 2, 10000));
        doctors.setSelection(1);
        // The fee text shows only after the selection has been applied, so it is polled rather
        // than read right away.
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(gp).toString().contains("INR 450"), 5000));
        return gp;
    }

    /** From Home: asks the picked GP doctor, pays and returns the chat with that doctor. */
    static Activity payGpQuestion(String mobile) throws Exception {
        Activity gp = gpScreenWithDoctorPicked();
        ((EditText) gp.findViewById(R.id.edt_medical_query)).setText(QUESTION);
        // While this id is set, Checkout reports a successful payment with it; when it is null the
        // payment fails, as the unpaid test steps below rely on.
        Checkout.paidPaymentId = "pay_" + mobile;
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        Activity chat = next(ChatActivity.class);
        // Cleared as soon as the chat opens, so any later payment in the same test fails unless
        // the test sets an id again.
        Checkout.paidPaymentId = null;
        assertTrue(chat + " " + AppDriver.visibleTexts(chat), AppDriver.visibleTexts(chat).contains(DOCTOR_NAME));
        return chat;
    }

    /** The next activity the app opens, which must be of the given type. */
    static Activity next(Class<? extends Activity> type) throws Exception {
        // Allows up to 30 s for the activity to open; null or any other type fails the test with
        // the activity's text as the message.
        Activity screen = AppDriver.next(30000);
        assertTrue(String.valueOf(screen), type.isInstance(screen));
        return screen;
    }

    /** A call to the backend stand-in with the given device_id and auth_key; returns the reply body. */
    static String call(String route, String deviceId, String authKey, String json) throws Exception {
        // The base URL comes from the property startStubs set. device_id and auth_key are the
        // headers the backend authenticates by.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("askadoctor.api") + "/BrownSugar/api/" + route).openConnection();
        c.setRequestProperty("device_id", deviceId);
        c.setRequestProperty("auth_key", authKey);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws an IOException from getInputStream on an error status, so a
        // refused call fails the test rather than returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Authenticates as the doctor, using the doctor id with "-key" appended as the auth key.
     */
    static String asDoctor(String doctor, String route, String json) throws Exception {
        return call(route, doctor, doctor + "-key", json);
    }

    /**
     * Publishes a message from the doctor to this patient's public channel, where the app listens,
     * and, with alsoToHistory, to their one-to-one channel, whose history the app fetches.
     */
    static void publishAsDoctor(String doctor, int type, String content, boolean alsoToHistory) throws Exception {
        String hostPort = System.getProperty("askadoctor.pubnub");
        Pubnub pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY", "", "YOUR_PUBNUB_CIPHER_KEY", false);
        pubnub.setCacheBusting(false);
        // The host and port are split at the last dot into origin and domain, so that origin, a
        // dot and domain join back into the same host and port. Cache busting is turned off just
        // before so the origin stays as set.
        pubnub.setOrigin(hostPort.substring(0, hostPort.lastIndexOf('.')));
        pubnub.setDomain(hostPort.substring(hostPort.lastIndexOf('.') + 1));
        String patient = AppPreferences.getInstance().getDeviceId();
        // content is inserted unquoted, so callers pass it as a JSON object. The message names the
        // doctor as sender and this device as recipient.
        JSONObject message = new JSONObject("{\"MessageType\":" + type + ",\"FromDeviceId\":\"" + doctor + "\",\"ToDeviceId\":\""
                + patient + "\",\"DisplayForSender\":true,\"DisplayForRecipient\":true,\"Timestamp\":" + System.currentTimeMillis()
                + ",\"Content\":" + content + "}");
        // The pub- channel reaches the app live. The o2o- channel is the one-to-one channel whose
        // history the app fetches when catching up.
        String[] channels = alsoToHistory ? new String[]{"pub-" + patient, "o2o-" + doctor + "-" + patient} : new String[]{"pub-" + patient};
        // One count per channel, lowered only by successCallback. If any publish is not
        // acknowledged within 10 s the await returns false and the assertion fails.
        CountDownLatch sent = new CountDownLatch(channels.length);
        for (String channel : channels) {
            pubnub.publish(channel, message, true, new Callback() {
                @Override
                public void successCallback(String channel, Object reply) {
                    sent.countDown();
                }
            });
        }
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // The client is shut down once every channel has acknowledged, so its threads don't
        // outlive the call.
        pubnub.shutdown();
    }

    /** The shown chat row whose text contains the given text, or null. */
    static View row(Activity chat, String text) {
        // Only laid-out children are searched, so a row that is scrolled off or not yet bound
        // gives null; callers poll with runUntil.
        ListView list = chat.findViewById(R.id.chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_text_content);
            if (t != null && t.isShown() && t.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static boolean synced(View row) {
        ImageView status = row.findViewById(R.id.img_sync_status);
        // A row counts as synced when its status icon was created from the done drawable; any
        // other icon means it is not yet saved.
        return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_done_black_trans_40;
    }

    // ---------------------------------------------------------------- job 7: GP chat

    @Test
    public void gpChatRefusesAShortQuestionStaysUnpaidAndOpensTheDoctorsChatOncePaid() throws Exception {
        AppDriver.signUp("9811000101");
        Activity gp = gpScreenWithDoctorPicked();
        EditText question = gp.findViewById(R.id.edt_medical_query);
        // A short query is refused with the field error, before any payment starts.
        question.setText("I have a fever.");
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        assertEquals("please enter a valid medical query",
                String.valueOf(((TextInputLayout) gp.findViewById(R.id.txt_input_layout_medical_query)).getError()));

        question.setText(QUESTION);
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        // With no payment id set, Checkout fails. No screen opens within 3 s and the button still
        // reads PROCEED TO PAYMENT.
        assertNull(AppDriver.next(3000));
        assertTrue(AppDriver.visibleTexts(gp).contains("PROCEED TO PAYMENT"));

        Checkout.paidPaymentId = "pay_9811000101";
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        Activity chat = next(ChatActivity.class);
        // The GP screen finishes once the chat opens, and the question row must reach the synced
        // icon within 10 s.
        assertTrue(gp.isFinishing());
        assertTrue(chat + " " + AppDriver.visibleTexts(chat), AppDriver.visibleTexts(chat).contains(DOCTOR_NAME));
        assertTrue(AppDriver.runUntil(() -> row(chat, QUESTION) != null && synced(row(chat, QUESTION)), 10000));
    }

    @Test
    public void gpChatKeepsAFailedSaveAndRetriesItUntilSaved() throws Exception {
        AppDriver.signUp("9811000102");
        Activity gp = gpScreenWithDoctorPicked();
        ((EditText) gp.findViewById(R.id.edt_medical_query)).setText(QUESTION);
        // The next SaveMedicalQuery2 call fails, and the field is cleared when that failure is
        // used. The waits below rely on this.
        stub.BackendStub.failNext = "PatientV4/SaveMedicalQuery2";
        Checkout.paidPaymentId = "pay_9811000102";
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        // The payment succeeds but the save fails, and the button turns to TRY AGAIN instead of
        // opening a chat.
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(gp).contains("TRY AGAIN"), 10000));
        Checkout.paidPaymentId = null;

        // A reopened screen resends the stored query (this time failing again).
        Activity again = AppDriver.open(gp.getIntent());
        assertTrue(AppDriver.visibleTexts(again).contains("TRY AGAIN"));
        stub.BackendStub.failNext = "PatientV4/SaveMedicalQuery2";
        again.findViewById(R.id.btn_proceed_payment).performClick();
        // Waits until the resend has used up the failure switch, so that second resend has failed
        // too.
        assertTrue(AppDriver.runUntil(() -> stub.BackendStub.failNext == null, 10000));
        // The paying screen resends its query with the first payment id; Checkout, now unpaid, would open no chat.
        assertEquals("pay_9811000102", AppPreferences.getInstance().getAllNonSyncedPaymentSuccess().get(DOCTOR).getPaymentGatewayId());
        // Checkout is unpaid now, so the chat can open only by resending the stored query with the
        // stored payment.
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        Activity chat = next(ChatActivity.class);
        assertTrue(AppDriver.visibleTexts(chat).contains(DOCTOR_NAME));
        assertTrue(AppDriver.runUntil(() -> row(chat, QUESTION) != null, 10000));
        // Once the query is saved, a freshly opened GP screen offers payment again, so nothing is
        // left pending.
        assertTrue(AppDriver.visibleTexts(AppDriver.open(gp.getIntent())).contains("PROCEED TO PAYMENT"));
    }

    @Test
    public void gpChatWithoutItsDoctorListTakesNoPayment() throws Exception {
        AppDriver.signUp("9811000109");
        // The doctor list request fails, so the GP screen has no doctor to charge for.
        stub.BackendStub.failNext = "PatientV4/GetGpChatDoctors";
        AppDriver.startServices();
        Activity gp = AppDriver.next(5000);
        // Waits until the failing call has been used and the progress overlay is hidden, so the
        // click below lands on a settled screen.
        assertTrue(AppDriver.runUntil(() -> stub.BackendStub.failNext == null && !gp.findViewById(R.id.rlt_progress).isShown(), 10000));
        ((EditText) gp.findViewById(R.id.edt_medical_query)).setText(QUESTION);
        Checkout.paidPaymentId = "pay_9811000109";
        gp.findViewById(R.id.btn_proceed_payment).performClick();
        // Even with Checkout set to pay, the screen shows an error toast and opens nothing.
        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.next(3000));
    }

    // ---------------------------------------------------------------- job 6: payment

    @Test
    public void paymentRequestLocksTheChatUnpaidKeepsItLockedAndPaidUnlocksIt() throws Exception {
        Activity chat = chatWithGpDoctor("9811000103");
        EditText input = chat.findViewById(R.id.sendTxt);
        // The chat is paused before the doctor asks for payment, so the request is expected as
        // notification 2001 rather than only in the open chat.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        String patient = AppPreferences.getInstance().getDeviceId();
        asDoctor(DOCTOR, "DoctorApp/RequestPayment", "{\"PatientDeviceId\":\"" + patient + "\",\"Amount\":250}");
        NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.runUntil(() -> shadowOf(notifications).getNotification(2001) != null, 10000));
        // The notification's tap intent carries the patient's details under
        // bundle_from_notification.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(2001).contentIntent).getSavedIntent();
        assertEquals("Male", tap.getBundleExtra("bundle_from_notification").getString("Gender"));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        // After resuming, the fee request row appears and the message input is disabled until it
        // is paid.
        assertTrue(AppDriver.runUntil(() -> row(chat, "Consultation fee") != null && !input.isEnabled(), 10000));
        row(chat, "Consultation fee").findViewById(R.id.btn_text_content_action).performClick();
        assertTrue(AppDriver.runUntil(() -> "Payment failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Runs the looper for 2 s with a condition that never holds, so any late re-enabling would
        // have happened before the check.
        AppDriver.runUntil(() -> false, 2000);
        assertFalse(input.isEnabled());

        // With a payment id set, the same action pays. A Paid INR 250 row appears and the input is
        // enabled again.
        Checkout.paidPaymentId = "pay_9811000103_fee";
        row(chat, "Consultation fee").findViewById(R.id.btn_text_content_action).performClick();
        assertTrue(AppDriver.runUntil(() -> row(chat, "Paid INR 250") != null && input.isEnabled(), 10000));
    }

    // ---------------------------------------------------------------- job 5: images

    /** The shown image row of the chat that was sent (from_me) or received, or null. */
    static View imageRow(Activity chat) {
        ListView list = chat.findViewById(R.id.chat);
        // Scans from the last child backward, so it returns the most recent image row on screen.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View image = list.getChildAt(i).findViewById(R.id.img_image_content);
            if (image != null && image.isShown()) return list.getChildAt(i);
        }
        return null;
    }

    /** The device's media store: scanning a file gives it a content URI, whose DATA is its path. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            paths.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + paths.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The URI's last segment minus one indexes the recorded paths, so a URI not issued by
            // call throws instead of returning a row.
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The height of the image file, or -1 while it can't be read (e.g. being rewritten). */
    static int height(String path) {
        // decodeFile gives null for a missing or half-written file. The NullPointerException is
        // caught as a RuntimeException and turned into -1, so pollers simply try again.
        try {
            return BitmapFactory.decodeFile(path).getHeight();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String pathOf(Uri uri) {
        // The first column is read because the provider above returns only DATA.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A JPEG photo of noise, larger than one 64 KiB upload chunk. */
    static void writePhoto(File file) throws Exception {
        // Random pixels barely compress, so a 400 by 300 JPEG at quality 100 exceeds the 64 KiB
        // chunk. The fixed seed 7 makes the file the same on every run. The 300 px height is
        // checked before rotating and 400 after.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) photo.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void cameraPhotoIsUploadedInChunksSentViewedRotatedAndAddedToReports() throws Exception {
        Activity chat = chatWithGpDoctor("9811000104");
        // Registered before the camera flow so the content URIs the app passes around resolve to
        // file paths.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Registers an activity that answers ACTION_IMAGE_CAPTURE with the default category, so
        // the camera intent has a handler to resolve.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);

        chat.findViewById(R.id.img_attach).performClick();
        chat.findViewById(R.id.rel_button_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Writes the photo at the file behind EXTRA_OUTPUT, as a camera app would, before
        // reporting RESULT_OK.
        writePhoto(new File(pathOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The image row must reach the synced icon, and no Uploading image... text may remain.
        assertTrue(AppDriver.runUntil(() -> imageRow(chat) != null && synced(imageRow(chat)), 20000));
        assertFalse(AppDriver.visibleTexts(chat).contains("Uploading image..."));

        imageRow(chat).findViewById(R.id.img_image_content).performClick();
        Activity viewer = next(ImageActivity.class);
        // The viewer's message_id is used to look up the stored main image path, which the
        // rotation rewrites in place.
        Cursor media = DBUtils.getInstance().getMediaFromMediaId(viewer.getIntent().getLongExtra("message_id", 0));
        media.moveToFirst();
        String mainImage = media.getString(media.getColumnIndex("main_media_local_path"));
        media.close();
        assertEquals(300, height(mainImage));
        viewer.findViewById(R.id.btn_rotate_right).performClick();
        // Rotating 90 degrees turns the 400 by 300 image into 300 by 400. It is polled because the
        // file is rewritten in the background, and height reads -1 meanwhile.
        assertTrue(AppDriver.runUntil(() -> height(mainImage) == 400, 10000));

        imageRow(chat).findViewById(R.id.btn_add_media_to_report).performClick();
        Activity report = next(AddMediaToReportActivity.class);
        ((EditText) report.findViewById(R.id.edt_report_name)).setText("Rash photo");
        report.findViewById(R.id.edt_report_date).performClick();
        // The date picker is found by its fragment tag once shown, and its OK button accepts the
        // date it opens with.
        assertTrue(AppDriver.runUntil(() -> report.getFragmentManager().findFragmentByTag("DATEPICKER_TAG") != null, 5000));
        ((DialogFragment) report.getFragmentManager().findFragmentByTag("DATEPICKER_TAG")).getDialog().findViewById(R.id.ok).performClick();
        AutoCompleteTextView type = report.findViewById(R.id.edt_report_type);
        assertTrue(AppDriver.runUntil(() -> type.getAdapter().getCount() > 0, 10000));
        // The first report type suggestion is chosen by clicking the view its adapter builds.
        type.getAdapter().getView(0, null, (ViewGroup) type.getParent()).performClick();
        report.findViewById(R.id.btn_add_to_report).performClick();
        assertTrue(report.isFinishing());
        // The add screen finishes, and the report name then appears in the chat.
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(chat).contains("Rash photo"), 10000));

        ListView list = chat.findViewById(R.id.chat);
        // The row count before the gallery pick; the gallery adds exactly one row and the
        // cancelled camera adds none.
        int rows = list.getCount();
        chat.findViewById(R.id.img_attach).performClick();
        chat.findViewById(R.id.rel_button_gallery).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        writePhoto(picked);
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(MediaStore.scanFile(chat.getContentResolver(), picked)));
        assertTrue(AppDriver.runUntil(() -> list.getCount() == rows + 1 && synced(imageRow(chat)), 20000));

        chat.findViewById(R.id.img_attach).performClick();
        chat.findViewById(R.id.rel_button_camera).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // After a cancelled capture the looper runs for 2 s, then the row count must be unchanged.
        AppDriver.runUntil(() -> false, 2000);
        assertEquals(rows + 1, list.getCount());
    }

    @Test
    public void doctorsImageDownloadsThroughGetImageAndTheirReportOpensItsDetails() throws Exception {
        Activity chat = chatWithGpDoctor("9811000105");
        // Type 601 sends an image with IsReport false. It is published only to the live channel,
        // and the test waits for the row's image action area.
        publishAsDoctor(DOCTOR, 601, "{\"Data\":\"dr_doc-gp-1\",\"MediaType\":\"image/jpeg\",\"IsReport\":false}", false);
        assertTrue(AppDriver.runUntil(() -> imageRow(chat) != null && imageRow(chat).findViewById(R.id.rel_image_action).isShown(), 10000));
        imageRow(chat).findViewById(R.id.img_image_content).performClick();
        next(ImageActivity.class);

        // With IsReport true, the report's name shows in the chat, and tapping the image opens
        // ReportDetailsDialog instead of the viewer.
        publishAsDoctor(DOCTOR, 601, "{\"Data\":\"dr_doc-gp-2\",\"MediaType\":\"image/jpeg\",\"IsReport\":true,"
                + "\"MediaName\":\"Blood count\",\"ReportType\":2,\"ReportDate\":1700000000000,\"ReportDescription\":\"Normal\"}", false);
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(chat).contains("Blood count"), 10000));
        imageRow(chat).findViewById(R.id.img_image_content).performClick();
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ReportDetailsDialog, 10000));
        assertEquals("Blood count", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_report_name)).getText().toString());

        // A row whose thumbnail is not downloaded, bound into a view that showed one, shows none.
        ListView list = chat.findViewById(R.id.chat);
        View shown = imageRow(chat);
        int rows = list.getCount();
        // Per the comment above, this image's thumbnail is not downloaded. Its row is bound into
        // the view that was just given a thumbnail, and must come back with no drawable.
        publishAsDoctor(DOCTOR, 601, "{\"Data\":\"dr_none\",\"MediaType\":\"image/jpeg\",\"IsReport\":false}", false);
        assertTrue(AppDriver.runUntil(() -> list.getCount() == rows + 1, 10000));
        ((ImageView) shown.findViewById(R.id.img_image_content)).setImageResource(R.drawable.doc_profile); // a shown thumbnail
        assertNull(((ImageView) list.getAdapter().getView(rows, shown, list).findViewById(R.id.img_image_content)).getDrawable());
    }

    // ---------------------------------------------------------------- job 9: doctor card, profile overlay

    @Test
    public void profileOverlayRefusesAnEmptyNameSavesThroughSaveProfileAndTheDoctorCardOpensTheProfile() throws Exception {
        String mobile = "9811000106";
        // Signing up through the backend first records an OTP for the number. The app's own
        // request then prints a new one, and the test waits for it to differ so the old OTP is
        // never typed.
        call("External/PatientSignup", "", "", "{\"mobile_number\":\"" + mobile + "\"}");
        String firstOtp = AppDriver.otpFor(mobile);
        AppDriver.launch();
        next(SplashActivity.class);
        Activity landing = next(LandingActivity.class);
        ((EditText) landing.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        landing.findViewById(R.id.btn_continue).performClick();
        Activity otp = next(OtpActivity.class);
        assertTrue(AppDriver.runUntil(() -> !firstOtp.equals(AppDriver.otpFor(mobile)), 10000));
        ((EditText) otp.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        // After the OTP this sign-up goes straight to sync and Home, with no profile screen, so
        // the chat shows the profile overlay.
        next(SyncActivity.class);
        next(HomeActivity.class);
        Activity chat = payGpQuestion(mobile);

        assertTrue(chat.findViewById(R.id.rel_edit_profile).isShown());
        ((EditText) chat.findViewById(R.id.txt_input_username)).setText(" ");
        chat.findViewById(R.id.btn_update_and_continue).performClick();
        assertEquals(chat.getString(R.string.error_name_missing),
                String.valueOf(((TextInputLayout) chat.findViewById(R.id.txt_input_layout_username)).getError()));
        ((EditText) chat.findViewById(R.id.txt_input_username)).setText("Bima Putra");
        ((EditText) chat.findViewById(R.id.edt_birth_date)).setText("1985-02-03");
        chat.findViewById(R.id.btn_update_and_continue).performClick();
        assertTrue(AppDriver.runUntil(() -> !chat.findViewById(R.id.rel_edit_profile).isShown(), 10000));
        // The saved profile is read back from the backend with the patient's own keys to confirm
        // the save went through.
        String profile = call("PatientV4/GetMyProfile", AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), null);
        assertTrue(profile, profile.contains("\"FirstName\":\"Bima Putra\"") && profile.contains("\"Gender\":\"Male\""));

        // Type 801 sends the doctor card, shown as a row with its display message.
        publishAsDoctor(DOCTOR, 801, "{\"DisplayMessage\":\"Meet your doctor\",\"DoctorName\":\"Dr. Budi Hartono\","
                + "\"LastReview\":\"Clear and kind advice\",\"ConsultCount\":120,\"ImageUrl\":\"\",\"Rating\":4.5}", false);
        assertTrue(AppDriver.runUntil(() -> row(chat, "Meet your doctor") != null, 10000));
        // An ordinary message bound into the card's recycled view opens no card.
        publishAsDoctor(DOCTOR, 600, "{\"Data\":\"Rest well\"}", false);
        assertTrue(AppDriver.runUntil(() -> row(chat, "Rest well") != null, 10000));
        ListView list = chat.findViewById(R.id.chat);
        // The card row's view is built, then reused to bind the ordinary message. Clicking that
        // recycled view's text must not open the card's details.
        View card = list.getAdapter().getView(list.getPositionForView(row(chat, "Meet your doctor")), null, list);
        list.getAdapter().getView(list.getPositionForView(row(chat, "Rest well")), card, list).findViewById(R.id.txt_text_content).performClick();
        AppDriver.runUntil(() -> false, 1000);
        assertFalse(AppDriver.visibleTexts(chat).contains("Clear and kind advice"));
        // Clicking the real card row opens the profile, showing the review and the consult count.
        row(chat, "Meet your doctor").findViewById(R.id.txt_text_content).performClick();
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(chat).contains("Clear and kind advice"), 5000));
        assertTrue(AppDriver.visibleTexts(chat).contains("120"));
        // After a configuration change the recreated profile shows the same doctor.
        Activity again = AppDriver.recreate(chat);
        assertTrue(AppDriver.runUntil(() -> AppDriver.visibleTexts(again).contains("Clear and kind advice"), 5000));
    }

    // ---------------------------------------------------------------- job 8: push

    static boolean stored(String text) {
        // Matches chat rows whose data column equals the text exactly.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MDContract.ChatEntry.CONTENT_URI,
                null, "data = ?", new String[]{text}, null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void pushStartsPubnubAndFetchesWhatWasMissed() throws Exception {
        AppDriver.signUp("9811000107");
        // Drains the started service requests so PubNub is never started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Home asked for PubNub; it is left unstarted, as if the app had been closed since.
        }
        // Also published to the one-to-one channel so the message sits in history for the app to
        // fetch later. With nothing listening it is not stored yet.
        publishAsDoctor("doc-gpchat", 600, "{\"Data\":\"Are you feeling better today?\"}", true);
        AppDriver.runUntil(() -> false, 2000);
        assertFalse(stored("Are you feeling better today?"));

        // A GCM receive broadcast for this package, from gcm, must make the app fetch the missed
        // message from history and ask to start PubnubService.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.obrolin.askadoctor").putExtra("from", "gcm"));
        assertTrue(AppDriver.runUntil(() -> stored("Are you feeling better today?"), 15000));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(PubnubService.class.getName(), started.getComponent().getClassName());
        // Once the service is actually started, a new message arrives live and is stored.
        AppDriver.startServices();
        publishAsDoctor("doc-gpchat", 600, "{\"Data\":\"Please drink plenty of water.\"}", true);
        assertTrue(AppDriver.runUntil(() -> stored("Please drink plenty of water."), 10000));
    }

    @Test
    public void instruction501WipesTheStoredKeysOnlyForThisDevicesRegistration() throws Exception {
        AppDriver.signUp("9811000108");
        String deviceId = AppPreferences.getInstance().getDeviceId();
        // Instruction 501 carries a GcmId; with another device's id the stored keys are kept.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageFromBs", "true")
                .putExtra("instructionType", "501").putExtra("GcmId", "gcm-another-device");
        Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 1);
        assertEquals(deviceId, AppPreferences.getInstance().getDeviceId());

        push.putExtra("GcmId", AppPreferences.getInstance().getGcmId());
        // Turns System.exit into a SecurityException so the test can see the exit status. All
        // other permission checks are allowed.
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitTrap);
        try {
            Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 1);
            fail("the app should have exited");
        } catch (SecurityException exit) {
            // With this device's GcmId the app exits with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The wipe leaves the device id empty and the stored keys incomplete.
        assertEquals("", AppPreferences.getInstance().getDeviceId());
        assertFalse(Checks.allKeysPresent());
    }
}
