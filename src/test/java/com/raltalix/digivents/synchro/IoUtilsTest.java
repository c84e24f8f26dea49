/*
 * Tests IoUtils and ContentDownloader against the StubServer started in setUp, with event 101
 * selected. Download tests compare results with the seed files, read from the digivents.seed
 * directory or stubs/seed. Offline paths are reached by setting the shadow ConnectivityManager's
 * active network to null. Asynchronous calls are awaited either through their Future or by polling
 * a callback while idling the main looper.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.ScambioBigliettinoActivityTest;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ExpDigiventsService;
import com.raltalix.digivents.common.types.AsyncResponse;
import com.raltalix.digivents.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

/** IoUtils and ContentDownloader against the server stand-in (event 101, code "1234"). */
@RunWith(RobolectricTestRunner.class)
public class IoUtilsTest {

    /**
     * File names are appended to this base directly, so it must end with a path separator.
     */
    private static final String PUBLIC = ApplicationData_V2.PUBLIC_PAHT_URL;
    private Digivents app;

    @Before
    public void setUp() throws Exception {
        StubServer.shared();
        app = (Digivents) RuntimeEnvironment.getApplication();
        app.getApplicationData().ID_EVENTO(101);
    }

    private static byte[] seedFile(String name) throws Exception {
        // The system property lets a build point at another seed directory; files are read from
        // its files folder, and downloads must match them byte for byte.
        return Files.readAllBytes(new File(System.getProperty("digivents.seed", "stubs/seed"), "files/" + name).toPath());
    }

    /** A file is downloaded once, kept encrypted under both its URL and the "_s" URL, then read from the cache. */
    @Test
    public void getFileCachesTheDownloadEncrypted() throws Exception {
        String url = PUBLIC + "locandina.jpg";
        byte[] original = seedFile("locandina.jpg");
        assertArrayEquals(original, IoUtils.getFile(app, url));
        // After downloading locandina.jpg, the _s name is also found in the cache.
        assertTrue(IoUtils.isUrlInCache(app, PUBLIC + "locandina_s.jpg"));
        File cached = new File(IoUtils.getFileName(app, url));
        // The cached bytes differ from the original, so the file is not stored in clear; the
        // second getFile must restore them to match.
        assertFalse(java.util.Arrays.equals(original, Files.readAllBytes(cached.toPath())));
        assertArrayEquals(original, IoUtils.getFile(app, url));
        IoUtils.clearCache(app);
        assertFalse(IoUtils.isUrlInCache(app, url));
    }

