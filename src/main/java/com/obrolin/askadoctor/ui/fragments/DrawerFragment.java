/*
 * Builds the home screen's navigation drawer: a header with the user's photo and name, a version
 * label, and a six-entry menu whose taps open screens hosted by HomeActivity. The header is filled
 * from AppPreferences and MDApplication when the view is created, and again whenever the local
 * "reload_drawer" broadcast arrives. That receiver is registered in onViewCreated and removed in
 * onDestroyView. Menu entries are rebuilt on every resume, and the click handler maps list
 * positions to destinations in the same order the list is built. Two public helpers show the
 * edit-profile and terms dialogs, each replacing any copy already showing.
 */
package com.obrolin.askadoctor.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.obrolin.askadoctor.MDApplication;
import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.adapter.DrawerItemAdapter;
import com.obrolin.askadoctor.ui.elements.DrawerItem;
import com.obrolin.askadoctor.ui.views.CustomTextView;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.ImageLoader;
import com.obrolin.askadoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends Fragment {

    private static final String TAG = DrawerFragment.class.getSimpleName();
    /**
     * Assigned in onViewCreated, so it is null until the view exists; the click handler, the
     * dialog helpers and the adapter all go through it.
     */
    private HomeActivity mHomeActivity;
    public ListView drawerItems;
    public DrawerItemAdapter drawerItemAdapter;
    public CircularImageView profileImage;
    public CustomTextView userFirstname;
    public CustomTextView userLastname;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The cast means this fragment can only be hosted by HomeActivity; any other host throws
        // ClassCastException here.
        mHomeActivity = (HomeActivity) getActivity();
        drawerItems = (ListView) view.findViewById(R.id.drawerItems);
        profileImage= (CircularImageView) view.findViewById(R.id.img_circle_profile);
        userFirstname= (CustomTextView) view.findViewById(R.id.txt_first_name);
        userLastname= (CustomTextView) view.findViewById(R.id.txt_last_name);

        // The header is filled from stored values right away, before the receiver is registered,
        // so it does not wait for a broadcast to show the current user.
        showUserDetails();
        // A profile saved elsewhere (EditProfileDialogFragment) announces itself with this local
        // broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadDrawerReceiver, new IntentFilter("reload_drawer"));

        // Version label, tagged with the server environment
        TextView txtAppVersion = (TextView) view.findViewById(R.id.txt_app_version);
        // The suffix is picked by substring checks on the server string: a string containing
        // "test" gets "(Test)", one containing only "chat" gets no suffix, and anything else gets
        // "(Local)".
        txtAppVersion.setText(new StringBuilder().append("V 4.5").append(
                "https://chat.example".contains("test") ? "(Test)" : "https://chat.example".contains("chat") ? "" : "(Local)"
        ).toString());
        // The adapter starts with no items; onResume runs after onViewCreated and fills it through
        // loadListView.
        drawerItemAdapter = new DrawerItemAdapter(mHomeActivity);
        drawerItems.setAdapter(drawerItemAdapter);
        drawerItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mHomeActivity != null) {
                    Utils.hideKeyboard(mHomeActivity);
                }
                    // Positions 0 to 5 must match the order in which loadListView adds its items.
                    // Inserting or reordering an entry there without changing these cases would
                    // open the wrong screen.
                    switch (position) {
                        case 0:
                            mHomeActivity.displayHomeFragment();
                            break;
                        case 1:
                            mHomeActivity.displayFragment(ViewDoctorsFragment.newInstance());
                            break;
                        case 2:
                            mHomeActivity.displayFragment(ViewProfileFragment.newInstance());
                            break;
                        case 3:
                            // This is the same password test that loadListView uses to choose
                            // between the "CHANGE PIN" and "SET PIN" labels. An empty value or the
                            // marker "cancelled" counts as no PIN, so the tap opens PIN creation
                            // instead of PIN change.
                            if (!AppPreferences.getInstance().getPASSWORD().isEmpty() &&
                                    !AppPreferences.getInstance().getPASSWORD().equals("cancelled")) {
                                mHomeActivity.displayFragment(ChangePINFragment.getInstance());
                            } else
                                mHomeActivity.displayFragment(CreatePinNewFragment.getInstance());
                            break;
                        case 4:
                            mHomeActivity.displayFragment(ContactUsFragment.newInstance());
                            break;
                        case 5:
                            // Logout is confirmed first. Only "Yes" shows progress, closes the
                            // drawer and calls MDApplication.logout, while "No" just dismisses the
                            // dialog.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mHomeActivity);
                            alertDialog.setMessage("Are you sure you want to logout?");
                            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mHomeActivity.setProgress(true);
                                    HomeActivity.getmMenuDrawer().closeMenu();
                                    MDApplication.logout(mHomeActivity);
                                }
                            });
                            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            break;
                    }
            }
        });
    }

    /** Shows the user's photo and name in the drawer header. */
    private void showUserDetails() {
        // A bitmap already held in memory wins over the stored URL. If there is neither, the image
        // view is left as the layout set it.
        if (MDApplication.getProfileImage() != null) {
            profileImage.setImageBitmap(MDApplication.getProfileImage());
        } else if (!AppPreferences.getInstance().getProfileUrl().equals("")){
            ImageLoader.getInstance().loadDocProfileImage(AppPreferences.getInstance().getProfileUrl(), profileImage, R.drawable.profile_placeholder);
        }

        // The names are written only once user info has been captured; otherwise the text views
        // keep their layout text.
        if(AppPreferences.getInstance().getIsUserInfoCapture())
        {
            userFirstname.setText(AppPreferences.getInstance().getFirstName());
            userLastname.setText(AppPreferences.getInstance().getLastName());
        }
    }

    private final BroadcastReceiver reloadDrawerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved photo replaces the one held in memory before the header is shown again.
            MDApplication.setProfileImageBitmap();
            showUserDetails();
        }
    };

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onViewCreated. Without it, a later
        // broadcast would call showUserDetails on views that no longer exist.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadDrawerReceiver);
        super.onDestroyView();
    }

    public void showEditProfileFragment() {
        // Uses the platform fragment manager of the activity, not this support fragment's manager,
        // because EditProfileDialogFragment is a platform fragment.
        FragmentTransaction ft = mHomeActivity.getFragmentManager().beginTransaction();
        android.app.Fragment prev = mHomeActivity.getFragmentManager().findFragmentByTag(EditProfileDialogFragment.TAG);
        // Any dialog already shown under the same tag is removed in the same transaction, so at
        // most one edit dialog is on screen.
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back undo this transaction, which dismisses the dialog.
        ft.addToBackStack(null);
        EditProfileDialogFragment editProfileDialogFragment = EditProfileDialogFragment.newInstance("edit");
        // Retaining the instance keeps the same dialog object across configuration changes such as
        // rotation.
        editProfileDialogFragment.setRetainInstance(true);
        editProfileDialogFragment.show(ft, EditProfileDialogFragment.TAG);
    }

    /**
     * Rebuilds all six entries each time it is called, so the PIN label follows the password state
     * at that moment, then hands the list to the adapter.
     */
    public void loadListView() {
        List<DrawerItem> drawerItemList = new ArrayList<>();
        drawerItemList.add(new DrawerItem(false, "HOME", R.drawable.ic_medical_team));
        drawerItemList.add(new DrawerItem(false, "DOCTORS", R.drawable.ic_doctor));
        drawerItemList.add(new DrawerItem(false, "PROFILE", R.drawable.ic_doctor));
        if (!AppPreferences.getInstance().getPASSWORD().isEmpty() &&
                !AppPreferences.getInstance().getPASSWORD().equals("cancelled"))
            drawerItemList.add(new DrawerItem(false, "CHANGE PIN", R.drawable.ic_drawer_pin));
        else
            drawerItemList.add(new DrawerItem(false, "SET PIN", R.drawable.ic_drawer_pin));
        drawerItemList.add(new DrawerItem(false, "CONTACT US", R.drawable.ic_contact));
        drawerItemList.add(new DrawerItem(false, "LOG OUT", R.drawable.ic_logout));
        drawerItemAdapter.resetDataSource(drawerItemList);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading on every resume refreshes the menu after a PIN is set or changed on another
        // screen.
        loadListView();
    }


    /**
     * Follows the same remove-then-show pattern as showEditProfileFragment; the flag is passed
     * unchanged to TndCFragment.newInstance.
     */
    public void showTandCFragment(String flag) {
        FragmentTransaction ft = mHomeActivity.getFragmentManager().beginTransaction();
        android.app.Fragment prev = mHomeActivity.getFragmentManager().findFragmentByTag("TndCFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Shows the terms dialog for this flag, tagged "TndCFragment", the same tag looked up above.
        TndCFragment tndCFragment = TndCFragment.newInstance(flag);
        tndCFragment.show(ft, "TndCFragment");
    }

}
