package com.obrolin.askadoctor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.obrolin.askadoctor.utils.SharedPrefConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen translucent overlay showing coach-mark layouts one after another; a tap anywhere
 * moves to the next one or closes it. Each screen shows its marks only once: the "shown" flag is
 * kept in the persistent preferences under SharedPrefConstants.COACH_MARKS plus the simple class
 * name of the screen that built it, so it survives logout.
 */
public class CoachMarkDialog extends Dialog {

    private final List<Integer> markLayouts;
    private int currentMark = 0;

    private CoachMarkDialog(Context context, List<Integer> markLayouts) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.markLayouts = markLayouts;
        setCancelable(true);
    }

    private void showMark(int index) {
        currentMark = index;
        View markView = LayoutInflater.from(getContext()).inflate(markLayouts.get(index), null);
        markView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentMark + 1 < markLayouts.size()) {
                    showMark(currentMark + 1);
                } else {
                    dismiss();
                }
            }
        });
        setContentView(markView);
    }

    public static class Builder {

        private final Context context;
        private final String prefKey;
        private final List<Integer> markLayouts = new ArrayList<>();

        private Builder(Context context, String screenName) {
            this.context = context;
            this.prefKey = SharedPrefConstants.COACH_MARKS + screenName;
        }

        public static Builder NewBuilder(Fragment fragment, Context context) {
            return new Builder(context, fragment.getClass().getSimpleName());
        }

        public static Builder NewBuilder(Activity activity) {
            return new Builder(activity, activity.getClass().getSimpleName());
        }

        /**
         * The layout draws the hint itself; the targets are the views it points at.
         */
        public Builder addMark(int layoutRes, View[] targets) {
            markLayouts.add(layoutRes);
            return this;
        }

        public Builder addMark(View target, int layoutRes) {
            return addMark(layoutRes, new View[]{target});
        }

        public boolean isAlreadyShown() {
            return getPreferences().getBoolean(prefKey, false);
        }

        /**
         * Shows the marks unless this screen has shown them before, and records them as shown.
         * Returns null when nothing is shown.
         */
        public CoachMarkDialog show() {
            if (markLayouts.isEmpty() || isAlreadyShown())
                return null;
            CoachMarkDialog coachMarkDialog = new CoachMarkDialog(context, markLayouts);
            coachMarkDialog.showMark(0);
            coachMarkDialog.show();
            getPreferences().edit().putBoolean(prefKey, true).apply();
            return coachMarkDialog;
        }

        private SharedPreferences getPreferences() {
            return context.getSharedPreferences(SharedPrefConstants.PERSISTENT_SHARED_PREFS, Context.MODE_PRIVATE);
        }
    }
}
