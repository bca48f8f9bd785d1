/*
 * Base class giving the app's screens short helpers for fragment transactions through the support
 * fragment manager.
 */
package com.obrolin.askadoctor.ui.activities;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens: puts fragments into a container of the layout.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * Adds on top of whatever the container already holds; calling it twice stacks two fragments,
     * so callers check for an existing one first.
     */
    public void addFragment(int containerId, Fragment fragment) {
        // commit schedules the transaction, so the fragment is not yet attached when this returns.
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    /**
     * Back first undoes this add before it leaves the activity.
     */
    public void addFragmentWithBackStack(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).addToBackStack(null).commit();
    }

    /**
     * Removes every fragment in the container and does not record a back stack entry.
     */
    public void replaceFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    /**
     * Undoes only transactions added with addToBackStack; with an empty back stack it does
     * nothing.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }
}
