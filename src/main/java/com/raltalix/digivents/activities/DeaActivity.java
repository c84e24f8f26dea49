/*
 * Serves as the common base for every screen of the app. Once a subclass calls
 * setContentView(int), it builds the themed action bar, header image, window background and
 * navigation drawer. It turns menu functions and object types into launch Intents, gating some of
 * them behind login, and drives the QR check-in flow as a chain of activity results. That chain
 * passes state through the preference helper (check-in session id, movement direction, direct-open
 * flag) and through qrCodeReaderTo, which lets the scanner reopen after each outcome. Local
 * broadcast receivers are registered in onCreate and removed in onDestroy. The live-chat listener
 * is registered in onStart and removed in onStop. Every one-argument startActivity call goes
 * through the overridden startActivity, which checks account and password expiry first.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.goapp.pushnotifications.callbacks.AsyncCallback;
import com.goapp.pushnotifications.dto.MessagesCount;
import com.goapp.pushnotifications.dto.PushMessage;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.covid19.GreenPassDetailsActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsLiveServer;
import com.raltalix.digivents.application.services.ExpDigiventsService;
import com.raltalix.digivents.covid19.CovidCertificateManager;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.ListItem;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.CheckInService;
import com.raltalix.digivents.domain.services.MediolanumWowButtonService;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.repositories.chat.UnreadChatRepositoryItem;
import com.raltalix.digivents.repositories.chat.UnreadChatsRepository;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.navigation.NavigationDrawerManager;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.ArrayHelper;
import com.raltalix.digivents.utils.PermissionsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that screens extend instead of AppCompatActivity. Subclasses customise behaviour
 * only through the protected hooks (showShareButton, buildPopupMenu, onActionBarBuildComplete,
 * getHeaderText, hideHeaderText, onNewMessageInternal). Live chat messages arrive through the
 * final onNewMessage.
 */
public abstract class DeaActivity extends AppCompatActivity implements DigiventsLiveServer.NewMessageListener {

    /**
     * Static and shared by all instances: when greater than zero, fillBackground uses this
     * drawable resource for every screen instead of the event background, so setting it once
     * affects each activity created afterwards.
     */
    public static int BACKGROUND_RES_ID = 0;

    /**
     * Intent extra read by showHeaderImage; createIntentForTO copies the object type's
     * isMostraHeader flag into every Intent it returns, so the next screen decides whether to show
     * the header image.
     */
    public static final String PARAM_NAME_MOSTRA_HEADER = "MOSTRA_HEADER";
    /**
     * Read by hideActionBar: only an explicit false value hides the action bar, while a missing
     * extra leaves it visible.
     */
    public static final String PARAM_NAME_MOSTRA_ACTIONBAR = "MOSTRA_ACTION_BNAR";
    /**
     * Read by showBackButton as a String: "S" in any case shows the back button, any other value
     * hides it, and a missing extra shows it.
     */
    public static final String PARAM_BACK_BUTTON_VISIBLE = "BACK_BUTTON_VISIBLE";
    /**
     * Action listened to by showDialogReceiver; a local broadcast with this action and a "subject"
     * extra pops an alert on whichever DeaActivity is alive.
     */
    public static final String ACTION_SHOW_MESSAGE_DIALOG = "com.digivents.SHOW_DIALOG";
    /**
     * Request codes for startActivityForResult. onActivityResult routes the QR and check-in chain
     * on them, so each value must stay distinct from the others and from
     * PermissionsUtils.REQUEST_CAMERA.
     */
    public static final int QRCODE_REQUEST_CODE = 102;
    /**
     * Used by createIntentForTO when a web module URL matches a specific object page pattern; that
     * branch opens the QR scanner directly instead of returning an Intent.
     */
    public static final int QRCODE_REQUEST_CODE_GAM_637 = 104;
    private static final int SESSIONI_REQUEST_CODE = 101;
    private static final int MOVEMENT_TYPE_REQUEST_CODE = 103;
    private static final int GREENPASS_QRCODE_REQUEST_CODE = 105;
    public static final int CONTINUE_WITH_CHECKIN_REQUEST_CODE = 106;

    /**
     * Module that last started the QR reader. It is reused to reopen the scanner after a camera
     * permission grant and after every check-in alert. Reset in onCreate; while null, alerts
     * simply close without reopening the scanner.
     */
    private TipoOggetto qrCodeReaderTo;
    /**
     * Created in setContentView; null until then, which is why updateUI, onStart and
     * updateBadgeCount check it before calling refresh.
     */
    private NavigationDrawerManager mDrawerManager;
    /**
     * Anchor for the unread badge: updateBadgeCount stores the BadgeView in this view's tag so the
     * same badge is reused on every recount.
     */
    private TextAwesome mMenuButton;
    /**
     * Set only by createFbCallbackManager; onActivityResult forwards every result to it first when
     * present.
     */
    private CallbackManager fbCallbackManager;
    private TextToSpeech tts;

