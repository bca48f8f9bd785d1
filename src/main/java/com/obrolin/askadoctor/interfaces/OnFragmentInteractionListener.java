package com.obrolin.askadoctor.interfaces;

import android.net.Uri;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * Called by the fragment; what the Uri means is left to the implementing activity.
     */
    public void onFragmentInteraction(Uri uri);


}
