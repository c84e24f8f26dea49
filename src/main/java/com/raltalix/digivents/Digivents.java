/*
 * Acts as the process-wide holder that the rest of the app reaches through
 * getApplicationContext(). onCreate builds the shared application data with the files directory
 * and the default config, and initialises the global image loader before any screen runs. Services
 * are created lazily by reflection and cached by class, and the push provider is created on its
 * first request. Both getters are synchronized, so concurrent callers get a single instance.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.Application;

import com.goapp.pushnotifications.PushProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.DigiventsLiveServer;
import com.raltalix.digivents.domain.models.Funzione;

import java.util.HashMap;
import java.util.Map;

/** The application: holds the app's state, preferences, settings and services. */
public class Digivents extends Application {

    private ApplicationData_V2 applicationData;
    private ConfigConstants configConstants;
    /**
     * Keyed by the requested class and guarded by this object's monitor through the synchronized
     * getService.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final DigiventsLiveServer liveServer = new DigiventsLiveServer();
    private PushProvider pushProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationData = new ApplicationData_V2();
        // Set here because onCreate runs before any activity starts, so screens always find the
        // files directory filled in.
        applicationData.FILES_DIR = getFilesDir().toString();
        configConstants = new ConfigConstants();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // ImageLoader is a singleton that must be initialised once before use. Every image it
        // loads is cached in memory and on disk unless a call asks otherwise.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public ApplicationData_V2 getApplicationData() {
        return applicationData;
    }

    public ConfigConstants getConfigConstants() {
        return configConstants;
    }

    /**
     * Delegates to the process-wide Preferences singleton, so every caller shares one store.
     */
    public Preferences getPrefHelper() {
        return Preferences.instance(this);
    }

    /** One instance per service class, made with its (Digivents) or no-argument constructor. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                // Tries the constructor that takes the app first, and uses the no-argument one
                // only when that constructor is absent. For example, a service declared with
                // (Digivents) gets this app passed in.
                try {
                    service = clazz.getConstructor(Digivents.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    service = clazz.getConstructor().newInstance();
                }
            } catch (Exception e) {
                // Any reflection failure becomes an unchecked IllegalStateException: a missing or
                // inaccessible constructor, or one that throws. Nothing is cached then, so the
                // next call tries again.
                throw new IllegalStateException("Cannot create " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        // The cast is unchecked but holds, since each map entry is an instance created from its
        // own key class.
        return (T) service;
    }

    /** The push backend (stand-in of the maker's library); one per app. */
    public synchronized PushProvider getPushProvider() {
        if (pushProvider == null) pushProvider = new PushProvider(this);
        return pushProvider;
    }

    /** The live-chat connection; one per app, never null. */
    public DigiventsLiveServer getDigiventsLiveServer() {
        return liveServer;
    }

    /** True when the app handles a function tap itself (no statistic, no badge reset); none does. */
    public boolean handleFunzioneClick(Activity activity, Funzione funzione) {
        return false;
    }

    /** The regular font, as a path under {@code file:///android_asset/}. */
    public String getFontRegularName() {
        return "fonts/DejaVuSans.ttf";
    }

    /** The bold font, as a path under {@code file:///android_asset/}. */
    public String getFontBoldName() {
        return "fonts/DejaVuSans-Bold.ttf";
    }

    /** A custom action-bar fill colour; -1 means not set. */
    public int getActionBarCustomFillColor() {
        return -1;
    }

    /** A custom action-bar text colour; -1 means not set. */
    public int getActionBarCustomTextColor() {
        return -1;
    }
}
