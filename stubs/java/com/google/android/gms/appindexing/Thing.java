// Stand-in for com.google.android.gms.appindexing.Thing (play-services-appindexing), which no
// registry serves. Written from OggettoListaActivity's calls.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** The indexed content, known by its name (the URL is not kept: nothing reads it). */
public class Thing {

    private final String name;

    private Thing(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public static class Builder {
        private String name;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setUrl(Uri url) { return this; }
        public Thing build() { return new Thing(name); }
    }
}
