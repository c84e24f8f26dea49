/*
 * Builds the session list in onCreate and puts a search box above it. dispatchTouchEvent looks at
 * each press before normal dispatch and records which row's calendar icon was under it.
 * onRequestPermissionsResult later sends a synthetic release to that recorded icon. touchedIcon is
 * the only state the two handlers share, so the replay always targets the icon from the most
 * recent press.
 */
package com.raltalix.digivents.activities;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.AgendaListContentAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An agenda module's sessions (findAgenda of extra IdTipoOggetto), or the one session IdAppuntamento,
 * as AgendaListContentAdapter rows (com_raltalix_agenda_row_layout) under the header text titolo, below a
 * search field (etSearch) that filters them.
 * When the calendar permissions asked with request 1 are granted, the tap on the calendar icon that
 * asked for them is replayed, so the add goes on.
 */
public class AgendaActivity extends DeaActivity {

    private ListView list;
    /** The calendar icon under the last touch, if any. */
    private View touchedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
        long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
        long idAppuntamento = getIntent().getLongExtra("IdAppuntamento", 0);
        List<Appuntamento> sessions = new ArrayList<>();
        // A positive module id takes that module's whole agenda. Otherwise every module of every
        // function is scanned and only the session whose id equals idAppuntamento is kept.
        if (idTipoOggetto > 0) {
            sessions.addAll(getApplicationData().findAgenda(idTipoOggetto));
        } else {
            for (Funzione f : getApplicationData().getFunzioni()) {
                for (TipoOggetto to : f.getTipiOggetto()) {
                    for (Appuntamento a : getApplicationData().findAgenda(to.getId())) {
                        // The same session can show up under more than one module, and contains()
                        // stops it being added twice. This relies on Appuntamento's equals.
                        if (a.getId() == idAppuntamento && !sessions.contains(a)) sessions.add(a);
                    }
                }
            }
        }
        AgendaListContentAdapter adapter = new AgendaListContentAdapter(getDigiventsContext(), R.layout.com_raltalix_agenda_row_layout,
                sessions, this, getHandler());
        list = new ListView(this);
        list.setAdapter(adapter);
        EditText search = new EditText(this);
        search.setId(R.id.etSearch);
        search.setHint(android.R.string.search_go);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Each edit hands the full current text to the adapter's filter, so the rows shown
                // always match what is in the box now.
                adapter.getFilter().filter(s);
            }
        });
        ViewGroup frame = findViewById(R.id.content_frame), column = (ViewGroup) frame.getParent();
        frame.addView(list);
        // Inserting at the frame's own index places the search box just above the list. For
        // example, if the frame is child 1, the box goes to 1 and the frame shifts to 2.
        column.addView(search, column.indexOfChild(frame));
    }

    @Override
    public String getHeaderText() {
        return getIntent().getStringExtra("titolo");
    }

    @Override
    public boolean hideHeaderText() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // list is null until onCreate builds it. Only a press (ACTION_DOWN) resets and re-scans,
        // so the recorded icon lasts until the next press.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && list != null) {
            touchedIcon = null;
            Rect r = new Rect();
            for (int i = 0; i < list.getChildCount(); i++) {
                View icon = list.getChildAt(i).findViewById(R.id.ivEventoCalendario);
                // Only rows currently attached to the ListView are checked. If several icons
                // contain the point, the last one in child order wins.
                if (icon != null && icon.getGlobalVisibleRect(r) && r.contains((int) ev.getX(), (int) ev.getY())) touchedIcon = icon;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array counts as a cancelled request and is ignored. Any denied
        // permission also stops the replay.
        if (requestCode != 1 || touchedIcon == null || grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // The event has zero times and coordinates. It is sent only to the recorded icon, not
        // through the window.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        touchedIcon.dispatchTouchEvent(up);
        up.recycle();
    }
}
