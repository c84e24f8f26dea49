/*
 * Fills the home_buttons container with one row per home function, and rebuilds it whenever
 * updateUI is called. All the buttons share a single click listener. The JWT refresh on every
 * onStart is separate from building the buttons.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.ui.adapters.navigation.NavigationDrawerManager;

/**
 * The event's home screen: a button per home function (findFunzioniHome), made as the side
 * menu's rows are (NavigationDrawerManager.functionView) and opened by getFunzioniClickListener().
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
        // Runs every time the screen becomes visible, not only on first creation.
        refreshJwtToken();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Rebuilds the buttons so the set of home functions stays current after data changes.
        buildButtons();
    }

    private void buildButtons() {
        ViewGroup list = findViewById(R.id.home_buttons);
        // Clearing first stops each rebuild from adding a second copy of the buttons.
        list.removeAllViews();
        View.OnClickListener click = getFunzioniClickListener();
        for (Funzione fzn : getApplicationData().findFunzioniHome()) {
            list.addView(NavigationDrawerManager.functionView(this, fzn, R.layout.com_raltalix_home_button, R.id.tv_home_button, list, click));
        }
    }
}
