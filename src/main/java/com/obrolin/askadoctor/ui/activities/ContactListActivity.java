package com.obrolin.askadoctor.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.InviteDocFragment;
import com.obrolin.askadoctor.utils.ToastMaker;

/**
 * Hosts InviteDocFragment: the phone contacts, each with an invite button. The fragment reads the
 * contacts, so it is added only once READ_CONTACTS is granted; a refusal closes the screen. A
 * successful invite finishes this screen and brings HomeActivity back.
 */
public class ContactListActivity extends AbstractActivity {

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 302;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the contact list by itself.
        if (getSupportFragmentManager().findFragmentById(R.id.contact_list_container) == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                addFragment(R.id.contact_list_container, new InviteDocFragment());
            } else if (savedInstanceState == null) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addFragment(R.id.contact_list_container, new InviteDocFragment());
            } else {
                ToastMaker.makeLongToast(R.string.error_contacts_permission_denied);
                finish();
            }
        }
    }

    /**
     * The toolbar's up arrow acts as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
