/*
 * Drives the app end to end under Robolectric while a separate PubNub client plays the doctor: it
 * publishes messages to the patient's channels and reads channel history back. Most tests sign a
 * fresh patient up through the onboarding screens and link it to DOC with two HTTP calls to the
 * API named by the askadoctor.api property. They then check the chats list, the chat screen,
 * notifications and the chat table of the content provider. The helpers message(), oneToOne() and
 * texts() read the device id from the application's preference singleton, so they give the right
 * channel only after sign-up has stored it.
 */
package com.obrolin.askadoctor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat over PubNub (issues 4 and 7, jobs 1-4); the test plays the doctor through the PubNub client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * DOC is the doctor's device id, its auth key with a "-key" suffix, part of both channel
     * names, and the device_id filter in texts().
     */
    static final String DOC = "doc-ped-1";
    /**
     * Created fresh in each setUp and shut down in tearDown, so no test sees another test's doctor
     * client.
     */
    Pubnub doctor;

    @Before
    public void setUp() throws Exception {
        AppDriver.startStubs();
        ((MDApplication) RuntimeEnvironment.getApplication()).setCurrentChatDeviceId(null); // static: a chat left open by an earlier test is not on screen here
        // Robolectric plays a raw resource (the new-message tune) only once it knows the file
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.bamboo), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // The property holds a host whose text after the last dot becomes the domain and whose
        // rest becomes the origin, so "pubnub.test" would give origin "pubnub" and domain "test".
        // An unset property makes the substring calls throw, and setUp fails.
        String origin = System.getProperty("askadoctor.pubnub");
        doctor = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY", "", "YOUR_PUBNUB_CIPHER_KEY", false);
        doctor.setCacheBusting(false);
        doctor.setOrigin(origin.substring(0, origin.lastIndexOf('.')));
        doctor.setDomain(origin.substring(origin.lastIndexOf('.') + 1));
    }

    @After
    public void tearDown() throws Exception {
        // The doctor client shuts down before the wait for app threads, so no doctor callback
        // arrives while the app winds down.
        doctor.shutdown();
        AppDriver.awaitAppThreads();
    }

    @Test
    public void opensChatFromChatsListWithDateHeadersAndLoadMore() throws Exception {
        // Messages 0 to 9 are dated three days ago, 10 to 99 two days ago and 100 to 109 now, each
        // one second after the one before, so the three groups fall on three different days.
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        Activity home = signUpWithDoctor("9811000001", () -> {
            for (int i = 0; i < 110; i++) {
                long ts = i < 10 ? now - 3 * day + i * 1000 : i < 100 ? now - 2 * day + i * 1000 : System.currentTimeMillis();
                publish(oneToOne(), message(600, "text " + i, ts));
            }
        });
        ListView list = openChat(home).findViewById(R.id.chat);
        // Only 100 rows appear at first, and the header checks below show these are the newest
        // ones.
        assertTrue(AppDriver.runUntil(() -> list.getCount() == 100, 20000));
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView makes the adapter build a new row, so each row is bound
            // from scratch.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.rel_date_header).getVisibility() == View.VISIBLE) headers.add(i + " " + ((TextView) row.findViewById(R.id.txt_date_header)).getText());
        }
        // The pattern and locale must match the app's header text, or the first header check
        // fails.
        String twoDaysAgo = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(now - 2 * day));
        // The first 100 rows are messages 10 to 109. Row 0 (message 10) opens the two-days-ago
        // day, and row 90 (message 100) opens today, so each of these two days gets exactly one
        // header row.
        assertEquals(Arrays.asList("0 " + twoDaysAgo, "90 TODAY"), headers);
        View first = list.getAdapter().getView(0, null, list);
        // The load-more button on the top row brings in the 10 oldest messages, dated three days
        // ago.
        first.findViewById(R.id.rel_load_more).performClick();
        assertTrue(AppDriver.runUntil(() -> list.getCount() == 110, 10000));
        assertEquals("text 0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_text_content)).getText().toString());
        // The old first row is passed back as the convertView, which checks that a recycled row
        // hides load-more once no older messages remain.
        assertEquals(View.GONE, list.getAdapter().getView(0, first, list).findViewById(R.id.rel_load_more).getVisibility());
    }

    @Test
    public void sendsTextToDoctorsPublicAndOneToOneChannels() throws Exception {
        Activity chat = openChat(signUpWithDoctor("9811000002", () -> { }));
        ListView list = chat.findViewById(R.id.chat);
        EditText text = chat.findViewById(R.id.sendTxt);
        // A text of only spaces is clicked first; the count of exactly one row afterwards shows it
        // was never sent.
        text.setText("   ");
        chat.findViewById(R.id.img_send).performClick();
        text.setText("Hello doctor");
        chat.findViewById(R.id.img_send).performClick();
        assertTrue(AppDriver.runUntil(() -> list.getCount() == 1, 5000));
        assertEquals("a blank text is not sent", "Hello doctor", texts().get(0));
        // The sync icon switches to the done drawable only after the send completes, and the
        // channel history is read only after that.
        assertTrue(AppDriver.runUntil(() -> shadowOf(((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.img_sync_status)).getDrawable()).getCreatedFromResId() == R.drawable.ic_done_black_trans_40, 10000));
        // Each sent text must reach both the doctor's public channel and the one-to-one channel,
        // once each, with the patient as sender.
        for (String channel : new String[]{"pub-" + DOC, oneToOne()}) {
            JSONArray got = history(channel);
            assertEquals(channel, 1, got.length());
            assertEquals("Hello doctor", got.getJSONObject(0).getJSONObject("Content").getString("Data"));
            assertEquals(AppPreferences.getInstance().getDeviceId(), got.getJSONObject(0).getString("FromDeviceId"));
        }
    }

    @Test
    public void aChatRowIsReadThroughTheUriItsInsertReturns() {
        // No sign-up is needed, since this only exercises the provider.
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("device_id", DOC);
        row.put("data", "Hello doctor");
        // The returned item URI must resolve to the item MIME type and read back the inserted row.
        android.net.Uri uri = resolver.insert(MDContract.ChatEntry.CONTENT_URI, row);
        assertEquals(MDContract.ChatEntry.CONTENT_ITEM_TYPE, resolver.getType(uri));
        try (Cursor c = resolver.query(uri, new String[]{"data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Hello doctor", c.getString(0));
        }
    }

    @Test
    public void receivesDoctorsMessageInChatsListWithUnreadCountAndNotification() throws Exception {
        Activity home = signUpWithDoctor("9811000003", () -> { });
        // This message goes only to the public channel with DisplayForRecipient false, so it must
        // not reach the chat table; the assertion on texts() below checks that.
        publish(AppPreferences.getInstance().getPublicChannelId(), message(600, "not for display", System.currentTimeMillis()).put("DisplayForRecipient", false));
        send("How is the fever today?");
        ListView chats = home.findViewById(R.id.lst_live_chats);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        // 1001 is the notification id the chat notification is looked up by. The list preview
        // carries a "Dr: " prefix before the text.
        assertTrue(AppDriver.runUntil(() -> notifications.getNotification(1001) != null
                && "Dr: How is the fever today?".equals(text(chats, 0, R.id.txt_last_message)), 10000));
        assertEquals("1", text(chats, 0, R.id.txt_unread_msg_count));
        assertEquals("a message not for display is dropped", Arrays.asList("How is the fever today?"), texts());
        ListView list = openChat(home).findViewById(R.id.chat);
        assertTrue(AppDriver.runUntil(() -> list.getCount() == 1, 5000));
        assertNull("opening the chat clears its notification", notifications.getNotification(1001));
        send("Any cough?");
        assertTrue(AppDriver.runUntil(() -> list.getCount() == 2, 10000));
        assertEquals("Any cough?", text(list, 1, R.id.txt_text_content));
        // The loop waits a full second and must still find no notification, so a false result here
        // is the passing case.
        assertFalse("no notification for the chat on screen", AppDriver.runUntil(() -> notifications.getNotification(1001) != null, 1000));
    }

    @Test
    public void reopeningTheAppLoadsWhatTheDoctorSentWhileItWasAway() throws Exception {
        signUpWithDoctor("9811000004", () -> { });
        // The subscription ends before DOC sends, so the message can reach the app only through a
        // fetch when it launches again.
        restartProcess();
        send("Sent while you were away");
        AppDriver.launch();
        // The first screen after launch is left through its skip button, and the screen after it
        // is expected to be home.
        AppDriver.next(5000).findViewById(R.id.skip).performClick();
        Activity home = AppDriver.next(5000);
        AppDriver.startServices();
        ListView chats = home.findViewById(R.id.lst_live_chats);
        assertTrue(AppDriver.runUntil(() -> chats.getCount() == 1 && "Dr: Sent while you were away".equals(text(chats, 0, R.id.txt_last_message)), 10000));
        assertEquals("1", text(chats, 0, R.id.txt_unread_msg_count));
    }

    @Test
    public void catchesUpOnReconnectAndBootIncludingThePrivateChannel() throws Exception {
        Activity home = signUpWithDoctor("9811000005", () -> { });
        // Unsubscribing from everything stands in for a dropped live connection.
        PubnubManager.getInstance().getPubnub().unsubscribeAll(); // the connection drops
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The connected network is kept so it can be restored after the offline part.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // A condition that is never true just runs the app's loopers for one second; the false
        // result is ignored.
        AppDriver.runUntil(() -> false, 1000); // the dropped subscription settles
        send("Sent while offline");
        // A second doctor device invites the patient by phone number while the patient is offline.
        post("DoctorApp/InvitePatient", "doc-card-1", "doc-card-1-key", "{\"PhoneNumber\":\"+919811000005\"}");
        // This connectivity broadcast arrives while the active network is null, so it must not
        // start a fetch.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        AppDriver.runUntil(() -> false, 1000);
        // 3001 is the id the invite notification is looked up by; neither the message nor the
        // invite may appear while offline.
        assertTrue("offline: nothing is fetched " + texts() + notifications.getAllNotifications(), !texts().contains("Sent while offline") && notifications.getNotification(3001) == null);
        network.setActiveNetworkInfo(connected);
        // With the network back, the same broadcast must fetch both the missed message and the
        // invite.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppDriver.runUntil(() -> texts().contains("Sent while offline")
                && notifications.getNotification(3001) != null, 10000));
        assertEquals("Dr. Arif Wijaya invited you to connect", shadowOf(notifications.getNotification(3001)).getContentText().toString());
        ListView chats = home.findViewById(R.id.lst_live_chats);
        // DOC's chat comes first with the missed message as preview. The invited doctor's chat
        // comes second with an empty preview, since nothing has been exchanged with that doctor
        // yet.
        assertTrue("the invite joins the chats list", AppDriver.runUntil(() -> chats.getCount() == 2
                && "Dr: Sent while offline".equals(text(chats, 0, R.id.txt_last_message)) && "".equals(text(chats, 1, R.id.txt_last_message)), 5000));
        restartProcess(); // the phone is off
        send("Sent while the phone was off");
        // Boot completion alone must make the restarted client fetch what DOC sent.
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppDriver.runUntil(() -> texts().contains("Sent while the phone was off"), 10000));
    }

    /** The app's process ends (its PubNub subscription with it) and starts again, where MDApplication makes a new client. */
    static void restartProcess() {
        // The old client shuts down first, so the new client from init is the only one subscribed.
        PubnubManager.getInstance().getPubnub().shutdown();
        PubnubManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Signs a new patient up as AppDriver.signUp does; on the profile screen (the patient now has
     * its keys) the patient is connected to DOC and {@code history} runs, so the first sync loads it.
     */
    Activity signUpWithDoctor(String mobile, Step history) throws Exception {
        // The two calls to next move past the first screen to the mobile number entry.
        AppDriver.launch();
        AppDriver.next(5000);
        Activity screen = AppDriver.next(5000);
        ((EditText) screen.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        screen.findViewById(R.id.btn_continue).performClick();
        screen = AppDriver.next(10000);
        ((EditText) screen.findViewById(R.id.otp)).setText(AppDriver.otpFor(mobile));
        screen = AppDriver.next(10000);
        AppPreferences prefs = AppPreferences.getInstance();
        // The patient invites DOC with its own device id and auth key; the response must be a JSON
        // object carrying an InviteId.
        JSONObject invite = post("PatientV4/InviteDoctorUsingDeviceId", prefs.getDeviceId(), prefs.getAuthKey(), "{\"TargetDeviceId\":\"" + DOC + "\"}");
        // DOC accepts through the doctor API, which completes the link before the profile is sent.
        post("DoctorApp/AcceptInvite", DOC, DOC + "-key", "{\"InviteId\":" + invite.getInt("InviteId") + "}");
        // History is published before the profile is sent, so the first sync after sign-up finds
        // it.
        history.run();
        ((EditText) screen.findViewById(R.id.txt_input_firstname)).setText("Asha");
        ((EditText) screen.findViewById(R.id.txt_input_lastname)).setText("Rao");
        ((EditText) screen.findViewById(R.id.edt_birth_date)).setText("1990-05-14");
        ((RadioButton) screen.findViewById(R.id.radio_female)).setChecked(true);
        screen.findViewById(R.id.btn_continue).performClick();
        AppDriver.next(10000);
        // The screen after the profile may take up to 40 seconds; it must be home.
        Activity home = AppDriver.next(40000);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ; // Sync also restarts Home
        // Services start only after home is shown, so live messages arrive with the app in its
        // final state.
        AppDriver.startServices();
        return home;
    }

    /** Opens DOC's chat from the chats list; the terms come first and the chat opens once they are accepted. */
    static Activity openChat(Activity home) throws Exception {
        ListView chats = home.findViewById(R.id.lst_live_chats);
        // The chats list must hold only DOC's chat, because the click below takes row 0.
        assertTrue(AppDriver.runUntil(() -> chats.getCount() == 1, 5000));
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        // No activity may start on the click; the terms dialog must come first.
        assertNull("the terms come first", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // A one-slot array lets the lambda store the fragment it finds.
        android.app.DialogFragment[] terms = new android.app.DialogFragment[1];
        assertTrue(AppDriver.runUntil(() -> (terms[0] = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("TndCFragment")) != null, 2000));
        terms[0].getDialog().findViewById(R.id.acceptBtn).performClick();
        Activity chat = AppDriver.next(5000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        return chat;
    }

    /** DOC sends a text: to the patient's public channel (live) and their one-to-one channel (history). */
    void send(String text) throws Exception {
        JSONObject message = message(600, text, System.currentTimeMillis());
        publish(AppPreferences.getInstance().getPublicChannelId(), message);
        publish(oneToOne(), message);
    }

    /** The text of a view in a list row, as the list's adapter binds it. */
    static String text(ListView list, int position, int id) {
        // The row is bound fresh with a null convertView each time, so the text reflects the
        // adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Unlike Runnable, a Step may throw checked exceptions, such as those from publish.
     */
    interface Step {
        void run() throws Exception;
    }

    static JSONObject post(String path, String deviceId, String authKey, String body) throws Exception {
        // Requests go to the base URL in askadoctor.api, under /BrownSugar/api/, and authenticate
        // with device_id and auth_key headers.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("askadoctor.api") + "/BrownSugar/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("device_id", deviceId);
        c.setRequestProperty("auth_key", authKey);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes the whole body one token, and an empty body gives "". A body that
        // is not a JSON object is wrapped under "value", so a reply of 42 becomes {"value":"42"}.
        // An HTTP error status makes getInputStream throw.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String text = s.hasNext() ? s.next() : "";
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("value", text);
        }
    }

    /** A message from DOC to the patient, as PubnubManager reads it. */
    static JSONObject message(int type, String text, long timestamp) throws Exception {
        // Type 600 is what every call here passes for a text. Both display flags are true unless a
        // caller overrides one.
        return new JSONObject().put("MessageType", type).put("FromDeviceId", DOC)
                .put("ToDeviceId", AppPreferences.getInstance().getDeviceId())
                .put("DisplayForSender", true).put("DisplayForRecipient", true)
                .put("Timestamp", timestamp).put("Content", new JSONObject().put("Data", text));
    }

    void publish(String channel, JSONObject message) throws Exception {
        // Only successCallback counts down, so a failed publish leaves the latch at one and the
        // assertion fails after 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        doctor.publish(channel, message, true, new Callback() {
            @Override
            public void successCallback(String ch, Object reply) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The decrypted messages stored on a channel, oldest first. */
    JSONArray history(String channel) throws Exception {
        JSONArray[] result = new JSONArray[1];
        CountDownLatch done = new CountDownLatch(1);
        // At most 100 messages are read, more than any test here publishes.
        doctor.history(channel, 100, new Callback() {
            @Override
            public void successCallback(String ch, Object reply) {
                // The history reply is an array whose first element holds the messages;
                // optJSONArray gives null if that element is not an array.
                result[0] = ((JSONArray) reply).optJSONArray(0);
                done.countDown();
            }

            @Override
            public void errorCallback(String ch, PubnubError error) {
                // An error also releases the latch, so the wait ends at once and the method
                // returns null.
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    static String oneToOne() {
        // The channel is named from DOC and then the patient's device id, so it is only valid
        // after sign-up stored that id.
        return "o2o-" + DOC + "-" + AppPreferences.getInstance().getDeviceId();
    }

    /** The texts of the patient's chat with DOC, in the order the chat shows them. */
    static List<String> texts() {
        List<String> values = new ArrayList<>();
        // Rows are ordered by received_at_timestamp, which is assumed to match the order the chat
        // shows them in.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MDContract.ChatEntry.CONTENT_URI,
                new String[]{"data"}, "device_id=?", new String[]{DOC}, "received_at_timestamp")) {
            while (c != null && c.moveToNext()) values.add(c.getString(0));
        }
        // A null cursor gives an empty list rather than an exception.
        return values;
    }
}
