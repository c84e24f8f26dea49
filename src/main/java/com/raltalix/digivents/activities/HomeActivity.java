package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;

/**
 * The event's home screen: a button per home function (findFunzioniHome), tagged with the
 * Funzione and opened by getFunzioniClickListener(). A button's tv_badge shows when one of its
 * modules is to be badged (prefs moduleToBadge).
 */
public class HomeActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_home);
        buildButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshJwtToken();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        buildButtons();
    }

    private void buildButtons() {
        ViewGroup list = (ViewGroup) findViewById(R.id.home_buttons);
        list.removeAllViews();
        String badged = getDigiventsContext().getPrefHelper().moduleToBadge();
        View.OnClickListener click = getFunzioniClickListener();
        for (Funzione fzn : getApplicationData().findFunzioniHome()) {
            View button = getLayoutInflater().inflate(R.layout.com_raltalix_home_button, list, false);
            ((TextView) button.findViewById(R.id.tv_home_button)).setText(fzn.getNome());
            boolean badge = false;
            for (TipoOggetto to : fzn.getTipiOggetto()) {
                badge |= !badged.isEmpty() && badged.contains(String.valueOf(to.getId()));
            }
            button.findViewById(R.id.tv_badge).setVisibility(badge ? View.VISIBLE : View.GONE);
            button.setTag(fzn);
            button.setOnClickListener(click);
            list.addView(button);
        }
    }
}
