/*
 * Shows a PDF named in the intent, by local path or by URL, reopens it at the last page after
 * recreation, and offers download, share and bookmark actions from a popup menu. onCreate reads
 * the intent extras and restores the page, then calls showPdf. showPdf loads a local file at once,
 * or first fetches the document into the cache on a worker thread and then loads it on the UI
 * thread. The page listener keeps mCurrentPageNumber current so onSaveInstanceState can store it.
 * mPdfUrl feeds display, download, share visibility and bookmarking; the worker thread rewrites it
 * into a full URL, so later actions see the rewritten value.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkService;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.synchro.IoUtils;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PdfViewerActivity extends DeaActivity implements OnPageChangeListener, OnLoadCompleteListener {
    /**
     * Request code that ties the storage permission prompt raised from the popup menu to its
     * answer in onRequestPermissionsResult.
     */
    private static final int STORAGE_REQUEST_PERMISSION = 1234;

    private long mIdOggetto;
    /**
     * Local path or URL from the "pdf" extra; when no file exists at it, showPdf turns it into a
     * full URL before downloading.
     */
    private String mPdfUrl;
    /**
     * File actually shown: either the local file or the cached download, set by showPdf and used
     * when sharing.
     */
    private File mPdfFile;
    private String mPdfName;
    private PDFView mPdfView;
    /**
     * Page last reported through onPageChanged, passed back as defaultPage whenever the document
     * is loaded.
     */
    private Integer mCurrentPageNumber = 0;

    /**
     * Kept so onStop can dismiss a menu that is still open.
     */
    private PopupMenu mPopupMenu;

    private DownloadManager mDownloadManager;

    /**
     * Dialog shown while a remote PDF downloads, kept so onDestroy can dismiss it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page survives rotation or process recreation under this key, which onCreate reads
        // back.
        outState.putInt("pdf_page_num", mCurrentPageNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_activity);

        // LOCK_NAVIGATION keeps the drawer closed and hides its menu button, so the side menu
        // cannot be opened from this screen.
        Boolean lockNavigation = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);
        if(lockNavigation){
            DrawerLayout drawer = findViewById(R.id.relativeLayoutMain);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            View menuBtn = findViewById(R.id.menu_button);
            menuBtn.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // A missing id defaults to 0.
        mIdOggetto = intent.getLongExtra("id", 0L);
        mPdfName = intent.getStringExtra("titolo");
        mPdfUrl = intent.getStringExtra("pdf");

        mPdfView = findViewById(R.id.pdf_view);
        // Only a recreated activity restores a page; a fresh start opens at the field's initial
        // value 0.
        if (savedInstanceState != null) {
            mCurrentPageNumber = savedInstanceState.getInt("pdf_page_num", 0);
        }

        // showPdf must follow the restore above, since it passes mCurrentPageNumber as the opening
        // page.
        showPdf();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_REQUEST_PERMISSION: {
                // Permission is treated as granted only if every requested permission was granted;
                // the first denial stops the loop and skips the download.
                boolean result = true;

                for (int i = 0; i < permissions.length; i++) {
                    result = result && (grantResults[i] == PackageManager.PERMISSION_GRANTED);

                    if (!result)
                        break;
                }

                if (result) {
                    downloadPDF();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps the popup from outliving the visible activity.
        if (mPopupMenu != null)
            mPopupMenu.dismiss();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A download still running must not leave its dialog on the destroyed window.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        super.onDestroy();
    }

    private void showPdf() {
        // A path that exists on the device is shown directly; anything else is taken as a remote
        // address to download.
        File f = new File(mPdfUrl);
        if (f.exists()) {
            mPdfFile = f;
            // The viewer opens at mCurrentPageNumber and reports page changes and load completion
            // back to this activity.
            mPdfView.fromFile(mPdfFile)
                    .defaultPage(mCurrentPageNumber)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .enableDoubletap(true)
                    .enableAntialiasing(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this)).load();
        } else {
            // The dialog is held both locally for the callbacks below and in mProgressDialog for
            // onDestroy.
            final ProgressDialog progressDialog = ProgressDialog.show(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.please_wait));
            mProgressDialog = progressDialog;


            // The download runs off the UI thread. The dialog and the PDFView are only touched
            // through runOnUiThread, and not once the activity is destroyed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A relative path gets the public base URL put in front of it; the "http"
                        // check also lets "https" addresses through unchanged.
                        if (!mPdfUrl.startsWith("http"))
                            mPdfUrl = ApplicationData_V2.PUBLIC_PAHT_URL + mPdfUrl;

                        mPdfUrl = mPdfUrl.replace("/export.", "/cms.");

                        // mPdfFile is the downloaded file on this path.
                        mPdfFile = IoUtils.saveFileToCacheDir(getDigiventsContext(), mPdfUrl);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed())
                                    return;
                                progressDialog.dismiss();

                                mPdfView.fromFile(mPdfFile)
                                        .defaultPage(mCurrentPageNumber)
                                        .onPageChange(PdfViewerActivity.this)
                                        .enableAnnotationRendering(true)
                                        .enableDoubletap(true)
                                        .enableAntialiasing(true)
                                        .onLoad(PdfViewerActivity.this)
                                        .scrollHandle(new DefaultScrollHandle(PdfViewerActivity.this)).load();
                            }
                        });

                    } catch (Exception ex) {
                        // Any failure while building the URL or downloading shows an error and
                        // closes the viewer, since there is nothing to display.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed())
                                    return;
                                progressDialog.dismiss();
                                Utility.showToast(PdfViewerActivity.this, getString(R.string.download_error));
                                finish();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected boolean showShareButton() {
        // Sharing is on unless the caller passes ALLOW_SHARE as false.
        return getIntent().getBooleanExtra("ALLOW_SHARE", true);
    }

    @Override
    protected void buildPopupMenu(View v) {
        mPopupMenu = new PopupMenu(this, v);
        mPopupMenu.inflate(R.menu.share_button_menu);
        // The add-to-bookmarks entry is hidden in this menu.
        MenuItem item = mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if (item != null)
            item.setVisible(false);

        item = mPopupMenu.getMenu().findItem(R.id.share);
        if (item != null)
            item.setVisible(mPdfUrl != null && !mPdfUrl.isEmpty() && getConfigConstants().SHARE_PDF);

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.download) {
                    // From Android 6 on, writing to shared storage needs a runtime grant; if it is
                    // missing, the request goes out and downloadPDF runs later from
                    // onRequestPermissionsResult. Older versions grant it at install time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(PdfViewerActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(PdfViewerActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_PERMISSION);
                        } else {
                            downloadPDF();
                        }
                    } else {
                        downloadPDF();
                    }

                    return true;
                } else if (menuItem.getItemId() == R.id.share) {
                    sendPDFViaEmail();
                    return true;
                } else if (menuItem.getItemId() == R.id.add_to_bookmarks) {
                    addPDFToBookmark();
                    return true;
                }

                return false;
            }
        });

        mPopupMenu.show();
    }

    @Override
    public String getHeaderText() {
        return getIntent().getStringExtra("titolo");
    }

    @Override
    public boolean hideHeaderText() {
        return false;
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    private void downloadPDF() {
        // There is nothing to download without a URL; with no network the user gets the same error
        // toast as a failed view download.
        if (mPdfUrl == null || mPdfUrl.isEmpty())
            return;

        if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
            Utility.showToast(this, getString(R.string.download_error));
            return;
        }

        try {
            // The name taken from the URL's path serves both as the notification title and as the
            // file name in the public Downloads folder.
            String nomeFile = Utility.getFileNameFromPath(mPdfUrl);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mPdfUrl));
            request.setTitle(nomeFile);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomeFile);
            request.setMimeType("application/pdf");

            // get download service and enqueue file
            mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue only hands the request to the system service, which downloads in the
            // background and notifies on completion; errors while building the request are only
            // printed.
            mDownloadManager.enqueue(request);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void sendPDFViaEmail() {
        try {
            // PDF file
            Uri pdfUri = FileProvider.getUriForFile(
                    this,
                    getPackageName(), mPdfFile);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);

            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        } catch (Exception e) {
        }
    }

    private void addPDFToBookmark() {
        // The wait dialog stays up until the bookmark service calls back; the toast shows only on
        // success.
        ProgressDialog progressDialog = Utility.showWaitDialog(this, true);

        // The PDF's URL is stored as a Repository bookmark.
        EvtUserBookmarkService.setBookmark(getDigiventsContext(), EvtUserBookmarkType.Repository, mPdfUrl, true, (args) -> {
            progressDialog.dismiss();
            if (args.success) {
                Utility.showToast(this, getString(R.string.successsfully_added));
            }
        });
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The viewer calls this on each page change; it is the only place the saved page is
        // updated.
        mCurrentPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        printBookmarksTree(mPdfView.getTableOfContents(), "-");
    }

    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }
}
