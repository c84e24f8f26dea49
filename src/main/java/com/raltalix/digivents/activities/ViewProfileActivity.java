package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.ui.components.CustomCircledImageView;

/**
 * Another attendee's profile (extras idm, IS_NEW_CONTACT), from the contacts on the device: the
 * full name, the company (hidden when empty), and the picture (loaded on a worker) in a circle, a plain filled one without picture.
 */
public class ViewProfileActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_view_profile);
        final CustomCircledImageView picture = findViewById(R.id.iv_profile);
        picture.setFillColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        final EvtUserMinimal user = getDigiventsContext().getService(EvtUserMinimalService.class).findByIdInDb(getIntent().getLongExtra("idm", 0));
        if (user == null) return;
        ((TextView) findViewById(R.id.lbl_utente)).setText(user.getFullName());
        TextView lblAzienda = findViewById(R.id.lbl_azienda);
        if (user.getAzienda() != null && !user.getAzienda().isEmpty()) {
            lblAzienda.setText(user.getAzienda());
        } else {
            lblAzienda.setVisibility(View.GONE);
        }
        if (user.getPictureUrl().isEmpty()) return;
        new Thread(() -> {
            try {
                Bitmap bitmap = ((BitmapDrawable) Utility.createDrawable(getDigiventsContext(), user.getPictureUrl())).getBitmap();
                runOnUiThread(() -> picture.setBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
