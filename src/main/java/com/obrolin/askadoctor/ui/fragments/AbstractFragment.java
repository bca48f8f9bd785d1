package com.obrolin.askadoctor.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's support fragments.
 */
public abstract class AbstractFragment extends Fragment {
}
