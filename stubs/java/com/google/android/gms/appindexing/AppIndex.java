// Stand-in for com.google.android.gms.appindexing.AppIndex (play-services-appindexing), which no
// registry serves. Written from OggettoListaActivity's calls. API is a real Api of the served
// play-services-base, so GoogleApiClient.Builder.addApi/build/connect/disconnect accept it (the
// client also needs play-services-tasks on the class path); its client needs no Play services.
// Under Robolectric the GoogleApiClient does not reach the connected state, which the app never
// reads. AppIndexApi keeps the actions started and not yet ended on this device instead of
// sending them to Google's index.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class AppIndex {

    private AppIndex() {
    }

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalClient(looper);
                }
            }, new Api.ClientKey<LocalClient>());

    public static final Indexer AppIndexApi = new Indexer();

    /** Records the view actions of the screens between their start and end. */
    public static final class Indexer {
        private final List<Action> started = Collections.synchronizedList(new ArrayList<>());

        public void start(GoogleApiClient client, Action action) {
            started.add(action);
        }

        /** Ends the started action with the same type and object name. */
        public void end(GoogleApiClient client, Action action) {
            synchronized (started) {
                for (Action a : started) {
                    if (a.getType().equals(action.getType()) && sameName(a, action)) {
                        started.remove(a);
                        return;
                    }
                }
            }
        }

        /** The actions started and not yet ended. */
        public List<Action> getStartedActions() {
            synchronized (started) {
                return new ArrayList<>(started);
            }
        }

        private static boolean sameName(Action a, Action b) {
            String n1 = a.getObject() == null ? null : a.getObject().getName();
            String n2 = b.getObject() == null ? null : b.getObject().getName();
            return n1 == null ? n2 == null : n1.equals(n2);
        }
    }

    /**
     * The API's client: local, so it needs no Play services. It reports a successful connection on
     * the client's looper, as GoogleApiClient requires.
     */
    static final class LocalClient implements Api.Client {
        private final Handler handler;
        private volatile boolean connected;

        LocalClient(Looper looper) {
            handler = new Handler(looper);
        }

        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> {
                connected = true;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
            });
        }
        @Override public void disconnect() { connected = false; }
        @Override public void disconnect(String reason) { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
