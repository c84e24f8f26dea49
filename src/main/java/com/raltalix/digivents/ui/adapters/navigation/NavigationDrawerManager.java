package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;

/**
 * The side menu: one row per function shown in it (Funzione.isShowInSideMenu), tagged with the
 * Funzione and wired to DeaActivity.getFunzioniClickListener(). The panel is the layout's
 * drawer_panel (rows go in its drawer_list), or one made here.
 */
public class NavigationDrawerManager {

    private final Activity activity;
    private DrawerLayout drawer;
    private View panel;
    private ViewGroup list;

    public NavigationDrawerManager(Activity activity) {
        this.activity = activity;
    }

    public void build(DrawerLayout drawer) {
        this.drawer = drawer;
        panel = drawer.findViewById(R.id.drawer_panel);
        if (panel == null) {
            ScrollView scroll = new ScrollView(activity);
            scroll.setId(R.id.drawer_panel);
            scroll.setBackgroundColor(Color.WHITE);
            LinearLayout rows = new LinearLayout(activity);
            rows.setId(R.id.drawer_list);
            rows.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(rows);
            drawer.addView(scroll, new DrawerLayout.LayoutParams(
                    Math.round(280 * Utility.getDensity(activity)), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            panel = scroll;
        }
        View rows = panel.findViewById(R.id.drawer_list);
        list = rows instanceof ViewGroup ? (ViewGroup) rows : (ViewGroup) panel;
        refresh();
    }

    /** Rebuilds the rows; a row's tv_badge shows when one of its modules is to be badged. */
    public void refresh() {
        if (list == null) return;
        list.removeAllViews();
        Digivents app = (Digivents) activity.getApplicationContext();
        String badged = app.getPrefHelper().moduleToBadge();
        View.OnClickListener click = activity instanceof DeaActivity ? ((DeaActivity) activity).getFunzioniClickListener() : null;
        for (Funzione fzn : app.getApplicationData().getFunzioni()) {
            if (!fzn.isShowInSideMenu()) continue;
            View row = LayoutInflater.from(activity).inflate(R.layout.com_raltalix_drawer_row, list, false);
            ((TextView) row.findViewById(R.id.tv_drawer_row)).setText(fzn.getNome());
            boolean badge = false;
            for (TipoOggetto to : fzn.getTipiOggetto()) {
                badge |= !badged.isEmpty() && badged.contains(String.valueOf(to.getId()));
            }
            row.findViewById(R.id.tv_badge).setVisibility(badge ? View.VISIBLE : View.GONE);
            row.setTag(fzn);
            row.setOnClickListener(v -> {
                if (drawer != null) drawer.closeDrawer(panel);
                if (click != null) click.onClick(v);
            });
            list.addView(row);
        }
    }

    /** Opens the side menu; does nothing when the screen has no drawer. */
    public void show() {
        if (drawer != null && panel != null) drawer.openDrawer(panel);
    }
}
