package com.obrolin.askadoctor.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.fragments.QRScannerFragment;
import com.obrolin.askadoctor.utils.ToastMaker;

/**
 * Hosts QRScannerFragment, which adds a doctor from the invite QR code on the doctor's card. The
 * scanner needs the camera, so the fragment is added only once CAMERA is granted; a refusal
 * closes the screen.
 */
public class QRScannerActivity extends AbstractActivity {

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        // After a recreation the fragment manager restores the scanner by itself.
        if (getSupportFragmentManager().findFragmentById(R.id.qr_scanner_container) == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                addFragment(R.id.qr_scanner_container, new QRScannerFragment());
            } else if (savedInstanceState == null) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addFragment(R.id.qr_scanner_container, new QRScannerFragment());
            } else {
                ToastMaker.makeLongToast(R.string.error_camera_permission_denied);
                finish();
            }
        }
    }
}
