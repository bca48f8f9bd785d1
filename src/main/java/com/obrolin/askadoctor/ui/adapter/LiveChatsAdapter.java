/*
 * Fills the live chats list from a cursor of chat partners. Each row shows a photo, a name, the
 * last message text and time, an unread count, and a date header card above the first chat of each
 * calendar date. Photos follow a download state stored in the database: a stored file is shown
 * from disk, and a row with a server path but no download begun is marked started, fetched as a
 * thumbnail and marked downloaded with its file path. A map from date string to the device id that
 * first claimed it records which row carries each date header. The map persists across binds and
 * can be replaced through setDateHeaders; an empty map makes the next binds assign headers afresh.
 * Each bind also runs two more database lookups, one for the last message and one for the unread
 * count.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.network.RestAPI;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.DateTime;
import com.obrolin.askadoctor.utils.FileUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LiveChatsAdapter extends CursorAdapter {

    private static final String TAG = LiveChatsAdapter.class.getSimpleName();
    /**
     * Maps a day/month/year string to the device id of the row that first showed that date's
     * header. Entries are never removed here, only dropped by swapping the whole map.
     */
    private HashMap<String, String>dateHeaders = new HashMap<>();
    /**
     * SimpleDateFormat is not thread-safe; this instance is used only inside bindView.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public LiveChatsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.lst_item_live_chats, null);
        view.setTag(new LiveChatViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        LiveChatViewHolder liveChatViewHolder = (LiveChatViewHolder) view.getTag();

        // Only the last row shows the bottom divider, which closes off the list. Both branches set
        // visibility because recycled views keep the earlier state.
        if (cursor.isLast()) {
            liveChatViewHolder.lnrDivider2.setVisibility(View.VISIBLE);
        }
        else{
            liveChatViewHolder.lnrDivider2.setVisibility(View.GONE);
        }

        final int imageDownloadState = cursor.getInt(cursor.getColumnIndex("image_state"));
        final String imageServerPath = cursor.getString(cursor.getColumnIndex("image_server_url"));
        final boolean isConnected = cursor.getInt(cursor.getColumnIndex("is_connected")) > 0 ? true : false;
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        final String inviteId = cursor.getString(cursor.getColumnIndex("invite_id"));
        final boolean isGPChat = cursor.getInt(cursor.getColumnIndex("is_gp_chat")) > 0 ? true : false;

        if (isGPChat) {
            Picasso.with(MDApplication.mContext)
                    .load(R.drawable.ic_launcher)
                    .placeholder(R.drawable.ic_image_placeholder)
                    .resize(200, 200)
                    .centerCrop()
                    .into(liveChatViewHolder.imgDoctor);
        } else {
            // A recycled view drops the previous row's photo, and any load still running into it.
            Picasso.with(MDApplication.mContext).cancelRequest(liveChatViewHolder.imgDoctor);
            liveChatViewHolder.imgDoctor.setImageResource(R.drawable.doc_profile);
            // Image state: 1 = not downloaded, 2 = downloading, 3 = stored locally
            if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED) {
                Picasso.with(MDApplication.mContext)
                        .load(new File(cursor.getString(cursor.getColumnIndex("image_local_url"))))
                        .placeholder(R.drawable.doc_profile)
                        .resize(200, 200)
                        .centerCrop()
                        .into(liveChatViewHolder.imgDoctor);
            } else if (imageDownloadState == MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_NOT_STARTED && imageServerPath != null && !imageServerPath.isEmpty()) {
                // A fetch needs no download begun, a non-empty server path and an internet
                // connection. The row is marked started first, keyed by the device id when
                // is_connected is above zero and by the invite id otherwise, so later binds skip
                // it.
                if (NetworkUtils.isConnectedToInternet(context.getApplicationContext())) {
                    if (isConnected) {
                        DBUtils.getInstance().updateUsersImageStateOnDeviceId(deviceId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                    } else {
                        DBUtils.getInstance().updateUsersImageStateOnInviteId(inviteId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_STARTED, null);
                    }
                    // Requests the thumbnail by appending "_tn" to the server path. On success the
                    // file is stored and the row is marked downloaded under the same key. A
                    // storage error or network failure is only logged and leaves the row at
                    // started.
                    RestAPI.getBsAppService().getImage(AppPreferences.getInstance().getDeviceId(), AppPreferences.getInstance().getAuthKey(), imageServerPath + "_tn", new Callback<String>() {
                        @Override
                        public void success(String encodedImage, Response response) {
                            try {
                                String localImagePath = FileUtils.storeImage(context, imageServerPath, encodedImage);
                                if (isConnected) {
                                    DBUtils.getInstance().updateUsersImageStateOnDeviceId(deviceId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED, localImagePath);
                                } else {
                                    DBUtils.getInstance().updateUsersImageStateOnInviteId(inviteId, MDContract.UserEntry.IMAGE_DOWNLOAD_STATE_DOWNLOADED, localImagePath);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e(TAG, error.getMessage(), error);
                        }
                    });
                }
            }
        }

        // A zero time means the chat has no messages yet. The calendar then holds the epoch, so
        // every row without messages shares one date key and one "No Messages" header.
        final long lastMessageTime = cursor.getLong(cursor.getColumnIndex("last_message_at"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastMessageTime);

        if (lastMessageTime != 0) {
            liveChatViewHolder.txtLastMessageTime.setText(DateTime.getHoursMinutesFromMillis(calendar));
        } else {
            liveChatViewHolder.txtLastMessageTime.setText("");
        }

        // The key is the local calendar date as day, month and four-digit year joined by slashes,
        // so all chats from the same day share one key.
        String key = simpleDateFormat.format(new Date(calendar.getTimeInMillis()));

        // The first chat seen for a date shows the date header
        if(!dateHeaders.containsKey(key)){
            // Claiming the key with this row's device id makes this row the only one to show the
            // header for that date. Other rows on the same date get the plain divider.
            dateHeaders.put(key, deviceId);
            liveChatViewHolder.cardDateSeparator.setVisibility(View.VISIBLE);
            liveChatViewHolder.lnrDivider1.setVisibility(View.GONE);

            if (lastMessageTime != 0) {
                liveChatViewHolder.txtDate.setText(DateTime.getDateHeader(calendar));
            } else {
                liveChatViewHolder.txtDate.setText("No Messages");
            }
        }

        else if(TextUtils.equals(dateHeaders.get(key), deviceId)){
            // When the row that claimed a date is bound again, for example after scrolling back to
            // it, it shows the header again. Without this branch the header would vanish on the
            // second bind, because the key already exists.
            liveChatViewHolder.cardDateSeparator.setVisibility(View.VISIBLE);
            liveChatViewHolder.lnrDivider1.setVisibility(View.GONE);

            if (lastMessageTime != 0) {
                liveChatViewHolder.txtDate.setText(DateTime.getDateHeader(calendar));
            } else {
                liveChatViewHolder.txtDate.setText("No Messages");
            }
        }
        else{
            // Any other row on an already claimed date hides the header card and shows the top
            // divider instead.
            liveChatViewHolder.cardDateSeparator.setVisibility(View.GONE);
            liveChatViewHolder.lnrDivider1.setVisibility(View.VISIBLE);
        }

        // Doctor rows show the name column with a "Dr. " prefix; GP chat rows use the resource
        // string.
        if (!isGPChat) {
            liveChatViewHolder.txtDoctorName.setText("Dr. " + cursor.getString(cursor.getColumnIndex("name")));
        } else {
            liveChatViewHolder.txtDoctorName.setText(context.getString(R.string.gp_chat_new_name));
        }
        // Looks up the last message text by device id and this row's last message time, one
        // database query per bind.
        liveChatViewHolder.txtLastMessage.setText(DBUtils.getInstance().getLastMessage(deviceId, lastMessageTime));

        // Opens a chat state cursor on every bind and closes it in both non-null branches. Only
        // the unread_count of its first row is read.
        Cursor chatState = DBUtils.getInstance().getChatStateFromDeviceId(deviceId);
        if (chatState != null && chatState.getCount() > 0) {
            chatState.moveToFirst();
            int unreadCount = chatState.getInt(chatState.getColumnIndex("unread_count"));
            // A zero or negative count hides the badge; a count of 3 shows the badge with the text
            // "3".
            if (unreadCount <= 0) {
                liveChatViewHolder.txtUnreadMessageCount.setVisibility(View.GONE);
            } else {
                liveChatViewHolder.txtUnreadMessageCount.setVisibility(View.VISIBLE);
                liveChatViewHolder.txtUnreadMessageCount.setText(String.valueOf(unreadCount));
            }

            chatState.close();
        }
        else if(chatState!=null){
            chatState.close();
            liveChatViewHolder.txtUnreadMessageCount.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the whole header map. The adapter keeps the passed map itself, so a caller holding
     * it sees the entries bindView adds.
     */
    public void setDateHeaders(HashMap<String, String> dateHeaders) {
        this.dateHeaders = dateHeaders;
    }

    /**
     * Caches every child view of a chat row, including the date header card and both dividers.
     */
    private class LiveChatViewHolder {
        private final CardView cardDateSeparator;
        private final TextView txtDate;

        private final CircleImageView imgDoctor;
        private final TextView txtDoctorName;
        private final TextView txtLastMessage;
        private final TextView txtLastMessageTime;
        private final TextView txtUnreadMessageCount;
        private final LinearLayout lnrDivider1;
        private final LinearLayout lnrDivider2;

        private final View dottedSeparatorView1;
        private final View dottedSeparatorView2;

        public LiveChatViewHolder(View view) {
            cardDateSeparator = (CardView) view.findViewById(R.id.card_view_date_separator);
            txtDate = (TextView) view.findViewById(R.id.txt_date);

            imgDoctor = (CircleImageView) view.findViewById(R.id.img_doctor);
            txtDoctorName = (TextView) view.findViewById(R.id.txt_doctor_name);
            txtLastMessage = (TextView) view.findViewById(R.id.txt_last_message);
            txtLastMessageTime = (TextView) view.findViewById(R.id.txt_last_message_time);
            txtUnreadMessageCount = (TextView) view.findViewById(R.id.txt_unread_msg_count);
            lnrDivider1 = (LinearLayout) view.findViewById(R.id.lnr_divider_1);
            lnrDivider2 = (LinearLayout) view.findViewById(R.id.lnr_divider_2);
            dottedSeparatorView1 = view.findViewById(R.id.view_dotted_seperator_1);
            dottedSeparatorView2 = view.findViewById(R.id.view_dotted_seperator_2);

            // Dashed shape drawables are commonly drawn as solid lines under hardware
            // acceleration, so both dotted views are rendered in software layers.
            dottedSeparatorView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dottedSeparatorView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
