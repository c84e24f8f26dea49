/*
 * Either forwards or lists. With an idList extra, the whole intent goes to OggettoListaActivity
 * and this screen ends before any layout is set; otherwise one inflated row per module of the
 * function is added to the content frame. The header text comes from the titolo extra and is kept
 * visible.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.ui.components.StatsManager;

/**
 * A function's modules (extra IdFunzione), one home-button row each under the header text titolo; a
 * tap opens the module as a one-module function button does. With extra idList it hands idList and
 * titolo on to OggettoListaActivity and closes.
 */
public class TipoOggettoListaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("idList")) {
            // putExtras copies every extra, so titolo and idList arrive unchanged; the return
            // stops the rest of onCreate after finish.
            startActivity(new Intent(this, OggettoListaActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        setContentView(R.layout.com_raltalix_simple);
        long idFunzione = getIntent().getLongExtra("IdFunzione", 0);
        // A missing or non-positive IdFunzione leaves the simple layout empty.
        if (idFunzione <= 0) return;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows follow the order of the function's IdTipiOggetto list as setContenuto linked it,
        // with unknown ids already skipped.
        for (TipoOggetto to : getApplicationData().findFunzione(idFunzione).getTipiOggetto()) {
            View row = getLayoutInflater().inflate(R.layout.com_raltalix_home_button, list, false);
            ((TextView) row.findViewById(R.id.tv_home_button)).setText(to.getNomeTipoOggetto());
            // Each tap builds a Statistica tagged with the function id and FUNZIONE, then passes
            // it with the module and the intent made for that module to avviaActivity.
            row.setOnClickListener(v -> avviaActivity(this, new Statistica(getDigiventsContext(), idFunzione,
                    StatsManager.StatsType.FUNZIONE, 0, StatsManager.StatsType.UNKNOWN), to, createIntentForTO(this, to)));
            list.addView(row);
        }
        ((ViewGroup) findViewById(R.id.content_frame)).addView(list);
    }

    @Override
    public String getHeaderText() {
        return getIntent().getStringExtra("titolo");
    }

    @Override
    public boolean hideHeaderText() {
        return false;
    }
}
