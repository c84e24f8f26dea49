// Stand-in for com.budiyev.android.codescanner.DecodeCallback (code-scanner library), which no
// registry serves. Written from QrCaptureActivity's use (a lambda on the decoded Result).
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Receives each decoded code, on the decoder thread (not the UI thread). */
public interface DecodeCallback {
    void onDecoded(Result result);
}