    /** Offline, getFile gives an empty array and caches nothing, so the file comes once the network is back. */
    @Test
    public void offlineGetFileIsNotCached() throws Exception {
        String url = PUBLIC + "palco.jpg";
        // The cache is cleared first so palco.jpg can only come from the network.
        IoUtils.clearCache(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline gives a zero-length array, not null or an exception.
        assertEquals(0, IoUtils.getFile(app, url).length);
        assertFalse(IoUtils.isUrlInCache(app, url));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Had the empty result been cached, this read would return it; it must return the real
        // file instead.
        assertArrayEquals(seedFile("palco.jpg"), IoUtils.getFile(app, url));
    }

    /** An async download lands in the given folder as uuid.pdf; the same URL again reuses it; a missing file fails uncached; no worker thread stays. */
    @Test
    public void downloadFileAsyncSavesAndReuses() throws Exception {
        // The threads alive before the calls are recorded so that new executor threads can be told
        // apart afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        File dir = new File(app.getCacheDir(), "docs");
        File first = IoUtils.downloadFileAsync(app, PUBLIC + "guida.pdf", dir).get();
        assertEquals(dir, first.getParentFile());
        assertTrue(first.getName().endsWith(".pdf"));
        assertArrayEquals(seedFile("guida.pdf"), Files.readAllBytes(first.toPath()));
        // The same URL gives the same File, so the second call reuses the download instead of
        // writing a new uuid file.
        assertEquals(first, IoUtils.downloadFileAsync(app, PUBLIC + "guida.pdf", dir).get());
        try {
            IoUtils.downloadFileAsync(app, PUBLIC + "mancante.pdf", dir).get();
            fail();
        } catch (ExecutionException e) {
            // The failure surfaces from get as an ExecutionException whose cause is the
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
        assertFalse(IoUtils.isUrlInCache(app, PUBLIC + "mancante.pdf"));
        Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        for (Thread t : workers) {
            // Each pool- thread gets up to 2 seconds to end; one still alive fails the test, and
            // the assertion message is its name.
            if (t.getName().startsWith("pool-")) t.join(2000);
            assertFalse(t.getName(), t.getName().startsWith("pool-") && t.isAlive());
        }
    }

    /** A POST with a body and the event's Parse headers is answered; a missing file gives null. */
    @Test
    public void readRemoteFilePostsWithParseHeadersAndGivesNullOnError() throws Exception {
        // The event is set first because the Parse headers are taken from it.
        app.getApplicationData().setEvento(ContentDownloader.readEvento(app, "1234"));
        byte[] answer = IoUtils.readRemoteFile(app, ApplicationData_V2.SERVER_URL + "/parse/1/push", "{\"alert\":\"Ciao\"}");
        assertTrue(new String(answer, StandardCharsets.UTF_8).contains("\"result\":true"));
        // Here the overload without a body is used; a missing file gives null rather than an empty
        // array.
        assertNull(IoUtils.readRemoteFile(app, PUBLIC + "mancante.pdf"));
    }

    /** The service login stores its cookie, which the server then accepts. */
    @Test
    public void loginStoresTheAuthCookie() throws Exception {
        IoUtils.login(app);
        // Both the stored cookie and one fetched afresh must start with DigiventsAuth=.
        assertTrue(Utility.loadUserPreference(app, "AUTH_COOKIE").startsWith("DigiventsAuth="));
        assertTrue(IoUtils.loginAndGetCookie("android").startsWith("DigiventsAuth="));
        // The one-argument readEvento, called after login, finds event 101.
        assertEquals(101, ContentDownloader.readEvento(app).getId());
        assertNotNull(IoUtils.createSslSocketFactory());
    }

    /** A wrong password is refused: the live-chat login throws the server's error. */
    @Test
    public void wrongLoginIsRefused() throws Exception {
        try {
            ExpDigiventsService.login("mario.rossi", "sbagliata", "1234");
            fail();
        } catch (Exception e) {
            // The exception message is the server's error text.
            assertEquals("wrong credentials", e.getMessage());
        }
        // checkTokenExpiration must return false for a token just issued by a correct login.
        assertFalse(ExpDigiventsService.checkTokenExpiration(ExpDigiventsService.login("mario.rossi", "mario2024", "1234")));
    }

    /** An unknown event code gives no event; a known one gives the event, its parameters and its content. */
    @Test
    public void unknownEventCodeGivesNoEvent() throws Exception {
        // An unknown code gives null rather than throwing.
        assertNull(ContentDownloader.readEvento(app, "0000"));
        assertEquals(101, ContentDownloader.readEvento(app, "1234").getId());
        // Parameters and content are read after the event, filling the config constants and the
        // content lookups.
        ContentDownloader.readParametriEvento(app);
        assertEquals("Digivents Expo", app.getConfigConstants().APP_TOPBAR_TITLE);
        assertTrue(app.getConfigConstants().ALLOW_CONTENT_RATING);
        ContentDownloader.readContenuto(app);
        assertEquals("Registrazione", app.getApplicationData().findSessioneCheckin(9101).getNome());
    }

    /** The event download unzips the web archive (with the login cookie); the "Guida offline" home button opens its index.html. */
    @Test
    public void webArchiveIsUnzippedAndOpenedFromHome() throws Exception {
        // Function 17 is the offline guide button; fromHome first loads event 101, whose download
        // unpacks the archive.
        Intent html = ScambioBigliettinoActivityTest.fromHome(17);
        assertEquals(HtmlActivity.class.getName(), html.getComponent().getClassName());
        File index = new File(html.getStringExtra("url").substring("file://".length()));
        try (ZipFile zip = new ZipFile(new File(System.getProperty("digivents.seed", "stubs/seed"), "files/sito.zip"))) {
            // Byte equality with the zip's own entry shows that the archive was unpacked
            // unchanged.
            assertArrayEquals(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), Files.readAllBytes(index.toPath()));
        }
    }

    /** A gamification code goes to https://101gamification.sample.example (the stand-in); "1" only the first time. */
    @Test
    public void gamificationCodeIsSentOnce() throws Exception {
        // The current user is set directly, without logging in, before any code is sent.
        app.getApplicationData().ID_USER(502);
        app.getApplicationData().USER("giulia.bianchi");
        Intent scan = new Intent().putExtra("data", "STAND-01");
        AsyncResponse<Boolean> first = send(scan);
        assertNull(first.error);
        // The first send of STAND-01 gives no error and data true.
        assertTrue(first.data);
        // Sending the same code again gives false.
        assertFalse(send(scan).data);
        // STAND-02 with a filtro extra also gives data false.
        assertFalse(send(new Intent().putExtra("data", "STAND-02").putExtra("filtro", "VIP")).data);
    }

    /**
     * Turns the callback into a return value: the callback stores the response, and the loop
     * sleeps 10 ms and idles the looper up to 1000 times, about 10 seconds. A null return means no
     * answer came in time.
     */
    private AsyncResponse<Boolean> send(Intent scan) throws Exception {
        AtomicReference<AsyncResponse<Boolean>> got = new AtomicReference<>();
        IoUtils.sendGamificationQRCode(app, scan, got::set);
        for (int i = 0; i < 1000 && got.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got.get();
    }
}
