/*
 * Renders each chat message row from a database cursor into one of three row layouts, chosen by
 * message type and sender, then fills in the parts for that type: text, SMS, media with upload and
 * download states, payment notices, doctor info cards, and a fallback that points to the app's
 * store page. newView inflates the layout and caches its child views in a ChatViewHolder stored as
 * a view tag, and bindView reads the cursor columns and switches parts on or off, because views
 * are recycled between rows of the same layout. The adapter relies on its fragment being a
 * ChatFragment for progress, history loading and payment start. setPaymentState supplies the id
 * and state that payment request rows compare against. The mediaIdSelectedToView field remembers a
 * tapped, not-yet-downloaded image so that a later bind opens it once its download finishes.
 */
package com.obrolin.askadoctor.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.data.MediaModel;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.activities.AddMediaToReportActivity;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.activities.ImageActivity;
import com.obrolin.askadoctor.ui.activities.QRScannerActivity;
import com.obrolin.askadoctor.ui.fragments.ChatFragment;
import com.obrolin.askadoctor.ui.fragments.GPDoctorFragment;
import com.obrolin.askadoctor.ui.fragments.ReportDetailsDialog;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.MediaUtils;
import com.obrolin.askadoctor.utils.NetworkUtils;
import com.obrolin.askadoctor.utils.ToastMaker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Cursor rows become list items here. Every row reads named columns such as message_type, from_me,
 * data and actual_timestamp, so the cursor's projection must contain them.
 */
public class ChatAdapter extends CursorAdapter{
    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * View type ids returned by getItemViewType. ListView requires each id to be in the range 0 to
     * VIEW_TYPE_COUNT - 1, so the count must grow whenever a new id is added.
     */
    public static final int DISPLAY_FOR_ME = 0;
    public static final int DISPLAY_FROM_ME = 1;
    public static final int DISPLAY_OTHER = 2;
    public static final int VIEW_TYPE_COUNT = 3;

    /**
     * Host fragment, cast to ChatFragment, ChatActivity's fragment or used to start activities
     * from the click handlers.
     */
    private Fragment fragment;
    private Context appContext;
    private Picasso picasso;
    private SimpleDateFormat simpleDateFormat;
    private String doctorName;
    private String patientName;
    private boolean isGPChat;

    /**
     * Only a payment request row whose payment_id equals this id, while paymentState is "pending",
     * gets the active red pay button. Every other payment request row gets a grey button that does
     * nothing.
     */
    private int latestPaymentId;
    private String paymentState;

    /**
     * Report type id to display label. It is loaded once in the constructor and not refreshed
     * later.
     */
    HashMap<Long, String> reportTypesHashmap;
    /**
     * Media id the user tapped to download so it can be viewed. Zero means no pending view
     * request. It is reset to zero as soon as that image is opened.
     */
    private long mediaIdSelectedToView;

    /**
     * The application context is kept for resources, network checks and Picasso, so none of these
     * depend on the activity, which may be destroyed later. The fragment itself is kept for
     * navigation.
     */
    public ChatAdapter(Fragment fragment, Cursor cursor, int flags, String doctorName, String patientName, boolean isGPChat) {
        super(fragment.getActivity(), cursor, flags);

        this.fragment = fragment;
        this.appContext = fragment.getActivity().getApplicationContext();
        picasso = Picasso.with(this.appContext);
        // Formats date headers and report dates as a short month name, a two-digit day and a
        // four-digit year, in the device locale.
        simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        this.doctorName = doctorName;
        this.patientName = patientName;
        this.isGPChat = isGPChat;

        reportTypesHashmap = DBUtils.getInstance().getDropdownEntryHashmap(MDContract.DropdownSetItemEntry.REPORTS_TYPE_ID);
    }

    /**
     * Calls notifyDataSetChanged so that every visible payment row is rebound and picks up the new
     * button style at once.
     */
    public void setPaymentState(int latestPaymentId, String paymentState) {
        this.latestPaymentId = latestPaymentId;
        this.paymentState = paymentState;
        notifyDataSetChanged();
    }

