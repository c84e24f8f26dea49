// Stand-in for com.budiyev.android.codescanner.CodeScanner (code-scanner library), which no
// registry serves. Written from QrCaptureActivity's calls. No camera: the frames come from
// CodeScannerView.scan(Bitmap), and are decoded with zxing core.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes the frames of its view while the preview runs. As in single-scan mode, the preview stops
 * after a decoded code; startPreview() starts it again, releaseResources() stops it.
 */
public class CodeScanner {

    private volatile DecodeCallback decodeCallback;
    private volatile boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * This stub only sets a flag, unlike the library's startPreview, which opens the camera; here
     * nothing is decoded until a frame comes through CodeScannerView.scan.
     */
    public void startPreview() {
        previewActive = true;
    }

    public void releaseResources() {
        previewActive = false;
    }

    /** Decodes one frame on a decoder thread and waits for it; true when a code was handed on. */
    boolean decode(Bitmap frame) {
        if (!previewActive)
            return false;
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] decoded = new boolean[1];
        Thread decoder = new Thread(() -> {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result;
            try {
                result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints);
            } catch (NotFoundException e) {
                return;
            }
            DecodeCallback callback = decodeCallback;
            if (!previewActive || callback == null)
                return;
            previewActive = false;
            decoded[0] = true;
            callback.onDecoded(result);
        }, "CodeScanner-decoder");
        decoder.start();
        try {
            decoder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return decoded[0];
    }
}
