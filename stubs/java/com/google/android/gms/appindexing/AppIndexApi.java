// Stand-in for com.google.android.gms.appindexing.AppIndexApi (play-services-appindexing), which no
// registry serves. Written from OggettoListaActivity's calls on AppIndex.AppIndexApi. It keeps the
// actions started and not yet ended on this device instead of sending them to Google's index.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the view actions of the screens between their start and end. */
public final class AppIndexApi {
    private final List<Action> started = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns nothing and ignores the client, unlike the public AppIndexApi, whose start and end
     * return a PendingResult of Status through the client.
     */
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
