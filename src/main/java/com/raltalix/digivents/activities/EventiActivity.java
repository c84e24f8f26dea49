/*
 * Loads the event list on a background thread and then fills a plain ListView with the names. A
 * tap builds a one-off map in the shape cambioEvento expects and passes it on.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events of the client ID_CLIENTE (every event when absent), read from the server. A tap
 * switches to the event through cambioEvento, asking its password when it has one.
 */
public class EventiActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
        final ListView list = new ListView(this);
        ((FrameLayout) findViewById(R.id.content_frame)).addView(list);
        // 0 is what getLongExtra returns when ID_CLIENTE is absent, and that is the value sent to
        // readEventi.
        final long idCliente = getIntent().getLongExtra("ID_CLIENTE", 0);
        new Thread(() -> {
            List<Evento> eventi;
            // The server read runs off the UI thread. Any exception is printed and turned into
            // null, so every failure leads to the same download_error alert.
            try {
                eventi = ContentDownloader.readEventi(this, idCliente);
            } catch (Exception e) {
                e.printStackTrace();
                eventi = null;
            }
            final List<Evento> loaded = eventi;
            // The result is handed back through handler before the list is touched. Views are not
            // changed from the download thread.
            handler.post(() -> {
                if (loaded == null) {
                    Utility.showAlert(this, R.string.download_error);
                    return;
                }
                List<String> nomi = new ArrayList<>();
                // Names are added in the same order as loaded, so a tapped position indexes
                // straight back into loaded.
                for (Evento ev : loaded) nomi.add(ev.getNome());
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    Map<String, Object> item = new HashMap<>();
                    item.put("Id Evento", loaded.get(position).getId());
                    // These two keys, "Id Evento" and the "S" flag, are the fields cambioEvento
                    // reads from the map.
                    item.put("Richiedi password se presente", "S");
                    cambioEvento(this, item);
                });
            });
        }).start();
    }
}
