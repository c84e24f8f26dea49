package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.TipoOggetto;

/**
 * The side menu: one row per function shown in it (Funzione.isShowInSideMenu), tagged with the
 * Funzione and wired to DeaActivity.getFunzioniClickListener(), then, when BOOKMARKS is set, a
 * bookmarks row opening OggettoListaActivity(bookmarks). The panel is the layout's drawer_panel;
 * rows go in its drawer_list.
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
        list = panel.findViewById(R.id.drawer_list);
        refresh();
    }

    /** Rebuilds the rows. */
    public void refresh() {
        if (list == null) return;
        list.removeAllViews();
        Digivents app = (Digivents) activity.getApplicationContext();
        View.OnClickListener click = activity instanceof DeaActivity ? ((DeaActivity) activity).getFunzioniClickListener() : null;
        View.OnClickListener rowClick = v -> {
            drawer.closeDrawer(panel);
            if (click != null) click.onClick(v);
        };
        for (Funzione fzn : app.getApplicationData().getFunzioni()) {
            if (fzn.isShowInSideMenu()) {
                list.addView(functionView(activity, fzn, R.layout.com_raltalix_drawer_row, R.id.tv_drawer_row, list, rowClick));
            }
        }
        if (app.getConfigConstants().BOOKMARKS) {
            View row = LayoutInflater.from(activity).inflate(R.layout.com_raltalix_drawer_row, list, false);
            ((TextView) row.findViewById(R.id.tv_drawer_row)).setText(R.string.bookmarks);
            row.setOnClickListener(v -> {
                drawer.closeDrawer(panel);
                activity.startActivity(new Intent(activity, OggettoListaActivity.class).putExtra("bookmarks", "S"));
            });
            list.addView(row);
        }
    }

    /**
     * A function's button or row (also the home screen's): the layout with the function's name in
     * nameId, tagged with the Funzione and clicked by click. Its tv_badge shows when one of the
     * function's modules is to be badged (prefs moduleToBadge).
     */
    public static View functionView(Activity activity, Funzione fzn, int layout, int nameId, ViewGroup parent, View.OnClickListener click) {
        String badged = ((Digivents) activity.getApplicationContext()).getPrefHelper().moduleToBadge();
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        ((TextView) view.findViewById(nameId)).setText(fzn.getNome());
        boolean badge = false;
        for (TipoOggetto to : fzn.getTipiOggetto()) {
            badge |= !badged.isEmpty() && badged.contains(String.valueOf(to.getId()));
        }
        view.findViewById(R.id.tv_badge).setVisibility(badge ? View.VISIBLE : View.GONE);
        view.setTag(fzn);
        view.setOnClickListener(click);
        return view;
    }

    /** Opens the side menu; does nothing when the screen has no drawer. */
    public void show() {
        if (drawer != null) drawer.openDrawer(panel);
    }
}
