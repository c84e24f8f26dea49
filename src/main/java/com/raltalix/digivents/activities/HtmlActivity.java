/*
 * Shows either an HTML string or a web address taken from the launching Intent in a WebView.
 * Before loading, the address is rewritten according to the event and config. Links tapped in the
 * page are sent to native screens, file downloads, external apps, or back into the WebView.
 * onCreate builds the optional history toolbar, sets up the WebView and installs
 * CustomWebViewClient and MyWebChromeClient, which keep currentUrl, the toolbar buttons and the
 * refresh spinner in step with each page. A page file input goes through onShowFileChooser, a
 * camera permission check, openFileInput's dialog and onActivityResult, which hands the chosen Uri
 * to the stored callback. onActivityResult also handles QR scans and audio recordings, and
 * onBackPressed walks page history, closes fullscreen video or leaves for home.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;
import com.raltalix.digivents.data.socialwall.SocialWallService;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.gateways.GamificationGateway;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HtmlActivity extends DeaActivity {

    /**
     * Intent extra key read by buildToolbarHtml. Its values are "top", "bottom" (the default when
     * absent) or "none", compared ignoring case. Any other value still enables the toolbar but
     * leaves its layout rules as the layout file set them.
     */
    public final static String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";
    /**
     * Request code shared by video capture and gallery picks. For both, onActivityResult reads the
     * picked Uri from data.getData().
     */
    private final static int REQUEST_CODE_FOR_MEDIA = 1002;
    private final static int PERMISSION_CAMERA_REQUEST_CODE = 1010;
    /**
     * Request code for a camera photo. Its result is read from currentPhotoPath, not from the
     * returned Intent, because the camera writes into the file passed as EXTRA_OUTPUT.
     */
    private final static int REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL = 1004;

    /**
     * Extra holding raw markup. When present it wins over URL and goes to loadData, so the offline
     * check, PDF and video routing and all URL rewriting are skipped.
     */
    public final static String HTML = "html";
    /**
     * Extra holding the address to load. onCreate rewrites it in several steps before the first
     * loadUrl.
     */
    public final static String URL = "url";

    private WebView webView;
    private CustomWebViewClient mWebViewClient;
    private MyWebChromeClient mWebChromeClient;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout toolbarHtml;
    private TextAwesome historyBackButton;
    private TextAwesome historyNextButton;

    /**
     * Set to true by buildToolbarHtml once the toolbar is shown. onConfigurationChanged only
     * toggles toolbar_html when this is true, so a toolbar hidden by extra or by "none" stays
     * hidden across rotations.
     */
    private boolean toolbarHtmlEnabled;
    private boolean isModuloSocial;
    /**
     * Shared by onCreate, shouldOverrideUrlLoading, onPageFinished and the UPO toggle. It is read
     * by updateUpoState to pick the button state, and by onBackPressed to decide whether to strip
     * an ID_P parameter.
     */
    private String currentUrl;
    /**
     * When true and a user is logged in, onCreate builds the address from the event code and the
     * user key instead of the URL extra.
     */
    private boolean openDesktopApp;

    /**
     * Holds the fullscreen view given by onShowCustomView while the WebView is hidden.
     */
    private FrameLayout customViewContainer;
    /**
     * Non-null exactly while a fullscreen view is showing; inCustomView tests this.
     */
    private View mCustomView;
    /**
     * Must be told through onCustomViewHidden when fullscreen ends, so the WebView can restore its
     * own player.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Saved by onShowFileChooser so doOpenFileInput can run later, after
     * onRequestPermissionsResult, with the same accept types.
     */
    WebChromeClient.FileChooserParams mFileChooserParams;
    /**
     * Callback for the file chooser while the camera permission decision is pending. It is
     * answered with null if permission is refused.
     */
    private ValueCallback<Uri[]> mFilePathCallback;


    /**
     * Enabling also shows the button, and disabling removes it from layout with GONE rather than
     * greying it out. The null check covers the toolbar being hidden or set to "none", because
     * buildToolbarHtml then returns before assigning the history buttons.
     */
    private void setIconEnabled(TextAwesome button, boolean enable) {
        if (button == null) {
            return;
        }
        button.setEnabled(enable);
        if (enable) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when there is no earlier entry in the WebView history.
     */
    public void onHistoryBack(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Does nothing when there is no later entry in the WebView history.
     */
    public void onHistoryNext(View v) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Pending file-input answer, set by openFileInput. Every path that ends the input (cancel, a
     * non-OK result, a photo or media result) calls onReceiveValue once and then clears the field,
     * because the WebView waits for exactly one answer per chooser.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Absolute path of the temp file handed to the camera. createImageFile sets it and the photo
     * branch of onActivityResult reads it back.
     */
    private String currentPhotoPath = "";

    /**
     * Shows and wires the extra action-bar button that adds or removes the UPO=1 query parameter
     * on the current social page. It returns early unless the activity is in social mode and
     * SOCIAL_FILTER_POSTS is on. It is called after every navigation, so the icon and the click
     * listener always match the latest currentUrl.
     */
    private void updateUpoState() {
        if (!isModuloSocial) {
            return;
        }
        if (!getConfigConstants().SOCIAL_FILTER_POSTS) {
            return;
        }
        // The match is case-insensitive but needs a leading "&", so an address whose first
        // parameter is "?upo=1" counts as unfiltered. The value is captured as final, so the
        // listener acts on the state at this call; the next call replaces the listener.
        final boolean isUpo = currentUrl != null && currentUrl.toLowerCase().contains("&upo=1");
        ViewGroup actionBarContainer = findViewById(R.id.actionbar);
        TextAwesome btnUpo = actionBarContainer.findViewById(R.id.button_extra);
        btnUpo.setVisibility(View.VISIBLE);
        btnUpo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUpo) {
//                    toggling off: removing the &UPO=1 parameter from the url
                    currentUrl = currentUrl.replaceAll("(?i)&UPO=1", "");
                    webView.loadUrl(currentUrl);
                } else {
                    // The parameter is appended with "&", so this relies on currentUrl already
                    // carrying a query string.
                    currentUrl += "&UPO=1";
                    webView.loadUrl(currentUrl);
                }
            }
        });
        // The icon shows the current state: fa_user while filtered to UPO, fa_users otherwise.
        if (isUpo) {
            btnUpo.setText(R.string.fa_user);
        } else {
            btnUpo.setText(R.string.fa_users);
        }
    }

    /**
     * Plain reload that keeps the cache; the swipe-to-refresh handler clears the cache first.
     */
    public void onPageRefresh(View v) {
        webView.reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.com_raltalix_html);
        webView = findViewById(R.id.web_view);
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        customViewContainer = findViewById(R.id.customViewContainer);
        // LOCK_NAVIGATION keeps the side drawer closed and removes the menu button, so the user
        // can only leave with back.
        boolean lockNavigation = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);
        if (lockNavigation) {
            DrawerLayout d = findViewById(R.id.relativeLayoutMain);
            d.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.menu_button).setVisibility(View.GONE);
        }
        // Runs after swipeRefreshLayout is assigned, because buildToolbarHtml edits that view's
        // layout params.
        buildToolbarHtml();
        // All remaining setup shares one try block. Any exception stops setup at that point and is
        // only printed, leaving the WebView with whatever was configured so far.
        try {
            isModuloSocial = getIntent().getBooleanExtra("isModuloSocial", false);
            openDesktopApp = getIntent().getBooleanExtra("OpenDesktopApp", false);
            EvtUser user = getApplicationData().USER_FULL();
            if (openDesktopApp && user != null) {
                currentUrl = "https://staging.app.eventhub.example/" + getApplicationData().evento().getCodice() + "/App?uk=" + user.getUserKey();
            } else {
                currentUrl = getIntent().getStringExtra(URL);
            }
            // Replaces user placeholders in the address from either source with values for the
            // current user.
            currentUrl = Utility.replaceUserVars(getDigiventsContext(), user, currentUrl);
            // With post filtering turned off, social pages carrying ID_W=340 are forced to UPO=1
            // and the toggle is hidden. updateUpoState would return early anyway, because
            // SOCIAL_FILTER_POSTS is false.
            if (isModuloSocial && !getConfigConstants().SOCIAL_FILTER_POSTS && currentUrl.toUpperCase().contains("ID_W=340")) {
//                when the posts filter is disabled, hiding upo button in gui, and adding the &UPO=1 parameter to the url
                currentUrl = Utility.checkUrlParameters(currentUrl, "UPO", "1");
                ViewGroup actionBarContainer = findViewById(R.id.actionbar);
                TextAwesome btnUpo = actionBarContainer.findViewById(R.id.button_extra);
                btnUpo.setVisibility(View.GONE);
            }
            // For event 595 only, a matching map address is replaced wholesale by a fixed address.
            if(getDigiventsContext().getApplicationData().ID_EVENTO() == 595L && currentUrl.toLowerCase().startsWith("https://www.google.com/maps/d/edit?hl=es") && currentUrl.contains("41.3807075635778")){
				currentUrl = "https://www.google.com/maps/d/edit?hl=es&mid=1LaOc1z-r724gd-aqRBFcidkyojZtl6eP&ll=41.3807075635778,2.128110702391041&z=16";
            }

            // Video hosts and pages ending in video.html unlock the orientation so the user can
            // turn to landscape. Other pages keep the orientation the activity starts with.
            if(currentUrl != null
                    && (currentUrl.toLowerCase().contains("youtube.com")
                    || currentUrl.toLowerCase().contains("vimeo.com")
                    || currentUrl.toLowerCase().endsWith("video.html"))){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            String html = getIntent().getStringExtra(HTML);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Event 1078 is the only one that reads from cache first and sets an app cache path;
            // every other event clears the cache and disables it.
            if (getApplicationData().ID_EVENTO() != 1078) {
                webView.clearCache(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                WebSettings webSettings = webView.getSettings();
                webSettings.setAppCacheEnabled(true);
                webSettings.setAppCachePath(getBaseContext().getCacheDir().getPath());
            }
            // Clears the cache whenever a network is available, for event 1078 as well, so cached
            // pages only serve that event while offline.
            if (IoUtils.isNetworkConnected(getDigiventsContext())) {
                webView.clearCache(true);
            }

            // Both clients are installed before any load, so link interception, the spinner and
            // the history buttons also see the first page.
            mWebViewClient = new CustomWebViewClient(this);
            webView.setWebViewClient(mWebViewClient);
            mWebChromeClient = new MyWebChromeClient();
            webView.setWebChromeClient(mWebChromeClient);
            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            // The rotate bridge is exposed to page scripts only for event 453. onBackPressed has a
            // matching event 453 branch that returns the screen to portrait.
            if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
                webView.addJavascriptInterface(new AndroidJsWrapperMediolanum(this), "AndroidWrapper");
            }
            // Always exposed as AndroidSocialWallJs; see SocialWallJsInterface below.
            webView.addJavascriptInterface(new SocialWallJsInterface(this,webView),"AndroidSocialWallJs");
            webView.setSaveEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webView.getSettings().setLoadWithOverviewMode(true);

            // setMixedContentMode exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // The HTML path never calls updateUpoState and still reaches the swipe listener and
            // font setup below.
            if (html != null) {
                webView.loadData(html, "text/html", "utf-8");
                webView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Offline with any event other than 1078: a toast is shown and onCreate returns,
                // so the swipe listener and app font set up at the end are never installed.
                if (getApplicationData().ID_EVENTO() != 1078 && !IoUtils.isNetworkConnected(getDigiventsContext())) {
                    String msg = getResources().getString(R.string.download_error);
                    Utility.showToast(this, msg);
                    return;
                }
                if (!currentUrl.startsWith("http") && !currentUrl.startsWith("file://")) {
                    currentUrl = "http://" + currentUrl;
                }
                // HLS playlists open in VideoActivity instead. NO_HISTORY drops the player from
                // the back stack once the user leaves it, and returning here skips the rest of
                // setup.
                if (currentUrl.endsWith("m3u8")) {
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.putExtra("urlVideo", currentUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    return;
                }
                if (getDigiventsContext().getApplicationData().ID_EVENTO() == getConfigConstants().EVT_BBR && !currentUrl.equalsIgnoreCase("http://mail.advisors-portal.example")) {
                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.getSettings().setLoadWithOverviewMode(true);
                }
                // PDFs never load in the WebView. Events other than EVT_BBR open
                // PdfViewerActivity. EVT_BBR downloads the file on a worker thread with the stored
                // AUTH_COOKIE and hands it to an outside viewer. Either way onCreate returns
                // before the swipe listener is set.
                if (currentUrl.toLowerCase().endsWith("pdf")) {
                    if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
                        Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
                        intent.putExtra("pdf", currentUrl);
                        intent.putExtra("titolo", "PDF");
                        startActivity(intent);
                    } else {
                        final String pdf = currentUrl;
                        final ProgressDialog prd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
                                    File sdcard = null;
                                    if (pdf.startsWith("http")) {
                                        sdcard = IoUtils.saveFileToSdCard(getDigiventsContext(), pdf, cookie);
                                    } else {
                                        // A relative path is turned into a full address by
                                        // prefixing PUBLIC_PAHT_URL.
                                        sdcard = IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + pdf, cookie);
                                    }
                                    // The progress dialog is dismissed from the worker thread,
                                    // before the switch back to the UI thread starts the viewer.
                                    prd.dismiss();
                                    final File pdfFile = sdcard;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent target = new Intent(Intent.ACTION_VIEW);
                                            // The FileProvider authority is the package name. The
                                            // read-grant flag lets the receiving app open the
                                            // content Uri, which it could not read otherwise.
                                            target.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), pdfFile), Utility.getContentType(pdfFile.getName()));
                                            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(target);
                                        }
                                    });
                                } catch (Exception e) {
                                    // On a download failure the dialog just closes and nothing is
                                    // shown to the user.
                                    prd.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    return;
                } else {
                    // Wide viewport is turned on for every page that is not a PDF.
                    webView.getSettings().setUseWideViewPort(true);
                    if (currentUrl.equalsIgnoreCase("http://www.eventhub-web.example/repository/client-a/consumers/index.html") || currentUrl.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {
                        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                        webView.getSettings().setLoadWithOverviewMode(true);
                    }
                    // Utility.buildQueryString runs before the event-specific edits, so the
                    // parameters added below are appended to its result.
                    currentUrl = Utility.buildQueryString(this, currentUrl);
                    // Event 222 gets PASSWORD as an id parameter unless one is present. The
                    // separator depends on an existing "?": "…/page" becomes "…/page?id=…", and
                    // "…/page?a=1" becomes "…/page?a=1&id=…".
                    if (getDigiventsContext().getApplicationData().ID_EVENTO() == 222 && !currentUrl.contains("?id=")) {
                        if (currentUrl.contains("?")) {
                            currentUrl += "&id=" + getDigiventsContext().getApplicationData().PASSWORD();
                        } else {
                            currentUrl += "?id=" + getDigiventsContext().getApplicationData().PASSWORD();
                        }
                    }

                    // Embedded player addresses get rel=0 and showinfo=0 through
                    // checkUrlParameters and skip the export-to-cms host rewrite.
                    if (currentUrl.toLowerCase().contains("//www.youtube.com/embed/")) {
                        currentUrl = Utility.checkUrlParameters(currentUrl, "rel", "0");
                        currentUrl = Utility.checkUrlParameters(currentUrl, "showinfo", "0");
                        webView.loadUrl(currentUrl);
                    } else {
                        if (!currentUrl.contains("getYoutubeVideo")) {
                            // replaceAll treats its first argument as a regex, so the "." there
                            // matches any character, not only a literal dot.
                            currentUrl = currentUrl.replaceAll("//export.", "//cms.");
                        }
                        webView.loadUrl(currentUrl);
                    }
                    // Sets up the UPO button for the first address; this is only reached on the
                    // URL path.
                    updateUpoState();
                }
            }
            // Offline, the handler stops the spinner itself, because no page callbacks will fire.
            // Online, it clears the cache and reloads, and onPageStarted and onPageFinished then
            // drive the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        String msg = getResources().getString(R.string.download_error);
                        Utility.showToast(HtmlActivity.this, msg);
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    webView.clearCache(true);
                    webView.reload();
                }
            });

            // The app font is applied to the whole window root, including the action bar and the
            // toolbar.
            View rootView = findViewById(android.R.id.content).getRootView();
            Utility.setAppFont((ViewGroup) rootView, this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
            if (toolbarHtmlEnabled) {
                findViewById(R.id.toolbar_html).setVisibility(View.VISIBLE);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
            if (toolbarHtmlEnabled) {
                findViewById(R.id.toolbar_html).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean showHeaderImage() {
        // Shows the header only when MOSTRA_HEADER is present and true; it is false when the extra
        // is absent.
        if (getIntent().hasExtra("MOSTRA_HEADER")) {
            return getIntent().getBooleanExtra("MOSTRA_HEADER", false);
        }
        return false;
    }

    /**
     * The checks run in a fixed order. A non-OK result first answers any pending file input with
     * null, and a cancelled QR scan finishes the activity. File-input results come next and return
     * early, so QR and audio handling only ever see OK results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            if (requestCode == QRCODE_REQUEST_CODE) {
                finish();
            }
            return;
        }
        // The photo result comes from the file written by the camera. If building the Uri throws,
        // results stays null, which the WebView takes as no file chosen.
        if (fileUploadCallback != null && requestCode == REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL) {
            Uri[] results = null;
            try {
                results = new Uri[]{Uri.fromFile(new File(currentPhotoPath))};
            } catch (Exception e) {
            }

            fileUploadCallback.onReceiveValue(results);
            fileUploadCallback = null;
            return;
        }
        // Covers both video capture and gallery picks. A null data Intent throws inside the try
        // and yields a null answer.
        if (fileUploadCallback != null && requestCode == REQUEST_CODE_FOR_MEDIA) {
            Uri[] results = null;
            try {
                results = new Uri[]{data.getData()};
            } catch (Exception e) {
            }

            fileUploadCallback.onReceiveValue(results);
            fileUploadCallback = null;
            return;
        }
        try {

            if (requestCode == QRCODE_REQUEST_CODE) {
                // When IoUtils decides the scan should be submitted, the response's data flag
                // picks between a success alert followed by a reload and an invalid-code alert; a
                // failed call also shows the invalid-code alert.
                if (IoUtils.requireSendGamificationQRCode(data)) {
                    IoUtils.sendGamificationQRCode(getDigiventsContext(), data, (asyncResponse) -> {
                        if (asyncResponse.success) {
                            if (asyncResponse.data) {
                                Utility.showAlert(this, R.string.qr_code_successfully_read);
                                webView.reload();
                            } else {
                                Utility.showAlert(this, R.string.invalid_qr_code);
                            }
                        } else {
                            Utility.showAlert(this, R.string.invalid_qr_code);
                        }
                    });
                } else if (getApplicationData().ID_EVENTO() == 994 || getApplicationData().ID_EVENTO() == 1028) {
                    EvtUser user = getApplicationData().USER_FULL();
                    String QR_URL = getConfigConstants().QR_GAMIFICATION_URL;
                    if (getApplicationData().ID_EVENTO() != 1028) {
                        if (user.isHostess() || QR_URL.isEmpty()) {
                            return;
                        }
                    }
                    QR_URL = Utility.checkUrlParameters(QR_URL, "QR", data.getStringExtra("data"));
                    QR_URL = Utility.checkUrlParameters(QR_URL, "IdUser", String.valueOf(user.getId()));
                    QR_URL = Utility.checkUrlParameters(QR_URL, "IdEvento", String.valueOf(getApplicationData().ID_EVENTO()));
                    // The response is either an address, which is loaded after buildQueryString,
                    // or a JSON object with success, data and error keys.
                    GamificationGateway.requestTargetUrlAsync(QR_URL, new OnSuccess<String>() {
                        @Override
                        public void success(final String response) {
                            if (response.startsWith("http")) {
                                final String url = Utility.buildQueryString(HtmlActivity.this, response);
                                webView.loadUrl(url);
                            } else {
                                try {
                                    Type stringMap = new TypeToken<Map<String, Object>>() {
                                    }.getType();
                                    Map<String, Object> map = WebApiGateway.gson().fromJson(response, stringMap);
                                    boolean success = false;
                                    if (map.containsKey("success")) {
                                        // Gson parses a JSON boolean into a Boolean, so the cast
                                        // holds. Any other type throws, and the empty catch below
                                        // swallows it.
                                        success = (Boolean) map.get("success");
                                    }
                                    // success true with data loads data as the new page. An error
                                    // string shows an alert and finishes the activity when
                                    // dismissed. Any other shape, or a parse failure, does
                                    // nothing.
                                    if (success && map.containsKey("data")) {
                                        webView.loadUrl((String) map.get("data"));
                                    } else if (map.containsKey("error") && map.get("error") != null) {
                                        String msg = Utility.getErrorString(HtmlActivity.this, (String) map.get("error"));
                                        Utility.showAlert(HtmlActivity.this, getString(R.string.app_name), msg, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }, new OnError() {
                        @Override
                        public void error(Exception ex) {
                            Utility.showAlert(HtmlActivity.this, getString(R.string.app_name), ex.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    });
                } else {
                    // For other events the scanned text is treated as an address, and each user or
                    // device parameter it lacks is appended. The first key is checked with "=", so
                    // an existing DIGIVENTS_LOGGED_USER_ID does not count as
                    // DIGIVENTS_LOGGED_USER. Each later key is added with a leading "&".
                    String data_qr = data.getStringExtra("data");
                    String urlTemp = "";
                    if (!data_qr.contains("DIGIVENTS_LOGGED_USER="))
                        urlTemp = "DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER();
                    if (!data_qr.contains("DIGIVENTS_LOGGED_USER_ID"))
                        urlTemp += "&DIGIVENTS_LOGGED_USER_ID=" + getDigiventsContext().getApplicationData().ID_USER();
                    if (!data_qr.contains("DIGIVENTS_DEVICE_LANGUAGE"))
                        urlTemp += "&DIGIVENTS_DEVICE_LANGUAGE=" + getDigiventsContext().getApplicationData().LINGUA;
                    if (!data_qr.contains("IdEvento"))
                        urlTemp += "&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO();
                    if (!data_qr.contains("UDID"))
                        urlTemp += "&UDID=" + Utility.getDeviceId(getDigiventsContext());
                    String url_qr = "";
                    if (data_qr.contains(("?"))) {
                        url_qr = data_qr + "&" + urlTemp;
                    } else {
                        url_qr = data_qr + "?" + urlTemp;
                    }
                    // Stops any load in progress so it cannot finish on top of the scanned page.
                    webView.stopLoading();
                    webView.loadUrl(url_qr);
                }
            } else if (requestCode == 5950) {
                String audioUrl = data.getStringExtra("Sent-Audio-File-Url");
                onAudioRecordComplete(audioUrl);
            } else {
                // Request codes not handled here go to DeaActivity.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For event 1157 the recording address is sent through SocialWallService and, on success, the
     * audioRecorded preference is set. Both callbacks post their alerts through runOnUiThread, so
     * they can be invoked off the main thread. Any other event just shows the address in an alert.
     */
    private void onAudioRecordComplete(String audioUrl) {
        if (getApplicationData().ID_EVENTO() == 1157) {
            final ProgressDialog pd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            SocialWallService svc = new SocialWallService(getDigiventsContext());
            svc.sendAudio604Async(audioUrl, new OnSuccess<Void>() {
                @Override
                public void success(Void result) {
                    pd.dismiss();
                    Preferences.instance(HtmlActivity.this).audioRecorded(true);
                    HtmlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(HtmlActivity.this, "La tua registrazione è stata inviata!");
                        }
                    });
                }
            }, new OnError() {
                @Override
                public void error(Exception e) {
                    pd.dismiss();
                    HtmlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(HtmlActivity.this, "Oops, si è verificato un errore imprevisto! Ti preghiamo di riprovare.");
                        }
                    });
                }
            });
        } else {
            Utility.showAlert(this, audioUrl);

        }
    }

    /**
     * Runs from onCreate and again from updateUI. HIDE_HTML_TOOLBAR returns before
     * toolbarHtmlEnabled is touched, so the flag keeps its previous value. The back and next
     * buttons start hidden until onPageFinished shows them. "top" places the toolbar under the
     * action bar with the content under the toolbar; "bottom" pins it to the parent's bottom with
     * the content between the action bar and the toolbar.
     */
    private void buildToolbarHtml() {
        toolbarHtml = findViewById(R.id.toolbar_html);
        if (toolbarHtml == null) {
            return;
        }
        Intent intent = getIntent();
        boolean hideToolbar = intent.getBooleanExtra("HIDE_HTML_TOOLBAR", false);
        if (hideToolbar) {
            toolbarHtml.setVisibility(View.GONE);
            return;
        }
        String toolbarPosition = intent.getStringExtra(PARAM_TOOLBAR_POSITION);
        if (toolbarPosition == null) {
            toolbarPosition = "bottom";
        }
        toolbarHtmlEnabled = true;
        if (toolbarPosition.equalsIgnoreCase("none")) {
            toolbarHtml.setVisibility(View.GONE);
            toolbarHtmlEnabled = false;
            return;
        }
        historyBackButton = toolbarHtml.findViewById(R.id.history_back_button);
        historyNextButton = toolbarHtml.findViewById(R.id.history_next_button);
        setIconEnabled(historyBackButton, false);
        setIconEnabled(historyNextButton, false);
        historyBackButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
        historyNextButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarHtml.getLayoutParams();
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
        toolbarHtml.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        if (toolbarPosition.equalsIgnoreCase("top")) {
            // removeRule exists from API 17, which is the first level above JELLY_BEAN. Older
            // levels clear a rule by adding it with anchor 0.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp2.removeRule(RelativeLayout.ABOVE);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp2.addRule(RelativeLayout.ABOVE, 0);
            }
            lp.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
            // A RelativeLayout rule holds one anchor, so this BELOW replaces the earlier BELOW
            // actionbar_container rule on the content.
            lp2.addRule(RelativeLayout.BELOW, R.id.toolbar_html);
        } else if (toolbarPosition.equalsIgnoreCase("bottom")) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                lp.removeRule(RelativeLayout.BELOW);
            } else {
                lp.addRule(RelativeLayout.BELOW, 0);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This overwrites a BELOW toolbar_html rule left on the content by an earlier "top"
            // call.
            lp2.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
            lp2.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Rebuilding after the base refresh applies the theme colours to the toolbar again.
        buildToolbarHtml();
    }

    @Override
    public void onBackPressed() {
        // With OPEN_HOME_ON_BACK and exactly one home function, back opens that function. If the
        // function's object-type count is not exactly one, it opens the type list; otherwise it
        // opens the single type directly, with a Statistica recorded against it. If the number of
        // home functions is not one, HomeActivity starts on a cleared task. Either way the normal
        // back handling is skipped.
        Intent intentFromNotification = getIntent();
        if (intentFromNotification.hasExtra("OPEN_HOME_ON_BACK")) {
            List<Funzione> funzioneHomeList = getApplicationData().findFunzioniHome();
            if (funzioneHomeList.size() == 1) {
                Funzione funzioneHome = funzioneHomeList.get(0);
                Intent intent = null;
                TipoOggetto toAutolink = null;
                final Statistica stat;
                if (funzioneHome.getTipiOggetto() == null || funzioneHome.getTipiOggetto().size() != 1) {
                    intent = new Intent(this, TipoOggettoListaActivity.class);
                    intent.putExtra("IdFunzione", funzioneHome.getId());
                    stat = new Statistica((Digivents) getApplicationContext(), funzioneHome.getId(), StatsManager.StatsType.FUNZIONE, Long.valueOf(0), StatsManager.StatsType.HOME);
                } else {
                    toAutolink = funzioneHome.getTipiOggetto().get(0);
                    intent = createIntentForTO(this, toAutolink);
                    Long idOggetto = Long.valueOf(0);
                    try {
                        Map<String, Object> oggetto = toAutolink.getOggetti().get(0);
                        // Takes the first object's Id as a Long. A missing object or a value of
                        // another type falls back to 0 through the empty catch.
                        idOggetto = (Long) oggetto.get("Id");
                    } catch (Exception ee) {
                    }
                    stat = new Statistica((Digivents) getApplicationContext(), idOggetto, StatsManager.StatsType.FUNZIONE, Long.valueOf(0), StatsManager.StatsType.HOME);
                }
                DeaActivity.avviaActivity(this, stat, toAutolink, intent);
            } else {
                Intent home = new Intent(this, HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(home);
            }
            return;
        }

        // The branches are checked in order. Event 453 in landscape only returns the screen to
        // portrait. Next, an open fullscreen video is closed. Only then is navigation considered.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453
              && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (inCustomView()) {
            hideCustomView();
        } else if (showBackButton() && toolbarHtml.getVisibility() != View.GONE || !webView.canGoBack()) {
            // Coming from login, back goes to HomeActivity with the task cleared instead of
            // returning to the login screen.
            if (getIntent().getBooleanExtra("fromLogin", false)) {
                Intent home = new Intent(this, HomeActivity.class);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
            } else {
                // A social deep link to a single post reloads the list by removing "&ID_P=<id>" or
                // "?ID_P=<id>", using the ID_P extra. For example, "…?ID_W=340&ID_P=77" with extra
                // 77 becomes "…?ID_W=340". If the extra does not match, the same address reloads.
                if (currentUrl.contains("ID_P=")) {
                    long post = getIntent().getLongExtra("ID_P", 0);
                    currentUrl = currentUrl.replace("&ID_P=" + post, "");
                    currentUrl = currentUrl.replace("?ID_P=" + post, "");
                    webView.loadUrl(currentUrl);
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            // Otherwise back steps through the WebView's own history.
            webView.goBack();
        }
    }

    /**
     * Every branch of shouldOverrideUrlLoading returns true, so the WebView never follows a link
     * on its own. Links are either routed elsewhere or reloaded by hand after
     * Utility.buildQueryString, so each page gets the app's query parameters.
     */
    class CustomWebViewClient extends WebViewClient {

        private HtmlActivity act;
        /**
         * Captured by onPageFinished from pages with auth_type=1. It is used only for EVT_BBR PDF
         * link downloads and stays null until such a page finishes.
         */
        private String cookie;

        public CustomWebViewClient(HtmlActivity act) {
            super();
            this.act = act;
        }

		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            Uri uri = null;

            // A privacy acceptance page records the agreement and restarts the app flow. The
            // target is the class named by the clazz extra, started with CLEAR_TOP. SplashActivity
            // on a fresh task is used when the extra is missing or when the class lookup or start
            // throws.
            if (url.toLowerCase().contains("privacyaccepted.aspx")) {
                Preferences.instance(act).privacyAgreed(true);
                Intent home = null;
                String className = getIntent().getStringExtra("clazz");
                try {
                    if (className != null && !className.isEmpty()) {
                        Class clazz = Class.forName(className);
                        home = new Intent(getBaseContext(), clazz);
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                    } else {
                        home = new Intent(getBaseContext(), SplashActivity.class);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(home);
                    }
                } catch (Exception e) {
                    home = new Intent(getBaseContext(), SplashActivity.class);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(home);
                }

                return true;
            } else if (url.toLowerCase().endsWith(".apk")) {
                final ProgressDialog prd = ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
                            File sdcard = IoUtils.saveFileToSdCard(getDigiventsContext(), url, cookie);
                            prd.dismiss();
                            final File apkFile = sdcard;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    install.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), apkFile), Utility.getContentType(apkFile.getName()));
                                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(install);
                                }
                            });
                        } catch (Exception e) {
                            prd.dismiss();
                            e.printStackTrace();
                        }
                    }
                }).start();

                return true;
            } else if (url.toLowerCase().contains("//shortlinks.example/")) {
                uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (url.toLowerCase().startsWith("mailto:")) {
                // Only the scheme is removed, and the whole remainder is lowercased, including any
                // query part after the address.
                String email = url.toLowerCase().replace("mailto:", "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                act.startActivity(Intent.createChooser(intent, getString(R.string.email)));
                return true;
            } else if (url.toLowerCase().startsWith("sms:")) {
                // The text after sms: goes to Utility.composeMessage as the recipient, with an
                // empty body.
                String phone = url.replace("sms:", "");
                Utility.composeMessage(act, "", phone);
                return true;
            } else if (view.getUrl() != null && view.getUrl().toLowerCase().contains("//partner.eventhub.example/sedi.get.aspx")) {
                uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (Utility.openActivityFromLink(HtmlActivity.this, url)) {
                return true;
            } else if (Utility.isUrlPdf(url)) {
                if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
                    Intent intent = new Intent(getBaseContext(), PdfViewerActivity.class);
                    intent.putExtra("pdf", url);
                    intent.putExtra("titolo", "PDF");
                    startActivity(intent);
                } else {
                    final ProgressDialog prd = ProgressDialog.show(act, act.getString(R.string.app_name), act.getString(R.string.please_wait));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File sdcard = null;
                                if (url.startsWith("http")) {
                                    sdcard = IoUtils.saveFileToSdCard(getDigiventsContext(), url, cookie);
                                } else {
                                    sdcard = IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + url, cookie);
                                }
                                prd.dismiss();
                                final File pdfFile = sdcard;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent target = new Intent(Intent.ACTION_VIEW);
                                        target.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), pdfFile), Utility.getContentType(pdfFile.getName()));
                                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(target);
                                    }
                                });
                            } catch (Exception e) {
                                prd.dismiss();
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                return true;
            } else if (url.toLowerCase().startsWith("http://mobile.eventhub.example/profilo.asp?idoggetto=")) {
                uri = Uri.parse(url);
                String idoggetto = uri.getQueryParameter("idoggetto");
                Intent openProfile = null;
                if (idoggetto != null && !idoggetto.isEmpty()) {
                    if (Long.parseLong(idoggetto) == getDigiventsContext().getApplicationData().ID_USER()) {
                        openProfile = new Intent(HtmlActivity.this, ProfileActivity.class);
                    } else if (getDigiventsContext().getApplicationData().ID_EVENTO() != 426) {
                        openProfile = new Intent(HtmlActivity.this, ViewProfileActivity.class);
                        openProfile.putExtra("idm", Long.parseLong(idoggetto));
                        openProfile.putExtra("IS_NEW_CONTACT", false);
                    }
                    if (openProfile != null) {
                        startActivity(openProfile);
                    }
                }
                return true;
            } else if (!url.contains("eventhub.example/social")) {
                if (Utility.isUrlImage(url)) {
                    Intent openImage = new Intent(HtmlActivity.this, ImageViewActivity.class);
                    openImage.putExtra("image", url);
                    startActivity(openImage);
                    return true;
                }
                if (Utility.isUrlVideo(url)) {
                    Intent openVideo = new Intent(HtmlActivity.this, VideoActivity.class);
                    openVideo.putExtra("urlVideo", url);
                    startActivity(openVideo);
                    return true;
                }
            }
            if (url.toLowerCase().startsWith("market://")) {
                uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            } else if (url.toLowerCase().startsWith("intent://") && url.toLowerCase().contains("package=")) {
                int packageKey = url.indexOf("package=");
                int packageStart = packageKey + 8;
                int packageEnd = url.indexOf(";", packageStart);
                String packageId = url.substring(packageStart, packageEnd);
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageId);
                if (intent == null) {
                    uri = Uri.parse("market://details?id=" + packageId);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(intent);
                return true;
            } else if (url.startsWith("digivents" + getDigiventsContext().getApplicationData().ID_EVENTO() + "://")) {
                uri = Uri.parse(url);
                String host = uri != null ? uri.getHost() : "";
                switch (host) {
                    case "oggetto":
                        try {
                            long id = Long.parseLong(uri.getPath().replace("/", ""));
                            // Zero or negative object ids are ignored, and a non-numeric path is
                            // swallowed by the catch.
                            if (id > 0) {
                                Intent intent = new Intent(HtmlActivity.this, OggettoActivity.class);
                                intent.putExtra("IdOggetto", id);
                                startActivity(intent);
                            }
                        } catch (Exception e1) {
                        }
                        break;
                    case "networking": {
                        Intent intent = new Intent(HtmlActivity.this, NetworkingActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case "instagram": {
                        final String imageUrl = uri.getQueryParameter("image");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String path = IoUtils.getFileName(getDigiventsContext(), imageUrl);
                                    final File f = IoUtils.downloadFile(getDigiventsContext(), imageUrl, new File(path));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                            share.setType("image/*");
                                            share.putExtra(Intent.EXTRA_STREAM,
                                                    FileProvider.getUriForFile(getDigiventsContext(), getPackageName(), f));
                                            startActivity(Intent.createChooser(share, ""));
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                        break;
                    }
                    case "tipooggetto":
                        try {
                            long id = Long.parseLong(uri.getPath().replace("/", ""));
                            TipoOggetto tipoOggetto = getDigiventsContext().getApplicationData().findTipoOggetto(id);
                            if (tipoOggetto != null) {
                                Intent intent = createIntentForTO(HtmlActivity.this, tipoOggetto);
                                DeaActivity.avviaActivity(HtmlActivity.this, stat, tipoOggetto, intent);
                            }
                        } catch (Exception e1) {
                        }
                        break;
                    case "funzione":
                        try {
                            long id = Long.parseLong(uri.getPath().replace("/", ""));
                            Funzione funzione = getDigiventsContext().getApplicationData().findFunzione(id);
                            if (funzione != null) {
                                Intent intent = createIntentForToFromFunzione(funzione);
                                startActivity(intent);
                            }
                        } catch (Exception e1) {
                        }
                        break;
                }
                return true;
            } else {
                // Any other address is loaded by hand after buildQueryString. currentUrl is
                // updated immediately, so the UPO button reflects the target before the page
                // finishes.
                String queryUrl = Utility.buildQueryString(HtmlActivity.this, url);
                System.out.println("----------URL----------\n" + queryUrl + "\n----------URL----------");
                view.loadUrl(queryUrl);
                currentUrl = queryUrl;
                updateUpoState();
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(url.contains("auth_type=1")){
                CookieManager manager = CookieManager.getInstance();
                cookie = manager.getCookie(url);
            }
            super.onPageFinished(view, url);
            setIconEnabled(historyBackButton, view.canGoBack());
            setIconEnabled(historyNextButton, view.canGoForward());
            currentUrl = url;
            updateUpoState();
            // After back strips ID_P from a social post link, the history is cleared, so the post
            // list becomes the first entry and another back leaves the page.
            if(getIntent().getBooleanExtra("isModuloSocial", false)) {
          		    if(getIntent().hasExtra("ID_P") && !currentUrl.contains("ID_P=")) {
                        webView.clearHistory();
                    }
            }
            // Stops the spinner that onPageStarted turned on.
            swipeRefreshLayout.setRefreshing(false);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefreshLayout.setRefreshing(true);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // WebResourceError.getDescription exists only from API 23. Only the disconnected case
            // shows a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error.getDescription().toString().equalsIgnoreCase("net::ERR_INTERNET_DISCONNECTED")) {
                    Utility.showToast(getDigiventsContext(), R.string.download_error);
                }
            }
            super.onReceivedError(view, request, error);
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * The message is chosen from the primary error, with the generic text kept for other
         * codes. Both buttons cancel the handler, so a page with a certificate error is never
         * loaded.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(HtmlActivity.this);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " The page will not be loaded.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        // pauseTimers and resumeTimers act on all WebViews in the process, so these calls pair
        // with onPause to stop and restart page scripts while the activity is in the background.
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its parent and its children are removed before destroy,
        // which must be the last call made on it. Failures in the detach steps are ignored.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception e) {
        }
        try {
            webView.removeAllViews();
        } catch (Exception e) {
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving fullscreen on stop tells the player its view is gone and restores the portrait
        // lock.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams fileChooserParams) {
            // Returning true means the app now owns cb and must answer it once. When the camera
            // permission check fails, the chooser resumes from onRequestPermissionsResult using
            // the fields saved here.
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = cb;
            if (!PermissionsUtils.checkForPermissionsCamera(HtmlActivity.this)) {
                return true;
            }
            doOpenFileInput();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("MyApplication", consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " +
                    consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // The callback is told only after the view is removed from the container. The screen
            // then locks to portrait.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Utility.showAlert(view.getContext(), getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), R.drawable.icona_default);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HtmlActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(request.getOrigin() + " requests access to the camera or microphone.");
            builder.setCancelable(false);
            builder.setPositiveButton("allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    request.grant(request.getResources());
                }
            });
            builder.setNegativeButton("deny", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    request.deny();
                }
            });
            builder.show();
        }
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Creates a unique empty .jpg under the Pictures folder of the external cache. The prefix is a
     * timestamp, and createTempFile adds random digits so repeated shots never clash.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the camera result
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void takePhoto() {
        // Nothing starts when no camera app resolves the intent or when the file cannot be
        // created.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A FileProvider Uri lets the camera app write into the file; onActivityResult
                // then reads it through currentPhotoPath.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getBaseContext(), getPackageName(), photoFile));
                startActivityForResult(takePhotoIntent, REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL);
            }
        }
    }

    private void takeVideo() {
        // The recorded video comes back through data.getData() under REQUEST_CODE_FOR_MEDIA.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQUEST_CODE_FOR_MEDIA);
        }
    }

    private void pickMedia(String acceptType) {
        Intent intent = new Intent();
        intent.setType(acceptType);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select"), REQUEST_CODE_FOR_MEDIA);
    }

    /**
     * The dialog cannot be dismissed, so one of its buttons always runs. An accept type containing
     * image adds a photo option, one containing video adds a record option, and gallery and cancel
     * are always present. Cancel answers null so the page's input resets.
     */
    protected void openFileInput(final ValueCallback<Uri[]> cb, final String acceptType) {
        if (cb == null) {
            return;
        }
        this.fileUploadCallback = cb;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false);
        if(acceptType.toLowerCase().contains("image")) {
            builder.setMessage(R.string.foto_mode)
                    .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            takePhoto();
                        }
                    });
        }else if(acceptType.toLowerCase().contains("video")) {
            builder.setMessage(R.string.video_mode)
                    .setPositiveButton(R.string.registra, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            takeVideo();
                        }
            });
        }
        builder.setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pickMedia(acceptType);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                }
            }
        }).show();
    }

    @Override
    protected boolean showShareButton() {
        return false;
    }

    private void doOpenFileInput() {
        try {
            // Only the first accept type is used to choose the dialog options and the gallery
            // filter.
            final String acceptType = mFileChooserParams.getAcceptTypes()[0];
            openFileInput(mFilePathCallback, acceptType);
        }catch (Throwable th) {

        }
    }

    /**
     * Exposed to page scripts as AndroidWrapper for event 453. rotate switches between sensor
     * landscape and portrait based on the current orientation.
     */
    private class AndroidJsWrapperMediolanum {
        Context ctx;

        AndroidJsWrapperMediolanum(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void rotate() {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant resumes the saved file chooser. A refusal answers the saved callback with null,
        // so the page's input does not stay waiting.
        if (requestCode == PermissionsUtils.REQUEST_CAMERA
                && PermissionsUtils.hasPermissionsCamera(HtmlActivity.this)) {
            doOpenFileInput();
        } else if (requestCode == PermissionsUtils.REQUEST_CAMERA && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }

    /**
     * Exposed to page scripts as AndroidSocialWallJs. test shows its argument in an alert.
     * Dismissing the alert calls the page's audioUploaded function with a fixed address, posted to
     * the UI thread because evaluateJavascript must run there.
     */
    private class SocialWallJsInterface {
        HtmlActivity ctx;
        WebView webView;
        SocialWallJsInterface(HtmlActivity ctx, WebView webView) {
            this.ctx = ctx;
            this.webView = webView;
        }

        @JavascriptInterface
        public void test(String success) {
            Utility.showAlert(ctx, ctx.getString(R.string.app_name), success, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript("javascript:audioUploaded(\"https://www.google.com\");",null);
                        }
                    });
                }
            });
        }
    }
}
