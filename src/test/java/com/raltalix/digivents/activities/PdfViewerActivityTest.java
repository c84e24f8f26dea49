/*
 * Tests how PdfViewerActivity handles its pdf extra: a relative name downloaded into the cache, a
 * full URL, a local file path, and a server that never answers. The PDF view cannot render under
 * Robolectric, so handedFile uses reflection on the view's waiting configurator or its decoding
 * task to recover the File it was given, and open polls for it. The popup on button_extra drives
 * download and share, which are checked through Robolectric's DownloadManager and package manager
 * shadows.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * PdfViewerActivity against the server stand-in. The PDF view's native renderer has no JVM build,
 * so what is checked is the file the view is handed (its pending or decoding document source).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        app = EventTestSupport.onEvent(101);
    }

    private PdfViewerActivity open(Intent intent) throws Exception {
        PdfViewerActivity a = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so callbacks posted by the download run. It returns even if no file was handed,
        // leaving the caller's assertions to fail.
        for (int i = 0; i < 500 && handedFile(a) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return a;
    }

    private static File handedFile(PdfViewerActivity a) {
        Object view = a.findViewById(R.id.pdf_view), source = null;
        // Either field may be set, depending on how far loading got. The pending configurator is
        // checked first, and its documentSource, or else the task's docSource, holds the file.
        Object pending = ReflectionHelpers.getField(view, "waitingDocumentConfigurator");
        Object task = ReflectionHelpers.getField(view, "decodingAsyncTask");
        if (pending != null) source = ReflectionHelpers.getField(pending, "documentSource");
        else if (task != null) source = ReflectionHelpers.getField(task, "docSource");
        // null means no document has been handed yet, which open treats as a reason to keep
        // waiting.
        return source == null ? null : ReflectionHelpers.getField(source, "file");
    }

    private static void clickPopupItem(PdfViewerActivity a, int id) {
        a.findViewById(R.id.button_extra).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is invoked directly with the chosen item, because the popup exists
        // only as a shadow and has no rows to click.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** A relative path is downloaded from the stand-in into the cache and handed to the PDF view; the header shows titolo. */
    @Test
    public void relativePathIsDownloadedIntoTheCacheAndHandedToTheView() throws Exception {
        PdfViewerActivity a = open(new Intent().putExtra("pdf", "guida.pdf").putExtra("titolo", "Guida"));
        File handed = handedFile(a);
        // The relative name is fetched from the server into the cache directory, with bytes equal
        // to the seed file's.
        assertEquals(app.getCacheDir(), handed.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/seed/files/guida.pdf")), Files.readAllBytes(handed.toPath()));
        assertEquals("Guida", ((TextView) a.findViewById(R.id.header_text)).getText().toString());
    }

    /** Download enqueues the PDF's URL with DownloadManager, as a PDF named after the file. */
    @Test
    public void downloadEnqueuesThePdfUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A full URL starting with PUBLIC_PAHT_URL must be enqueued unchanged.
        PdfViewerActivity a = open(new Intent().putExtra("pdf", ApplicationData_V2.PUBLIC_PAHT_URL + "guida.pdf"));
        clickPopupItem(a, R.id.download);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(ApplicationData_V2.PUBLIC_PAHT_URL + "guida.pdf"), shadowOf(r).getUri());
        assertEquals("application/pdf", shadowOf(r).getMimeType());
        // The request title is the file name taken from the end of the URL.
        assertEquals("guida.pdf", shadowOf(r).getTitle());
    }

    /** Share sends the downloaded file, or the local file opened, through the FileProvider; the bookmark item stays hidden. */
    @Test
    public void shareSendsTheDownloadedFileThroughTheFileProvider() throws Exception {
        // Registers an activity that answers ACTION_SEND for any type, so the share intent
        // resolves to a target.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), target);
        PdfViewerActivity a = open(new Intent().putExtra("pdf", "guida.pdf"));
        clickPopupItem(a, R.id.share);
        // The share popup is the latest one shown, and its bookmark item must be hidden.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.add_to_bookmarks).isVisible());
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cached download is shared under the provider's cache path, named after the handed
        // file.
        assertEquals("content://com.raltalix.digivents/cache/" + handedFile(a).getName(), uri.toString());
        File local = new File(app.getFilesDir(), "locale.pdf");
        // A file copied into filesDir and opened by its path is shared from there, under the
        // provider's files path.
        Files.copy(Paths.get("stubs/seed/files/guida.pdf"), local.toPath());
        a = open(new Intent().putExtra("pdf", local.getPath()));
        clickPopupItem(a, R.id.share);
        uri = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.raltalix.digivents/files/locale.pdf", uri.toString());
    }

    /** Closing the viewer while the PDF is still downloading takes its wait dialog down with it. */
    @Test
    public void closingDuringTheDownloadDismissesTheDialog() throws Exception {
        // Port 0 picks a free port. Connections can complete but nothing is ever sent back, so the
        // download stays pending while the wait dialog shows.
        try (ServerSocket silent = new ServerSocket(0)) {
            ActivityController<PdfViewerActivity> c = Robolectric.buildActivity(PdfViewerActivity.class,
                    new Intent().putExtra("pdf", "http://127.0.0.1:" + silent.getLocalPort() + "/lento.pdf")).setup();
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            // Taking the activity through pause, stop and destroy must dismiss the dialog; the
            // socket is closed afterwards by try-with-resources.
            c.pause().stop().destroy();
            assertFalse(wait.isShowing());
        }
    }
}
