/*
 * HomeActivity runs the home screen: it sets up a side drawer and toolbar, starts Pubnub, clears
 * notifications, places HomeFragment in rlt_container and may open ChatActivity at once, from a
 * notification or from a one-time rule about the user's first doctor. Drawer screens go through
 * displayFragment, which keeps the back stack at most one entry deep. A back stack listener
 * restores the home title and reloads live chats when the stack empties. Version checks are split:
 * init builds the two upgrade dialogs and onResume decides between the forced one and an app info
 * request. The toolbar and drawer sit in static fields, so the static getters return those of the
 * most recently created instance.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.data.MDContract;
import com.obrolin.askadoctor.interfaces.OnFragmentInteractionListener;
import com.obrolin.askadoctor.pubnub.PubnubManager;
import com.obrolin.askadoctor.ui.fragments.CoachMarkDialog;
import com.obrolin.askadoctor.ui.fragments.DrawerFragment;
import com.obrolin.askadoctor.ui.fragments.HomeFragment;
import com.obrolin.askadoctor.ui.fragments.PopupFragment;
import com.obrolin.askadoctor.utils.ActivityUtils;
import com.obrolin.askadoctor.utils.AppPreferences;
import com.obrolin.askadoctor.utils.AppVersionUtils;
import com.obrolin.askadoctor.utils.DBUtils;
import com.obrolin.askadoctor.utils.NotificationUtils;
import com.obrolin.askadoctor.utils.TimeUtils;

import net.simonvt.menudrawer.MenuDrawer;

public class HomeActivity extends AbstractActivity implements OnFragmentInteractionListener {

   private static final String TAG = HomeActivity.class.getSimpleName();
   /**
    * One day (24 × 60 × 60 × 1000 ms); showUpdateAvailableDialog shows the optional update prompt
    * at most once in this span.
    */
   private static final long TIME_DIFFERENCE_FOR_UPDATE_AVAILABLE_DIALOG_IN_MILLIS = 86400000L;

   /**
    * Static, and reassigned by every new instance in init and onCreate; getToolbar,
    * setToolbarTitle and getmMenuDrawer read them without an instance.
    */
   static Toolbar toolbar;
   static MenuDrawer mMenuDrawer;
   Activity mActivityContext;

   /**
    * Replaced by resetDrawerFragment, whose old instance is found and removed by its class-name
    * tag before a new one is created.
    */
   public DrawerFragment drawerFragment;
   private FragmentManager fragmentManager;
   private HomeFragment homeFragment;
   private AlertDialog forceUpgradeAlertDialog;
   private AlertDialog updateAvailableDialog;

   private RelativeLayout rltContainer;
   private RelativeLayout rltProgress;
   private TextView txtTitle;

   // This variable is used to decide if Home Screen Title should be updated in onBackStackChanged() or not.
   private boolean updateHomeTitle;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mActivityContext = this;
      // Must come before init, because init calls mMenuDrawer.closeMenu(); on first creation the
      // static field would still be null.
      mMenuDrawer = ActivityUtils.setupDrawer(this, R.layout.activity_home);

      init();

      PubnubManager.getInstance().startPubnub(getApplicationContext());
      NotificationUtils.getInstance().dismissNotifications();

      // Runs after init because init is what assigns the toolbar field passed here.
      ActivityUtils.setupToolbar(toolbar, mMenuDrawer);

      updateHomeTitle = true;
      fragmentManager = getSupportFragmentManager();
      // A home fragment already restored under its tag is used; a new one is added only when none
      // is registered, so the container does not get a second copy.
      homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.class.getSimpleName());
      if (homeFragment == null) {
         homeFragment = HomeFragment.newInstance();
         fragmentManager.beginTransaction().replace(R.id.rlt_container, homeFragment, HomeFragment.class.getSimpleName()).commit();
      }

      // Fires after each back stack change, but acts only once the stack is empty. When
      // displayFragment swaps one drawer screen for another, it pops the old one and clears
      // updateHomeTitle. That pop empties the stack, so this listener skips the home title and
      // reload, then sets the flag back to true before the new screen's add raises the count to 1
      // again.
      fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
         @Override
         public void onBackStackChanged() {
            if (fragmentManager.getBackStackEntryCount() == 0) {
               if (homeFragment != null) {
                  if (updateHomeTitle) {
                     homeFragment.startLiveChatsLoader();
                     txtTitle.setText(R.string.title_home_screen);
                  }
               }
               updateHomeTitle = true;
            }
         }
      });

      // A notification launch forwards its nested bundle unchanged to ChatActivity; HomeFragment
      // is still added underneath, so Back from the chat lands on home.
      boolean isFromNotification = getIntent().getBooleanExtra("intent_from_notification", false);
      if (isFromNotification) {
         Intent intent = new Intent(this, ChatActivity.class);
         Bundle bundle = getIntent().getBundleExtra("bundle_from_notification");
         Log.i(TAG, "NAME : " + bundle.getString("Name"));
         intent.putExtras(bundle);
         startActivity(intent);
      }


      // The preference is set before either branch is tried, so this block runs on at most one
      // creation, whether or not a chat actually opens.
      if (!AppPreferences.getInstance().isFirstTimeChatWindowDirectOpened()) {
         AppPreferences.getInstance().setFirstTimeDirectChatOpened();
         // First branch: the referring doctor's info has been fetched and the user has not yet
         // interacted with that device id, so that doctor's chat is opened directly.
         if (AppPreferences.getInstance().isReferrerDocInfoFetched() && !(DBUtils.getInstance().hasIntercatedWithDeviceId(AppPreferences.getInstance().getMyFirstDoctorDeviceId()))) {
            ContentResolver contentResolver = mActivityContext.getContentResolver();
            if (contentResolver != null) {
               String whereMyDoctor = "device_id=?";
               String[] selectionArgs = new String[] {AppPreferences.getInstance().getMyFirstDoctorDeviceId()};

               // Only the first row matching device_id is used; its columns are copied into the
               // extras keys that ChatActivity is started with.
               Cursor userCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI, null, whereMyDoctor, selectionArgs, null);
               if (userCursor != null) {
                  if (userCursor.moveToNext()) {
                     Intent intent = new Intent(mActivityContext, ChatActivity.class);
                     Bundle bundle = new Bundle();
                     bundle.putString("Device_id", userCursor.getString(userCursor.getColumnIndex("device_id")));
                     bundle.putString("PublicChannel", userCursor.getString(userCursor.getColumnIndex("public_channel")));
                     bundle.putString("OneToOneChannel", userCursor.getString(userCursor.getColumnIndex("one_to_one_channel")));
                     bundle.putString("ProfileImagePath", userCursor.getString(userCursor.getColumnIndex("image_server_url")));
                     bundle.putString("ProfileImageUrl", userCursor.getString(userCursor.getColumnIndex("image_local_url")));
                     bundle.putInt("ProfileImageDownloadState", userCursor.getInt(userCursor.getColumnIndex("image_state")));
                     bundle.putBoolean("IsGpChatDoctor", (userCursor.getInt(userCursor.getColumnIndex("is_gp_chat")) > 0));
                     bundle.putString("Name", userCursor.getString(userCursor.getColumnIndex("name")));
                     bundle.putString("PhoneNumber", userCursor.getString(userCursor.getColumnIndex("phone_no")));
                     bundle.putBoolean("chatHistoryDownloaded", (userCursor.getInt(userCursor.getColumnIndex("chat_history_loaded")) > 0));
                     intent.putExtras(bundle);
                     startActivity(intent);
                  }
                  // The cursor is closed whether or not a row was found.
                  userCursor.close();
               }
            }
         } else if (AppPreferences.getInstance().getInstallReferrer().equals("organic")) {
            ContentResolver contentResolver = mActivityContext.getContentResolver();
            if (contentResolver != null ) {
               // No selection, so every user row is returned.
               Cursor userCursor = contentResolver.query(MDContract.UserEntry.CONTENT_URI, null, null, null, null);
               if (userCursor != null) {
                  // A chat opens only when the table holds exactly one user and that user is a GP
                  // chat doctor; with two or more users nothing is started.
                  if ((userCursor.getCount() == 1) && userCursor.moveToNext()) {
                     if (userCursor.getInt(userCursor.getColumnIndex("is_gp_chat")) > 0) {
                        Intent intent = new Intent(mActivityContext, ChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("Device_id", userCursor.getString(userCursor.getColumnIndex("device_id")));
                        bundle.putString("PublicChannel", userCursor.getString(userCursor.getColumnIndex("public_channel")));
                        bundle.putString("OneToOneChannel", userCursor.getString(userCursor.getColumnIndex("one_to_one_channel")));
                        bundle.putString("ProfileImagePath", userCursor.getString(userCursor.getColumnIndex("image_server_url")));
                        bundle.putString("ProfileImageUrl", userCursor.getString(userCursor.getColumnIndex("image_local_url")));
                        bundle.putInt("ProfileImageDownloadState", userCursor.getInt(userCursor.getColumnIndex("image_state")));
                        bundle.putBoolean("IsGpChatDoctor", (userCursor.getInt(userCursor.getColumnIndex("is_gp_chat")) > 0));
                        bundle.putString("Name", userCursor.getString(userCursor.getColumnIndex("name")));
                        bundle.putString("PhoneNumber", userCursor.getString(userCursor.getColumnIndex("phone_no")));
                        bundle.putBoolean("chatHistoryDownloaded", (userCursor.getInt(userCursor.getColumnIndex("chat_history_loaded")) > 0));
                        intent.putExtras(bundle);
                        startActivity(intent);
                     }
                  }
                  userCursor.close();
               }
            }
         }
      }
      // Called on every creation; CoachMarkDialog receives no state from here to tell whether it
      // was shown before.
      showCoachmarks();
   }

   /**
    * Looks up the views, closes the drawer, and shows the invitation popup when the launch intent
    * carries a non-empty "dr_name". It then builds both upgrade dialogs.
    */
   public void init() {

      toolbar = (Toolbar) findViewById(R.id.toolbar);

      mMenuDrawer.closeMenu();

      rltContainer = (RelativeLayout) findViewById(R.id.rlt_container);
      rltProgress = (RelativeLayout) findViewById(R.id.rlt_progress);
      txtTitle = (TextView) findViewById(R.id.txt_toolbar_title);

      String drName = this.getIntent().getStringExtra("dr_name");

      if (!TextUtils.isEmpty(drName)) {
         showPopUpFragment(drName);
      }

      // Not cancelable, so Back or an outside tap cannot dismiss it. Exit ends the process with
      // System.exit(0) instead of finishing the activity.
      AlertDialog.Builder forceUpgradeAlertDialogBuilder = new AlertDialog.Builder(mActivityContext).setCancelable(false)
              .setMessage(mActivityContext.getString(R.string.force_upgrade_text))
              .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    try {
                       // If no app handles the market: scheme, ActivityNotFoundException is caught
                       // and the store's web page is opened with the same package id.
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivityContext.getApplicationContext().getPackageName())));
                    } catch(ActivityNotFoundException anfe) {
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivityContext.getApplicationContext().getPackageName())));
                    }
                 }
              })
              .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                 }
              });

      // Also not cancelable; Cancel dismisses it, and the daily throttle in
      // showUpdateAvailableDialog keeps it from returning at once.
      AlertDialog.Builder updateAvailableAlertDialogBuilder = new AlertDialog.Builder(mActivityContext).setCancelable(false)
              .setMessage(mActivityContext.getString(R.string.new_version_available_text))
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    try {
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivityContext.getApplicationContext().getPackageName())));
                    } catch(ActivityNotFoundException anfe) {
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivityContext.getApplicationContext().getPackageName())));
                    }
                 }
              })
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                 }
              });

      forceUpgradeAlertDialog = forceUpgradeAlertDialogBuilder.create();
      updateAvailableDialog = updateAvailableAlertDialogBuilder.create();

      // The optional prompt is offered only when no forced upgrade is needed; the forced dialog is
      // shown from onResume.
      if (!AppVersionUtils.isForceUpgradeRequired(this)) {
         if (AppVersionUtils.isUpdatedVersionAvailable(this)) {
            showUpdateAvailableDialog();
         }
      }
   }

   public void showCoachmarks() {
      // Anchored on the home root view using the coach_mark_home layout.
      CoachMarkDialog.Builder.NewBuilder(this)
              .addMark(findViewById(R.id.rlt_home_root),
                      R.layout.coach_mark_home
              ).show();
   }


   @Override
   protected void onResume() {
      super.onResume();

      // Runs on every resume, including the first one right after onCreate.
      TimeUtils.fetchPubnubTime(this);

      // The forced dialog has priority; app info is requested only when no forced upgrade is
      // pending.
      if (AppVersionUtils.isForceUpgradeRequired(this)) {
            showForceUpgradeDialog();
      } else {
         AppVersionUtils.getUpdatedAppInfo(this);
      }

      if (homeFragment != null) {
         // Reloads live chats on each resume, in addition to the reload done by the back stack
         // listener.
         homeFragment.startLiveChatsLoader();
      }
   }

   /**
    * Toggles the rlt_progress overlay; GONE takes it out of layout rather than just hiding it.
    */
   public void setProgress(boolean progress) {
      if(progress) {
         rltProgress.setVisibility(View.VISIBLE);
      } else {
         rltProgress.setVisibility(View.GONE);
      }
   }

   public static Toolbar getToolbar() {
      return toolbar;
   }

   /**
    * Sets the Toolbar's own title, not the separate txtTitle view that displayFragment and
    * displayHomeFragment update.
    */
   public static void setToolbarTitle(String title) {
      getToolbar().setTitle(title);
   }

   public static MenuDrawer getmMenuDrawer() {
      return mMenuDrawer;
   }

   /**
    * Does nothing if the forced dialog is already up, so repeated resumes don't stack it. Any open
    * optional-update dialog is dismissed first, leaving only the forced one.
    */
   private void showForceUpgradeDialog() {
      if (forceUpgradeAlertDialog != null && !forceUpgradeAlertDialog.isShowing()) {
         if (updateAvailableDialog != null && updateAvailableDialog.isShowing()) {
            updateAvailableDialog.dismiss();
         }
         forceUpgradeAlertDialog.show();
      }
   }

   /**
    * Throttled through persistent_prefs.xml, where a stored 0 means it was never shown. Example:
    * shown at T, checked at T+90,000,000 ms; the gap exceeds 86,400,000, so it shows again. At
    * T+3,600,000 it is skipped. The time is saved only when the dialog is actually shown.
    */
   private void showUpdateAvailableDialog() {
      SharedPreferences sharedPreferences = getSharedPreferences("persistent_prefs.xml", Context.MODE_PRIVATE);
      long lastUpdatedAtMillis = sharedPreferences.getLong("last_update_available_shown_at", 0);
      long currentTimeInMillis = System.currentTimeMillis();
      if (lastUpdatedAtMillis == 0 || (currentTimeInMillis - lastUpdatedAtMillis > TIME_DIFFERENCE_FOR_UPDATE_AVAILABLE_DIALOG_IN_MILLIS)) {
         if (forceUpgradeAlertDialog != null && !forceUpgradeAlertDialog.isShowing()) {
            if (updateAvailableDialog != null && !updateAvailableDialog.isShowing()) {
                updateAvailableDialog.show();
                sharedPreferences.edit().putLong("last_update_available_shown_at", currentTimeInMillis).apply();
            }
         }
      }
   }
   public void showPopUpFragment(String doctorName) {
      // Uses the framework FragmentManager, not the support one held in fragmentManager, so this
      // popup never appears in the back stack count the listener checks.
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      Fragment prev = getFragmentManager().findFragmentByTag("PopupFragment");
      // Any earlier popup is removed in the same transaction, so two never stack.
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);

      // The message is the invitation text, a space, the doctor name, then the usage note with no
      // added separator.
      PopupFragment popupFragment = PopupFragment.newInstance(getString(R.string.you_have_invited_dr_text) + " " + doctorName + getString(R.string.use_chat_for_valid_medical_queries_text));
      popupFragment.show(ft, "PopupFragment");
   }

   @Override
   public void onFragmentInteraction(Uri uri) {

   }


   /**
    * The fragment's simple class name serves both as its tag and as the key for the toolbar title.
    * A fragment already visible under that tag is not added again, but the drawer is still closed.
    */
   public void displayFragment(android.support.v4.app.Fragment fragment) {
      String tag = fragment.getClass().getSimpleName();
      android.support.v4.app.Fragment tempFragment = fragmentManager.findFragmentByTag(tag);
      if(tempFragment == null || !tempFragment.isVisible()) {

         // A count of 1 means another drawer screen is on top of home; popping it keeps the stack
         // one entry deep, so Back always returns to home.
         if (fragmentManager.getBackStackEntryCount() == 1) {
            fragmentManager.popBackStack();
            updateHomeTitle = false;
         }

         // Added rather than replaced, so HomeFragment stays in the container underneath.
         fragmentManager.beginTransaction().add(R.id.rlt_container, fragment, tag).addToBackStack(HomeActivity.class.getSimpleName()).commit();

         // 0: view profile, 1: doctors, 2: contact us, 3: change PIN, 4: set PIN
         int fragmentTitleName = -1;
         switch (tag) {
            case "ViewProfileFragment":
               fragmentTitleName = 0;
               break;
            case "ViewDoctorsFragment":
               fragmentTitleName = 1;
               break;
            case "ContactUsFragment":
               fragmentTitleName = 2;
               break;
            case "ChangePINFragment":
               fragmentTitleName = 3;
               break;
            case "CreatePinNewFragment":
            case "ConfirmPinNewFragment":
               fragmentTitleName = 4;
               break;
         }

         // An unmatched tag leaves fragmentTitleName at -1, no case matches, and the current title
         // stays.
         switch (fragmentTitleName) {
            case 0:
               txtTitle.setText(R.string.title_view_profile);
               break;

            case 1:
               txtTitle.setText(R.string.title_doctors_screen);
               break;

            case 2:
               txtTitle.setText(R.string.title_contact_us);
               break;

            case 3:
               txtTitle.setText(R.string.title_change_pin);
               break;

            case 4:
               txtTitle.setText(R.string.title_set_pin);
               break;
         }
      }
      mMenuDrawer.closeMenu();
   }

   /**
    * Popping the single drawer screen empties the stack. Because updateHomeTitle is still true,
    * the listener then reloads live chats and sets the same title again.
    */
   public void displayHomeFragment() {
      if (fragmentManager.getBackStackEntryCount() == 1) {
         fragmentManager.popBackStack();
      }
      txtTitle.setText(R.string.title_home_screen);
      mMenuDrawer.closeMenu();
   }

   @Override
   public void onBackPressed() {
      // An open drawer consumes Back first.
      if (mMenuDrawer.isMenuVisible()) {
         mMenuDrawer.closeMenu();
      } else {
         // While home is visible with no drawer screen above it, HomeFragment decides whether
         // Back leaves the activity. A false result consumes the press.
         if (homeFragment.isVisible() && fragmentManager.getBackStackEntryCount() == 0) {
            if (homeFragment.isBackOnBackPressed()) {
               super.onBackPressed();
            }
         } else {
            // With a drawer screen on the stack, the default pops it, which triggers the
            // listener's return to home.
            super.onBackPressed();
         }
      }
   }

   /**
    * Removes the previous drawer fragment and puts a new one in R.id.container. The two
    * transactions are committed in that order.
    */
   public void resetDrawerFragment() {

      if (drawerFragment != null) {
         fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag(drawerFragment.getClass().getSimpleName())).commit();
      }
      drawerFragment = new DrawerFragment();
      fragmentManager.beginTransaction().replace(R.id.container, drawerFragment, drawerFragment.getClass().getSimpleName()).commit();
   }
}
