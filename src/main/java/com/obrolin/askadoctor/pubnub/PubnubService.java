/*
 * Keeps a background subscription to the public and private channel ids stored in preferences.
 * Incoming messages go to the shared PubnubManager, and on connect or reconnect the service
 * catches up on chat history it missed. The subscription is made once in onCreate and removed in
 * onDestroy using the same channel array. Payment request messages on the private channel are
 * dropped; every other message from either channel goes through processIncomingMessage. The
 * service cannot be bound and only runs when started.
 */
package com.obrolin.askadoctor.pubnub;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubException;

import org.json.JSONObject;

public class PubnubService extends Service {
    private static final String TAG = PubnubService.class.getSimpleName();
    /**
     * Set in onCreate and reused in onDestroy, so the unsubscribe covers exactly the channels that
     * were subscribed.
     */
    private String[] channels;

    public PubnubService() {
    }

    @Override
    public void onCreate() {
        // Only the public and private channels are subscribed here
        channels = new String[]{AppPreferences.getInstance().getPublicChannelId(),
                AppPreferences.getInstance().getPrivateChannelId()};
        try {
            // The subscription is asynchronous and the callbacks below run as events arrive on
            // either channel. A PubnubException here is only logged, which leaves the service
            // running with no subscription.
            PubnubManager.getInstance().getPubnub().subscribe(channels, new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    super.successCallback(channel, message);
                    if (channel.equals(AppPreferences.getInstance().getPrivateChannelId())) {
                        // Private-channel messages are cast straight to JSONObject. optInt returns
                        // 0 when MessageType is absent, so such a message falls through to normal
                        // processing.
                        JSONObject messageJSON = (JSONObject) message;
                        int messageType = messageJSON.optInt("MessageType");
                        // These message types on the private channel are not processed here
                        if (messageType == MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST
                                || messageType == MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED) {
                            return;
                        }
                    }
                    // Every message that reaches this line is passed with the flag true, whichever
                    // channel it came from.
                    PubnubManager.getInstance().processIncomingMessage(message, true);
                }

                @Override
                public void connectCallback(String channel, Object message) {
                    super.connectCallback(channel, message);
                    boolean isAllHistoryFetched = false;
                    // Selects users whose chat_history_loaded column is still 0. Only _id is
                    // requested because the row count is all that matters.
                    Cursor fetchedHistoryCursor = getContentResolver()
                            .query(MDContract.UserEntry.CONTENT_URI,
                                    new String[]{"_id"},
                                    "chat_history_loaded = ?",
                                    new String[]{String.valueOf(0)}, null);
                    // A null cursor counts the same as zero rows, meaning every user's history is
                    // loaded. Example: with three users and one still at 0, the count is 1 and the
                    // gap fetch is skipped.
                    if (fetchedHistoryCursor == null || fetchedHistoryCursor.getCount() == 0) {
                        isAllHistoryFetched = true;
                    }

                    if (fetchedHistoryCursor != null) {
                        fetchedHistoryCursor.close();
                    }
                    if (isAllHistoryFetched) {
                        // Fills the gap from each user's last message to now, but only after the
                        // full initial history exists for everyone.
                        PubnubManager.getInstance().getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
                    }
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    super.disconnectCallback(channel, message);
                }

                @Override
                public void reconnectCallback(String channel, Object message) {
                    super.reconnectCallback(channel, message);
                    // Same check as connectCallback, so a connection that drops and comes back
                    // also fetches the messages missed while it was down.
                    boolean isAllHistoryFetched = false;
                    Cursor fetchedHistoryCursor = getContentResolver()
                            .query(MDContract.UserEntry.CONTENT_URI,
                                    new String[]{"_id"},
                                    "chat_history_loaded = ?",
                                    new String[]{String.valueOf(0)}, null);
                    if (fetchedHistoryCursor == null || fetchedHistoryCursor.getCount() == 0) {
                        isAllHistoryFetched = true;
                    }

                    if (fetchedHistoryCursor != null) {
                        fetchedHistoryCursor.close();
                    }
                    if (isAllHistoryFetched) {
                        PubnubManager.getInstance().getChatHistoryOfUsersFromLastMessageToCurrentTimestamp();
                    }
                }
            });
        } catch (PubnubException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The channels subscribed in onCreate are left, so a new service does not subscribe twice
        PubnubManager.getInstance().getPubnub().unsubscribe(channels);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
