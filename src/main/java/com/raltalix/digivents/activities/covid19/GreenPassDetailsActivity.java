/*
 * Decodes the scanned certificate, checks it against the rule set at the current time, and fills a
 * check-in panel inflated into the simple layout. The verdict lives in valid, which the continue
 * button puts into the result next to the original extras.
 */
package com.raltalix.digivents.activities.covid19;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.covid19.CovidCertificateManager;

import java.util.Date;
import java.util.Map;

/**
 * The holder and validity of a COVID certificate (extra QR_GREEN_PASS) under the session's rules
 * (ID_GREEN_PASS_RULES). "Continua" returns RESULT_OK with IS_VALID_CERTIFICATE and every extra
 * received (SESSION_NAME, filtro, APP_TITLE, QR_READER_TITLE, ID_GREEN_PASS_RULES, ALLOW_SKIP).
 */
public class GreenPassDetailsActivity extends DeaActivity {

    /**
     * Set once in onCreate; false whenever decoding or reading the holder fails.
     */
    private boolean valid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
        getLayoutInflater().inflate(R.layout.com_raltalix_checkin_panel, (ViewGroup) findViewById(R.id.content_frame));

        String text = "";
        try {
            Map<Object, Object> payload = CovidCertificateManager.decode(getIntent().getStringExtra("QR_GREEN_PASS"));
            valid = CovidCertificateManager.isValid(payload, getIntent().getLongExtra("ID_GREEN_PASS_RULES", 0), new Date());
            Map<Object, Object> holder = CovidCertificateManager.holder(payload);
            @SuppressWarnings("unchecked")
            Map<Object, Object> name = (Map<Object, Object>) holder.get("nam");
            // The holder's keys pick the kind: v gives vaccination, else t gives test, and a
            // holder with neither shows recovery.
            int kind = holder.containsKey("v") ? R.string.green_pass_vaccination
                    : holder.containsKey("t") ? R.string.green_pass_test : R.string.green_pass_recovery;
            // fn and gn of the nam map a space apart, then dob, then the kind, on three lines.
            text = name.get("fn") + " " + name.get("gn") + "\n" + getString(R.string.green_pass_birth_date) + ": "
                    + holder.get("dob") + "\n" + getString(kind);
        } catch (Exception unreadable) {
            // An exception after isValid returned true still resets valid, so a certificate whose
            // holder cannot be read is never shown as valid, and the text stays empty.
            valid = false;
        }
        ((TextView) findViewById(R.id.tvPanelTitle)).setText(valid ? R.string.green_pass_valid : R.string.invalidGreenPass);
        ((TextView) findViewById(R.id.tvPanelText)).setText(text);
        TextView next = findViewById(R.id.btnPanelFirst);
        next.setText(R.string.green_pass_continue);
        next.setOnClickListener(v -> {
            // putExtras hands the caller back all its own extras, with the validity flag added on
            // top.
            setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("IS_VALID_CERTIFICATE", valid));
            finish();
        });
    }
}
