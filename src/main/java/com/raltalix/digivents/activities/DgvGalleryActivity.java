package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The event's photo gallery (extra ID_TO): the module's IMMAGINE values, each titled by its
 * object's @@titolo value, go to ImageViewActivity as a gallery opened at the first; then it closes.
 */
public class DgvGalleryActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> urls = new ArrayList<>(), titles = new ArrayList<>();
        for (Map<String, Object> obj : getApplicationData().findTipoOggetto(getIntent().getLongExtra("ID_TO", 0)).getOggetti()) {
            String titolo = "";
            for (String key : obj.keySet()) {
                if (!key.contains("@@") && Boolean.TRUE.equals(obj.get(key + "@@titolo"))) titolo = String.valueOf(obj.get(key));
            }
            for (String key : obj.keySet()) {
                if ("IMMAGINE".equals(obj.get(key + "@@type"))) {
                    urls.add(String.valueOf(obj.get(key)));
                    titles.add(titolo);
                }
            }
        }
        if (!urls.isEmpty()) {
            startActivity(new Intent(this, ImageViewActivity.class).putExtra("image", urls.get(0))
                    .putExtra("urls", urls.toArray(new String[0])).putExtra("titles", titles.toArray(new String[0])));
        }
        finish();
    }
}
