// Stand-in for com.google.android.gms.appindexing.Action (play-services-appindexing), which no
// registry serves. Written from OggettoListaActivity's calls.
package com.google.android.gms.appindexing;

/** A user action on a Thing, as App Indexing records it. */
public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type;
    private final Thing object;

    private Action(String type, Thing object) {
        this.type = type;
        this.object = object;
    }

    public String getType() { return type; }
    public Thing getObject() { return object; }

    public static class Builder {
        private final String type;
        private Thing object;

        public Builder(String type) { this.type = type; }
        public Builder setObject(Thing object) { this.object = object; return this; }
        /** The status is not kept: nothing reads it. */
        public Builder setActionStatus(String actionStatus) { return this; }
        public Action build() { return new Action(type, object); }
    }
}
