/*
 * Hosts MobileFragment in the verification container. Unless the launching intent's "type" extra
 * is "login", it also shows a doctor panel with an image decoded from a Base64 string saved in
 * preferences. The verification text view is kept in a static field so other code can reach it
 * through getMobileVerifyText.
 */
package com.obrolin.askadoctor.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.MobileFragment;
import com.obrolin.askadoctor.ui.views.MDTextView;
import com.obrolin.askadoctor.utils.AppPreferences;

import de.hdodenhof.circleimageview.CircleImageView;

public class MobileVerifyActivity extends AbstractActivity {

    static com.obrolin.askadoctor.ui.views.MDTextView mobileVerifyText;
    CircleImageView docImage;
    com.obrolin.askadoctor.ui.views.MDTextView header;
    RelativeLayout docInfoContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);
        docInfoContainer = (RelativeLayout)findViewById(R.id.docInfoContainer);
        header = (com.obrolin.askadoctor.ui.views.MDTextView)findViewById(R.id.header);
        docImage = (CircleImageView)findViewById(R.id.docImage);
        mobileVerifyText = (com.obrolin.askadoctor.ui.views.MDTextView)findViewById(R.id.mobileVerifyText);
        // The launching intent must carry extras with a "type" string, or this line throws.
        if(getIntent().getExtras().getString("type").equals("login"))
            docInfoContainer.setVisibility(View.GONE);
        else{
            docInfoContainer.setVisibility(View.VISIBLE);

            // An empty stored string means no image, so the default image view content stays.
            // Otherwise the Base64 bytes are decoded into a bitmap.
            if(!AppPreferences.getInstance().getMyFirstDoctorFace().equals("")){
            byte[] decodedBytes = Base64.decode(AppPreferences.getInstance().getMyFirstDoctorFace(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            docImage.setImageBitmap(bitmap);
            }

        }
        addFragment(R.id.mobileVerifyContainer,new MobileFragment());
    }

    /**
     * Customized textView that displays number on which OTP message is sent
     *
     * @return reference of {@link com.obrolin.askadoctor.ui.views.MDTextView}
     */
    public static com.obrolin.askadoctor.ui.views.MDTextView getMobileVerifyText() {
        // Returns null until some instance's onCreate has run, and after that returns the view
        // from the most recently created instance.
        return mobileVerifyText;
    }
}
