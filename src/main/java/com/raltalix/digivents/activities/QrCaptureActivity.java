/*
 * Scans a QR code with the camera and returns its text to the caller. onCreate sets up the header,
 * the prompt text and an optional skip button, checks the camera permission and creates the
 * scanner. onResume starts the preview and onPause releases the camera. A decoded code, or the
 * text "SKIP" from the skip button, goes to setResultAndClose, which finishes with RESULT_OK.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.PermissionsUtils;

public class QrCaptureActivity extends DeaActivity {
    private CodeScanner mCodeScanner;
    private TextView tvQrReaderTitle;
    private TextView btnSkip;

    private void setResultAndClose(String qrContents) {
        // The caller's own extras are copied into the result, so it gets back what it sent along
        // with the scanned text under "data".
        Bundle extra = getIntent().getExtras();

        Intent intent = new Intent();
        intent.putExtra("data", qrContents);

        if (extra != null)
            intent.putExtras(extra);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void runQrReader() {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        // The decode callback is moved onto the UI thread before the result is set and the
        // activity finishes.
        mCodeScanner.setDecodeCallback((result) -> {
            runOnUiThread(()->{
                setResultAndClose( result.getText() );
            });
        });
        // Tapping the scanner view restarts the preview.
        scannerView.setOnClickListener(v -> {
            mCodeScanner.startPreview();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_capture);

        ViewGroup headerLayout = findViewById(R.id.actionbar_container);
        if(headerLayout != null) {
            TextAwesome menuBtn = headerLayout.findViewById(R.id.menu_button);
            TextView headerTitle = headerLayout.findViewById(R.id.app_title);
            ImageView headerImg = headerLayout.findViewById(R.id.header_image);

            menuBtn.setVisibility(View.GONE);
            headerImg.setVisibility(View.GONE);

            if (getIntent().hasExtra("APP_TITLE"))
                headerTitle.setText(getIntent().getStringExtra("APP_TITLE"));
        }

        tvQrReaderTitle = findViewById(R.id.tvQrReaderTitle);
        btnSkip = findViewById(R.id.btnSkip);

        // QR_READER_TITLE overrides the default prompt text.
        if(getIntent().hasExtra("QR_READER_TITLE"))
            tvQrReaderTitle.setText(getIntent().getStringExtra("QR_READER_TITLE"));
        else
            tvQrReaderTitle.setText(getString(R.string.frameQrCode));

        // Skip is shown only when ALLOW_SKIP is true; it returns the fixed text "SKIP" as if it
        // had been scanned, so callers must tell it apart from a real code.
        Boolean hasSkipBtn = getIntent().getBooleanExtra("ALLOW_SKIP", false);
        if (hasSkipBtn) {
            btnSkip.setOnClickListener((v) -> {
                setResultAndClose("SKIP");
            });

            btnSkip.setVisibility(View.VISIBLE);
        }

        // The scanner is created whether or not the check passes; a later grant creates it again
        // in onRequestPermissionsResult.
        PermissionsUtils.checkForPermissionsCamera(this);
        runQrReader();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionsUtils.REQUEST_CAMERA: {
                // Checking the permission again, rather than reading grantResults, confirms the
                // camera is now allowed before rebuilding the scanner.
                if (PermissionsUtils.checkForPermissionsCamera(this)) {
                    runQrReader();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mCodeScanner is set in onCreate, which always runs before onResume.
        mCodeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing in onPause frees the camera while the screen is not in the foreground.
        mCodeScanner.releaseResources();
        super.onPause();
    }
}
