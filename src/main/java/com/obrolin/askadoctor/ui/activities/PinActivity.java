package com.obrolin.askadoctor.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.CreatePINFragment;

/**
 * Hosts the PIN creation flow in pinContainer: CreatePINFragment, then ConfirmPINFragment, then
 * CongratulationsFragment.
 */
public class PinActivity extends AbstractActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // On re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            addFragment(R.id.pinContainer, new CreatePINFragment());
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