    /**
     * Entry point for a freshly loaded cursor. The overridden swapCursor below also hides the
     * progress indicator, so both paths leave it hidden.
     */
    public void setCursor(Cursor cursor) {
        ((ChatFragment)fragment).setProgress(false);
        swapCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        ((ChatFragment)fragment).setProgress(false);
        return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cursor is already moved to the row being created. getItemViewType moves the same
        // cursor to that same position, so reading the type here does not disturb the row.
        int cursorPosition = cursor.getPosition();

        int viewType = getItemViewType(cursorPosition);
        int layoutId = 0;

        //get layout from viewType
        switch (viewType) {
            case DISPLAY_FROM_ME:
                layoutId = R.layout.item_chat_from_me;
                break;
            case DISPLAY_FOR_ME:
                layoutId = R.layout.item_chat_to_me;
                break;
            case DISPLAY_OTHER:
                layoutId = R.layout.item_chat_other;
                break;
            // The default case leaves layoutId at 0, and no view is inflated for it.
            // getItemViewType only returns the three known ids, so this case is not reached.
            default:
                break;
        }

        View view = null;
        if (layoutId != 0) {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);

            ChatViewHolder viewHolder = new ChatViewHolder(view, viewType);
            // Keyed by a resource id so the tag cannot clash with other tags on the same view.
            // bindView fetches the holder with the same key.
            view.setTag(R.string.tag_chat_list_view_holder, viewHolder);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to the given position and returns it, so
        // the columns read below belong to that row.
        Cursor cursor = (Cursor) getItem(position);
        int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));

        int viewType;

        // Text, media and SMS rows pick a side by from_me, and any value above 0 means sent by
        // this user. Doctor info cards always use the incoming layout. Payment notices and any
        // unknown type use the third layout, which is the only one that contains the payment and
        // unknown-message sections.
        switch (messageType) {
            case MDContract.ChatEntry.MESSAGE_TYPE_TEXT:
            case MDContract.ChatEntry.MESSAGE_TYPE_MEDIA:
            case MDContract.ChatEntry.MESSAGE_TYPE_SMS:
                int fromMe = cursor.getInt(cursor.getColumnIndex("from_me"));
                if (fromMe > 0) {
                    viewType = DISPLAY_FROM_ME;
                } else {
                    viewType = DISPLAY_FOR_ME;
                }
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_DOCTOR_INFO_GP_CHAT:
                viewType = DISPLAY_FOR_ME;
                break;

            default:
                viewType = DISPLAY_OTHER;
                break;
        }

        return viewType;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        ChatViewHolder chatViewHolder = (ChatViewHolder) view.getTag(R.string.tag_chat_list_view_holder);

        int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
        // Column 0 is read as the chat row id. It is later passed to the doctor info screen.
        long chatId = cursor.getLong(0);
        final long mediaId = cursor.getLong(cursor.getColumnIndex("media_id"));

        final boolean fromMe = (cursor.getInt(cursor.getColumnIndex("from_me")) > 0)? true: false;
        final long actualTimestamp = cursor.getLong(cursor.getColumnIndex("actual_timestamp"));
        final String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        boolean firstMessageOfDay = (cursor.getInt(cursor.getColumnIndex("first_message_of_the_day")) > 0)? true: false;

        // Only the first, oldest row can show the load-more bar. Whether it shows depends on the
        // stored chat state for this conversation's device_id. If whole_history_loaded is 0, the
        // bar appears and a tap asks PubnubManager for the next older batch, starting from
        // history_loaded_start_timestamp.
        if (cursor.isFirst()) {
            // Hidden unless the chat state below says older history remains.
            chatViewHolder.relLoadMore.setVisibility(View.GONE);
            Cursor chatState = DBUtils.getInstance().getChatStateFromDeviceId(deviceId);
            if (chatState != null) {
                if (chatState.getCount() > 0) {
                    if (chatState.moveToNext()) {
                        boolean isWholeHistoryLoaded = (chatState.getInt(chatState.getColumnIndex("whole_history_loaded")) > 0)? true: false;
                        if (!isWholeHistoryLoaded) {
                            final long startTimestamp = chatState.getLong(chatState.getColumnIndex("history_loaded_start_timestamp"));

                            chatViewHolder.relLoadMore.setVisibility(View.VISIBLE);
                            chatViewHolder.relLoadMore.setTag(deviceId);
                            chatViewHolder.relLoadMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // With no connection, only a toast is shown. The progress
                                    // indicator is turned on only when the request is actually
                                    // sent, and swapCursor turns it off when the new rows arrive.
                                    if (NetworkUtils.isConnectedToInternet(fragment.getActivity().getApplicationContext())) {
                                        ((ChatFragment)fragment).setProgress(true);
                                        ((ChatFragment)fragment).loadingHistory();
                                        // The device id is read from the tag set above, so the
                                        // click always uses the id that was bound to this recycled
                                        // view.
                                        String deviceId = (String) v.getTag();
                                        PubnubManager.getInstance().loadNextSetOfMsgsForDeviceId(deviceId, startTimestamp);
                                    } else {
                                        ToastMaker.makeShortToast(R.string.error_message_no_network);
                                    }
                                }
                            });
                        }
                    }
                }

                // Closed whether or not a row was found, since the cursor is created fresh on
                // every bind of the first row.
                chatState.close();
            }
        } else {
            chatViewHolder.relLoadMore.setVisibility(View.GONE);
        }

        //show date if date for this message is not equals to that of the previous message
        if (firstMessageOfDay) {
            chatViewHolder.relDateHeader.setVisibility(View.VISIBLE);

            Calendar todaysCalendar =  Calendar.getInstance();
            todaysCalendar.setTimeInMillis(((MDApplication) context.getApplicationContext()).getCurrentTimeWithDiff());
            todaysCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todaysCalendar.set(Calendar.MINUTE, 0);
            todaysCalendar.set(Calendar.SECOND, 0);
            todaysCalendar.set(Calendar.MILLISECOND, 0);

            Calendar actualCalendar = Calendar.getInstance();
            actualCalendar.setTimeInMillis(actualTimestamp);
            actualCalendar.set(Calendar.HOUR_OF_DAY, 0);
            actualCalendar.set(Calendar.MINUTE, 0);
            actualCalendar.set(Calendar.SECOND, 0);
            actualCalendar.set(Calendar.MILLISECOND, 0);

            if (todaysCalendar.getTimeInMillis() == actualCalendar.getTimeInMillis()) {
                chatViewHolder.txtDateHeader.setText("TODAY");
            } else {
                chatViewHolder.txtDateHeader.setText(simpleDateFormat.format(new Date(actualTimestamp)));
            }
        } else {
            chatViewHolder.relDateHeader.setVisibility(View.GONE);
        }

        // The bottom spacer is shown only on the last row and hidden again when the view is
        // recycled for another row.
        if (cursor.isLast()) {
            chatViewHolder.tempBottomView.setVisibility(View.VISIBLE);
        } else {
            chatViewHolder.tempBottomView.setVisibility(View.GONE);
        }

        // Sync status decides the tick or clock icon on sent text and media, and the upload states
        // of media.
        int msgSyncStatus = cursor.getInt(cursor.getColumnIndex("message_sync_status"));

        switch (messageType) {
            case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST:
                chatViewHolder.relPayment.setVisibility(View.VISIBLE);
                chatViewHolder.relUnknownMessage.setVisibility(View.GONE);
                final int amount = cursor.getInt(cursor.getColumnIndex("amount"));
                int paymentId = cursor.getInt(cursor.getColumnIndex("payment_id"));

                // For example, a row with payment_id 7 is active only when latestPaymentId is 7
                // and paymentState is "pending". Older or settled requests fall to the grey
                // branch.
                if (paymentId == latestPaymentId && paymentState.equals("pending")) {
                    chatViewHolder.btnChatTextAction.setVisibility(View.VISIBLE);
                    chatViewHolder.btnChatTextAction.setBackgroundResource(R.drawable.red_button_background);
                    chatViewHolder.btnChatTextAction.setTextColor(fragment.getResources().getColor(R.color.white));
                    chatViewHolder.btnChatTextAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ChatFragment)fragment).triggerPaymentStarted();
                        }
                    });
                } else {
                    chatViewHolder.btnChatTextAction.setVisibility(View.VISIBLE);
                    chatViewHolder.btnChatTextAction.setBackgroundResource(R.drawable.grey_button_background);
                    chatViewHolder.btnChatTextAction.setTextColor(fragment.getResources().getColor(R.color.grey_00));
                    // Clearing the listener stops a recycled view from keeping an earlier active
                    // row's pay action.
                    chatViewHolder.btnChatTextAction.setOnClickListener(null);
                }

                // The stored message text contains the placeholder INR XXX.XX, which is swapped
                // for the amount in bold red HTML. An amount of 500 becomes INR 500.00, since
                // amount is an integer and .00 is always appended. With no stored text, a string
                // resource template is filled with the doctor's name and the same amount markup.
                String tempPaymentReqMsg = cursor.getString(cursor.getColumnIndex("data"));
                if (tempPaymentReqMsg != null && !tempPaymentReqMsg.isEmpty()) {
                    tempPaymentReqMsg = tempPaymentReqMsg.replace("INR XXX.XX", "<b><font color=\"#f01e00\"> INR " + String.valueOf(amount) + ".00 </font></b>");
                } else {
                    tempPaymentReqMsg = String.format(appContext.getString(R.string.payment_request_text), doctorName, "<b><font color=\"#f01e00\"> INR " + String.valueOf(amount) + ".00 </font></b>");
                }

                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                // Html.fromHtml turns the inserted bold and font tags into styled text.
                chatViewHolder.txtChatText.setText(Html.fromHtml(tempPaymentReqMsg));
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_SUCCESSFUL:
                chatViewHolder.relPayment.setVisibility(View.VISIBLE);
                chatViewHolder.relUnknownMessage.setVisibility(View.GONE);

                int successAmount = cursor.getInt(cursor.getColumnIndex("amount"));
                // Same placeholder substitution as the payment request, but the fallback template
                // is filled with the patient's name.
                String tempPaymentSuccessMsg = cursor.getString(cursor.getColumnIndex("data"));
                if (tempPaymentSuccessMsg != null && !tempPaymentSuccessMsg.isEmpty()) {
                    tempPaymentSuccessMsg = tempPaymentSuccessMsg.replace("INR XXX.XX", "<b><font color=\"#f01e00\"> INR " + String.valueOf(successAmount) + ".00 </font></b>");
                } else {
                    tempPaymentSuccessMsg = String.format(appContext.getString(R.string.payment_successful_text), patientName, "<b><font color=\"#f01e00\"> INR " + String.valueOf(successAmount) + ".00 </font></b>");
                }

                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                chatViewHolder.txtChatText.setText(Html.fromHtml(tempPaymentSuccessMsg));
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_FAILED:
                chatViewHolder.relPayment.setVisibility(View.VISIBLE);
                chatViewHolder.relUnknownMessage.setVisibility(View.GONE);

                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setText(appContext.getString(R.string.payment_failure_text));
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_PAYMENT_REQUEST_CANCELLED:
                chatViewHolder.relPayment.setVisibility(View.VISIBLE);
                chatViewHolder.relUnknownMessage.setVisibility(View.GONE);

                // Cancellation notices use the same substitution with the refund amount and the
                // doctor's name.
                int refundAmount = cursor.getInt(cursor.getColumnIndex("amount"));
                String tempPaymentRefundRequestMsg = cursor.getString(cursor.getColumnIndex("data"));
                if (tempPaymentRefundRequestMsg != null && !tempPaymentRefundRequestMsg.isEmpty()) {
                    tempPaymentRefundRequestMsg = tempPaymentRefundRequestMsg.replace("INR XXX.XX", "<b><font color=\"#f01e00\"> INR " + String.valueOf(refundAmount) + ".00 </font></b>");
                } else {
                    tempPaymentRefundRequestMsg = String.format(appContext.getString(R.string.payment_cancelled_by_doctor), doctorName, "<b><font color=\"#f01e00\"> INR " + String.valueOf(refundAmount) + ".00 </font></b>");
                }

                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                chatViewHolder.txtChatText.setText(Html.fromHtml(tempPaymentRefundRequestMsg));
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_TEXT:
                // Every optional part of the shared bubble layout is reset first, since this view
                // may last have shown media, an SMS label or an action button.
                chatViewHolder.relReportRelatedContent.setVisibility(View.GONE);
                chatViewHolder.imgChatMedia.setVisibility(View.GONE);
                chatViewHolder.btnChatMediaAddToReport.setVisibility(View.GONE);
                chatViewHolder.relImageRelatedContent.setVisibility(View.GONE);
                chatViewHolder.txtViaSms.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setVisibility(View.VISIBLE);
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);
                // A view recycled from a 801 row keeps its doctor-card click otherwise.
                chatViewHolder.txtChatText.setOnClickListener(null);

                if (fromMe) {
                    chatViewHolder.imgImageSyncStatus.setVisibility(View.VISIBLE);
                    if (msgSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL) {
                        chatViewHolder.imgImageSyncStatus.setImageResource(R.drawable.ic_done_black_trans_40);
                    } else {
                        chatViewHolder.imgImageSyncStatus.setImageResource(R.drawable.ic_clock_black_trans_40);
                    }
                } else {
                    // Only in a GP chat, and only on the first, oldest row when it was received
                    // and its text contains "Welcome again", a button opens the QR scanner screen
                    // to connect.
                    if (isGPChat && cursor.isFirst()) {
                        String data = cursor.getString(cursor.getColumnIndex("data"));
                        if (data != null && data.contains("Welcome again")) {
                            chatViewHolder.btnChatTextAction.setVisibility(View.VISIBLE);
                            chatViewHolder.btnChatTextAction.setText(context.getString(R.string.btn_scan_code_and_connect));
                            chatViewHolder.btnChatTextAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (fragment != null && fragment.getActivity() != null) {
                                        Intent qrScannerActivityIntent = new Intent(fragment.getActivity(), QRScannerActivity.class);
                                        fragment.getActivity().startActivity(qrScannerActivityIntent);
                                    }
                                }
                            });
                        }
                    }

                    chatViewHolder.imgImageSyncStatus.setVisibility(View.GONE);
                }

                chatViewHolder.txtChatText.setText(cursor.getString(cursor.getColumnIndex("data")));
                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_DOCTOR_INFO_GP_CHAT:
                chatViewHolder.relReportRelatedContent.setVisibility(View.GONE);
                chatViewHolder.imgChatMedia.setVisibility(View.GONE);
                chatViewHolder.btnChatMediaAddToReport.setVisibility(View.GONE);
                chatViewHolder.relImageRelatedContent.setVisibility(View.GONE);
                chatViewHolder.txtViaSms.setVisibility(View.GONE);
                chatViewHolder.imgImageSyncStatus.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setVisibility(View.VISIBLE);
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);

                // The chat id is stored on the view so that the click reads the id of the row
                // currently bound, not one captured from an earlier bind.
                String text = cursor.getString(cursor.getColumnIndex("data"));
                chatViewHolder.txtChatText.setText(text);
                chatViewHolder.txtChatText.setTag(R.string.tag_chat_id, chatId);
                chatViewHolder.txtChatText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long chatId = (long) v.getTag(R.string.tag_chat_id);
                        if (fragment != null) {
                            ((ChatActivity) fragment.getActivity()).addFragmentWithBackStack(R.id.chatContainer, GPDoctorFragment.newInstance(chatId));
                        }
                    }
                });
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_SMS:
                chatViewHolder.relReportRelatedContent.setVisibility(View.GONE);
                chatViewHolder.imgChatMedia.setVisibility(View.GONE);
                chatViewHolder.btnChatMediaAddToReport.setVisibility(View.GONE);
                chatViewHolder.relImageRelatedContent.setVisibility(View.GONE);
                // The SMS label is the only difference from a text row, and its wording depends on
                // the direction of the message.
                chatViewHolder.txtViaSms.setVisibility(View.VISIBLE);
                chatViewHolder.imgImageSyncStatus.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setVisibility(View.VISIBLE);
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setOnClickListener(null);

                if (fromMe) {
                    chatViewHolder.txtViaSms.setText(context.getString(R.string.sent_via_sms_text));
                } else {
                    chatViewHolder.txtViaSms.setText(context.getString(R.string.received_via_sms_text));
                }

                chatViewHolder.txtChatText.setText(cursor.getString(cursor.getColumnIndex("data")));
                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                break;

            case MDContract.ChatEntry.MESSAGE_TYPE_MEDIA:
                chatViewHolder.relReportRelatedContent.setVisibility(View.GONE);
                chatViewHolder.imgChatMedia.setVisibility(View.VISIBLE);
                chatViewHolder.btnChatMediaAddToReport.setVisibility(View.GONE);
                chatViewHolder.relImageRelatedContent.setVisibility(View.VISIBLE);
                chatViewHolder.txtViaSms.setVisibility(View.GONE);
                chatViewHolder.txtChatText.setVisibility(View.GONE);
                chatViewHolder.btnChatTextAction.setVisibility(View.GONE);

                if (fromMe) {
                    chatViewHolder.imgImageSyncStatus.setVisibility(View.VISIBLE);
                    if (msgSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_SYNCED_WITH_SERVER_ON_BOTH_CHANNEL) {
                        chatViewHolder.imgImageSyncStatus.setImageResource(R.drawable.ic_done_black_trans_40);
                    } else {
                        chatViewHolder.imgImageSyncStatus.setImageResource(R.drawable.ic_clock_black_trans_40);
                    }
                } else {
                    chatViewHolder.imgImageSyncStatus.setVisibility(View.GONE);
                }

                String imageName = cursor.getString(cursor.getColumnIndex("data"));
                final int thumbImageDownloadState = cursor.getInt(cursor.getColumnIndex("media_thumb_download_state"));
                final int mainImageDownloadState = cursor.getInt(cursor.getColumnIndex("media_main_download_state"));
                final boolean isReport = (cursor.getInt(cursor.getColumnIndex("is_report")) > 0)? true: false;
                final String mediaUUID = cursor.getString(cursor.getColumnIndex("media_uuid"));

                //if thumbnail was not downloaded correctly, download thumbnail
                if (thumbImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED) {
                    if (NetworkUtils.isConnectedToInternet(appContext)) {
                        DBUtils.getInstance().setMediaDownloadState(mediaId, true, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED, null);
                        MediaUtils.getInstance().downloadMediaFromServer(mediaId, imageName, true);
                    }
                }

                chatViewHolder.txtTimeText.setText(DateUtils.formatDateTime(context, actualTimestamp, DateUtils.FORMAT_SHOW_TIME));
                // A downloaded thumbnail is loaded from its local file and scaled to 200 by 200
                // pixels with a centre crop.
                if (thumbImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                    String thumbImageLocalPath = cursor.getString(cursor.getColumnIndex("thumb_media_local_path"));
                    File thumbImageLocalUri = new File(thumbImageLocalPath);
                    picasso.load(thumbImageLocalUri).resize(200, 200).centerCrop().into(chatViewHolder.imgChatMedia);

                } else {
                    // A recycled view would keep the previous row's thumbnail otherwise.
                    picasso.cancelRequest(chatViewHolder.imgChatMedia);
                    chatViewHolder.imgChatMedia.setImageDrawable(null);
                }

                // The click handlers below read the media id from this tag, so they act on the row
                // that is currently bound.
                chatViewHolder.imgChatMedia.setTag(R.string.tag_media_id, mediaId);
                // Sync status 1 means not yet uploaded, and tapping the image asks PubnubManager
                // to upload it. This branch and the status 2 branch break early, which skips the
                // download-state and report sections below. Only status 2 shows the upload ring.
                chatViewHolder.imageUplaodProgress.setVisibility(View.GONE);
                chatViewHolder.txtUplaodingImage.setVisibility(View.GONE);
                if (msgSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_IMAGE_NOT_UPLOADED_YET) {
                    //display upload option
                    chatViewHolder.relImageAction.setVisibility(View.VISIBLE);
                    chatViewHolder.imgChatMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtils.isConnectedToInternet(appContext)) {
                                PubnubManager.getInstance().syncNonSyncedMediaWithServer((long) v.getTag(R.string.tag_media_id));
                            } else {
                                ToastMaker.makeShortToast(R.string.error_message_no_network);
                            }
                        }
                    });
                    break;
                } else if (msgSyncStatus == MDContract.ChatEntry.MESSAGE_SYNC_STATUS_UPLOADING_IMAGE){
                    //display upload progress
                    int uploadPercentage = cursor.getInt(cursor.getColumnIndex("media_upload_percentage"));
                    chatViewHolder.imageUplaodProgress.setVisibility(View.VISIBLE);
                    chatViewHolder.txtUplaodingImage.setVisibility(View.VISIBLE);
                    chatViewHolder.imageUplaodProgress.setProgress(uploadPercentage);
                    break;
                } else {
                    // The main image is downloaded, so the progress and action overlays are hidden
                    // and a tap opens the image.
                    if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                        //set image click action
                        chatViewHolder.relProgress.setVisibility(View.GONE);
                        chatViewHolder.relImageAction.setVisibility(View.GONE);

                        // This image was tapped for download earlier and has now finished, so it
                        // opens automatically once. Resetting the field first stops the next bind
                        // from opening it again. Reports open in the details dialog, and other
                        // images open in ImageActivity with the media id under "message_id".
                        if (mediaId == mediaIdSelectedToView) {
                            mediaIdSelectedToView = 0;
                            if (isReport) {
                                displayReports(mediaId);
                            } else {
                                if (fragment != null) {
                                    Intent imageActivityIntent = new Intent(fragment.getActivity(), ImageActivity.class);
                                    Bundle args = new Bundle();
                                    args.putLong("message_id", mediaId);
                                    imageActivityIntent.putExtras(args);
                                    fragment.getActivity().startActivity(imageActivityIntent);
                                }
                            }
                        }

                        chatViewHolder.imgChatMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isReport) {
                                    displayReports((long) v.getTag(R.string.tag_media_id));
                                } else {
                                    if (fragment != null) {
                                        Intent imageActivityIntent = new Intent(fragment.getActivity(), ImageActivity.class);
                                        Bundle args = new Bundle();
                                        args.putLong("message_id", (long) v.getTag(R.string.tag_media_id));
                                        imageActivityIntent.putExtras(args);
                                        fragment.getActivity().startActivity(imageActivityIntent);
                                    }
                                }
                            }
                        });
                    } else if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED){
                        chatViewHolder.relProgress.setVisibility(View.VISIBLE);
                        chatViewHolder.relImageAction.setVisibility(View.GONE);
                        chatViewHolder.imgChatMedia.setOnClickListener(null);
                    } else if (mainImageDownloadState == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_NOT_STARTED) {
                        chatViewHolder.relProgress.setVisibility(View.GONE);
                        chatViewHolder.relImageAction.setVisibility(View.VISIBLE);
                        chatViewHolder.imgImageAction.setImageResource(R.drawable.ic_file_download_white);
                        chatViewHolder.txtImageAction.setVisibility(View.GONE);
                        chatViewHolder.imgChatMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NetworkUtils.isConnectedToInternet(appContext)) {
                                    mediaIdSelectedToView = (long) v.getTag(R.string.tag_media_id);
                                    DBUtils.getInstance().setMediaDownloadState(mediaIdSelectedToView, false, MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_STARTED, null);
                                    MediaUtils.getInstance().downloadMediaFromServer(mediaIdSelectedToView, mediaUUID, false);
                                } else {
                                    ToastMaker.makeLongToast(R.string.error_message_no_network);
                                }
                            }
                        });
                    }
                }

                // Report media show their name, a type label from the preloaded map, and the
                // report date. Other media instead show an add-to-report button that opens
                // AddMediaToReportActivity with this media id.
                if (isReport) {
                    chatViewHolder.relReportRelatedContent.setVisibility(View.VISIBLE);
                    chatViewHolder.btnChatMediaAddToReport.setVisibility(View.GONE);

                    chatViewHolder.txtReportName.setText(cursor.getString(cursor.getColumnIndex("media_name")));

                    long reportType = cursor.getLong(cursor.getColumnIndex("report_type"));
                    chatViewHolder.txtReportType.setText(reportTypesHashmap.get(reportType));

                    String dateInString = simpleDateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("report_date"))));
                    chatViewHolder.txtReportDate.setText(dateInString);
                } else {
                    chatViewHolder.btnChatMediaAddToReport.setVisibility(View.VISIBLE);
                    chatViewHolder.btnChatMediaAddToReport.setTag(mediaId);
                    chatViewHolder.btnChatMediaAddToReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The media id is read from the button's tag, set during bind, so the
                            // click acts on the row currently bound to this view.
                            long mediaId = (long) v.getTag();
                            Intent addMediaToReportActivity = new Intent(fragment.getActivity(), AddMediaToReportActivity.class);
                            addMediaToReportActivity.putExtra("add_report_media_uploaded", true);
                            addMediaToReportActivity.putExtra("add_report_media_id", mediaId);
                            fragment.getActivity().startActivity(addMediaToReportActivity);
                        }
                    });
                }

                break;

            // A message type this version does not know shows a prompt. A tap opens the app's
            // store listing through the market scheme. If no app handles that,
            // ActivityNotFoundException is caught and the store's web page is opened instead.
            default:
                chatViewHolder.relPayment.setVisibility(View.GONE);
                chatViewHolder.relUnknownMessage.setVisibility(View.VISIBLE);
                chatViewHolder.relUnknownMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String appPackageName = appContext.getPackageName();
                        try {
                            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

                break;
        }
    }

    /**
     * Builds a MediaModel from the media row with this id and shows it in ReportDetailsDialog.
     * Nothing happens if the fragment is null or the row is missing.
     */
    private void displayReports(long mediaId) {
        if (fragment != null) {
            Cursor cursor = DBUtils.getInstance().getMediaFromMediaId(mediaId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String uuid = cursor.getString(cursor.getColumnIndex("media_uuid"));
                    String mainImageUrl = cursor.getString(cursor.getColumnIndex("main_media_local_path"));
                    String thumbImageUrl = cursor.getString(cursor.getColumnIndex("thumb_media_local_path"));
                    int mediaStatus = cursor.getInt(cursor.getColumnIndex("media_main_download_state"));

                    MediaModel model = new MediaModel();

                    // The main file path is set only when the main image is fully downloaded, so
                    // the dialog can tell whether a local copy exists. The thumbnail path is
                    // always copied.
                    if (mediaStatus == MDContract.MediaEntry.MEDIA_DOWNLOAD_STATE_DOWNLOADED) {
                        model.mediaMainPath = mainImageUrl;
                        model.isMainMediaDownloaded = true;
                    }

                    model.mediaThumbPath = thumbImageUrl;
                    model.mediaUUID = uuid;
                    model.reportName = cursor.getString(cursor.getColumnIndex("media_name"));
                    model.reportDate = cursor.getLong(cursor.getColumnIndex("report_date"));
                    model.reportSize = cursor.getFloat(cursor.getColumnIndex("media_size"));
                    model.mimeType = cursor.getString(cursor.getColumnIndex("media_type"));
                    model.mediaId = mediaId;

                    int reportId = cursor.getInt(cursor.getColumnIndex("report_type"));

                    // Looks up the report type label by matching set_item_key against the row's
                    // report_type.
                    Cursor reportTypeCursor = fragment.getActivity().getContentResolver().query(MDContract.DropdownSetItemEntry.CONTENT_URI,
                            new String[]{
                                    "set_item_key",
                                    "set_item_value"
                            },
                            "set_item_key = ?",
                            new String[]{String.valueOf(reportId)},
                            null);

                    if (reportTypeCursor != null) {
                        if (reportTypeCursor.getCount() > 0) {
                            reportTypeCursor.moveToNext();

                            // Column 1 of this projection is set_item_value, the readable label.
                            // If nothing matches, reportType stays unset.
                            model.reportType = reportTypeCursor.getString(1);
                        }

                        reportTypeCursor.close();
                    }

                    model.reportDescription = cursor.getString(cursor.getColumnIndex("media_description"));
                    ReportDetailsDialog reportDetailsDialog = new ReportDetailsDialog(fragment.getActivity(), model);
                    reportDetailsDialog.show();
                }

                // The media cursor is closed whether or not moveToFirst found a row.
                cursor.close();
            }
        }
    }

    /**
     * Caches child view lookups so binding avoids repeated findViewById calls. Which fields are
     * filled depends on the layout: bubble views only for the incoming and outgoing layouts, and
     * payment and unknown-message sections only for the third. The rest stay null, which holds
     * because getItemViewType sends each message type to a layout that contains the views bindView
     * touches for it.
     */
    public static class ChatViewHolder {
        public final RelativeLayout relLoadMore;
        public final RelativeLayout relDateHeader;
        public final CustomTextView txtDateHeader;
        public final View dottedLine1;
        public final View dottedLine2;
        public CustomTextView txtChatText;
        public CustomButton btnChatTextAction;
        public CustomTextView txtTimeText;
        public ImageView imgChatMedia;
        public CustomButton btnChatMediaAddToReport;
        public RelativeLayout relImageRelatedContent;
        public RelativeLayout relImageAction;
        public ImageView imgImageAction;
        public TextView txtImageAction;
        public RelativeLayout relProgress;
        public RelativeLayout relImageUpload;
        public CircleProgress imageUplaodProgress;
        public CustomTextView txtUplaodingImage;
        public CustomTextView txtViaSms;
        public ImageView imgImageSyncStatus;
        public RelativeLayout relReportRelatedContent;
        public CustomTextView txtReportName;
        public CustomTextView txtReportType;
        public CustomTextView txtReportDate;
        public View tempBottomView;
        public RelativeLayout relPayment;
        public RelativeLayout relUnknownMessage;

        public ChatViewHolder(View view, int viewType) {
            relLoadMore = (RelativeLayout) view.findViewById(R.id.rel_load_more);
            relDateHeader = (RelativeLayout) view.findViewById(R.id.rel_date_header);
            txtDateHeader = (CustomTextView) view.findViewById(R.id.txt_date_header);
            dottedLine1 = view.findViewById(R.id.view_dotted_seperator_1);
            dottedLine2 = view.findViewById(R.id.view_dotted_seperator_2);

            // Both dotted separators are drawn in a software layer rather than through hardware
            // acceleration.
            dottedLine1.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            dottedLine2.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

            txtChatText = (CustomTextView) view.findViewById(R.id.txt_text_content);
            btnChatTextAction = (CustomButton) view.findViewById(R.id.btn_text_content_action);
            txtTimeText = (CustomTextView) view.findViewById(R.id.txt_time);
            // Only the incoming and outgoing layouts contain media, SMS, sync-status and report
            // views.
            if (viewType == DISPLAY_FOR_ME || viewType == DISPLAY_FROM_ME) {
                imgChatMedia = (ImageView) view.findViewById(R.id.img_image_content);
                btnChatMediaAddToReport = (CustomButton) view.findViewById(R.id.btn_add_media_to_report);
                relImageRelatedContent = (RelativeLayout) view.findViewById(R.id.rel_image_related_content);
                relImageAction = (RelativeLayout) view.findViewById(R.id.rel_image_action);
                imgImageAction = (ImageView) view.findViewById(R.id.img_action);
                txtImageAction = (CustomTextView) view.findViewById(R.id.txt_img_action);
                relProgress = (RelativeLayout) view.findViewById(R.id.rlt_progress);
                relImageUpload = (RelativeLayout) view.findViewById(R.id.rel_image_upload);
                imageUplaodProgress = (CircleProgress) view.findViewById(R.id.circle_progress);
                txtUplaodingImage = (CustomTextView) view.findViewById(R.id.txt_uploading_image);
                txtViaSms = (CustomTextView) view.findViewById(R.id.txt_sms_content);
                imgImageSyncStatus = (ImageView) view.findViewById(R.id.img_sync_status);
                relImageRelatedContent = (RelativeLayout) view.findViewById(R.id.rel_image_related_content);
                relReportRelatedContent = (RelativeLayout) view.findViewById(R.id.rel_report_related_content);
                txtReportName = (CustomTextView) view.findViewById(R.id.txt_report_name);
                txtReportType = (CustomTextView) view.findViewById(R.id.txt_report_type);
                txtReportDate = (CustomTextView) view.findViewById(R.id.txt_report_date);
            } else {
                relPayment = (RelativeLayout) view.findViewById(R.id.rel_payment_content);
                relUnknownMessage = (RelativeLayout) view.findViewById(R.id.rel_unknown_msg);
            }

            // Looked up for every layout, since bindView toggles this spacer on every row.
            tempBottomView = view.findViewById(R.id.bottom_last_message_view);
        }
    }
}
