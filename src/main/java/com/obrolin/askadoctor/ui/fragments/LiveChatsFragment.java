/*
 * Shows user rows whose is_gp_chat column is 0 as a list, newest last_message_at first, plus a
 * separate panel that opens the one row whose is_gp_chat is 1, and starts ChatActivity for the
 * chosen user. The list is fed by a framework CursorLoader on the attached activity's
 * LoaderManager. onActivityCreated calls startLoader, onCreateLoader builds the query, and
 * onLoadFinished groups rows by day into a header map before swapping the cursor into
 * LiveChatsAdapter. Both click handlers copy a row's columns into a ConnectedUser. They then
 * either pack it into ChatActivity extras when AppPreferences.getTndC() is true or pass it to
 * showTandCFragment. onAttach has to run before startLoader, because startLoader does nothing
 * while mActivityContext is null.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.interfaces.OnFragmentInteractionListener;
import com.obrolin.askadoctor.network.network_elements.ConnectedUser;
import com.obrolin.askadoctor.ui.activities.ChatActivity;
import com.obrolin.askadoctor.ui.adapter.LiveChatsAdapter;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.CursorLoaderConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LiveChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach from the host, which has to implement OnFragmentInteractionListener, and
     * cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Null until the first onLoadFinished creates it and attaches it to lstLiveChats.
     */
    private LiveChatsAdapter liveChatsAdapter;
    private ListView lstLiveChats;
    /**
     * Cache for the panel's user: it is filled from the content provider on the first panel click
     * that finds a row and then reused by later clicks.
     */
    private ConnectedUser gpUserDetails;
    private RelativeLayout rltGpChat;
    private View rootView;
    /**
     * Host activity stored in onAttach; it supplies the LoaderManager, the CursorLoader's context
     * and the ContentResolver used by the panel click.
     */
    private Activity mActivityContext;

    public LiveChatsFragment() {
    }

    public static LiveChatsFragment newInstance() {
        return new LiveChatsFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoader();
    }

    /**
     * The loader is registered on the activity's LoaderManager, not the fragment's. The first call
     * creates it with initLoader. If a loader with this id already exists, restartLoader drops its
     * data and queries again, so a fresh cursor still reaches onLoadFinished. Before onAttach has
     * stored the activity, nothing happens.
     */
    public void startLoader() {
        if (mActivityContext != null) {

            if (mActivityContext.getLoaderManager().getLoader(CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER) == null) {
                mActivityContext.getLoaderManager().initLoader(CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER, null, this);
            } else {
                mActivityContext.getLoaderManager().restartLoader(CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER, null, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_live_chats, container, false);
        lstLiveChats = (ListView) rootView.findViewById(R.id.lst_live_chats);
        rltGpChat = (RelativeLayout) rootView.findViewById(R.id.rlt_gp_chat_details);
        rltGpChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query runs only while nothing is cached; once a row has been read, every
                // later click reuses that ConnectedUser without asking the provider again.
                if (gpUserDetails == null) {
                    String selection =
                            "is_gp_chat = ? ";
                    // Binds the ? in the selection to "1", so only the row flagged with is_gp_chat
                    // 1 is returned.
                    String[] selectionArgs = new String[]{String.valueOf(1)};
                    Cursor cursor = mActivityContext.getContentResolver().query(MDContract.UserEntry.CONTENT_URI
                            , null
                            , selection
                            , selectionArgs
                            , null);
                    if (cursor != null) {
                        // Only the first matching row is read. With no match gpUserDetails stays
                        // null and the click ends without opening anything.
                        if (cursor.moveToNext()) {
                            gpUserDetails = new ConnectedUser();
                            gpUserDetails.setIsGpChatDoctor(cursor.getInt(cursor.getColumnIndex("is_gp_chat")) > 0);
                            gpUserDetails.setDevice_id(cursor.getString(cursor.getColumnIndex("device_id")));
                            gpUserDetails.setAge(cursor.getString(cursor.getColumnIndex("age")));
                            gpUserDetails.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                            gpUserDetails.setPublicChannel(cursor.getString(cursor.getColumnIndex("public_channel")));
                            gpUserDetails.setProfileImagePath(cursor.getString(cursor.getColumnIndex("image_server_url")));
                            gpUserDetails.setOneToOneChannel(cursor.getString(cursor.getColumnIndex("one_to_one_channel")));
                            gpUserDetails.setName(cursor.getString(cursor.getColumnIndex("name")));
                            gpUserDetails.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_no")));
                            gpUserDetails.setProfileImageUrl(cursor.getString(cursor.getColumnIndex("image_local_url")));
                            gpUserDetails.setIsChatHistoryDownloaded(cursor.getInt(cursor.getColumnIndex("chat_history_loaded")) > 0 ? true : false);
                        }


                        // The cursor is closed whether or not a row was found, because the user's
                        // fields have already been copied into the ConnectedUser.
                        cursor.close();
                    }
                }
                // These extras use the same keys as the list click below, minus
                // ProfileImageDownloadState.
                if (gpUserDetails != null) {
                    if (AppPreferences.getInstance().getTndC()) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("Device_id", gpUserDetails.getDevice_id());
                        bundle.putString("Age", gpUserDetails.getAge());
                        bundle.putString("Gender", gpUserDetails.getGender());
                        bundle.putString("PublicChannel", gpUserDetails.getPublicChannel());
                        bundle.putString("ProfileImagePath", gpUserDetails.getProfileImagePath());
                        bundle.putString("OneToOneChannel", gpUserDetails.getOneToOneChannel());
                        bundle.putString("Name", gpUserDetails.getName());
                        bundle.putString("PhoneNumber", gpUserDetails.getPhoneNumber());
                        bundle.putBoolean("IsGpChatDoctor", gpUserDetails.isGpChatDoctor());
                        bundle.putString("ProfileImageUrl", gpUserDetails.getProfileImageUrl());
                        bundle.putBoolean("chatHistoryDownloaded", gpUserDetails.isChatHistoryDownloaded());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        showTandCFragment(gpUserDetails);
                    }
                }
            }
        });
        lstLiveChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast to Cursor and its columns are read at that cursor's
                // current row.
                Cursor cursor = (Cursor) liveChatsAdapter.getItem(position);
                ConnectedUser connectedUser = new ConnectedUser();
                // Rows whose is_connected is 0 ignore the click: no activity is started and no
                // dialog is shown.
                if (cursor.getInt(cursor.getColumnIndex("is_connected")) > 0) {
                    connectedUser.setIsGpChatDoctor(cursor.getInt(cursor.getColumnIndex("is_gp_chat")) > 0);
                    connectedUser.setDevice_id(cursor.getString(cursor.getColumnIndex("device_id")));
                    connectedUser.setAge(cursor.getString(cursor.getColumnIndex("age")));
                    connectedUser.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                    connectedUser.setPublicChannel(cursor.getString(cursor.getColumnIndex("public_channel")));
                    connectedUser.setProfileImagePath(cursor.getString(cursor.getColumnIndex("image_server_url")));
                    connectedUser.setOneToOneChannel(cursor.getString(cursor.getColumnIndex("one_to_one_channel")));
                    connectedUser.setName(cursor.getString(cursor.getColumnIndex("name")));
                    connectedUser.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phone_no")));
                    connectedUser.setProfileImageUrl(cursor.getString(cursor.getColumnIndex("image_local_url")));
                    connectedUser.setIsChatHistoryDownloaded(cursor.getInt(cursor.getColumnIndex("chat_history_loaded")) > 0 ? true : false);

                    if (AppPreferences.getInstance().getTndC()) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("Device_id", connectedUser.getDevice_id());
                        bundle.putString("Age", connectedUser.getAge());
                        bundle.putString("Gender", connectedUser.getGender());
                        bundle.putString("PublicChannel", connectedUser.getPublicChannel());
                        bundle.putString("ProfileImagePath", connectedUser.getProfileImagePath());
                        bundle.putString("OneToOneChannel", connectedUser.getOneToOneChannel());
                        bundle.putString("Name", connectedUser.getName());
                        bundle.putString("PhoneNumber", connectedUser.getPhoneNumber());
                        bundle.putBoolean("IsGpChatDoctor", connectedUser.isGpChatDoctor());
                        bundle.putString("ProfileImageUrl", connectedUser.getProfileImageUrl());
                        // Taken straight from the cursor, since the image_state column is not
                        // copied into the ConnectedUser.
                        bundle.putInt("ProfileImageDownloadState",
                                cursor.getInt(cursor.getColumnIndex("image_state"))
                        );
                        bundle.putBoolean("chatHistoryDownloaded", connectedUser.isChatHistoryDownloaded());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        showTandCFragment(connectedUser);
                    }
                }
            }
        });
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast without a check, so the host must be an Activity. The cast runs before the listener
        // test, so a non-Activity context fails here.
        mActivityContext = (Activity) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a host that does not implement the listener fails at once rather than
            // later.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER:
                // Only rows with is_gp_chat 0 appear in the list; the flagged row is reached
                // through the panel. The DESC sort on last_message_at makes the first row met for
                // each day in onLoadFinished that day's latest chat.
                loader = new CursorLoader(mActivityContext
                        , MDContract.UserEntry.CONTENT_URI
                        , null
                        , "is_gp_chat = ?"
                        , new String[]{String.valueOf(0)}
                        , "last_message_at DESC"
                );
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER:
                // The first load makes an empty adapter and then hands the cursor over through the
                // branch below, which builds the date header map, as later loads do.
                if (liveChatsAdapter == null) {
                    liveChatsAdapter = new LiveChatsAdapter(mActivityContext, null, 0);
                    lstLiveChats.setAdapter(liveChatsAdapter);
                    onLoadFinished(loader, data);
                } else {
                    // Maps each dd/MM/yyyy day to the device_id of the first row read for that
                    // day. With the DESC sort, two chats on one day at 18:00 and 09:00 map that
                    // day to the 18:00 row's device_id.
                    HashMap<String, String> dateHeaders = new HashMap<>();
                    // Formats with the default locale and time zone, so day boundaries follow the
                    // device's settings.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    while (data.moveToNext()) {
                        // last_message_at is read as a long and turned into a Date through new
                        // Date(long), so it is treated as epoch milliseconds.
                        String date = sdf.format(new Date(data.getLong(data.getColumnIndex("last_message_at"))));
                        if (!dateHeaders.containsKey(date)) {
                            dateHeaders.put(date, data.getString(data.getColumnIndex("device_id")));
                        }
                    }
                    // The scan leaves the cursor past its last row, so it is moved back to the
                    // first row before the adapter gets it. On an empty cursor moveToFirst returns
                    // false and the header map stays empty.
                    data.moveToFirst();
                    liveChatsAdapter.setDateHeaders(dateHeaders);
                    // swapCursor hands over the new cursor without closing the old one; the loader
                    // closes the cursors it delivers.
                    liveChatsAdapter.swapCursor(data);
                }
                if (lstLiveChats.getAdapter() == null) {
                    lstLiveChats.setAdapter(liveChatsAdapter);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case CursorLoaderConstants.LIVE_CHATS_CURSOR_LOADER:
                // Drops the adapter's reference so the list stops reading a cursor the loader is
                // about to release.
                liveChatsAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Reached from both click handlers when getTndC() is false. The transaction is added to the
     * back stack and removes any fragment already tagged "TndCFragment", so repeated taps leave
     * only the newest dialog for the given user.
     */
    public void showTandCFragment(ConnectedUser connectedUser){
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag("TndCFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        TndCFragment tndCFragment = TndCFragment.newInstance(connectedUser);
        // The dialog is shown through the activity's framework fragment manager, in the
        // transaction that removes a previous one.
        tndCFragment.show(ft, "TndCFragment");
    }
}