    /**
     * Both received receivers call onPushMessageReceived. They are separate instances because each
     * is registered for a different action in onCreate.
     */
    private BroadcastReceiver mChatReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };

    private BroadcastReceiver mMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageReceived(context, intent);
        }
    };

    /**
     * Both opened receivers call onPushMessageOpened, which tells chat from push messages by the
     * intent action.
     */
    private BroadcastReceiver mChatOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageOpened(context, intent);
        }
    };

    private BroadcastReceiver mMessageOpened = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushMessageOpened(context, intent);
        }
    };

    /**
     * Fired by the UPDATE_UI local broadcast; redraws drawer, action bar and header through
     * updateUI without recreating the activity.
     */
    private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    /**
     * Shows the broadcast's "subject" in an alert. On OK the same intent, with all its extras, is
     * retargeted to MessaggioActivity and its action cleared, so the message screen receives the
     * payload as an explicit launch.
     */
    private BroadcastReceiver showDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new AlertDialog.Builder(DeaActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(intent.getStringExtra("subject"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            intent.setClass(DeaActivity.this, MessaggioActivity.class);
                            intent.setAction(null);
                            startActivity(intent);
                        }
                    }).show();
        }
    };

    /**
     * Overwritten on each call to createIntentForToFromFunzione; it holds only the statistic of
     * the most recent function intent built.
     */
    protected Statistica stat = null;
    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so anything posted to it runs on the UI thread.
     */
    protected Handler handler = new Handler();

    /**
     * Builds the shared click listener for function buttons. The Funzione comes from the view tag.
     * The app-level handler gets the first chance, then a special case, intent creation, badge
     * reset, and finally stats and launch through avviaActivity. When no Intent is produced,
     * avviaActivity does nothing, so the only feedback is the toast.
     */
    public View.OnClickListener getFunzioniClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Funzione fzn = (Funzione) v.getTag();

                // When the application handles the function itself, the listener stops here, so no
                // statistic is recorded and the badge is not cleared.
                if(getDigiventsContext().handleFunzioneClick(DeaActivity.this, fzn))
                    return;

                // Position of this function in the full function list, or -1 when its id is
                // absent; only used for the event-specific button below.
                int indexOfFunzione = getIndexOfFunzione(fzn);
                Intent i = null;

                // For event id 453 the fifth function (index 4) opens the media flow of
                // handleMediolanumWowButton instead of an Intent. i stays null, so the later
                // avviaActivity call launches nothing.
                if(getApplicationData().ID_EVENTO() == 453 && indexOfFunzione == 4) { // pulsante con WOW
                    handleMediolanumWowButton();
                }
                else if (fzn.getTipiOggetto().size() != 0) {
                    // A function with one or more object types gets an Intent. With none, a toast
                    // appears except for event ids 222 and 453.
                    i = createIntentForToFromFunzione(fzn);
                }
                else if (getApplicationData().ID_EVENTO() != 222 && getApplicationData().ID_EVENTO() != 453) {
                    Utility.showToast(DeaActivity.this, DeaActivity.this.getString(R.string.no_feature_in_button));
                }

                // Only a single object type is passed on, because avviaActivity uses it for the
                // login check; with several types the list screen is opened without that check.
                TipoOggetto to = null;
                if (fzn.getTipiOggetto() != null && fzn.getTipiOggetto().size() == 1) {
                    to = fzn.getTipiOggetto().get(0);
                }

                // The stored badge ids form one string, and each type id is matched by substring.
                // On the first match, for a function shown in the side menu, the counter is zeroed
                // and the button's badge hidden; the loop then stops.
                String curBadgeIds = getDigiventsContext().getPrefHelper().moduleToBadge();
                for (int j = 0; j < fzn.getTipiOggetto().size(); j++) {
                    if (curBadgeIds.contains(String.valueOf(fzn.getTipiOggetto().get(j).getId())) && fzn.isShowInSideMenu()) {
                        getDigiventsContext().getPrefHelper().moduleToBadgeCount(0);
                        View tvBadge = v.findViewById(R.id.tv_badge);
                        if(tvBadge != null) {
                            tvBadge.setVisibility(View.GONE);
                        }
                        break;
                    }
                }

                // This statistic, with UNKNOWN as origin, is the one recorded by avviaActivity;
                // the stat field set inside createIntentForToFromFunzione is separate.
                Statistica statistica = new Statistica(getDigiventsContext(), fzn.getId(), StatsManager.StatsType.FUNZIONE, 0, StatsManager.StatsType.UNKNOWN);
                avviaActivity(DeaActivity.this, statistica, to, i);
            }
        };
    }

    /**
     * With exactly one object type, returns the agenda screen (when TABBED_AGENDA is on and the
     * base type is "Agenda") or whatever createIntentForTO builds, which may be null. Otherwise it
     * opens the type list filtered by function id. As a side effect it replaces the stat field.
     */
    public Intent createIntentForToFromFunzione(Funzione fzn) {
        Intent i;
        if (fzn.getTipiOggetto().size() == 1) {
            // Stays 0 in the agenda branch, or when the first object has no "Id", the list is
            // empty, or the value is not a Long; the catch absorbs the failed cast or index.
            long objId = 0;
            if (getConfigConstants().TABBED_AGENDA && "Agenda".equalsIgnoreCase(fzn.getTipiOggetto().get(0).getTipoBaseTipoOggetto())) {
                i = new Intent(this, AgendaActivity.class);
                i.putExtra("titolo", getString(R.string.agenda));
                i.putExtra("IdTipoOggetto", fzn.getTipiOggetto().get(0).getIdTipoOggetto());
            } else {
                TipoOggetto to = fzn.getTipiOggetto().get(0);
                i = createIntentForTO(this, to);
                try {
                    objId = (long) to.getOggetti().get(0).get("Id");
                } catch (Exception ex) {
                }
            }
            // One type: the statistic uses the object id. Several types: the else branch uses the
            // function id.
            stat = new Statistica(getDigiventsContext(), objId, StatsManager.StatsType.FUNZIONE, 0, StatsManager.StatsType.HOME);
        } else {
            i = new Intent(this, TipoOggettoListaActivity.class);
            i.putExtra("IdFunzione", fzn.getId());
            stat = new Statistica(getDigiventsContext(), fzn.getId(), StatsManager.StatsType.FUNZIONE, 0, StatsManager.StatsType.HOME);
        }
        return i;
    }

    /**
     * Does nothing at all, not even the statistic, when i is null. The statistic is queued before
     * the login gate, so a redirect to sign-in still counts. When the object type needs login and
     * no full user is loaded, the sign-in screen opens instead, carrying the target class name in
     * "clazz".
     */
    public static void avviaActivity(Activity act, Statistica statistica, TipoOggetto to, Intent i) {
        if (i != null) {
            if (statistica != null) {
                StatsManager.getInstance().addStats(statistica);
            }
            if (to != null) {
                if (to.isRichiedeLogin() || to.isRichiediLogin()) {
                    if (((Digivents) act.getApplicationContext()).getApplicationData().USER_FULL() == null) {

                        try {
                            Intent loginIntent = new Intent(act, SigninActivity.class);
                            // Implicit Intents (such as ACTION_VIEW) have no component; the
                            // resulting exception is caught and the method returns without
                            // launching anything.
                            loginIntent.putExtra("clazz", i.getComponent().getClassName());
                            Bundle extras = i.getExtras();
                            if (extras != null) {
                                Set<String> keySet = extras.keySet();

                                // Only String, Long, Integer and Double extras are copied. For
                                // example, an HtmlActivity intent with a String "url" and a
                                // boolean "HIDE_HTML_TOOLBAR" reaches sign-in with only "url";
                                // booleans and Parcelables are dropped.
                                for (String key : keySet) {
                                    Object obj = extras.get(key);

                                    if (obj instanceof String)
                                        loginIntent.putExtra(key, extras.getString(key));
                                    else if (obj instanceof Long)
                                        loginIntent.putExtra(key, extras.getLong(key));
                                    else if (obj instanceof Integer)
                                        loginIntent.putExtra(key, extras.getInt(key));
                                    else if (obj instanceof Double)
                                        loginIntent.putExtra(key, extras.getDouble(key));
                                }
                            }
                            act.startActivity(loginIntent);
                        } catch (Exception ex) {

                        }
                        return;
                    }
                }
                try {
                    // When act is a DeaActivity this goes through the overridden startActivity, so
                    // expiry and password checks still apply.
                    act.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    act.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps an object type to the Intent that shows it. Checks run in a fixed order: tag first,
     * then base type, then object count and keys. Order changes the outcome: a web module whose
     * object count is not 1, or whose single object has "idList", opens a list because those
     * checks come earlier. A null result means nothing to launch, or that the branch already acted
     * (alert, scanner, session picker, email).
     */
    public static Intent createIntentForTO(final Activity act, final TipoOggetto to) {
        Intent i = null;
        Digivents app = (Digivents) act.getApplicationContext();

        Evento evento = app.getApplicationData().evento();
        // No loaded event means no module can be resolved, so every caller receives null.
        if (evento == null) {
            return null;
        }

        // Beacon check-in matches tag CHECKIN_BEACON, the labels "Check-In" or "Check-In Beacon",
        // or any label holding "beacon" plus "checkin", "check-in" or "check_in". For example
        // "Sala Check_In Beacon" lowercases to a match through the last test.
        if ("CHECKIN_BEACON".equalsIgnoreCase(to.getTag()) || "Check-In".equalsIgnoreCase(to.getLabelTipoOggetto()) || "Check-In Beacon".equalsIgnoreCase(to.getLabelTipoOggetto())
                || (to.getLabelTipoOggetto() != null && to.getLabelTipoOggetto().toLowerCase().contains("checkin") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
                || (to.getLabelTipoOggetto() != null && to.getLabelTipoOggetto().toLowerCase().contains("check-in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))
                || (to.getLabelTipoOggetto() != null && to.getLabelTipoOggetto().toLowerCase().contains("check_in") && to.getLabelTipoOggetto().toLowerCase().contains("beacon"))) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Beacon sessions need an adapter that is present and enabled and a device with
            // Bluetooth LE; otherwise the user gets an alert and null is returned.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || !act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                new AlertDialog.Builder(act)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.beacon_nobluethoot)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return null;
            } else {
                i = new Intent(act, BeaconSessionListActivity.class);
            }
        } else if ("NETWORKING".equalsIgnoreCase(to.getTag())) {

            // Networking outcomes: both features off gives an alert and null; no user gives login;
            // networking on with chat disabled gives an alert whose OK opens the profile.
            // Everything else opens NetworkingActivity. With NETWORKING off, LEAD_RETRIEVAL on and
            // a logged user, the chat test is skipped and NetworkingActivity opens with ONLY_CHAT.
            EvtUser user = app.getApplicationData().USER_FULL();

            if (!app.getConfigConstants().NETWORKING && !app.getConfigConstants().LEAD_RETRIEVAL) {
                Utility.showAlert(act, R.string.networking_not_available);
            } else if ((app.getConfigConstants().NETWORKING || app.getConfigConstants().LEAD_RETRIEVAL) && user == null) {
                // The same login choice appears in every gated branch: LoginActivity only when QR
                // login, social login and new-user creation are all disabled, SigninActivity
                // otherwise. "clazz" names the screen intended after login.
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", NetworkingActivity.class.getName());
            } else if (app.getConfigConstants().NETWORKING && !user.isChat()) {
                // i stays null here, so nothing is launched now; the profile screen opens only
                // from the alert's button, again with NetworkingActivity as "clazz".
                Utility.showAlert(act, R.string.please_enable_chat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(act, ProfileActivity.class);
                        intent.putExtra("clazz", NetworkingActivity.class.getName());
                        act.startActivity(intent);
                    }
                });
            } else {
                i = new Intent(act, NetworkingActivity.class);
            }
            if (i != null) {
                // Added to whatever Intent was built, including the login Intent, so the flag
                // travels through sign-in.
                i.putExtra("ONLY_CHAT", true);
            }
        } else if ("LEAD_RETRIEVAL".equalsIgnoreCase(to.getTag())) {
            // Same shape as the networking branch without the chat check; the flag marks the
            // NetworkingActivity launch for lead retrieval.
            EvtUser user = app.getApplicationData().USER_FULL();

            if (!app.getConfigConstants().LEAD_RETRIEVAL) {
                Utility.showAlert(act, R.string.lead_retrieval_not_available);
            } else if (app.getConfigConstants().LEAD_RETRIEVAL && user == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", NetworkingActivity.class.getName());
            } else {
                i = new Intent(act, NetworkingActivity.class);
            }

            if (i != null) {
                i.putExtra("ONLY_LEAD_RETRIEVAL", true);
            }
        } else if ("USER_PROFILE".equalsIgnoreCase(to.getTag())) {
            if (app.getApplicationData().USER_FULL() == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", ProfileActivity.class.getName());
            } else {
                i = new Intent(act, ProfileActivity.class);
            }

            // HIDE_LOGOUT_BUTTON
            if (app.getApplicationData().ID_EVENTO() == 361) {
                // Only for event id 361; i is never null here because both branches above assign
                // it.
                i.putExtra("HIDE_LOGOUT_BUTTON", true);
            }
        } else if ("SESSION_CALENDAR".equalsIgnoreCase(to.getTag())) {
            // Tag-only modules (calendar, user list, gallery, flash light, messages, user
            // repository) open a fixed screen with no login gate.
            i = new Intent(act, SessionCalendarActivity.class);
            i.putExtra("TITLE", to.getLabelTipoOggetto());
        } else if ("MY_AGENDA".equalsIgnoreCase(to.getTag())) {
            if (app.getApplicationData().USER_FULL() == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", MyAgendaActivity_v2.class.getName());
            } else {
                i = new Intent(act, MyAgendaActivity_v2.class);
            }
        } else if ("USER_QRCODE".equalsIgnoreCase(to.getTag())) {
            if (app.getApplicationData().USER_FULL() == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", MyQrActivity.class.getName());
            } else {
                i = new Intent(act, MyQrActivity.class);
            }
        } else if ("USER_LIST".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, PartecipantsActivity.class);
            i.putExtra("TITLE", to.getLabelTipoOggetto());
        } else if ("PHOTO_GALLERY".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, DgvGalleryActivity.class);
            i.putExtra("ID_TO", to.getIdTipoOggetto());
        } else if ("GROUP_SURVEY".equalsIgnoreCase(to.getTag())) {
            // The survey page is opened in HtmlActivity with its own toolbar hidden; the URL ends
            // with the object type id, so each survey module loads its own page.
            if (app.getApplicationData().USER_FULL() == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", HtmlActivity.class.getName());
            } else {
                i = new Intent(act, HtmlActivity.class);
            }
            i.putExtra("url", "https://surveygroup.events.example/?TipoOggetto=" + to.getIdTipoOggetto());
            i.putExtra("titolo", to.getLabelTipoOggetto() != null ? to.getLabelTipoOggetto() : "");
            i.putExtra("HIDE_HTML_TOOLBAR", true);
        } else if ("HELP_DESK".equalsIgnoreCase(to.getTag())) {
            // Help desk needs "ID EVT USER" on the first object, otherwise i stays null. If the
            // logged user is that help-desk account, NetworkingActivity opens. Another logged user
            // gets a chat with it. With no user id (0 or less), login comes first, with
            // ChatActivity as the target.
            long idUtente = 0;
            if (to.getOggetti() != null && !to.getOggetti().isEmpty() && to.getOggetti().get(0).containsKey("ID EVT USER")) {
                idUtente = Long.parseLong(to.getOggetti().get(0).get("ID EVT USER").toString());
                if (app.getApplicationData().ID_USER() != idUtente) {
                    if (app.getApplicationData().ID_USER() <= 0) {
                        if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                            i = new Intent(act, LoginActivity.class);
                        } else {
                            i = new Intent(act, SigninActivity.class);
                        }
                        i.putExtra("clazz", "com.raltalix.digivents.activities.ChatActivity");
                    } else {
                        i = new Intent(act, ChatActivity.class);
                    }
                    i.putExtra("idUser", idUtente);
                    i.putExtra("CHAT_TITLE", to.getLabelTipoOggetto());
                } else {
                    i = new Intent(act, NetworkingActivity.class);
                }
            }
        } else if ("Flickr".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Flickr and Lista/Group read the first object directly; they expect at least one
            // object whose "Id" is a Long or whose "idList" is a String.
            i = new Intent(act, FlickrActivity.class);
            long id = (long) to.getOggetti().get(0).get("Id");
            i.putExtra("id", id);
        } else if ("Twitter".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Twitter modules yield no screen; the caller's avviaActivity ignores the null.
            i = null;
        } else if ("Lista".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) || "List".equalsIgnoreCase(to.getTipoBaseTipoOggetto())
                || "GRUPPO".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) || "GROUP".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // More than one object opens the generic list with function id 0; a single object
            // opens the list named by its "idList".
            List<Map<String, Object>> oggetti = to.getOggetti();
            if (oggetti.size() > 1) {
                i = new Intent(act, TipoOggettoListaActivity.class);
                i.putExtra("IdFunzione", 0L);
                i.putExtra("titolo", to.getNomeTipoOggetto());
            } else {
                String idList = (String) oggetti.get(0).get("idList");
                i = new Intent(act, TipoOggettoListaActivity.class);
                i.putExtra("idList", idList);
                i.putExtra("titolo", to.getNomeTipoOggetto());
            }
        } else if ("FLASH_LIGHT".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, FlashActivity.class);
            i.putExtra("IdTipoOggetto", to.getId());
        } else if ("MESSAGES".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, MessaggiActivity.class);
            i.putExtra("IdTipoOggetto", to.getId());
        } else if ("USER_REPOSITORY".equalsIgnoreCase(to.getTag())) {
            i = new Intent(act, RepositoryUtenteActivity.class);
            i.putExtra("titolo", to.getLabelTipoOggetto() != null ? to.getLabelTipoOggetto() : "");
        } else if ("DESKTOP_APP".equalsIgnoreCase(to.getTag()) || "SESSION_VIRTUAL_ROOM".equalsIgnoreCase(to.getTag())) {
            if (app.getApplicationData().USER_FULL() == null) {
                if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                    i = new Intent(act, LoginActivity.class);
                } else {
                    i = new Intent(act, SigninActivity.class);
                }
                i.putExtra("clazz", HtmlActivity.class.getName());
            } else {
                i = new Intent(act, HtmlActivity.class);
            }
            i.putExtra("OpenDesktopApp", true);
        } else if ("Agenda".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // The agenda screen opens only if application data has appointments for this type id;
            // otherwise a toast appears and null is returned.
            i = new Intent(act, AgendaActivity.class);
            i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
            i.putExtra("titolo", to.getNomeTipoOggetto());
            List<Appuntamento> agendaItems = ((Digivents) act.getApplicationContext()).getApplicationData().findAgenda(to.getIdTipoOggetto());
            if (agendaItems == null || agendaItems.size() == 0) {
                Utility.showToast(act, act.getString(R.string.no_feature_in_button));
                i = null;
            }
        } else if ("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            i = new Intent(act, MediaActivity.class);
            i.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
            i.putExtra(MediaActivity.ID_PARENT, 0L);
        } else if ("Cambio Evento".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) || "Switch Event".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Event switching works only from a DeaActivity. The client id comes from application
            // data or, when that is 0, from the loaded event. The event list then replaces the
            // whole task, so back does not return to the old event.
            i = null;
            if(act instanceof DeaActivity) {
                long idCliente = app.getApplicationData().ID_CLIENTE();
                Evento ev = app.getApplicationData().evento();
                if (idCliente == 0 && ev != null) {
                    idCliente = ev.getIdCliente();
                }
                if(idCliente > 0) {
                    i = new Intent(act, EventiActivity.class);
                    i.putExtra("ID_CLIENTE", idCliente);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        }else if ("Check-In session".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Opens the session picker; the chosen session is stored in onActivityResult under
            // SESSIONI_REQUEST_CODE.
            i = null;
            if(act instanceof DeaActivity) {
                DeaActivity deaActivity = (DeaActivity)act;
                deaActivity.sessioniCheckin();
            }
        } else if ("QR Code Reader".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Clearing the direct-open flag makes the next qrCodeReader call show the movement
            // choice again for sessions that allow check-out.
            app.getPrefHelper().qrCodeReaderDirectOpen(false);
            i = null;
            if(act instanceof DeaActivity) {
                DeaActivity deaActivity = (DeaActivity)act;
                deaActivity.qrCodeReaderTo = to;
                // Without camera permission, null is returned and the reader is not opened.
                // onRequestPermissionsResult resumes with the saved module for REQUEST_CAMERA.
                if(!PermissionsUtils.checkForPermissionsCamera(deaActivity))
                    return null;
                // data is null, so qrCodeReader takes its full path: filter, session lookup and
                // choice between movement, green pass and user scanner.
                deaActivity.qrCodeReader(to, null);
            }
        } else if ("SOCIAL".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // Placed before the object-count test, so social modules are built by Utility whatever
            // their object count.
            i = Utility.createIntentModuloSocial(act, to);
        } else if (to.getOggetti().size() != 1) {
            // Any remaining type without exactly one object (none or several) opens the object
            // list; later branches can therefore assume one object.
            i = new Intent(act, OggettoListaActivity.class);
            i.putExtra("IdTipoOggetto", to.getIdTipoOggetto());
        } else if (to.getOggetti().get(0).containsKey("idList")) {
            String idList = (String) to.getOggetti().get(0).get("idList");
            i = new Intent(act, TipoOggettoListaActivity.class);
            i.putExtra("idList", idList);
            i.putExtra("titolo", to.getNomeTipoOggetto());
        } else if ("Modulo web".equalsIgnoreCase(to.getTipoBaseTipoOggetto()) || "Web module".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // The web module URL comes from the first object's "Url". Utility.handleComplexUrl may
            // consume it entirely, and "[[DGV_" placeholders are expanded before any other test.
            String archivioWeb = (String) to.getOggetti().get(0).get("Url");

            if(Utility.handleComplexUrl(act, archivioWeb, to, 1))
                return null;

            if (archivioWeb.startsWith("[[DGV_")) {
                archivioWeb = Utility.buildUrlFromPlaceholder(app, archivioWeb);
            }

            boolean enableJavascript = false;
            // An empty URL falls back to the "Archivio Web" or "Web Archive" key and sets the flag
            // that later points the url extra at the local web archive path.
            if (archivioWeb == null || archivioWeb.isEmpty()) {
                if (to.getOggetti().get(0).containsKey("Archivio Web")) {
                    archivioWeb = (String) to.getOggetti().get(0).get("Archivio Web");
                    enableJavascript = true;
                } else if (to.getOggetti().get(0).containsKey("Web Archive")) {
                    archivioWeb = (String) to.getOggetti().get(0).get("Web Archive");
                    enableJavascript = true;
                }
            }
            if (archivioWeb != null && !archivioWeb.isEmpty()) {
                if (archivioWeb.toLowerCase().contains("://m.events.example/oggetto.asp?idoggetto=")) {
                    // This URL pattern opens the QR scanner for QRCODE_REQUEST_CODE_GAM_637, and
                    // nothing is returned to launch.
                    act.startActivityForResult(new Intent(act, QrCaptureActivity.class), QRCODE_REQUEST_CODE_GAM_637);
                    i = null;
                } else if (archivioWeb.equalsIgnoreCase("https://m.events.example/361/MostraLaTuaImpronta")) {
                    // One exact URL opens OverlayAlleanzaActivity instead of the web view.
                    i = new Intent(act, OverlayAlleanzaActivity.class);
                } else if (archivioWeb.toLowerCase().startsWith("mailto:")) {
                    try {
                        // mailto links become a send Intent to the address after the prefix. It is
                        // started only when some app resolves it, and null is always returned.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("*/*");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{archivioWeb.replace("mailto:", "")});

                        if (emailIntent.resolveActivity(act.getPackageManager()) != null) {
                            act.startActivity(emailIntent);
                        }
                    } catch (Throwable e) {
                    }
                    return null;
                } else if (archivioWeb.equalsIgnoreCase("filerepository://")) {
                    // The title defaults to the type label and is replaced by the first key
                    // flagged true under "key@@titolo". For example
                    // {"Nome":"Docs","Nome@@titolo":true} yields "Docs", since "" + TRUE is
                    // "true".
                    i = new Intent(act, RepositoryUtenteActivity.class);
                    String toLabel = to.getLabelTipoOggetto() != null ? to.getLabelTipoOggetto() : "";
                    Map<String, Object> obj = to.getOggetti().get(0);

                    for (String key : obj.keySet()) {
                        if ("true".equalsIgnoreCase("" + obj.get(key + "@@titolo"))) {
                            toLabel = "" + obj.get(key);
                            break;
                        }
                    }

                    i.putExtra("titolo", toLabel);
                } else {
                    // Same login gate as avviaActivity, applied here because these modules may be
                    // opened through other paths too.
                    if (to.isRichiedeLogin() || to.isRichiediLogin()) {
                        if (((Digivents) act.getApplicationContext()).getApplicationData().USER_FULL() == null) {
                            if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                                i = new Intent(act, LoginActivity.class);
                            } else {
                                i = new Intent(act, SigninActivity.class);
                            }

                            i.putExtra("clazz", HtmlActivity.class.getName());
                        } else {
                            i = new Intent(act, HtmlActivity.class);
                        }
                    } else {
                        i = new Intent(act, HtmlActivity.class);
                    }

                    String toLabel = to.getLabelTipoOggetto() != null ? to.getLabelTipoOggetto() : "";
                    Map<String, Object> obj = to.getOggetti().get(0);

                    for (String key : obj.keySet()) {
                        if ("true".equalsIgnoreCase("" + obj.get(key + "@@titolo"))) {
                            toLabel = "" + obj.get(key);
                            break;
                        }
                    }

                    i.putExtra("titolo", toLabel);
                    i.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(obj));
                    i.putExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE, Utility.getBackButtonVisibleFromObjKeySet(obj));
                    i.putExtra("HIDE_HTML_TOOLBAR", false);

                    // When the URL is still empty, every value of the first object is scanned. The
                    // last one starting with "http" wins, and a value ending in "zip" selects the
                    // local archive path instead.
                    if (archivioWeb.isEmpty()) {
                        for (String key : to.getOggetti().get(0).keySet()) {
                            String itemValue = "" + to.getOggetti().get(0).get(key);
                            if (itemValue.toLowerCase().startsWith("http")) {
                                enableJavascript = itemValue.toLowerCase().endsWith("zip");
                                archivioWeb = itemValue;
                            }
                        }
                    }

                    if (enableJavascript) {
                        // The web archive is addressed by the first object's "Id", which must be a
                        // Long.
                        archivioWeb = "file://" + IoUtils.getWebArchivePath(app, ((Long) to.getOggetti().get(0).get("Id")));
                        i.putExtra("url", archivioWeb);
                    } else if (archivioWeb.startsWith("fb://")) {
                        try {
                            act.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                            i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(archivioWeb));
                        } catch (Exception e) {
                        }
                    } else if (archivioWeb.startsWith("twitter://")) {
                        i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(archivioWeb));
                    } else if(archivioWeb.contains("whatsapp")) {
                        // Any URL containing "whatsapp" becomes a plain-text send Intent
                        // restricted to that package.
                        i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_TEXT, "??");
                        i.setType("text/plain");
                        i.setPackage("com.whatsapp");
                    } else {
                        i.putExtra("url", archivioWeb);
                    }
                }

                // Only for event id 453 and object id 15744 does the web screen allow rotation.
                if (app.getApplicationData().ID_EVENTO() == 453
                        && "15744".equals(to.getOggetti().get(0).get("Id").toString())) {
                    i.putExtra("allowOrientation", true);
                }
            }
        } else if ("Link Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            // The folder path is read from one of three key spellings, in order; with none present
            // the media screen gets an empty path.
            i = new Intent(act, MediaActivity.class);
            String path = "";
            if (to.getOggetti().get(0).get("Link Cartella") != null) {
                path = (String) to.getOggetti().get(0).get("Link Cartella");
            } else if (to.getOggetti().get(0).get("Folder Link") != null) {
                path = (String) to.getOggetti().get(0).get("Folder Link");
            } else if (to.getOggetti().get(0).get("Link Carpeta") != null) {
                path = (String) to.getOggetti().get(0).get("Link Carpeta");
            }

            i.putExtra("_MEDIA_PATH_", path);
        } else {
            // Generic object: counts the "value keys", meaning keys without "@@" outside the name,
            // id, image, title and order set, plus any key whose value ends in ".pdf", keeping
            // those with non-blank values. For example
            // {"Id":5,"Nome":"X","Nome@@titolo":true,"Doc":"a.pdf"} leaves only "Doc".
            Map<String, Object> obj = to.getOggetti().get(0);
            List<String> valueKeys = new ArrayList<String>();
            String toLabel = "";

            for (String key : obj.keySet()) {
                Boolean t = (Boolean) obj.get(key + "@@titolo");
                try {
                    if (!key.contains("@@")
                            && (!key.equalsIgnoreCase("nomre")
                            && !key.equalsIgnoreCase("nombre")
                            && !key.equalsIgnoreCase("nome")
                            && !key.equalsIgnoreCase("name")
                            && !key.equalsIgnoreCase("id")
                            && !key.equalsIgnoreCase("IdTipoOggetto")
                            && !key.equalsIgnoreCase("Img")
                            && !key.equalsIgnoreCase("title")
                            && !key.equalsIgnoreCase("Ordine")) || (obj.get(key) != null && obj.get(key).toString().endsWith(".pdf"))) {
                        Object value = obj.get(key);
                        if (value != null && value.toString().trim().length() > 0) {
                            valueKeys.add(key);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (t != null && t == true) {
                    toLabel = "" + obj.get(key);
                }
            }

            // With exactly one value key the value picks the screen: a PDF goes to the viewer, an
            // http value goes to HtmlActivity, anything else goes to the object detail. With none
            // or several value keys, the detail screen opens behind the login gate.
            boolean soloUno = valueKeys.size() == 1;

            if (soloUno) {
                String soloRisultato = obj.get(valueKeys.get(0)).toString();

                if (soloRisultato.toLowerCase().endsWith("pdf")) {
                    i = new Intent(act, PdfViewerActivity.class);
                    i.putExtra("pdf", soloRisultato);
                    i.putExtra("id", (Long) obj.get("Id"));
                    i.putExtra("titolo", toLabel);
                } else if (soloRisultato.startsWith("http")) {
                    i = new Intent(act, HtmlActivity.class);
                    i.putExtra("titolo", toLabel);
                    i.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(obj));
                    i.putExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE, Utility.getBackButtonVisibleFromObjKeySet(obj));
                    i.putExtra("url", soloRisultato);
                } else {
                    i = new Intent(act, OggettoActivity.class);
                    i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
                }
            } else {
                if (to.isRichiedeLogin() || to.isRichiediLogin()) {
                    if (app.getApplicationData().USER_FULL() == null) {
                        if (!app.getConfigConstants().USE_QRCODE_LOGIN && !app.getConfigConstants().USE_SOCIAL_LOGIN && !app.getConfigConstants().ALLOW_NEW_USER) {
                            i = new Intent(act, LoginActivity.class);
                        } else {
                            i = new Intent(act, SigninActivity.class);
                        }
                        i.putExtra("clazz", OggettoActivity.class.getName());
                    } else {
                        i = new Intent(act, OggettoActivity.class);
                    }
                } else {
                    i = new Intent(act, OggettoActivity.class);
                }
                i.putExtra("IdOggetto", (Long) to.getOggetti().get(0).get("Id"));
            }
        }
        // Copies the module's header flag into every Intent returned, which showHeaderImage reads
        // in the next screen; it defaults to true when absent.
        if(i != null && to != null)
            i.putExtra(PARAM_NAME_MOSTRA_HEADER, to.isMostraHeader());

        return i;
    }

    /**
     * Linear search by id over the full function list; the index is its position there, not among
     * home or side-menu entries.
     */
    private int getIndexOfFunzione(Funzione fzn) {
        for(int i = 0; i < getDigiventsContext().getApplicationData().getFunzioni().size(); i++) {
            if(fzn.getId() == getDigiventsContext().getApplicationData().getFunzioni().get(i).getId())
                return i;
        }

        return -1;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Reached from the UPDATE_UI broadcast and from badge updates, and safe to run repeatedly
     * because the builders overwrite colors and listeners.
     */
    protected void updateUI() {
        if (mDrawerManager != null) mDrawerManager.refresh();
        buildActionBar();
        buildHeader();
    }

    /**
     * FILES_DIR is shared application data, written here and again in onStart so it is set
     * whichever activity starts first. All six receivers use LocalBroadcastManager, so only
     * broadcasts sent inside this process reach them; each is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        qrCodeReaderTo = null;
        mDrawerManager = null;

        getDigiventsContext().getApplicationData().FILES_DIR = getFilesDir().toString();

        LocalBroadcastManager.getInstance(this).registerReceiver(showDialogReceiver,
                new IntentFilter(ACTION_SHOW_MESSAGE_DIALOG));

        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateUIReceiver,
                new IntentFilter("com.digivents.action.UPDATE_UI"));

        // Push messages
        LocalBroadcastManager.getInstance(this).registerReceiver(mChatReceived,
                new IntentFilter("com.digivents.action.CHAT_MESSAGE_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceived,
                new IntentFilter("com.digivents.action.PUSH_MESSAGE_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mChatOpened,
                new IntentFilter("com.digivents.action.CHAT_MESSAGE_OPENED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageOpened,
                new IntentFilter("com.digivents.action.PUSH_MESSAGE_OPENED"));
    }

    /**
     * Only this overload builds the shared chrome. The drawer manager is always created, but its
     * drawer is built only when the root view relativeLayoutMain is a DrawerLayout. The action bar
     * and header must come after it because the menu button opens the drawer.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        View container = findViewById(R.id.relativeLayoutMain);

        this.mDrawerManager = new NavigationDrawerManager(this);

        if (container != null && container instanceof DrawerLayout) {
            this.mDrawerManager.build((DrawerLayout) container);
        }

        buildActionBar();
        buildHeader();
        fillBackground();
    }

    @Override
    public void onBackPressed() {
        // With a single home function, back closes this screen outright instead of using the
        // default back handling.
        if (getApplicationData().findFunzioniHome().size() == 1)
            finish();
        else
            super.onBackPressed();
    }

    /**
     * Default hides the extra action-bar button; subclasses that return true get buildPopupMenu
     * called with the button when it is tapped.
     */
    protected boolean showShareButton() {
        return false;
    }

    protected void onActionBarBuildComplete(ViewGroup actionBar) {
    }

    protected void buildPopupMenu(View v) {

    }

    /**
     * Does nothing without an R.id.actionbar view. When shown, the bar expects back_button,
     * menu_button, app_title and button_extra inside it and button_profile in the layout. Colors
     * and listeners are reapplied on every call from updateUI.
     */
    private void buildActionBar() {
        RelativeLayout actionBar = findViewById(R.id.actionbar);
        if(actionBar == null) {
            return;
        }

        if (!hideActionBar()) {
            TextAwesome btnBack = actionBar.findViewById(R.id.back_button);
            mMenuButton = actionBar.findViewById(R.id.menu_button);
            TextView tvActionBarTitle = actionBar.findViewById(R.id.app_title);
            TextAwesome btnExtra = actionBar.findViewById(R.id.button_extra);
            ViewGroup btnProfile = findViewById(R.id.button_profile);

            actionBar.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
            btnBack.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
            mMenuButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
            tvActionBarTitle.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
            Utility.setTextViewTypeface(tvActionBarTitle);
            btnExtra.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
            Utility.setViewGroupTextColor(btnProfile, ThemeSettings.ActionBar.textColor(getDigiventsContext()));

            if (!showBackButton()) {
                btnBack.setVisibility(View.GONE);
            }

            if (!showShareButton()) {
                btnExtra.setVisibility(View.GONE);
            }

            // A non-blank configured top-bar title replaces the layout's title; otherwise the
            // layout text stays.
            if(getConfigConstants().APP_TOPBAR_TITLE != null && !getConfigConstants().APP_TOPBAR_TITLE.trim().isEmpty())
                tvActionBarTitle.setText(getConfigConstants().APP_TOPBAR_TITLE);

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mDrawerManager is set in setContentView before this listener is attached, so
                    // the menu button always has a manager.
                    mDrawerManager.show();
                }
            });

            btnExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildPopupMenu(v);
                }
            });

            onActionBarBuildComplete(actionBar);
        } else {
            actionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Background priority: the static resource id, then the event background URL loaded off the
     * main thread, then the default drawable. If loading fails, onPostExecute sets a null
     * drawable.
     */
    private void fillBackground() {
        if (BACKGROUND_RES_ID > 0) {
            Drawable d = ContextCompat.getDrawable(this, BACKGROUND_RES_ID);
            getWindow().setBackgroundDrawable(d);
        } else {
            String sfondo = getEventBackgroundUrl();

            if (sfondo != null && !sfondo.isEmpty()) {
                new AsyncTask<String, Drawable, Drawable>() {
                    @Override
                    protected Drawable doInBackground(String... params) {
                        try {
                            return Utility.createDrawable(getDigiventsContext(), params[0], 2);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Drawable d) {
                        try {
                            getWindow().setBackgroundDrawable(d);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }.execute(sfondo);
            } else {
                Drawable d = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.background_default, null);
                getWindow().setBackgroundDrawable(d);
            }
        }
    }

    public String getHeaderText() {
        return "";
    }

    public boolean hideHeaderText() {
        return true;
    }

    /**
     * The header image is shown only when showHeaderImage allows it and the URL is non-empty; a
     * relative URL gets BASE_URL prepended. On load it is sized to the display width keeping
     * aspect: width 1080 with a 600x200 bitmap gives height 1080*200/600 = 360.
     */
    private void buildHeader() {
        ImageView ivHeader = findViewById(R.id.header_image);
        TextView htvHeader = findViewById(R.id.header_text);

        if (ivHeader != null) {
            final String headerUrl = getHeaderImageUrl();

            if (showHeaderImage() && headerUrl != null && !headerUrl.isEmpty()) {
                final ImageView header = ivHeader;

                final String imgurl = headerUrl.startsWith("http") ? headerUrl : (ApplicationData_V2.BASE_URL + headerUrl);
                ImageLoader.getInstance().displayImage(imgurl, header, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (bitmap != null) {
                            header.setImageBitmap(bitmap);
                            double width = Utility.getDisplaySize(DeaActivity.this).x;
                            header.getLayoutParams().width = (int) width;
                            header.getLayoutParams().height = (int) (width * bitmap.getHeight() / bitmap.getWidth());

                            // Outside the home screen, tapping the header goes home. With a single
                            // home function, that function opens directly (its module or its type
                            // list). Otherwise HomeActivity opens and the overridden startActivity
                            // clears the stack.
                            if (!(DeaActivity.this instanceof HomeActivity)) {
                                ivHeader.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i;
                                        List<Funzione> fzns = getApplicationData().findFunzioniHome();
                                        TipoOggetto to = null;
                                        if (fzns.size() == 1) {
                                            Funzione fzn = fzns.get(0);
                                            if (fzn.getTipiOggetto() != null && fzn.getTipiOggetto().size() == 1) {
                                                to = fzn.getTipiOggetto().get(0);
                                                i = createIntentForTO(DeaActivity.this, to);
                                            } else {
                                                i = new Intent(DeaActivity.this, TipoOggettoListaActivity.class);
                                                i.putExtra("IdFunzione", fzn.getId());
                                            }
                                            avviaActivity(DeaActivity.this, null, to, i);
                                            return;
                                        } else {
                                            i = new Intent(DeaActivity.this, HomeActivity.class);
                                        }
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                });
                            }
                        } else {
                            header.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            } else {
                ivHeader.setVisibility(View.GONE);
            }
        }

        if (htvHeader != null) {
            String text = getHeaderText();
            // The text bar appears only when a subclass both returns false from hideHeaderText and
            // supplies non-empty getHeaderText; the defaults hide it.
            if (!hideHeaderText() && text != null && !text.isEmpty()) {
                htvHeader.setBackgroundColor(ThemeSettings.ActionBar.fillColorDark(getDigiventsContext()));
                Utility.setTextViewColor(htvHeader, ThemeSettings.ActionBar.textColor(getDigiventsContext()));
                Utility.setTextViewTypeface(htvHeader);
                htvHeader.setText(text);
                htvHeader.setVisibility(View.VISIBLE);
            } else {
                htvHeader.setVisibility(View.GONE);
            }
        }
    }

    protected boolean hideActionBar() {
        boolean hide = false;
        Intent intent = getIntent();

        // An explicit false hides the bar; a missing extra, or true, keeps it shown.
        if (intent.hasExtra(PARAM_NAME_MOSTRA_ACTIONBAR)) {
            if (!intent.getBooleanExtra(PARAM_NAME_MOSTRA_ACTIONBAR, false)) {
                hide = true;
            }
        }

        return hide;
    }

    public boolean showHeaderImage() {
        return getIntent().getBooleanExtra(PARAM_NAME_MOSTRA_HEADER, true);
    }

    protected boolean showBackButton() {
        boolean show = true;
        Intent intent = getIntent();

        // Expects the extra as a String: "S" shows the button, any other string hides it.
        if (intent.hasExtra(PARAM_BACK_BUTTON_VISIBLE)) {
            String backButton = intent.getStringExtra(PARAM_BACK_BUTTON_VISIBLE);
            show = backButton.equalsIgnoreCase("S");
        }

        return show;
    }

    protected String getEventBackgroundUrl() {
        String url = "";

        // Uses the internal-page background first and falls back to the main background; without a
        // loaded event it returns "", which selects the default drawable.
        if (getApplicationData().evento() != null) {
            url = getApplicationData().evento().getSfondoInterne();

            if (url == null || url.isEmpty()) {
                url = getApplicationData().evento().getSfondo();
            }
        }

        return url;
    }

    public String getHeaderImageUrl() {
        String url = "";

        // Header2 has priority. When blank, the home screen uses Header1 and other screens use
        // HeaderInterne; without an event it returns "".
        if (getDigiventsContext().getApplicationData().evento() != null) {
            url = getDigiventsContext().getApplicationData().evento().getHeader2();
            if (url == null || url.trim().length() == 0) {
                if (this instanceof HomeActivity) {
                    url = getDigiventsContext().getApplicationData().evento().getHeader1();
                } else {
                    url = getDigiventsContext().getApplicationData().evento().getHeaderInterne();
                }
            }
        }

        return url;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled. It checks the actual permission state rather than
        // grantResults and resumes the reader with the module saved by createIntentForTO.
        if(requestCode == PermissionsUtils.REQUEST_CAMERA) {
            if(PermissionsUtils.hasPermissionsCamera(this))
                qrCodeReader(qrCodeReaderTo, null);
        }
    }

    /**
     * Returns true only when every entry equals PERMISSION_GRANTED; an empty array yields true.
     */
    private boolean isPermissionGranted(int[] grantResults) {
        boolean result = true;

        for (int item : grantResults) {
            if (!(result && item == PackageManager.PERMISSION_GRANTED)) {
                result = false;
            }
        }

        return result;
    }

    private void updateBadgeCount() {
        // Runs only when the menu button exists and is visible. The total adds every unread chat
        // room count to the pending push total. For example chat counts 3 and 2 plus 97 pending
        // give 102, shown as "99+".
        if (mMenuButton != null && mMenuButton.getVisibility() == View.VISIBLE) {
            getDigiventsContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
                @Override
                public void done(MessagesCount mc) {
                    long count = 0;

                    UnreadChatsRepository repo = new UnreadChatsRepository(getDigiventsContext());
                    for(UnreadChatRepositoryItem item : repo.load())
                        count += item.count;

                    count += mc.total;

                    formatBadgeView(count);

                    if (mDrawerManager != null) mDrawerManager.refresh();
                }

                private void formatBadgeView(long count) {
                    BadgeView badge = (BadgeView) mMenuButton.getTag();
                    if (count > 0) {
                        // The badge is created on first use and kept in the button's tag; a zero
                        // count only hides it, so it can be shown again later.
                        if (badge == null) {
                            badge = new BadgeView(DeaActivity.this, mMenuButton);
                            badge.setTextColor(Color.WHITE);
                            mMenuButton.setTag(badge);
                        }

                        if (count > 99)
                            badge.setText("99+");
                        else
                            badge.setText("" + count);

                        badge.show(true);
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        if (badge != null) {
                            badge.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    protected void onPushMessageReceived(Context context, Intent intent) {
        // A MODULE_TO_BADGE extra stores the module ids to badge and redraws the chrome; any other
        // message just recounts the menu badge.
        if (intent.hasExtra("MODULE_TO_BADGE")) {
            String moduleToBadge = intent.getStringExtra("MODULE_TO_BADGE");
            getDigiventsContext().getPrefHelper().moduleToBadge(moduleToBadge);
            updateUI();
        } else {
            updateBadgeCount();
        }
    }

    protected void onPushMessageOpened(final Context context, final Intent intent) {
        // Chat notifications open ChatActivity for the sender id (0 when missing). Push
        // notifications fetch the message by id and open its detail, or open the message list if
        // the fetch fails. NEW_TASK is set because the context passed in may not be an activity.
        if (intent.getAction().equalsIgnoreCase("com.digivents.action.CHAT_MESSAGE_OPENED")) {

            Intent openIntent = new Intent(context, ChatActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openIntent.putExtra("idUser", intent.getLongExtra("idUser", 0));
            context.startActivity(openIntent);

        } else if (intent.getAction().equalsIgnoreCase("com.digivents.action.PUSH_MESSAGE_OPENED")) {

            final long messageId = intent.getLongExtra("messageId", 0);
            getDigiventsContext().getPushProvider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>() {
                @Override
                public void done(PushMessage message) {

                    String body = MessaggioActivity.readAndFormatMessage(context, message);

                    Intent openIntent = new Intent(context, MessaggioActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    openIntent.putExtra("subject", message.getSubject());
                    openIntent.putExtra("body", body);
                    openIntent.putExtra("id", message.getObjectId());
                    context.startActivity(openIntent);

                }

                @Override
                public void error(Exception e) {

                    Intent openIntent = new Intent(context, MessaggiActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(openIntent);
                }

            });
        }
    }

    @Override
    public void onDestroy() {
        // Matches the six registrations in onCreate; the receivers hold the activity, so each must
        // be removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateUIReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChatOpened);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageOpened);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showDialogReceiver);

        super.onDestroy();
    }

    /**
     * The live-chat listener registered here is removed in onStop, so only started screens receive
     * onNewMessage. Stats sending errors are printed and do not stop the drawer refresh and badge
     * recount that follow.
     */
    protected void onStart() {
        super.onStart();

        getDigiventsContext().getDigiventsLiveServer().registerNewMessageListener(this);

        getDigiventsContext().getApplicationData().FILES_DIR = getFilesDir().toString();
        try {
            StatsManager.getInstance().send(this);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        if (mDrawerManager != null) {
            mDrawerManager.refresh();
        }

        updateBadgeCount();
    }

    protected void onStop() {
        getDigiventsContext().getDigiventsLiveServer().unregisterNewMessageListener(this);

        super.onStop();
    }

    /**
     * Maps a server error to a localized string. Its first three characters name the resource "_"
     * + code: "003 user not found" looks up "_003", and a missing resource returns the original
     * text. The first try does not change the result. The second substring runs outside any try,
     * so the message needs at least three characters.
     */
    public static String getStringByErrorMessage(Context ctx, String errorMessage) {
        String code = "";

        try {
            code = errorMessage.substring(0, 3);
            Integer.parseInt(code);
        } catch (Exception numberException) {
        }

        code = errorMessage.substring(0, 3);

        int stringId = ctx.getResources().getIdentifier("_" + code, "string", ctx.getPackageName());
        String resultMessage = "";

        if (stringId > 0) {
            resultMessage = ctx.getString(stringId);
        } else {
            resultMessage = errorMessage;
        }

        return resultMessage;
    }

    /**
     * Drives the check-in chain: session picker, then movement choice, then green pass scan, then
     * certificate details, then user scan. Each step reads SESSION_NAME, filtro,
     * ID_GREEN_PASS_RULES and ALLOW_SKIP back from the returned data and passes them on. The
     * Facebook SDK callback manager sees every result first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (fbCallbackManager != null)
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SESSIONI_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen ListItem, whose string id is the session id built
                // in sessioniCheckin.
                ListItem sessione = data.getParcelableExtra("data");
                long idSessione = Long.parseLong(sessione.getId());
                SessioneCheckin oggetto = getApplicationData().findSessioneCheckin(idSessione);

                Calendar cal = Calendar.getInstance();
                cal.setTime(oggetto.getValidoDal());
                // A start date in a year after 2000 that is still in the future blocks selection;
                // start dates in or before 2000 are never checked, so such sessions are always
                // accepted.
                if (cal.get(Calendar.YEAR) > 2000 && oggetto.getValidoDal().compareTo(new Date()) > 0) {
                    Utility.showAlert(this, R.string.sessione_non_attiva);
                } else {
                    getDigiventsContext().getPrefHelper().checkInSessionId(idSessione);
                }
            }
        }
        else if (requestCode == MOVEMENT_TYPE_REQUEST_CODE) {
            // The movement screen returns the filter and session name. Green pass scanning applies
            // only to check-in movements of sessions that require it; otherwise the user scanner
            // opens directly.
            if (resultCode == RESULT_OK) {
                String check_in_filter = data.getStringExtra("CHECK_IN_FILTER");
                String sessionName = data.getStringExtra("CHECK_IN_SESSION_NAME");
                boolean requireGreenPass = data.getBooleanExtra("REQUIRE_GREENPASS", false);
                boolean CheckInMovement = getDigiventsContext().getPrefHelper().isCheckInMovement();
                String session = getString(R.string.session) + ": " + sessionName;

                if(requireGreenPass && CheckInMovement) {
                    String APP_TITLE = getString(R.string.covidCertificateCheck);
                    String QR_READER_TITLE = getString(R.string.frameQrCode) + " COVID Certificate \n" + session + " - COVID CERTIFICATE";

                    // QR-CODE Reader
                    Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
                    fotoIntent.putExtra("SESSION_NAME", session);
                    fotoIntent.putExtra("APP_TITLE", APP_TITLE);
                    fotoIntent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                    fotoIntent.putExtra("filtro", check_in_filter);
                    fotoIntent.putExtra("ID_GREEN_PASS_RULES", data.getLongExtra("ID_GREEN_PASS_RULES", 0));
                    fotoIntent.putExtra("ALLOW_SKIP", data.getBooleanExtra("ALLOW_SKIP", false));

                    startActivityForResult(fotoIntent, GREENPASS_QRCODE_REQUEST_CODE);
                }
                else {
                    String APP_TITLE = getDigiventsContext().getPrefHelper().isCheckInMovement() ? "CHECK-IN" : "CHECK-OUT";
                    String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + session + " - " + APP_TITLE;

                    // QR-CODE Reader
                    Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
                    fotoIntent.putExtra("filtro", check_in_filter);
                    fotoIntent.putExtra("SESSION_NAME", session);
                    fotoIntent.putExtra("APP_TITLE", APP_TITLE);
                    fotoIntent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                    // Setting the flag makes later qrCodeReader calls skip the movement choice.
                    // Rescans after each alert therefore keep the chosen direction until the
                    // module is tapped again.
                    getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen(true);

                    startActivityForResult(fotoIntent, QRCODE_REQUEST_CODE);
                }

            }
        }
        else if(requestCode == GREENPASS_QRCODE_REQUEST_CODE) {
            // Green pass result: null data gets an alert and a rescan; the literal "SKIP" goes on
            // to the user scanner; text that is not a COVID certificate gets an alert and a
            // rescan; a valid certificate opens the details screen.
            if (resultCode == RESULT_OK) {
                String qrCode = data.getStringExtra("data");

                if(qrCode == null) {
                    Utility.showAlert(this, R.string.greenPassEmptyData, (dialog, which) -> {
                        dialog.dismiss();
                        readGreenPass(data);
                    });

                    return;
                }
                else if(!"SKIP".equals(qrCode)) {
                    if (!CovidCertificateManager.isCovidCertificate(qrCode)) {
                        Utility.showAlert(this, R.string.invalidGreenPass, (dialog, which) -> {
                            dialog.dismiss();
                            readGreenPass(data);
                        });

                        return;
                    }

                    Intent greenPassDetailsIntent = new Intent(this, GreenPassDetailsActivity.class);
                    greenPassDetailsIntent.putExtra("QR_GREEN_PASS", qrCode);

                    greenPassDetailsIntent.putExtra("APP_TITLE", data.getStringExtra("APP_TITLE"));
                    greenPassDetailsIntent.putExtra("SESSION_NAME", data.getStringExtra("SESSION_NAME"));
                    greenPassDetailsIntent.putExtra("QR_READER_TITLE", data.getStringExtra("QR_READER_TITLE"));
                    greenPassDetailsIntent.putExtra("ID_GREEN_PASS_RULES", data.getLongExtra("ID_GREEN_PASS_RULES", 0));
                    greenPassDetailsIntent.putExtra("ALLOW_SKIP", data.getBooleanExtra("ALLOW_SKIP", false));
                    greenPassDetailsIntent.putExtra("filtro", data.getStringExtra("filtro"));

                    startActivityForResult(greenPassDetailsIntent, CONTINUE_WITH_CHECKIN_REQUEST_CODE);
                }
                else {
                    String SESSION_NAME = data.getStringExtra("SESSION_NAME");
                    String APP_TITLE = getDigiventsContext().getPrefHelper().isCheckInMovement() ? "CHECK-IN" : "CHECK-OUT";
                    String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + SESSION_NAME + " - " + APP_TITLE;
                    String filtro = data.getStringExtra("filtro");

                    // QR-CODE Reader
                    Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
                    fotoIntent.putExtra("filtro", filtro);
                    fotoIntent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                    fotoIntent.putExtra("SESSION_NAME", SESSION_NAME);
                    fotoIntent.putExtra("APP_TITLE", APP_TITLE);
                    getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen(true);
                    startActivityForResult(fotoIntent, QRCODE_REQUEST_CODE);
                }
            }
        }
        else if(requestCode == CONTINUE_WITH_CHECKIN_REQUEST_CODE) {
            // The details screen decides: IS_VALID_CERTIFICATE true continues to the user scanner,
            // anything else reopens the green pass scanner with the same extras.
            if (resultCode == RESULT_OK) {
                if(data.getBooleanExtra("IS_VALID_CERTIFICATE", false)) {
                    String SESSION_NAME = data.getStringExtra("SESSION_NAME");
                    String APP_TITLE = getDigiventsContext().getPrefHelper().isCheckInMovement() ? "CHECK-IN" : "CHECK-OUT";
                    String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + SESSION_NAME + " - " + APP_TITLE;
                    String filtro = data.getStringExtra("filtro");

                    // QR-CODE Reader
                    Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
                    fotoIntent.putExtra("filtro", filtro);
                    fotoIntent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                    fotoIntent.putExtra("SESSION_NAME", SESSION_NAME);
                    fotoIntent.putExtra("APP_TITLE", APP_TITLE);
                    getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen(true);
                    startActivityForResult(fotoIntent, QRCODE_REQUEST_CODE);
                }
                else {
                    readGreenPass(data);
                    return;
                }
            }
        }
        else if(requestCode == QRCODE_REQUEST_CODE) {

            // A cancelled user scan reopens the movement choice only when the saved session allows
            // check-out, so the operator can switch direction; in every case the method returns
            // without reading data.
            if (resultCode != RESULT_OK) {
                List<SessioneCheckin> sessioni = getDigiventsContext().getApplicationData().getSessioniCheckin();
                long idSessioneCheckIn = getDigiventsContext().getPrefHelper().checkInSessionId();
                SessioneCheckin sessioneSelezionata = null;
                for (SessioneCheckin s : sessioni) {
                    if (idSessioneCheckIn == s.getId()) {
                        sessioneSelezionata = s;
                        break;
                    }
                }
                if (sessioneSelezionata != null && sessioneSelezionata.isCanCheckOut()) {
                    String check_in_filter = getDigiventsContext().getPrefHelper().checkInFilter();
                    Intent intent = new Intent(this, CheckInMovementsActivity.class);
                    intent.putExtra("CHECK_IN_FILTER", check_in_filter);
                    intent.putExtra("SESSION_NAME", getString(R.string.session) + ": " + sessioneSelezionata.getNome());
                    intent.putExtra("REQUIRE_GREENPASS", sessioneSelezionata.isGreenPass());
                    intent.putExtra("ID_GREEN_PASS_RULES", sessioneSelezionata.getGreenPassRules());
                    intent.putExtra("ALLOW_SKIP", !sessioneSelezionata.isGreenPassMandatory());
                    if(this.qrCodeReaderTo != null)
                        intent.putExtra("MODULE_NAME", this.qrCodeReaderTo.getLabelTipoOggetto());
                    startActivityForResult(intent, MOVEMENT_TYPE_REQUEST_CODE);
                }
                return;
            }

            String LETTURA = data.getStringExtra("filtro");
            // A null or empty code does nothing, so the scanner is not reopened.
            String qrCode = data.getStringExtra("data");

            if (qrCode == null) {
                // nessun dato letto
            } else if (qrCode.toLowerCase().isEmpty()) {
                // QR code vuoto!
            } else if (qrCode.toUpperCase().startsWith("VOTE_")) {
                // Codes starting with "VOTE_" in any case (for example "vote_7") are sent to the
                // event's QRRead endpoint, URL-encoded. The user id is sent when logged in, the
                // device id otherwise. The request runs on a background thread behind a progress
                // dialog and returns to the UI thread to show the outcome.
                if (!IoUtils.isNetworkConnected(DeaActivity.this)) {
                    Utility.showAlert(DeaActivity.this, R.string.download_error);
                    return;
                }

                final ProgressDialog progress = ProgressDialog.show(DeaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                new Thread(() -> {
                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Gson gson = builder.create();

                    LinkedTreeMap dataRead = null;
                    try {
                        long idEvento = getApplicationData().ID_EVENTO();
                        long idUser = getApplicationData().ID_USER();
                        String userId = (idUser > 0) ? String.valueOf(idUser) : Utility.getDeviceId(getDigiventsContext());
                        String url = ApplicationData_V2.DIGIVENTS_API_URL + "/" + idEvento + "/QRRead.ashx?IdEvento=" + idEvento + "&IdUser=" + userId + "&QR=" + URLEncoder.encode(qrCode, "UTF-8");
                        String content = Utility.sendRequestGet(url);
                        dataRead = gson.fromJson(content, LinkedTreeMap.class);
                    } catch (Exception e) {
                        // Any failure becomes {"error": message}. An exception without a message
                        // stores null, which matches neither branch below, so only the progress
                        // dialog closes.
                        dataRead = new LinkedTreeMap();
                        dataRead.put("error", e.getMessage());
                    }

                    final LinkedTreeMap finalDataRead = dataRead;
                    runOnUiThread(() -> {
                        progress.dismiss();
                        if (finalDataRead.containsKey("error") && finalDataRead.get("error") != null) {
                            String error = (String) finalDataRead.get("error");
                            if (error != null && !error.isEmpty()) {
                                Utility.showAlert(this, getString(R.string.app_name), error, (dialog, which) -> {
                                });
                            }
                        } else if (finalDataRead.containsKey("result")) {
                            // The "result" map either carries a URL, opened in HtmlActivity, or a
                            // VOTE value, shown in an alert; URL is checked first.
                            LinkedTreeMap results = (LinkedTreeMap) finalDataRead.get("result");
                            if (results != null) {
                                if (results.containsKey("URL")) {
                                    String url = results.get("URL").toString();
                                    Intent intent = new Intent(DeaActivity.this, HtmlActivity.class);
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                } else if (results.containsKey("VOTE")) {
                                    String vote = results.get("VOTE").toString();
                                    Utility.showAlert(this, "Hai votato: " + vote);
                                }
                            }
                        }
                    });
                }).start();
            } else if (LETTURA != null && LETTURA.equalsIgnoreCase("http")) {
                // With the "http" filter the code is only opened in a browser-type view when it
                // starts with "http"; any other text gets an invalid-code alert.
                if (qrCode.toLowerCase().startsWith("http")) {
                    Intent intenth = new Intent(Intent.ACTION_VIEW, Uri.parse(qrCode));
                    startActivity(intenth);
                } else {
                    Utility.showAlert(DeaActivity.this, "QR Code non valido!");
                }
            } else {
                // All remaining codes are check-in or check-out movements for the saved session.
                performCheckIn(qrCode, data);
            }

        }
    }

    /**
     * Reopens the green pass scanner, copying the six extras from the previous result so the chain
     * keeps its session, filter, rules and skip option.
     */
    private void readGreenPass(Intent data) {
        // QR-CODE Reader
        Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
        fotoIntent.putExtra("SESSION_NAME", data.getStringExtra("SESSION_NAME"));
        fotoIntent.putExtra("APP_TITLE", data.getStringExtra("APP_TITLE"));
        fotoIntent.putExtra("QR_READER_TITLE",data.getStringExtra("QR_READER_TITLE"));
        fotoIntent.putExtra("filtro", data.getStringExtra("filtro"));
        fotoIntent.putExtra("ID_GREEN_PASS_RULES", data.getLongExtra("ID_GREEN_PASS_RULES", 0));
        fotoIntent.putExtra("ALLOW_SKIP", data.getBooleanExtra("ALLOW_SKIP", false));

        startActivityForResult(fotoIntent, GREENPASS_QRCODE_REQUEST_CODE);
    }

    private void performCheckIn(final String qrCode, final Intent data) {
        // USE_NEW_CHECKIN selects the service call with JSON result handled by
        // handleCheckInMovementResultV2; otherwise the legacy endpoint is handled by V1. Codes of
        // one character or less are ignored silently with the scanner left closed.
        if(getConfigConstants().USE_NEW_CHECKIN) {
            if(qrCode.length() <= 1)
                return;

            long sessionId = getDigiventsContext().getPrefHelper().checkInSessionId();
            boolean isCheckIn = getDigiventsContext().getPrefHelper().isCheckInMovement();
            CheckInService service = getDigiventsContext().getService(CheckInService.class);

            ProgressDialog progress = ProgressDialog.show(DeaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            // Sends session id, 0, the code, QR code as source and the stored direction.
            service.setMovement(sessionId, 0, qrCode, CarriedOutCheckIn.Source.QRCODE, isCheckIn, new TaskCompleteHandler<JsonElement>() {
                @Override
                protected void success(JsonElement json) {
                    progress.dismiss();
                    handleCheckInMovementResultV2(json);
                }

                @Override
                protected void failure(Exception e) {
                    progress.dismiss();

                    // Default text is _010. Four known server messages map to _003 to _006, a
                    // connection failure shows its own message, and any other exception is
                    // reported to the logging endpoint with class, message and stack trace, using
                    // the cause when present.
                    String message = getString(R.string._010);
                    String title = isCheckIn ? getString(R.string.beacon_checkinko) : getString(R.string.beacon_checkoutko);

                    if(e instanceof WebApiGateway.WebApiError) {
                        message = ((WebApiGateway.WebApiError)e).getErrorMessage();
                        if ("user not found".equalsIgnoreCase(message)) {
                            message = getString(R.string._003);
                        } else if ("session not found".equalsIgnoreCase(message)) {
                            message = getString(R.string._004);
                        } else if ("unauthorized user for the session".equalsIgnoreCase(message)) {
                            message = getString(R.string._005);
                        } else if ("movement already registered".equalsIgnoreCase(message)) {
                            message = getString(R.string._006);
                        }
                    }
                    else if(e instanceof InternetConnectionException)
                        message = e.getMessage();
                    else {
                        StringBuilder stackTrace = new StringBuilder();
                        String messageToWrite = "";
                        if(e.getCause() == null) {
                            messageToWrite = "Nuovo Check-In - " + e.getClass().getName() + ": " + e.getMessage() + "\r\n";
                            for(StackTraceElement elem : e.getStackTrace())
                                stackTrace.append("\tin " + elem.getClassName() + "." + elem.getMethodName() + ", riga " + elem.getLineNumber() + "\r\n");
                        }
                        else {
                            messageToWrite = "Nuovo Check-In - " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage() + "\r\n";
                            for(StackTraceElement elem : e.getCause().getStackTrace())
                                stackTrace.append("\tin " + elem.getClassName() + "." + elem.getMethodName() + ", riga " + elem.getLineNumber() + "\r\n");

                        }

                        // Message, StackTrace and Timestamp are posted as one map, with basic auth
                        // built from the event's app and client keys; without a loaded event
                        // nothing is sent.
                        final Map<String, Object> map = new LinkedTreeMap<>();
                        map.put("Message", messageToWrite);
                        map.put("StackTrace", stackTrace.toString());
                        map.put("Timestamp", new java.util.Date());
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Evento ev = getDigiventsContext().getApplicationData().evento();
                                    if(ev != null)
                                    {
                                        String auth = WebApiGateway.getBasicAuthKey(ev.getDigiventsAppKey(), ev.getDigiventsClientKey());
                                        WebApiGateway.post(getDigiventsContext(), auth, "Logging/logException", map, new TypeToken<JsonElement>() { });
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        t.start();
                        while(t.isAlive());
                    }

                    // Unlike the success path, the failure alert reopens the scanner with the
                    // original data, so qrCodeReader takes its short branch and keeps the session
                    // name and filter.
                    Utility.showAlert(DeaActivity.this, title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(qrCodeReaderTo != null)
                                qrCodeReader(qrCodeReaderTo, data);
                        }
                    });
                }
            });
        }
        else {
            // Legacy call: a GET on the check-in handler with event id, URL-encoded code and
            // session id, passed in that order as params. Any exception yields null, shown as the
            // generic _010 alert that reopens the scanner.
            new AsyncTask<Object, Void, String>() {
                ProgressDialog progress;

                protected void onPreExecute() {
                    progress = Utility.showWaitDialog(DeaActivity.this, true);
                }

                protected String doInBackground(Object... params) {
                    try {
                        String url = ApplicationData_V2.BASE_URL + "/api/checkin/checkin.ashx?m=setMovimentoQrCode";
                        url += ("&IdEvento=" + params[0]);
                        url += ("&qr=" + URLEncoder.encode(String.valueOf(params[1]), "UTF-8"));
                        url += ("&idSessione=" + params[2]);

                        byte[] buf = IoUtils.readRemoteFile(getDigiventsContext(), url);
                        return new String(buf);
                    } catch (Exception ex) {
                        return null;
                    }
                }

                protected void onPostExecute(String result) {
                    progress.dismiss();

                    if (result == null || result.isEmpty()) {
                        Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (qrCodeReaderTo != null)
                                    qrCodeReader(qrCodeReaderTo, null);
                            }
                        });
                        return;
                    }

                    try {
                        // A response that is not a JSON object also ends in the generic alert; a
                        // valid object goes to V1.
                        JSONObject json = new JSONObject(result);
                        handleCheckInMovementResultV1(json);
                    } catch (JSONException e) {
                        Utility.showAlert(DeaActivity.this, R.string._010, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (qrCodeReaderTo != null)
                                    qrCodeReader(qrCodeReaderTo, null);
                            }
                        });
                    }

                }
            }.execute("" + getDigiventsContext().getApplicationData().ID_EVENTO(),
                    qrCode,
                    getDigiventsContext().getPrefHelper().checkInSessionId());
        }
    }

    private void handleCheckInMovementResultV1(JSONObject json) {
        try {
            String message;
            String title;

            // org.json returns the text "null" for a JSON null, so that value counts as no error.
            // A missing "error" key throws and ends in the generic alert.
            String error = json.getString("error");
            if("null".equalsIgnoreCase(error))
                error = "";

            if ("user not found".equalsIgnoreCase(error)) {
                error = getString(R.string._003);
            } else if ("session not found".equalsIgnoreCase(error)) {
                error = getString(R.string._004);
            } else if ("unauthorized user for the session".equalsIgnoreCase(error)) {
                error = getString(R.string._005);
            } else if ("movement already registered".equalsIgnoreCase(error)) {
                error = getString(R.string._006);
            }

            // Errors use the no-check-in title with the mapped message. Success parses EvtUser
            // from its JSON string and reads the session name from CheckInSessione.
            if (!error.isEmpty()) {
                title = getString(R.string.beacon_nocheckin);
                message = error;
            } else {
                Gson gson = new Gson();
                EvtUser user = gson.fromJson(json.getJSONObject("result").getString("EvtUser"), EvtUser.class);
                JSONObject session = json.getJSONObject("result").getJSONObject("CheckInSessione");
                title = getString(R.string.beacon_checkinok);
                message = getString(R.string.user) + ": " + user.getFullName() + "\n";
                message += (getString(R.string.session) + ": " + session.getString("Nome"));
                String extra = "";
                boolean isCheckIn = getDigiventsContext().getPrefHelper().isCheckInMovement();

                // The post message is the entry whose Culture matches LINGUA, or else the first
                // entry. With [{en:"Hi"},{it:"Ciao"}] and LINGUA "it" the result is "Ciao"; with
                // "fr" it is "Hi". HTML is stripped to plain text before it is appended.
                if (isCheckIn && session.has("CheckinPostMessage")) {
                    JSONArray postMessages = session.getJSONArray("CheckinPostMessage");
                    for (int i = 0; i < postMessages.length(); i++) {
                        JSONObject pm = postMessages.getJSONObject(i);
                        if(pm.has("Culture")) {
                            if (pm.getString("Culture").equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
                                extra = Utility.replaceUserVars(this, user, pm.getString("Valore"));
                                break;
                            }
                        }
                    }
                    if(extra.isEmpty() && postMessages.length() > 0) {
                        JSONObject pm = postMessages.getJSONObject(0);
                        extra = Utility.replaceUserVars(this, user, pm.getString("Valore"));
                    }
                    if(!extra.isEmpty())
                        message += ("\n\n" + Html.fromHtml(extra).toString());
                } else if (!isCheckIn && session.has("CheckoutPostMessage")) {
                    JSONArray postMessages = session.getJSONArray("CheckoutPostMessage");
                    for (int i = 0; i < postMessages.length(); i++) {
                        JSONObject pm = postMessages.getJSONObject(i);
                        if (pm.has("Culture")) {
                            if (pm.getString("Culture").equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
                                extra = Utility.replaceUserVars(this, user, pm.getString("Valore"));
                                break;
                            }
                        }
                    }
                    if (extra.isEmpty() && postMessages.length() > 0) {
                        JSONObject pm = postMessages.getJSONObject(0);
                        extra = Utility.replaceUserVars(this, user, pm.getString("Valore"));
                    }
                    if (!extra.isEmpty())
                        message += ("\n\n" + Html.fromHtml(extra).toString());
                }
            }

            Utility.showAlert(this, title, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo, null);
                }
            });

        } catch (JSONException e) {
            Utility.showAlert(this, R.string._010, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo, null);
                }
            });
        }
    }

    /**
     * A non-object response gets the generic alert. EvtUser is optional, so the message may show
     * only the session. The session is read under "Session" or "Sessione"; with neither key the
     * method returns without any alert, and the scanner stays closed.
     */
    private void handleCheckInMovementResultV2(JsonElement json) {
        if (!json.isJsonObject()) {
            Utility.showAlert(this, R.string._010, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (qrCodeReaderTo != null)
                        qrCodeReader(qrCodeReaderTo, null);
                }
            });
            return;
        }

        String message;
        String title;

        JsonObject object = json.getAsJsonObject();

        EvtUser user = null;
        if(object.has("EvtUser")) {
            user = WebApiGateway.gson().fromJson(object.get("EvtUser").toString(), EvtUser.class);
        }

        JsonObject session;
        if(object.has("Session"))
            session = object.get("Session").getAsJsonObject();
        else if(object.has("Sessione"))
            session = object.get("Sessione").getAsJsonObject();
        else
            return;

        StringBuilder messageBuilder = new StringBuilder();
        if(user != null)
            messageBuilder.append(getString(R.string.user) + ": " + user.getFullName() + "\n");

        messageBuilder.append(getString(R.string.session) + ": " + session.get("Nome").getAsString());

        String extra = "";
        boolean isCheckIn = getDigiventsContext().getPrefHelper().isCheckInMovement();

        // The stored direction picks both the title and which post-message list is read. Each list
        // may arrive as a JSON array or as a string holding one, which is parsed first.
        if (isCheckIn) {
            title = getString(R.string.beacon_checkinok);

            if (session.has("CheckinPostMessage")) {
                JsonArray postMessages;

                if(session.get("CheckinPostMessage").isJsonArray())
                    postMessages = session.get("CheckinPostMessage").getAsJsonArray();
                else
                    postMessages = WebApiGateway.gson().fromJson(session.get("CheckinPostMessage").getAsString(), JsonArray.class);

                // Same culture rule as V1: the LINGUA match wins, otherwise the first entry;
                // getExtraMessage resolves the text.
                for (int i = 0; i < postMessages.size(); i++) {
                    JsonObject pm = postMessages.get(i).getAsJsonObject();
                    if(pm.has("Culture")) {
                        if (pm.get("Culture").getAsString().equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
                            extra = getExtraMessage(user, session, pm.get("Valore").getAsString());
                            break;
                        }
                    }
                }
                if(extra.isEmpty() && postMessages.size() > 0) {
                    JsonObject pm = postMessages.get(0).getAsJsonObject();
                    extra = getExtraMessage(user, session, pm.get("Valore").getAsString());
                }
                if(!extra.isEmpty())
                    messageBuilder.append("\n\n" + Html.fromHtml(extra).toString());
            }
        } else {
            title = getString(R.string.beacon_checkoutok);
            if (session.has("CheckoutPostMessage")) {
                JsonArray postMessages;

                if(session.get("CheckoutPostMessage").isJsonArray())
                    postMessages = session.get("CheckoutPostMessage").getAsJsonArray();
                else
                    postMessages = WebApiGateway.gson().fromJson(session.get("CheckoutPostMessage").getAsString(), JsonArray.class);

                for (int i = 0; i < postMessages.size(); i++) {
                    JsonObject pm = postMessages.get(i).getAsJsonObject();
                    if (pm.has("Culture")) {
                        if (pm.get("Culture").getAsString().equalsIgnoreCase(getDigiventsContext().getApplicationData().LINGUA)) {
                            extra = getExtraMessage(user, session, pm.get("Valore").getAsString());
                            break;
                        }
                    }
                }
                if (extra.isEmpty() && postMessages.size() > 0) {
                    JsonObject pm = postMessages.get(0).getAsJsonObject();
                    extra = getExtraMessage(user, session, pm.get("Valore").getAsString());
                }
                if (!extra.isEmpty())
                    messageBuilder.append("\n\n" + Html.fromHtml(extra).toString());
            }
        }

        // After any V2 result the alert reopens the scanner with null data, which reruns the full
        // qrCodeReader path.
        Utility.showAlert(this, title, messageBuilder.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (qrCodeReaderTo != null)
                    qrCodeReader(qrCodeReaderTo, null);
            }
        });
    }

    /**
     * User variables are replaced first. Only for event id 1136 is the text then read as a JSON
     * list, and the entry whose IdSessione equals the session Id replaces it with the companion
     * line. Gson reads these numbers as Double, so 12 matches 12.0. Parse errors leave the
     * substituted text unchanged.
     */
    private String getExtraMessage(EvtUser user, JsonObject session, String message) {
        String extra = Utility.replaceUserVars(this, user, message);

        if (getApplicationData().ID_EVENTO() == 1136) {
            try {
                List<Map<String, Object>> listMessages = WebApiGateway.gson().fromJson(extra, new TypeToken<List<Map<String, Object>>>() {
                }.getType());

                if (listMessages != null && !listMessages.isEmpty()) {
                    for (Map<String, Object> item : listMessages) {
                        if (item.containsKey("IdSessione")) {
                            double idSessione = (double) item.get("IdSessione");
                            if (idSessione == session.get("Id").getAsDouble()) {
                                String accNome = (String) item.get("AccompainistName");
                                if (accNome != null && !accNome.isEmpty()) {
                                    extra = "Congiunto/a: " + accNome;
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }

        return extra;
    }

    /**
     * Only this one-argument overload is intercepted; startActivityForResult calls bypass these
     * checks. An account expired before now triggers logout and drops the requested screen. An
     * expired password for a logged user, when password login or editing is enabled, opens the
     * change screen instead.
     */
    @Override
    public void startActivity(Intent intent) {
        Digivents app = (Digivents) getApplicationContext();
        if (app.getApplicationData().USER_CESS().before(new Date())) {
            OptionsActivity.caseLogout(getDigiventsContext(), true);
        } else if ((getConfigConstants().LOGIN_WITH_PASSWORD || app.getPrefHelper().allowEditPassword())
                && (app.getApplicationData().USER_SCAD_PWD().before(new Date())) && app.getApplicationData().ID_USER() != 0) {
            Intent i = new Intent(this, CambioPasswordActivity.class);
            i.putExtra("user", app.getApplicationData().USER());
            i.putExtra("idUser", app.getApplicationData().ID_USER());
            if (app.getApplicationData().ID_EVENTO() == 353) {
                // Only for event id 353 does the password screen replace the whole task; otherwise
                // it clears back to an existing instance.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            super.startActivity(i);
        } else {
            // Callers can skip re-resolution and flag handling with "no_main"; implicit Intents
            // have no component and are passed through unchanged.
            if (intent.getBooleanExtra("no_main", false) || intent.getComponent() == null) {
                super.startActivity(intent);
            } else {
                try {
                    // The target is re-resolved under this app's own package name by stripping the
                    // fixed prefix. For example, with package a.b the class
                    // com.raltalix.digivents.activities.HomeActivity becomes
                    // a.b.activities.HomeActivity. If the class cannot be loaded, the exception is
                    // swallowed and the original component is kept.
                    String className = intent.getComponent().getClassName().replaceAll("com.raltalix.digivents", "");
                    Class cls = Class.forName(getPackageName()+className);
                    intent.setComponent(new ComponentName(this, cls));
                } catch (Exception e) {}

                String className = intent.getComponent().getClassName();

                // Home, event choice and event list screens get CLEAR_TOP so no duplicate copies
                // stack up; HomeActivity additionally clears the task.
                if (className.contains("HomeActivity") || className.contains("SceltaEventoActivity") || className.contains("EventiActivity")) {
                    if (className.contains("HomeActivity")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                super.startActivity(intent);
            }
        }
    }

    /**
     * Switches the app to another event from a list item. The event id is read from "Id Evento" or
     * "Id Event" and must be a Long, otherwise it stays 0. The app is switched to the new id
     * before any check, and the old id is kept to restore it on a wrong password, a cancel or an
     * error. Without an id, the client's event list opens.
     */
    public static void cambioEvento(final Context context, final Map<String, Object> item) {
        long idEvento = 0;
        try {
            if (item.containsKey("Id Evento")) {
                idEvento = (long) item.get("Id Evento");
            } else if (item.containsKey("Id Event")) {
                idEvento = (long) item.get("Id Event");
            }
        } catch (Exception ex) {
        }

        if (idEvento > 0) {
            String pass = "";
            if (item.containsKey("Richiedi password se presente")) {
                pass = (String) item.get("Richiedi password se presente");
            } else if (item.containsKey("Request password if present")) {
                pass = (String) item.get("Request password if present");
            }

            final ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.download_data));
            long idEventoOld = ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO();
            ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO(context, idEvento);

            // Only the flag "S" makes the event download and password check happen, on a
            // background thread; any other value restarts at SplashActivity in a new task straight
            // away.
            if ("S".equalsIgnoreCase(pass)) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Evento ev = ContentDownloader.readEvento(context);
                            if (ev.getPassword() != null && ev.getPassword().trim().length() > 0) {
                                progress.dismiss();
                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Built inside a Runnable posted to the main looper
                                        // because this code runs on the download thread. The
                                        // password comparison ignores case, and a blank or wrong
                                        // entry restores the previous event and shows a toast.
                                        final EditText etPassword = new EditText(context);
                                        etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                                        etPassword.setHint(R.string.insert_password);

                                        new AlertDialog.Builder(context)
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.insert_password)
                                                .setCancelable(true)
                                                .setView(etPassword)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO(idEventoOld);
                                                    }
                                                })
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String pass = etPassword.getText().toString();
                                                        if (pass.trim().length() == 0 || !pass.equalsIgnoreCase(ev.getPassword())) {
                                                            ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO(context, idEventoOld);
                                                            Utility.showToast(context, context.getString(R.string.invalid_password));
                                                        } else {
                                                            final Intent i = new Intent(context, SplashActivity.class);
                                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            context.startActivity(i);
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            } else {
                                progress.dismiss();
                                final Intent i = new Intent(context, SplashActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(i);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO(context, idEventoOld);
                        }
                    }
                });
                t.start();
            } else {
                final Intent i = new Intent(context, SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        } else {
            final Intent i = new Intent(context, EventiActivity.class);
            i.putExtra("ID_CLIENTE", ((Digivents) context.getApplicationContext()).getApplicationData().ID_CLIENTE());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    protected void sessioniCheckin() {
        // sessioni
        List<SessioneCheckin> sessioni = getDigiventsContext().getApplicationData().getSessioniCheckin();
        // Sorts the shared application list in place by name, so other readers of
        // getSessioniCheckin see the new order.
        Collections.sort(sessioni, new Comparator<SessioneCheckin>() {
            @Override
            public int compare(SessioneCheckin o1, SessioneCheckin o2) {
                return o1.getNome().compareTo(o2.getNome());
            }
        });
        Calendar cal = Calendar.getInstance();
        List<ListItem> items = new ArrayList<ListItem>();
        for (SessioneCheckin sessione : sessioni) {
            // Only active sessions of type "Standard" are listed. Either end date in a year after
            // 2000 that has already passed excludes the session, while end dates in or before 2000
            // never exclude it.
            if (sessione.isStato() && "Standard".equalsIgnoreCase(sessione.getTipoSessione())) {
                cal.setTime(sessione.getValidoAl());
                if (cal.get(Calendar.YEAR) > 2000
                        && sessione.getValidoAl().compareTo(new Date()) < 0) {
                    continue;
                }
                cal.setTime(sessione.getSessione_ValidoAl());
                if (cal.get(Calendar.YEAR) > 2000
                        && sessione.getSessione_ValidoAl().compareTo(new Date()) < 0) {
                    continue;
                }
                ListItem item = new ListItem();
                item.setId("" + sessione.getId());
                item.setValue(sessione.getNome());
                items.add(item);
            }
        }
        Intent intentListaSessioni = new Intent(this, PopupListActivity.class);
        intentListaSessioni.putParcelableArrayListExtra("items", (ArrayList<ListItem>) items);
        // The title is passed as a string resource id; the chosen item comes back to
        // onActivityResult under SESSIONI_REQUEST_CODE.
        intentListaSessioni.putExtra("title", R.string.scelta_sessione);
        startActivityForResult(intentListaSessioni, SESSIONI_REQUEST_CODE);
    }

    protected void qrCodeReader(TipoOggetto to, Intent data) {
        // With data (a rescan after a failed movement) the user scanner reopens with the same
        // session name and filter, and the title follows the stored direction.
        if (data != null) {
            String session_name = data.getStringExtra("SESSION_NAME");
            String APP_TITLE = getDigiventsContext().getPrefHelper().isCheckInMovement() ? "CHECK-IN" : "CHECK-OUT";
            String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + session_name + " - " + APP_TITLE;
            String filtro = data.getStringExtra("filtro");

            // QR-CODE Reader
            Intent fotoIntent = new Intent(this, QrCaptureActivity.class);
            fotoIntent.putExtra("filtro", filtro);
            fotoIntent.putExtra("QR_READER_TITLE",QR_READER_TITLE);
            fotoIntent.putExtra("SESSION_NAME", session_name);
            fotoIntent.putExtra("APP_TITLE", APP_TITLE);
            getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen(true);
            startActivityForResult(fotoIntent, QRCODE_REQUEST_CODE);
        } else {
            // prendere la sessione valida
            String check_in_filter = "null";
            // Without data the filter comes from "Filtro", or from "Filter" when the first gives
            // the text "null" because "" + null is "null". It is stored in preferences and keeps
            // "null" on any failure.
            String sessionName = "";

            try {
                Map<String, Object> column = to.getOggetti().get(0);
                check_in_filter = "" + column.get("Filtro");

                if(check_in_filter == null || check_in_filter.equalsIgnoreCase("null")) {
                    check_in_filter = "" + column.get("Filter");
                }

                getDigiventsContext().getPrefHelper().checkInFilter(check_in_filter);
            } catch (Exception e) {
            }

            List<SessioneCheckin> sessioni = getDigiventsContext().getApplicationData().getSessioniCheckin();
            long idSessioneCheckIn = getDigiventsContext().getPrefHelper().checkInSessionId();
            EvtUser evtUserFull = getApplicationData().USER_FULL();
            boolean isHostess = (evtUserFull != null && evtUserFull.isHostess());
            // Only hostess users get session handling; other users get a plain scanner with just
            // the filter.
            if (isHostess) {
                // Without a saved session the user is told to pick one; a saved id not found among
                // the sessions does nothing.
                if (idSessioneCheckIn == 0) {
                    Utility.showAlert(this, R.string.no_session);
                } else {
                    SessioneCheckin sessioneSelezionata = null;
                    for (SessioneCheckin s : sessioni) {
                        if (idSessioneCheckIn == s.getId()) {
                            sessioneSelezionata = s;
                            break;
                        }
                    }

                    if (sessioneSelezionata != null) {
                        if(!sessioneSelezionata.getNome().isEmpty())
                            sessionName = getString(R.string.session) + ": " + sessioneSelezionata.getNome();
                        boolean qrCodeReaderDirectOpen = getDigiventsContext().getPrefHelper().qrCodeReaderDirectOpen();
                        // Sessions that allow check-out show the movement choice unless
                        // direct-open is set; sessions without check-out force the direction to
                        // check-in first.
                        if (sessioneSelezionata.isCanCheckOut() && !qrCodeReaderDirectOpen) {
                            Intent i = new Intent(this, CheckInMovementsActivity.class);
                            i.putExtra("CHECK_IN_FILTER", check_in_filter);
                            i.putExtra("REQUIRE_GREENPASS", sessioneSelezionata.isGreenPass());
                            i.putExtra("ID_GREEN_PASS_RULES", sessioneSelezionata.getGreenPassRules());
                            i.putExtra("ALLOW_SKIP", !sessioneSelezionata.isGreenPassMandatory());
                            i.putExtra("SESSION_NAME", sessionName);
                            if(this.qrCodeReaderTo != null)
                                i.putExtra("MODULE_NAME", this.qrCodeReaderTo.getLabelTipoOggetto());
                            startActivityForResult(i, MOVEMENT_TYPE_REQUEST_CODE);
                        } else {
                            if (!sessioneSelezionata.isCanCheckOut())
                                getDigiventsContext().getPrefHelper().isCheckInMovement(true);
                            boolean CheckInMovement = getDigiventsContext().getPrefHelper().isCheckInMovement();

                            // A green-pass session in check-in direction scans the certificate
                            // first; otherwise the user scanner opens with a CHECK-IN or CHECK-OUT
                            // title.
                            if(sessioneSelezionata.isGreenPass() && CheckInMovement) {
                                String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + sessionName + " - " + "COVID CERTIFICATE";
                                Intent intent = new Intent(this, QrCaptureActivity.class);
                                intent.putExtra("SESSION_NAME", sessionName);
                                intent.putExtra("APP_TITLE", getString(R.string.covidCertificateCheck));
                                intent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                                intent.putExtra("filtro", check_in_filter);
                                intent.putExtra("ID_GREEN_PASS_RULES", sessioneSelezionata.getGreenPassRules());
                                intent.putExtra("ALLOW_SKIP", !sessioneSelezionata.isGreenPassMandatory());

                                startActivityForResult(intent, GREENPASS_QRCODE_REQUEST_CODE);
                            }
                            else {
                                String APP_TITLE = CheckInMovement ? "CHECK-IN" : "CHECK-OUT";
                                String QR_READER_TITLE = getString(R.string.frameQrCode) + " " + getString(R.string.ofTheUser) + "\n" + sessionName + " - " + APP_TITLE;
                                Intent intent = new Intent(this, QrCaptureActivity.class);
                                intent.putExtra("SESSION_NAME", sessionName);
                                intent.putExtra("QR_READER_TITLE", QR_READER_TITLE);
                                intent.putExtra("filtro", check_in_filter);
                                intent.putExtra("APP_TITLE", APP_TITLE);
                                startActivityForResult(intent, QRCODE_REQUEST_CODE);
                            }
                        }
                    }
                }
            } else {
                Intent intent = new Intent(this, QrCaptureActivity.class);
                intent.putExtra("filtro", check_in_filter);
                startActivityForResult(intent, QRCODE_REQUEST_CODE);
            }
        }
    }

    private void handleMediolanumWowButton() {
        // The stored value is compared with the current epoch seconds. The media opens only when
        // now is greater, a group list exists and it does not contain "60573"; otherwise the tap
        // does nothing.
        long lastWowButtonCall = getDigiventsContext().getPrefHelper().mediolanumWowTimestamp();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long now = today.getTimeInMillis() / 1000; // and get that as a epoch timestamp (UTC 0)
        boolean isNewDay = (now > lastWowButtonCall); // is different day?
        boolean hasGroups = getDigiventsContext().getApplicationData().GROUPS() != null;
        boolean isMedico = (hasGroups && getDigiventsContext().getApplicationData().GROUPS().contains("60573"));
        boolean allowWowButton = hasGroups && !isMedico && isNewDay;

        if(allowWowButton) {
            String mediaPath = getDigiventsContext().getPrefHelper().mediolanumMediaFile();
            // A cached media file that still exists opens at once; otherwise the service checks
            // and downloads behind a wait dialog, then shows whatever path the preferences hold.
            if (!mediaPath.isEmpty() && new File(mediaPath).exists()) {
                showMediolanumWowMedia(mediaPath);
            } else {
                ProgressDialog progress = Utility.showWaitDialog(DeaActivity.this, true);
                new MediolanumWowButtonService(this).checkForMediaDownloadAsync(new com.raltalix.digivents.synchro.AsyncCallback<Boolean>() {
                    @Override
                    public void done(Boolean flag) {
                        progress.dismiss();
                        String mediaPath = getDigiventsContext().getPrefHelper().mediolanumMediaFile();
                        showMediolanumWowMedia(mediaPath);
                    }

                    @Override
                    public void error(Exception ex) {
                        progress.dismiss();
                        Utility.showAlert(DeaActivity.this, ex.getMessage());
                    }
                });
            }
        }
    }

    private void showMediolanumWowMedia(String mediaPath) {
        // The first matching type picks the viewer (image, video without controls, or PDF). The
        // trace call runs for a logged user even when no viewer matched.
        if (Utility.isUrlImage(mediaPath)) {
            Intent i = new Intent(this, ImageViewActivity.class);
            i.putExtra("image", mediaPath);
            startActivity(i);
        } else if (Utility.isUrlVideo(mediaPath)) {
            Intent i = new Intent(this, VideoActivity.class);
            i.putExtra("urlVideo", mediaPath);
            i.putExtra("SHOW_MEDIA_CONTROLLER", false);
            startActivity(i);
        } else if (Utility.isUrlPdf(mediaPath)) {
            Intent i = new Intent(this, PdfViewerActivity.class);
            i.putExtra("pdf", mediaPath);
            i.putExtra("titolo", "PDF");
            startActivity(i);
        }

        EvtUser evtUser = getDigiventsContext().getApplicationData().USER_FULL();
        if(evtUser != null)
            MediolanumGateway.traceWowButtonAsync(getDigiventsContext(), getDigiventsContext().getApplicationData().ID_EVENTO(), evtUser.getPass());
    }

    public CallbackManager createFbCallbackManager() {
        // Each call replaces the stored manager, and onActivityResult forwards results only to the
        // latest one.
        fbCallbackManager = CallbackManager.Factory.create();
        return fbCallbackManager;
    }

    public Digivents getDigiventsContext() {
        // Assumes the application class is Digivents; the other accessors all go through this
        // cast.
        return ((Digivents) DeaActivity.this.getApplicationContext());
    }

    public ApplicationData_V2 getApplicationData() {
        return getDigiventsContext().getApplicationData();
    }

    public ConfigConstants getConfigConstants() {
        return getDigiventsContext().getConfigConstants();
    }

    @Override
    public final void onNewMessage(final RoomMessage message) {
        // Runs on the UI thread. Subclasses may consume the message through onNewMessageInternal.
        // Otherwise messages from other users raise that room's unread count (a new room starts at
        // 0 and becomes 1), persist it, broadcast CHAT_MESSAGE_RECEIVED so the badge recounts, and
        // show a snackbar.
        runOnUiThread(() -> {
            if(!onNewMessageInternal(message)) {
                EvtUser currentUser = getApplicationData().USER_FULL();
                if(currentUser != null) {
                    if (!currentUser.getUserKey().equals(message.sender.userKey)) {
                        UnreadChatsRepository repository = new UnreadChatsRepository(getDigiventsContext());
                        List<UnreadChatRepositoryItem> list = repository.load();
                        UnreadChatRepositoryItem find = ArrayHelper.find(list, item -> item.roomKey.equals(message.roomKey));
                        if(find == null) {
                            find = new UnreadChatRepositoryItem();
                            find.roomKey = message.roomKey;
                            find.count = 0;
                            list.add(find);
                        }

                        find.count++;
                        repository.save();

                        Intent intent = new Intent("com.digivents.action.CHAT_MESSAGE_RECEIVED");
                        intent.putExtra("idUser", message.sender.idEvtUser);
                        intent.putExtra("notificationId", 0);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        View rootView = findViewById(R.id.relativeLayoutMain);
                        if(rootView != null) {
                            Snackbar snack = Snackbar.make(rootView, getString(R.string.new_message_received) + " " + message.sender.fullName, Snackbar.LENGTH_LONG);
                            snack.setAction(R.string.apri, view -> onNewMessageTouch(currentUser, message));
                            snack.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Return true to mark the message as handled, which skips the unread count, broadcast and
     * snackbar.
     */
    protected boolean onNewMessageInternal(RoomMessage message) {
        return false;
    }

    protected void refreshJwtToken() {
        // Only for NEW_CHAT. When checkTokenExpiration returns true, the live connection is closed
        // and a new token is obtained with the stored user, password and event code. It then
        // connects if a non-empty token exists and no connection is open. Failures are only
        // printed.
        if(!getConfigConstants().NEW_CHAT)
            return;

        try {

            String token = getDigiventsContext().getPrefHelper().getJwtToken();
            if(ExpDigiventsService.checkTokenExpiration(token)) {
                getDigiventsContext().getDigiventsLiveServer().disconnect();
                String password = getApplicationData().PASSWORD();
                token = ExpDigiventsService.login(getApplicationData().USER(), password, getApplicationData().evento().getCodice());
                getDigiventsContext().getPrefHelper().setJwtToken(token);
            }

            if(token != null && !token.isEmpty() && !getDigiventsContext().getDigiventsLiveServer().isConnected()) {
                getDigiventsContext().getDigiventsLiveServer().connect(token);
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void onNewMessageTouch(EvtUser currentUser, RoomMessage message) {
        if(currentUser == null)
            return;

        long recipientId = message.sender.idEvtUser;
        // Without a sender id the recipient is the first numeric part of the room key that differs
        // from the current user: room "15_42" with user 15 gives 42. Non-numeric parts are
        // skipped, and if none qualifies nothing opens.
        if(recipientId <= 0) {
            for(String item : message.roomKey.split("_")) {
                try {
                    long id = Long.parseLong(item);
                    if(id != currentUser.getId()) {
                        recipientId = id;
                        break;
                    }
                }
                catch (Exception ex) {

                }
            }
        }

        if(recipientId > 0) {
            String recipientKey = message.sender.userKey;
            String fullName = message.sender.fullName;
            String roomKey = message.roomKey;

            Intent chatIntent = new Intent(DeaActivity.this, NewChatActivity.class);
            chatIntent.putExtra("ROOM_KEY", roomKey);
            chatIntent.putExtra("IS_NEW_ROOM", true);
            // The reply box follows the sender's chat flag; the room is opened as new with both
            // user keys and the sender's name as title.
            chatIntent.putExtra("ALLOW_SEND_MESSAGE", message.sender.chat);
            chatIntent.putExtra("SENDER_KEY", currentUser.getUserKey());
            chatIntent.putExtra("ID_RECIPIENT", recipientId);
            chatIntent.putExtra("RECIPIENT_KEY", recipientKey);
            chatIntent.putExtra("CHAT_TITLE", fullName);

            startActivity(chatIntent);
        }
    }
}
