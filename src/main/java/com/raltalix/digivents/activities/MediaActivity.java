/*
 * Opens the repository browser on the shared simple layout after the base setup; the two constants
 * are the extra keys a caller uses for the title and the folder id.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The repository browser (extras TITOLO, ID_PARENT, _MEDIA_PATH_). */
public class MediaActivity extends DeaActivity {

    /** Extra keys: the title, and the id of the folder to show (0 = root). */
    public static final String TITOLO = "TITOLO";
    public static final String ID_PARENT = "ID_PARENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
