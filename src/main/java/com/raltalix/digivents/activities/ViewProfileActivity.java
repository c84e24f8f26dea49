/*
 * Shows one user's card by trying the local database first and falling back to a server query
 * keyed on Id; both paths end in show, which fills the name and company labels and loads the
 * picture on a separate thread.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.ui.components.CustomCircledImageView;

import java.util.Collections;
import java.util.List;

/**
 * Another attendee's profile (extras idm, IS_NEW_CONTACT), from the contacts on the device, else
 * looked up on the server by Id: the full name, the company (hidden when empty), and the picture
 * (loaded on a worker) in a circle, a plain filled one without picture.
 */
public class ViewProfileActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_view_profile);
        CustomCircledImageView picture = findViewById(R.id.iv_profile);
        // The fill colour is set before any lookup, so a user without a picture still gets a
        // coloured circle.
        picture.setFillColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        // A missing idm extra gives 0, which is looked up like any other id.
        long idm = getIntent().getLongExtra("idm", 0);
        EvtUserMinimalService service = getDigiventsContext().getService(EvtUserMinimalService.class);
        EvtUserMinimal user = service.findByIdInDb(idm);
        if (user != null) {
            show(user);
            return;
        }
        // The query map holds a single Id entry; only the first returned user is shown, and a null
        // or empty result leaves the card blank.
        service.find(Collections.singletonMap("Id", idm), new TaskCompleteHandler<List<EvtUserMinimal>>() {
            @Override protected void success(List<EvtUserMinimal> result) {
                if (result != null && !result.isEmpty()) show(result.get(0));
            }
        });
    }

    private void show(final EvtUserMinimal user) {
        final CustomCircledImageView picture = findViewById(R.id.iv_profile);
        ((TextView) findViewById(R.id.lbl_utente)).setText(user.getFullName());
        TextView lblAzienda = findViewById(R.id.lbl_azienda);
        if (user.getAzienda() != null && !user.getAzienda().isEmpty()) {
            lblAzienda.setText(user.getAzienda());
        } else {
            lblAzienda.setVisibility(View.GONE);
        }
        // An empty url skips the download, so the circle keeps its fill colour.
        if (user.getPictureUrl().isEmpty()) return;
        new Thread(() -> {
            try {
                // A failure in the download or in the BitmapDrawable cast is printed, and the
                // circle stays filled.
                Bitmap bitmap = ((BitmapDrawable) Utility.createDrawable(getDigiventsContext(), user.getPictureUrl())).getBitmap();
                // View changes belong on the UI thread, so only the finished bitmap is posted
                // back.
                runOnUiThread(() -> picture.setBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
