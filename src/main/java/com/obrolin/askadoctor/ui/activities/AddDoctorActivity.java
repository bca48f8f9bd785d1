/*
 * Builds the add-doctor screen: a toolbar with an up button, intro text rendered from an HTML
 * string resource, and a click handler for each option. QR scan and contacts each open their own
 * activity. Search adds AddDocFragment over the content view. The share option builds a plain-text
 * send intent limited to one app package. The up button is routed to onBackPressed, so it behaves
 * exactly like Back.
 */
package com.obrolin.askadoctor.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.AddDocFragment;
import com.obrolin.askadoctor.ui.views.CustomButton;
import com.obrolin.askadoctor.ui.views.CustomTextView;

/**
 * Screen offering ways to add a doctor: scanning a QR code, picking from contacts, sharing an
 * invite over WhatsApp, or searching for the doctor by name.
 */
public class AddDoctorActivity extends AbstractActivity {
    /**
     * Kept so the anonymous click listeners can build intents with the activity as their context.
     */
    Activity mActivityContext;

    CustomTextView txtInviteAllYourDoctorDetailsMessage;
    CustomButton btnScanQRCode;
    CustomButton btnInviteOnWhatsApp;
    CustomButton btnInviteUsingContacts;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_doctor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mActivityContext = this;

        txtInviteAllYourDoctorDetailsMessage = (CustomTextView) findViewById(R.id.txt_invite_all_your_doc_msg);
        btnScanQRCode = (CustomButton) findViewById(R.id.btn_scan_qr_code);
        View viewSeperater1 = findViewById(R.id.view_dotted_seperator_1);
        View viewSeperater2 = findViewById(R.id.view_dotted_seperator_2);
        btnInviteOnWhatsApp = (CustomButton) findViewById(R.id.btn_invite_using_whatsapp);
        btnInviteUsingContacts = (CustomButton) findViewById(R.id.btn_invite_using_contacts);
        // Html.fromHtml turns the markup in the string resource into styled text.
        txtInviteAllYourDoctorDetailsMessage.setText(Html.fromHtml(getString(R.string.txt_connect_with_your_doctors_detail)));
        // Software layer so the dotted separators are drawn
        viewSeperater1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        viewSeperater2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        btnScanQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivityContext, QRScannerActivity.class);
                startActivity(intent);
            }
        });

        // The button is hidden at creation, so the listener below only fires if the button is made
        // visible again.
        btnInviteOnWhatsApp.setVisibility(View.GONE);
        btnInviteOnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteWhatsAppClicked();
            }
        });

        btnInviteUsingContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivityContext, ContactListActivity.class);
                startActivity(intent);
            }
        });

        // The search screen covers this one until Back.
        findViewById(R.id.btn_search_doctors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // android.R.id.content is the root content container, so the fragment covers the
                // whole layout.
                addFragmentWithBackStack(android.R.id.content, new AddDocFragment());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void onInviteWhatsAppClicked() {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        // The store link is substituted into the formatted share string.
        String shareText = getString(R.string.share_invite_to_doctor_text_playstore_link,
                "https://play.google.com/store/apps/details?id=com.obrolin&hl=en");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        sendIntent.setType("text/plain");
        // Setting the package sends the intent to that one app without a chooser. If that app is
        // not installed, startActivity throws ActivityNotFoundException.
        sendIntent.setPackage("com.whatsapp");

        startActivity(sendIntent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) is handled here; any other item goes to super, and its result is
        // returned.
        boolean isOptionSelectionHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                isOptionSelectionHandled = true;
                break;
            default:
                isOptionSelectionHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isOptionSelectionHandled;
    }
}
