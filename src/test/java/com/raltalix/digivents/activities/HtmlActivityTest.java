/*
 * Tests HtmlActivity's WebView handling by building the screen from an intent and then calling its
 * WebViewClient and WebChromeClient callbacks directly through Robolectric's shadow WebView,
 * without rendering any page. setUp only selects event 101 through onEvent. Tests that need
 * modules call loadEvent later, and others change ID_EVENTO, ID_USER or config constants in place.
 * Outcomes are read back from the shadows: the last loaded URL, the goBack and reload counts,
 * started activities, and the latest AlertDialog, whose buttons click() presses.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** HtmlActivity against the server stand-in; the WebView is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    /**
     * Expected URLs are built from the same base constants the app uses, so the tests follow those
     * values.
     */
    private static final String SERVER = ApplicationData_V2.SERVER_URL, PUBLIC = ApplicationData_V2.PUBLIC_PAHT_URL;
    private Digivents app;

    @Before
    public void setUp() throws Exception {
        app = EventTestSupport.onEvent(101);
    }

    private static HtmlActivity open(Intent intent) {
        // setup() runs the full lifecycle, so onCreate has already loaded the intent's url by the
        // time the activity is returned.
        return Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
    }

    private static Intent page() {
        // A plain served page, for tests where URL handling itself is not under test.
        return new Intent().putExtra("url", PUBLIC + "benvenuto.html");
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.web_view);
    }

    private static WebViewClient client(Activity a) {
        // The shadow records the client that the activity installed, which lets a test call its
        // callbacks directly.
        return shadowOf(web(a)).getWebViewClient();
    }

    private static WebChromeClient chrome(Activity a) {
        return shadowOf(web(a)).getWebChromeClient();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static WebChromeClient.FileChooserParams images() {
        // A minimal single-file image request with capture off; createIntent returns null, so the
        // activity has to build its own chooser.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click lets work posted by the button listener finish before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A url gets its variables, http://, the app's query string and the web settings; LOCK_NAVIGATION locks the drawer. */
    @Test
    public void urlIsCompletedAndLoaded() {
        String host = SERVER.substring("http://".length());
        HtmlActivity a = open(new Intent().putExtra("url", host + "/public/benvenuto.html?ev=[[IDEVENTO]]").putExtra("LOCK_NAVIGATION", true));
        String loaded = shadowOf(web(a)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(SERVER + "/public/benvenuto.html?ev=101&DIGIVENTS_LOGGED_USER="));
        assertTrue(loaded, loaded.contains("&IdEvento=101&UDID="));
        assertTrue(web(a).getSettings().getJavaScriptEnabled() && web(a).getSettings().getDomStorageEnabled());
        // LOCK_NAVIGATION both locks the drawer closed and hides the menu button.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) a.findViewById(R.id.relativeLayoutMain)).getDrawerLockMode(Gravity.LEFT));
        assertEquals(View.GONE, a.findViewById(R.id.menu_button).getVisibility());
    }

    /** A PDF url opens PdfViewerActivity with the plain url; a page's .pdf link and image link open their viewers. */
    @Test
    public void pdfAndImageGoToTheirViewers() {
        // Opening a PDF url starts the viewer instead of loading the page, and the viewer receives
        // the url without the app's query string.
        HtmlActivity a = open(new Intent().putExtra("url", PUBLIC + "guida.pdf"));
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(PUBLIC + "guida.pdf", viewer.getStringExtra("pdf"));
        // Returning true means the WebView itself does not load the link.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), PUBLIC + "docs/programma.pdf"));
        viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(PUBLIC + "docs/programma.pdf", viewer.getStringExtra("pdf"));
        assertEquals("PDF", viewer.getStringExtra("titolo"));
        // The return value is not checked here; only the ImageViewActivity start is.
        client(a).shouldOverrideUrlLoading(web(a), PUBLIC + "locandina.jpg");
        assertEquals(ImageViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** privacyaccepted.aspx records the consent; digivents101:// links open a module and a function; instagram shares the stand-in's image through the FileProvider. */
    @Test
    public void privacyAndInstagramLinksAreRouted() throws Exception {
        HtmlActivity a = open(page());
        // The consent is saved in Preferences and SplashActivity is started, so the app restarts
        // past the privacy step.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "https://m.events.example/privacyaccepted.aspx"));
        assertTrue(Preferences.instance(app).privacyAgreed());
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "digivents101://instagram?image=" + PUBLIC + "locandina.jpg"));
        // The image is downloaded off the main thread, hence the polling. The started intent
        // carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = EventTestSupport.waitForValue(() -> shadowOf(a).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // An authority equal to the package name marks a FileProvider uri, which can be shared
        // with another app.
        assertEquals("com.raltalix.digivents", image.getAuthority());
        // Reading the shared uri back and comparing it with the seed file shows that the download
        // was saved intact.
        try (InputStream in = a.getContentResolver().openInputStream(image)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/seed/files/locandina.jpg")), in.readAllBytes());
        }
        // The content must be loaded here, because the module and function links below are
        // resolved against it.
        EventTestSupport.loadEvent(101);
        // Object type 202 routes to AgendaActivity, and function 16 below routes to the module
        // list with IdFunzione set.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "digivents101://tipooggetto/202"));
        assertEquals(AgendaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "digivents101://funzione/16"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TipoOggettoListaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(16, i.getLongExtra("IdFunzione", 0));
    }

    /** A top toolbar sits under the action bar; its back arrow shows with history and steps back; back with fromLogin opens Home. */
    @Test
    public void toolbarAndBackMoveWithinThePage() {
        HtmlActivity a = open(page().putExtra("TOOLBAR_POSITION", "top").putExtra("fromLogin", true));
        // getRules is indexed by the verb constants: BELOW holds the anchor view id, and 0 means
        // the rule is not set.
        int[] rules = ((RelativeLayout.LayoutParams) a.findViewById(R.id.toolbar_html).getLayoutParams()).getRules();
        assertEquals(R.id.actionbar_container, rules[RelativeLayout.BELOW]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // The back arrow's visibility is decided in onPageFinished, so canGoBack has to be set
        // before that call.
        shadowOf(web(a)).setCanGoBack(true);
        client(a).onPageFinished(web(a), PUBLIC + "benvenuto.html");
        View back = a.findViewById(R.id.history_back_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        // With fromLogin set, back opens Home instead of only closing the screen.
        a.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a social page with the filter on, the extra button toggles &UPO=1 and its glyph follows. */
    @Test
    public void socialButtonTogglesMyPosts() {
        // The filter must be on before the screen is built, because the extra button is set up
        // during creation.
        app.getConfigConstants().SOCIAL_FILTER_POSTS = true;
        HtmlActivity a = open(new Intent().putExtra("url", PUBLIC + "benvenuto.html?ID_W=340").putExtra("isModuloSocial", true));
        TextView button = a.findViewById(R.id.button_extra);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(a.getString(R.string.fa_users), button.getText().toString());
        button.performClick();
        String mine = shadowOf(web(a)).getLastLoadedUrl();
        // One press reloads the page with &UPO=1 appended, which filters the wall to the user's
        // own posts.
        assertTrue(mine, mine.endsWith("&UPO=1"));
        // The glyph changes in onPageFinished, once the filtered URL has loaded, not at the moment
        // of the press.
        client(a).onPageFinished(web(a), mine);
        assertEquals(a.getString(R.string.fa_user), button.getText().toString());
    }

    /** Page video plays full screen and back ends it in portrait; landscape hides the bars. */
    @Test
    public void videoGoesFullScreenAndBackEndsIt() {
        HtmlActivity a = open(page());
        View video = new View(a);
        boolean[] ended = {false};
        // The custom view is placed in customViewContainer, and the WebView is hidden while it is
        // shown.
        chrome(a).onShowCustomView(video, () -> ended[0] = true);
        FrameLayout box = a.findViewById(R.id.customViewContainer);
        assertSame(video, box.getChildAt(0));
        assertEquals(View.GONE, web(a).getVisibility());
        // Back first ends the full-screen video through its callback, hides the container and
        // requests portrait.
        a.onBackPressed();
        assertTrue(ended[0]);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // The current configuration is copied so that orientation is the only difference.
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        a.onConfigurationChanged(land);
        assertEquals(View.GONE, a.findViewById(R.id.actionbar_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_html).getVisibility());
    }

    /** An image input offers Scatta/Galleria/Annulla; Scatta shoots into a FileProvider file that the page then receives. */
    @Test
    public void photoFromTheCameraReachesThePage() {
        // With the camera permission already granted, the chooser goes straight to its dialog
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Registering a camera activity lets the ACTION_IMAGE_CAPTURE intent resolve on the test
        // package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        HtmlActivity a = open(page());
        Uri[][] received = {null};
        chrome(a).onShowFileChooser(web(a), uris -> received[0] = uris, images());
        // The neutral button is the gallery choice, while the positive button is the camera.
        assertEquals(a.getString(R.string.gallery), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
        // The photo is written to a FileProvider file named in EXTRA_OUTPUT.
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.raltalix.digivents", output.getAuthority());
        // The result data is null, so the page must get the uri from the output file the activity
        // chose, matched here by its last path segment.
        shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
        assertEquals(output.getLastPathSegment(), received[0][0].getLastPathSegment());
    }

    /** A JS alert becomes a native alert that answers the page; the spinner shows while a page loads. */
    @Test
    public void jsAlertAndLoadSpinner() {
        HtmlActivity a = open(page());
        boolean[] answered = {false};
        // Returning true means the app handles the alert itself; the page is answered only when
        // the native dialog's OK is pressed.
        assertTrue(chrome(a).onJsAlert(web(a), PUBLIC, "Ciao", new JsResult(r -> answered[0] = r.getResult())));
        assertEquals("Ciao", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answered[0]);
        SwipeRefreshLayout spinner = a.findViewById(R.id.swipeContainer);
        // The swipe spinner follows loading: it turns on at onPageStarted and off at
        // onPageFinished.
        client(a).onPageStarted(web(a), PUBLIC + "benvenuto.html", null);
        assertTrue(spinner.isRefreshing());
        client(a).onPageFinished(web(a), PUBLIC + "benvenuto.html");
        assertFalse(spinner.isRefreshing());
    }

    /** A scanned gamification code is sent, then shown as read and the page reloads; in event 1028 the stand-in's target page loads. */
    @Test
    public void qrScanIsUsedInThePage() throws Exception {
        // A user id is needed before the scan is sent.
        app.getApplicationData().ID_USER(503);
        HtmlActivity a = open(page());
        // The result carries the scanned code in data and its kind in filtro. The send runs in the
        // background, hence the polling for the dialog.
        a.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("data", "STAND-02").putExtra("filtro", "STAND"));
        assertEquals(a.getString(R.string.qr_code_successfully_read), EventTestSupport.waitForValue(HtmlActivityTest::message));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        // Event 1028 takes another path: the code is posted to QR_GAMIFICATION_URL, and the page
        // that StubServer names in reply is loaded.
        app.getApplicationData().ID_EVENTO(1028);
        app.getApplicationData().USER_FULL(WebApiGateway.gson().fromJson("{\"Id\": 503}", EvtUser.class));
        app.getConfigConstants().QR_GAMIFICATION_URL = SERVER + "/api/gamification/target.ashx";
        a.onActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("data", "TAPPA-1").putExtra("filtro", "STAND"));
        String target = SERVER + "/public/benvenuto.html";
        // The supplier returns the target only after it has loaded, so a timeout returns null and
        // this equality fails.
        assertEquals(target, EventTestSupport.waitForValue(() -> target.equals(shadowOf(web(a)).getLastLoadedUrl()) ? target : null));
    }

    /** In event 1157 a recorded audio's URL is posted to the stand-in's social wall, then recorded and confirmed. */
    @Test
    public void recordedAudioIsSentToTheSocialWall() throws Exception {
        app.getApplicationData().ID_EVENTO(1157);
        // The posting needs a logged-in user for event 1157.
        IoUtils.login(app);
        HtmlActivity a = open(page());
        // The recorded file's URL arrives in the Sent-Audio-File-Url extra and is posted to the
        // wall in the background.
        a.onActivityResult(5950, Activity.RESULT_OK, new Intent().putExtra("Sent-Audio-File-Url", "https://cdn.example/voce.m4a"));
        String sent = "La tua registrazione è stata inviata!";
        assertEquals(sent, EventTestSupport.waitForValue(() -> sent.equals(message()) ? sent : null));
        // The audioRecorded preference is set once the server has accepted the post.
        assertTrue(Preferences.instance(app).audioRecorded());
    }

    /** Denying the camera to a file input answers the page with no file and asks no more. */
    @Test
    public void deniedCameraAnswersTheFileInput() {
        HtmlActivity a = open(page());
        // received starts as an empty array, so null afterwards proves the callback was actually
        // called with null.
        Uri[][] received = {{}};
        chrome(a).onShowFileChooser(web(a), uris -> received[0] = uris, images());
        // The camera permission is not granted in this test, so opening the chooser asks for it
        // first.
        Object asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(received[0]);
        // The same request object means the denial triggered no new request.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    /** A page with an expired certificate is not loaded: the error dialog cancels it. */
    @Test
    public void certificateErrorCancelsTheLoad() {
        HtmlActivity a = open(page());
        String[] answer = {null};
        client(a).onReceivedSslError(web(a), new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), PUBLIC));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cancel", answer[0]);
    }
}
