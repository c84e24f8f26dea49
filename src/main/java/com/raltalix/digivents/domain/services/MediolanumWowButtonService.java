package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.synchro.AsyncCallback;

import java.io.File;

/** The media of the wow button, kept on the device (its path in Preferences.mediolanumMediaFile). */
public class MediolanumWowButtonService {

    private final Context context;

    public MediolanumWowButtonService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Calls back on the main thread with whether the wow media is on the device. */
    public void checkForMediaDownloadAsync(final AsyncCallback<Boolean> callback) {
        String path = Preferences.instance(context).mediolanumMediaFile();
        final boolean present = !path.isEmpty() && new File(path).exists();
        new Handler(Looper.getMainLooper()).post(() -> callback.done(present));
    }
}
