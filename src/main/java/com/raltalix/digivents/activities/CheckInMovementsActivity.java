/*
 * Shows a two-button panel, and either button leads to choose(). choose() writes the movement
 * preference first, then builds the result from the incoming intent and the stored session, and
 * closes the screen. The pref helper's checkInSessionId must already be set by the caller for a
 * name to come back.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.SessioneCheckin;

/**
 * The hostess chooses the movement (check-in or check-out) of the stored session; extras
 * SESSION_NAME and MODULE_NAME are shown. The choice is stored in prefs isCheckInMovement and
 * returned with RESULT_OK: CHECK_IN_FILTER, REQUIRE_GREENPASS, ALLOW_SKIP and ID_GREEN_PASS_RULES
 * echoed, CHECK_IN_SESSION_NAME = the session's bare name. Back cancels.
 */
public class CheckInMovementsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
        // The panel is inflated into content_frame before any findViewById, because every title,
        // text and button looked up below belongs to that panel.
        getLayoutInflater().inflate(R.layout.com_raltalix_checkin_panel, (ViewGroup) findViewById(R.id.content_frame));

        ((TextView) findViewById(R.id.tvPanelTitle)).setText(getIntent().getStringExtra("SESSION_NAME"));
        ((TextView) findViewById(R.id.tvPanelText)).setText(getIntent().getStringExtra("MODULE_NAME"));
        TextView checkIn = findViewById(R.id.btnPanelFirst);
        TextView checkOut = findViewById(R.id.btnPanelSecond);
        checkIn.setText(R.string.checkin_movement_in);
        checkOut.setText(R.string.checkin_movement_out);
        // Set visible explicitly so both choices always appear, whatever the panel layout's
        // default for the second button.
        checkOut.setVisibility(View.VISIBLE);
        checkIn.setOnClickListener(v -> choose(true));
        checkOut.setOnClickListener(v -> choose(false));
    }

    private void choose(boolean isCheckIn) {
        // Stored before the result is built, so the caller reads the new movement from prefs as
        // soon as it gets RESULT_OK.
        getDigiventsContext().getPrefHelper().isCheckInMovement(isCheckIn);
        // If no session matches the stored id, the returned session name is the empty string
        // rather than null.
        SessioneCheckin session = getApplicationData().findSessioneCheckin(getDigiventsContext().getPrefHelper().checkInSessionId());
        Intent in = getIntent();
        Intent result = new Intent()
                .putExtra("CHECK_IN_FILTER", in.getStringExtra("CHECK_IN_FILTER"))
                .putExtra("CHECK_IN_SESSION_NAME", session != null ? session.getNome() : "")
                .putExtra("REQUIRE_GREENPASS", in.getBooleanExtra("REQUIRE_GREENPASS", false))
                .putExtra("ALLOW_SKIP", in.getBooleanExtra("ALLOW_SKIP", false))
                .putExtra("ID_GREEN_PASS_RULES", in.getLongExtra("ID_GREEN_PASS_RULES", 0));
        // The result must be set before finish(), or the caller would receive it as cancelled.
        setResult(RESULT_OK, result);
        finish();
    }
}
