/*
 * Drives ImageViewActivity under Robolectric on event 101. One test reaches it through Home's
 * gallery entry and DgvGalleryActivity, and the other opens it directly with an image URL. The
 * gallery test relies on the gallery activity finishing as soon as it forwards, so the next
 * started intent is the viewer's. It then checks the pager's start position, that the title
 * follows the page, and that at least one page eventually gets a drawable. The download test
 * grants storage permission first, then reads back the media scanner broadcast to find the saved
 * file and compare its bytes.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** ImageViewActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        // Keeps the application for event 101, which the download test uses to grant permissions
        // and to read the broadcasts it sent.
        app = EventTestSupport.onEvent(101);
    }

    /** Home's gallery (function 22) hands its images to the pager at the first; the title follows the page, and the relative path loads from BASE_URL. */
    @Test
    public void galleryOpensAtTheMatchingImageAndLoadsItFromTheServer() throws Exception {
        Intent gallery = ScambioBigliettinoActivityTest.fromHome(22);
        // The gallery is built only to produce the intent it starts; it must already be finishing,
        // and EventTestSupport.next() then yields the viewer intent built on the next line.
        assertTrue(Robolectric.buildActivity(DgvGalleryActivity.class, gallery).setup().get().isFinishing());
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, EventTestSupport.next()).setup().get();
        ViewPager pager = a.findViewById(R.id.imgPager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Il palco", ((TextView) a.findViewById(R.id.tvImgTitle)).getText().toString());
        // Moving to page 1 must change the title view, so the title is tied to the current page
        // rather than set once at launch.
        pager.setCurrentItem(1);
        assertEquals("Locandina", ((TextView) a.findViewById(R.id.tvImgTitle)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.menu_button).getVisibility());
        // Images load asynchronously, so this polls until any pager child's ImageView has a
        // drawable. Which child does not matter, because the pager also keeps neighbouring pages
        // as children.
        assertNotNull(EventTestSupport.waitForValue(() -> {
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (((ImageView) pager.getChildAt(c)).getDrawable() != null) return pager.getChildAt(c);
            }
            return null;
        }));
    }

    /** The download button saves the image under Pictures/<app_name>, toasts, and asks the media scanner to index it. */
    @Test
    public void downloadButtonSavesTheImageToTheGallery() throws Exception {
        // The permission is granted before the click, so the download is exercised on the path
        // where it is already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The extra is a full URL built from PUBLIC_PAHT_URL and the seed file name, unlike the
        // relative paths the gallery hands over.
        Intent i = new Intent().putExtra("image", ApplicationData_V2.PUBLIC_PAHT_URL + "locandina.jpg");
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, i).setup().get();
        a.findViewById(R.id.button_extra).performClick();
        // The save completes asynchronously, so the completion toast is awaited before the scan
        // broadcast is looked up; the first broadcast with the scan action is taken as the saved
        // file.
        assertEquals(a.getString(R.string.download_image_complete), EventTestSupport.waitForValue(ShadowToast::getTextOfLatestToast));
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())).findFirst().get();
        // The scan intent's data path is the written file: its parent must be Pictures/Digivents
        // and its bytes must equal the seed file's.
        File saved = new File(scan.getData().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Digivents"), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/seed/files/locandina.jpg")), Files.readAllBytes(saved.toPath()));
    }
}
