// Stand-in for com.budiyev.android.codescanner.CodeScannerView (code-scanner library), which no
// registry serves. Written from QrCaptureActivity's use (a layout view with a click listener). It
// stands in for the camera preview: frames are put in front of it with scan(Bitmap).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The preview area; it shows the last frame put in front of the camera. */
public class CodeScannerView extends FrameLayout {

    private final ImageView preview;
    CodeScanner scanner;

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only an image view is added, unlike the library's view, which holds a live camera
        // preview and a viewfinder frame.
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts a camera frame in front of the scanner. While its preview runs, the CodeScanner bound
     * to this view decodes the frame on its decoder thread and, when a code is found, hands it to
     * the DecodeCallback there and stops the preview. Blocks until the frame is processed; returns
     * true when a code was decoded. The view shows the frame once the main looper runs.
     */
    public boolean scan(Bitmap frame) {
        post(() -> preview.setImageBitmap(frame));
        return scanner != null && scanner.decode(frame);
    }
}
