/*
 * Shows a list of object rows in one of three modes picked from intent extras: saved bookmarks,
 * every object of one object type sorted by a field flagged in the first row, or objects named in
 * a comma-separated id list. onCreate fills the rows through Utility.buildObjectList, attaches a
 * search filter to the adapter, and in bookmark mode lets a long press mark rows into
 * mBookmarksId. The delete button sends the marked rows to EvtUserBookmarkService and removes them
 * from the adapter. bookmarks() turns stored bookmarks into row maps, and the GoogleApiClient
 * built at the end of onCreate is connected in onStart and disconnected in onStop around an App
 * Indexing view action.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OggettoListaActivity extends DeaActivity {
    /**
     * Container that Utility.buildObjectList fills with the list view.
     */
    private LinearLayout ll;
    /**
     * Assigned only once the list is built; the search, long-press and delete listeners all cast
     * its adapter to TypefacedDynamicAdapter.
     */
    private ListView lv = null;
    /**
     * Created only by bookmarks(), so it exists only in bookmark mode; each long-pressed row adds
     * one {id, tipo} map, and the successful delete callback clears it.
     */
    private List<Map<String, Object>> mBookmarksId;
    /**
     * Stays null when onCreate returns early, which is why onStart and onStop check it before use.
     */
    private GoogleApiClient client;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_oggetto_list);
        ll = findViewById(R.id.llOggettoListaBody);

        if (this.getApplicationData().ID_EVENTO() == 356) {
            this.findViewById(R.id.tv_nota).setVisibility(View.VISIBLE);
        }

        try {
            // idTipoOggetto stays 0 outside object-type mode and is passed as-is to
            // buildObjectList; albero is never set to true here; root is set only in object-type
            // mode and is read by the search-box check further down.
            List<Map<String, Object>> lstToDisplay = null;
            long idTipoOggetto = 0;
            boolean albero = false;
            TipoOggetto root = null;

            // Bookmark mode wins whenever the "bookmarks" extra is any non-null string; a null
            // result means bookmarks() already started another activity, so onCreate returns
            // before building the list or the client.
            if (getIntent().getStringExtra("bookmarks") != null) {
                if ((lstToDisplay = bookmarks()) == null) {
                    return;
                }
            }
            else if ((idTipoOggetto = this.getIntent().getLongExtra("IdTipoOggetto", 0)) > 0) {
                TipoOggetto elDrill;
                root = elDrill = getApplicationData().findTipoOggetto(idTipoOggetto);
                if (elDrill == null) {
                    // An unknown type leaves the body empty and the client unbuilt.
                    return;
                }
                // Defaults used when the list is empty or no field carries an "ordineLista" flag:
                // sort by "Id", ascending.
                String fieldSort = "Id";
                boolean ascOrDesc = true;
                TextView titolo = findViewById(R.id.tvTitoloList);
                titolo.setText(elDrill.getNomeTipoOggetto());
                titolo.setTag("@@titolo");
                // Collections.sort below reorders this same list object in place.
                lstToDisplay = elDrill.getOggetti();
                if (lstToDisplay.size() > 0) {
                    Map<String, Object> firstMap = lstToDisplay.get(0);

                    // The first field flagged as "ordineLista" decides the sort field and direction
                    for (String s : firstMap.keySet()) {
                        // Keys look like "<field>@@ordineLista". For example, "Data@@ordineLista"
                        // = true with "Data@@tipoOrdinamento" = "DESC" gives fieldSort "Data" and
                        // ascOrDesc false. A flag value that is not a Boolean, or a missing
                        // tipoOrdinamento, throws into the outer catch and shows the download
                        // error toast.
                        if (s.contains("ordineLista")
                                && (Boolean) firstMap.get(s)) {
                            fieldSort = s.substring(0, s.indexOf("@@"));
                            ascOrDesc = firstMap
                                    .get(fieldSort + "@@tipoOrdinamento")
                                    .toString().equalsIgnoreCase("ASC");
                            break;
                        }
                    }
                }

                // Copies are needed because the anonymous comparator can only capture effectively
                // final locals.
                String finalFieldSort = fieldSort;
                boolean finalAscOrDesc = ascOrDesc;

                Collections.sort(lstToDisplay, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> stringObjectMap, Map<String, Object> t1) {
                        // For event 111 every pair is ordered by COGNOME, ascending, whatever
                        // field was flagged. This check sits outside the try, so a row without
                        // COGNOME aborts the sort and lands in the outer catch.
                        if(getApplicationData().ID_EVENTO()==111){
                            return stringObjectMap.get("COGNOME").toString().compareTo(t1.get("COGNOME").toString());
                        }
                        try {
                            Object valore1 = stringObjectMap.get(finalFieldSort);
                            Object valore2 = t1.get(finalFieldSort);
                            // Rows with no value go last.
                            if (valore1 == null || valore2 == null) {
                                // Null ordering ignores the sort direction. A null valore1 against
                                // a set valore2 gives 1 - 0 = 1, so the null row moves after it;
                                // two nulls give 0.
                                return (valore1 == null ? 1 : 0) - (valore2 == null ? 1 : 0);
                            }

                            // The branch is chosen from valore1 alone. Numbers go through
                            // BigDecimal of their text, so Integer 10 and Long 9 compare
                            // numerically, whereas the string fallback would put "10" before "9".
                            // A valore2 that is not numeric text throws and the pair counts as
                            // equal.
                            if (valore1 instanceof Number) {
                                BigDecimal bd1 = new BigDecimal(valore1.toString());
                                BigDecimal bd2 = new BigDecimal(valore2.toString());
                                return finalAscOrDesc ? bd1.compareTo(bd2) : bd2.compareTo(bd1);
                            } else if (valore1 instanceof Date) {
                                Date d1 = (Date) valore1;
                                Date d2 = (Date) valore2;
                                return finalAscOrDesc ? d1.compareTo(d2) : d2.compareTo(d1);
                            }
                            // Any other type compares by toString lexically, reversed when the
                            // direction is descending.
                            return finalAscOrDesc ? valore1.toString().compareTo(valore2.toString()) : valore2.toString().compareTo(valore1.toString());
                        } catch (Throwable th) {
                        }
                        // Reached when the lookup or comparison throws, for example on mismatched
                        // types; such pairs count as equal.
                        return 0;
                    }
                });
            } else {
                // In id-list mode "idList" must be present. A non-numeric entry makes
                // Long.parseLong throw and abandons the whole list for the error toast, while
                // numeric ids that match no object are simply skipped.
                String idList = this.getIntent().getStringExtra("idList");
                if (this.getIntent().getStringExtra("titolo") != null) {
                    TextView titolo = findViewById(R.id.tvTitoloList);
                    titolo.setText(this.getIntent().getStringExtra("titolo"));
                    titolo.setTag("@@titolo");
                }
                lstToDisplay = new ArrayList<Map<String, Object>>();
                String[] ids = idList.split(",");
                for (String strIdOggetto : ids) {
                    Map<String, Object> ogg = getApplicationData().findOggetto(
                            Long.parseLong(strIdOggetto));
                    if (ogg != null) {
                        lstToDisplay.add(ogg);
                    }
                }
            }

            // The font is applied to the whole window before the list exists; rows touched later
            // by a long press get it applied again on their own view.
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Utility.setAppFont(rootView, this);
            lv = Utility.buildObjectList(this, ll, lstToDisplay, idTipoOggetto, true, albero);

            // Row marking is offered only in bookmark mode. Returning true consumes the press so
            // no normal click follows.
            if (getIntent().getStringExtra("bookmarks") != null) {
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long idx) {
                        // The row is marked in place: its overlay and a checked-square icon are
                        // shown, its image is hidden, the delete bar appears, and the row map is
                        // kept as the image's tag.
                        ImageView rli = v.findViewById(R.id.ivDinamicRow);
                        View rl = v.findViewById(R.id.rlivDinamicRow);
                        rl.setVisibility(View.VISIBLE);

                        findViewById(R.id.llDelete).setVisibility(View.VISIBLE);

                        rli.setVisibility(View.GONE);

                        rli.setTag(arg0.getItemAtPosition(pos));
                        TextAwesome iv = v.findViewById(R.id.ivFaIcon);
                        iv.setText(R.string.fa_check_square_o);
                        iv.setVisibility(View.VISIBLE);

                        Map<String, Object> elOggetto = (Map<String, Object>) arg0.getItemAtPosition(pos);
                        Object idObject = elOggetto.get("Id");
                        // Rows with no Id, or an Id of "0", are identified by "fabipdf" instead;
                        // repository rows built by bookmarks() carry Id 0L and the entry id there.
                        // Pressing the same row twice adds it twice.
                        if (idObject == null || idObject.toString().equalsIgnoreCase("0")) {
                            idObject = elOggetto.get("fabipdf");
                        }
                        Map<String, Object> recordBM = new HashMap<String, Object>();
                        recordBM.put("id", idObject);
                        recordBM.put("tipo", elOggetto.get("objType"));
                        mBookmarksId.add(recordBM);
                        ViewGroup root = (ViewGroup) v;
                        Utility.setAppFont(root, OggettoListaActivity.this);
                        return true;
                    }
                });
            }

            EditText etSearch = findViewById(R.id.etSearch);
            // With ten rows or fewer the search box is hidden, though its listener below is still
            // attached.
            if (lstToDisplay.size() <= 10) {
                etSearch.setVisibility(View.GONE);
            }

            // Also hidden for object type 6585 of event 386.
            if(getApplicationData().ID_EVENTO()==386 && root!=null && root.getIdTipoOggetto()==6585){
                etSearch.setVisibility(View.GONE);
            }

            etSearch.addTextChangedListener(new TextWatcher() {

                // Each edit reruns the adapter's own Filter on the full text typed so far.
                public void afterTextChanged(Editable s) {
                    ((TypefacedDynamicAdapter) lv.getAdapter())
                            .getFilter().filter(s);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

            });

            // The listener is attached in every mode, but its bar is made visible only by the
            // bookmark long press.
            findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    findViewById(R.id.llDelete).setVisibility(View.GONE);

                    // Builds the request list. An id that does not parse, or parses to 0 or less,
                    // is sent as a Repository bookmark: for example, "doc.pdf" goes as Repository,
                    // while "42" keeps the row's objType. Each row is also dropped from the
                    // adapter right away, before the service answers.
                    List<Map<String, Object>> bookmarks = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> bm : mBookmarksId) {
                        try {
                            Object tipo = bm.get("tipo");
                            Object id = bm.get("id");
                            if (tipo != null && id != null) {
                                // Non-numeric ids are repository entries
                                String type = EvtUserBookmarkType.Repository.toString();
                                try {
                                    if (Long.parseLong(id.toString()) > 0) {
                                        type = tipo.toString();
                                    }
                                } catch (Exception e) {

                                }
                                Map<String, Object> b = new HashMap<String, Object>();
                                b.put("id", id);
                                b.put("tipo", type);
                                bookmarks.add(b);
                                ((TypefacedDynamicAdapter) lv.getAdapter())
                                        .deleteItem(id.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The wait dialog is dismissed in the callback whatever the outcome.
                    final ProgressDialog progressDialog = Utility.showWaitDialog(OggettoListaActivity.this, true);
                    EvtUserBookmarkService.setBookmarks(getDigiventsContext(), bookmarks,
                            false, args -> {
                                progressDialog.dismiss();
                                // On failure mBookmarksId is kept, so the next delete sends those
                                // bookmarks again, although their rows were already removed
                                // locally.
                                if (args.success) {
                                    for (Map<String, Object> bm : mBookmarksId) {
                                        Object id = bm.get("id");
                                        if (id == null) {
                                            continue;
                                        }
                                        ((TypefacedDynamicAdapter) lv.getAdapter())
                                                .deleteItem(id.toString());

                                    }
                                    TypefacedDynamicAdapter adp = ((TypefacedDynamicAdapter) lv.getAdapter());
                                    // Setting the same adapter again makes the ListView rebuild
                                    // its rows, which drops the check marks and overlays left by
                                    // long presses.
                                    lv.setAdapter(adp);
                                    mBookmarksId.clear();
                                }
                            });
                }
            });

        } catch (Exception e) {
            // Any failure while setting up the list ends here with a toast; execution continues
            // and the indexing client is still built.
            e.printStackTrace();
            String msg = getString(R.string.download_error);
            Utility.showToast(this, msg);
        }

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    public List<Map<String, Object>> bookmarks() {
        // For event 679 the bookmark screen is replaced by an HtmlActivity page, and null tells
        // onCreate to stop.
        if (getApplicationData().ID_EVENTO() == 679) {
            Intent scriviFabi = new Intent(this, HtmlActivity.class)
                    .putExtra("url", "http://portal.example/scrivi.aspx")
                    .putExtra("titolo", "Scrivi alla segreteria");
            startActivity(scriviFabi);
            return null;
        }
        // Created before reading so the long-press listener always has a list to add to.
        mBookmarksId = new ArrayList<Map<String, Object>>();
        TextView titolo = this.findViewById(R.id.tvTitoloList);
        titolo.setText(getString(R.string.bookmarks));
        titolo.setTag("@@titolo");
        // Each stored bookmark is converted by its "tipo": Oggetto looks up the object,
        // ViewProfile builds a synthetic user row, and anything else is treated as a repository
        // entry or an id suffix. A missing "tipo" throws and ends onCreate in its catch.
        List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getDigiventsContext(), false);
        List<Map<String, Object>> elems = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> b : bookmarks) {
            if (b.get("tipo").equals(EvtUserBookmarkType.Oggetto.toString())) {
                long id = Long.parseLong("" + b.get("id"));
                Map<String, Object> o = getApplicationData().findOggetto(id);
                if (o != null) {
                    elems.add(o);
                }
            } else if (b.get("tipo").equals(
                    EvtUserBookmarkType.ViewProfile.toString())) {
                long id = Long.parseLong("" + b.get("id"));
                EvtUserMinimal usr = null;
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("Id", id);
                try {
                    // All users are loaded from the database for every profile bookmark and
                    // scanned linearly; any exception is swallowed and that bookmark is left out.
                    List<EvtUserMinimal> iscritti = getDigiventsContext().getService(EvtUserMinimalService.class).loadFromDb();
                    for (EvtUserMinimal iscritto : iscritti) {
                        if (iscritto.getId() == id) {
                            usr = iscritto;
                            break;
                        }
                    }

                    if (usr != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> row = new PositionPreserveMap();
                        // The row uses the same "<field>@@<attribute>" key convention as object
                        // maps, here marking "titolo" as a left-aligned text title shown in
                        // preview; objType lets the delete step send the ViewProfile type back.
                        row.put("titolo", usr.getFullName());
                        row.put("Id", usr.getId());
                        row.put("titolo@@titolo", true);
                        row.put("titolo@@preview", true);
                        row.put("titolo@@allineamento", "L");
                        row.put("titolo@@type", "TESTO");
                        row.put("objType", EvtUserBookmarkType.ViewProfile.toString());
                        // A null picture url throws into the catch below and drops this profile
                        // row.
                        if (!usr.getPictureUrl().isEmpty()) {
                            row.put("immagine", usr.getPictureUrl());
                            row.put("immagine@@type", "IMMAGINE");
                            row.put("immagine@@preview", true);
                        }
                        elems.add(row);
                    }
                } catch (Exception exc) {
                }
            } else {
                String id = "" + b.get("id");
                @SuppressWarnings("unchecked")
                Map<String, Object> row = new PositionPreserveMap();
                // With a repository present the map is added only when an entry matches.
                if (getApplicationData().getRepository() != null) {
                    List<FsEntry> fs = getApplicationData().findFsEntry(id);
                    if (fs != null && fs.size() > 0) {
                        row.put("titolo", fs.get(0).getDescrizione());
                        // Id 0L makes the long press fall back to "fabipdf", and the delete step
                        // sends such rows as Repository because 0 is not positive.
                        row.put("Id", 0L);
                        row.put("titolo@@titolo", true);
                        row.put("titolo@@preview", true);
                        row.put("titolo@@allineamento", "L");
                        row.put("titolo@@type", "TESTO");
                        row.put("fabipdf@@preview", false);
                        row.put("fabipdf@@invisible", true);
                        row.put("fabipdf", id);
                        elems.add(row);
                    }
                } else if (getApplicationData().getOggetti() != null) {
                    // The first object with any value ending in the id is added, and the search
                    // stops there; later bookmarks are still read.
                    search:
                    for (Map<String, Object> map : getApplicationData().getOggetti()) {
                        for (String k : map.keySet()) {
                            // The match is a suffix test on every value's text, so bookmark id "5"
                            // also matches a value of "15". A null value throws and ends onCreate
                            // in its catch.
                            if (map.get(k).toString().endsWith(id)) {
                                elems.add(map);
                                break search;
                            }
                        }
                    }
                }
            }
        }
        return elems;
    }

    /**
     * Back after arriving from login opens HomeActivity instead of closing; this activity is not
     * finished, so it stays on the back stack.
     */
    public void onBackPressed() {

        Bundle toGo = getIntent().getExtras();
        if (toGo != null) {
            if (toGo.getBoolean("fromLogin")) {
                startActivity(new Intent(this, HomeActivity.class));
            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the App Indexing view action for this page.
     */
    public Action getIndexApiAction() {
        // A new action is built on each call, so onStart and onStop each pass their own but
        // equivalent instance.
        Thing object = new Thing.Builder()
                .setName("OggettoLista Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects first so the indexing start call has a client to use.
        if (client != null) {
            client.connect();
            AppIndex.AppIndexApi.start(client, getIndexApiAction());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (client != null) {
            // End mirrors onStart in reverse order: the view is ended while the client is still
            // connected, then the client disconnects.
            AppIndex.AppIndexApi.end(client, getIndexApiAction());
            client.disconnect();
        }
    }
}
