/*
 * Collects image URLs from one module's objects, hands them to ImageViewActivity, and then removes
 * itself from the back stack whether or not anything was found.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import com.raltalix.digivents.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The event's photo gallery (extra ID_TO): the module's IMMAGINE values, each titled by its
 * object's title (Utility.titolo), go to ImageViewActivity as a gallery opened at the first; then it closes.
 */
public class DgvGalleryActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> urls = new ArrayList<>(), titles = new ArrayList<>();
        for (Map<String, Object> obj : getApplicationData().findTipoOggetto(getIntent().getLongExtra("ID_TO", 0)).getOggetti()) {
            for (String key : obj.keySet()) {
                // A field counts as an image when a companion key, the field name plus "@@type",
                // holds IMMAGINE. The URL comes from the field itself.
                if ("IMMAGINE".equals(obj.get(key + "@@type"))) {
                    urls.add(String.valueOf(obj.get(key)));
                    // URLs and titles are added in pairs, so index i of one list matches index i
                    // of the other. An object with two image fields adds its title twice.
                    titles.add(Utility.titolo(obj));
                }
            }
        }
        // When no image is found, no viewer opens and the screen just closes.
        if (!urls.isEmpty()) {
            startActivity(new Intent(this, ImageViewActivity.class).putExtra("image", urls.get(0))
                    .putExtra("urls", urls.toArray(new String[0])).putExtra("titles", titles.toArray(new String[0])));
        }
        finish();
    }
}
