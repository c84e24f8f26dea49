/*
 * Shows the signed-in user's name, company and personal QR code, and lets them scan another
 * attendee's QR code to exchange contact cards. The scan button checks camera permission. It
 * starts the capture screen at once, or later from the permission callback, and the scanned text
 * returns in onActivityResult under request code 101. That text becomes a user id, either by
 * parsing a check-in code or by looking up the raw value through EvtUserMinimalService. addContact
 * then rejects duplicates and the user's own id before sendContact posts the exchange in the
 * background. On success the contact and the other user are stored locally, and that person's
 * profile replaces this screen.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.utils.PermissionsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScambioBigliettinoActivity extends DeaActivity {

    /**
     * Request code 101 must match the check in onActivityResult, or scan results fall through to
     * the superclass handler.
     */
    private void captureQr() {
        Intent i = new Intent(this, QrCaptureActivity.class);
        startActivityForResult(i, 101);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scambio_bigliettino);
        ViewGroup layoutMain = findViewById(R.id.layout_main);
        TextView lblUtente = layoutMain.findViewById(R.id.lbl_utente);
        TextView lblAzienda = layoutMain.findViewById(R.id.lbl_azienda);
        ImageView ivQrCode = layoutMain.findViewById(R.id.ivQrCode);
        Utility.setViewGroupTextColor(layoutMain, ThemeSettings.textColorDefault(getDigiventsContext()));

        EvtUser user = getDigiventsContext().getApplicationData().USER_FULL();
        lblUtente.setText(user.getFullName());
        // The company label is hidden when the value is null or empty, so no blank line is left
        // under the name.
        if (user.getAzienda() != null && !user.getAzienda().isEmpty()) {
            lblAzienda.setText(user.getAzienda());
        } else {
            lblAzienda.setVisibility(View.GONE);
        }
        ivQrCode.setImageBitmap(Utility.generateMyQrCode(this));

        Drawable bg = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
        ViewGroup btnNuovo = layoutMain.findViewById(R.id.btn_nuovo);
        // From API level M the non-deprecated setBackground is used; older levels take
        // setBackgroundDrawable with the same themed drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnNuovo.setBackground(bg);
        } else {
            btnNuovo.setBackgroundDrawable(bg);
        }
        Utility.setViewGroupTextColor(btnNuovo, ThemeSettings.Buttons.textColor(getDigiventsContext()));
    }

    @Override public boolean showHeaderImage() {
        return false;
    }

    public void doAcquireNewContact(View v) {
        // If the check fails nothing happens here; the scan starts from onRequestPermissionsResult
        // if a REQUEST_CAMERA result later arrives with the permission held.
        if (!PermissionsUtils.checkForPermissionsCamera(this)) {
            return;
        }
        captureQr();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionsUtils.REQUEST_CAMERA: {
                // The permission is re-checked directly rather than read from grantResults; any
                // other request code is ignored.
                if (PermissionsUtils.hasPermissionsCamera(this)) {
                    captureQr();
                }
            }
            break;
        }
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled capture or any other request code goes to the superclass unchanged.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            final String qrData = data.getStringExtra("data");
            if (qrData.startsWith("GOAPP_CHECKIN")) {
                // Check-in codes carry the user id in the fifth underscore-separated field, e.g.
                // "GOAPP_CHECKIN_a_b_42" splits into five parts and gives id 42.
                String[] bits = qrData.split("_");
                long id;
                try {
                    id = Long.parseLong(bits[4]);
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    Utility.showAlert(this, R.string.qr_sbagliato);
                    return;
                }
                addContact(id, qrData);
            } else {
                // Any other code is resolved by searching users whose QrCode matches the raw text;
                // the first match's id is used, and a null or empty result ends silently.
                Map<String, Object> map = new HashMap<>();
                map.put("QrCode", qrData);
                getDigiventsContext().getService(EvtUserMinimalService.class).find(map, new TaskCompleteHandler<List<EvtUserMinimal>>() {
                    @Override protected void success(List<EvtUserMinimal> result) {
                        if (result != null && !result.isEmpty()) {
                            long idm = result.get(0).getId();
                            addContact(idm, qrData);
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the exchange payload (event, reading user, scanned user, raw QR) only after the
     * duplicate and self checks pass.
     */
    private void addContact(long idu, String qrData) {
        //verifica se sono già in rubrica
        if (getDigiventsContext().getService(ScambioBigliettiService.class).alreadyAddedInContactList(idu)) {
            Utility.showAlert(this, R.string.contact_already_added);
            return;
        }
        // Scanning one's own code is reported with the same message as an unreadable QR.
        if (idu == getDigiventsContext().getApplicationData().ID_USER()) {
            Utility.showAlert(this, R.string.qr_sbagliato);
            return;
        }
        LinkedTreeMap data = new LinkedTreeMap();
        data.put("ID_E", getDigiventsContext().getApplicationData().ID_EVENTO());
        data.put("ID_UR", getDigiventsContext().getApplicationData().ID_USER());
        data.put("ID_UO", idu);
        data.put("QR", qrData);

        sendContact(data);
    }

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the task in sendContact.
     */
    private ProgressDialog progressDialog;

    private void sendContact(final LinkedTreeMap map) {
        // The auth cookie is read on the main thread and passed as params[0], with the payload as
        // params[1]; doInBackground returns either the saved contact or the caught exception, and
        // onPostExecute branches on its type.
        final String auth = Utility.loadUserPreference(this, "AUTH_COOKIE");
        new AsyncTask<Object, Void, Object>() {
            @Override protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ScambioBigliettinoActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            }

            @Override protected Object doInBackground(Object... params) {
                DigiventsService service = ServiceFactory.getService();
                String auth = (String) params[0];
                LinkedTreeMap data = (LinkedTreeMap) params[1];
                try {
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        // Without a connection the download_error text becomes the alert shown to
                        // the user.
                        throw new Exception(getString(R.string.download_error));
                    }
                    ServiceResponse<DigiventsService.MyContactSendResponse> serviceResponse = service.sendContact(auth, data).execute().body();
                    // A non-empty server error is thrown, so nothing is stored locally.
                    if (serviceResponse.error != null && !serviceResponse.error.isEmpty()) {
                        throw new Exception(serviceResponse.error);
                    }
                    final EvtUserMinimalService minimalService = getDigiventsContext().getService(EvtUserMinimalService.class);
                    EvtUserMinimal ev = minimalService.findByIdInDb(serviceResponse.result.evtUser.getId());
                    // The other user is cached only if not already in the local database, so
                    // repeat exchanges add no second copy; the contact itself is always added.
                    if (ev == null) {
                        minimalService.addToDb(serviceResponse.result.evtUser);
                    }
                    getDigiventsContext().getService(ScambioBigliettiService.class).add(serviceResponse.result.contact);
                    return serviceResponse.result.contact;
                } catch (Exception ex) {
                    return ex;
                }
            }

            @Override protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                if (result instanceof Exception) {
                    Utility.showAlert(ScambioBigliettinoActivity.this, ((Exception) result).getMessage());
                } else if (result instanceof ScambioBiglietti) {
                    Intent i = new Intent(ScambioBigliettinoActivity.this, ViewProfileActivity.class);
                    i.putExtra("idm", ((ScambioBiglietti) result).getIdUtenteLetto());
                    i.putExtra("IS_NEW_CONTACT", true);
                    startActivity(i);
                    finish();
                }
            }
        }.execute(auth, map);
    }
}
