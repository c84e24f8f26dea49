/*
 * Lets the user rotate or mirror a photo stored at the path in CURRENT_PHOTO_PATH, writing each
 * change straight back to that file. onCreate decodes the file into bitmap and wires the buttons.
 * Each edit builds a transformed copy, recycles the old bitmap, overwrites the file as JPEG and
 * shows the result. Accept and cancel only set RESULT_OK or RESULT_CANCELED and finish, so the
 * file already holds every edit whichever one is pressed.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureEditorActivity extends Activity {
    /**
     * Path of the image that is read at start and overwritten after every edit.
     */
    private String currentPhotoPath;
    private ImageView imageProva;

    /**
     * Current image; each edit replaces it and recycles the previous one, so only this instance
     * stays valid.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_editor);

        imageProva = findViewById(R.id.image_prova);

        // Set buttons
        LinearLayout accept = findViewById(R.id.button_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no data; the caller reads the edited image from the path it
                // supplied.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        LinearLayout cancel = findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        LinearLayout btnRotateM = findViewById(R.id.button_rotate_m90);
        setButtonStyle(btnRotateM);
        btnRotateM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePicture(-90);
            }
        });

        LinearLayout btnRotateP = findViewById(R.id.button_rotate_90);
        setButtonStyle(btnRotateP);
        btnRotateP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotatePicture(90);
            }
        });

        LinearLayout btnFlip = findViewById(R.id.button_flip);
        setButtonStyle(btnFlip);
        btnFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipPicture();
            }
        });

        currentPhotoPath = getIntent().getStringExtra("CURRENT_PHOTO_PATH");
        // decodeFile returns null when the file cannot be decoded.
        bitmap = BitmapFactory.decodeFile(currentPhotoPath);
        imageProva.setImageBitmap(bitmap);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Point display = Utility.getDisplaySize(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageProva.getLayoutParams();
        // The preview is a square whose side is the screen width minus 60 dp, e.g. a screen 1080
        // px wide at density 3 gives 1080 - 180 = 900 px for both height and width.
        params.height = display.x - Math.round(60 * Utility.getDensity(null));
        params.width = params.height;
    }

    private void rotatePicture(int angle) {
        // Positive angles turn clockwise and negative ones counter-clockwise; a 90-degree turn
        // swaps the sides, so 4000×3000 becomes 3000×4000.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The old bitmap is recycled only after the copy exists, because createBitmap reads from
        // it.
        bitmap.recycle();
        bitmap = rotatedBMP;

        FileOutputStream fos = null;
        try {
            // Quality 100 still re-encodes as JPEG and replaces the file, whatever its former
            // format.
            fos = new FileOutputStream(currentPhotoPath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        imageProva.setImageBitmap(bitmap);
    }

    private void flipPicture() {
        Matrix matrix = new Matrix();
        // Scaling x by -1 around the centre mirrors the image left to right while keeping its
        // size.
        matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap flippedBMP = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        bitmap = flippedBMP;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(currentPhotoPath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        imageProva.setImageBitmap(bitmap);
    }

    private void setButtonStyle(ViewGroup buttonLay) {
        // Buttons take the theme's default background and text colour.
        Drawable drawable = ThemeSettings.Buttons.getBackgroundDrawableDefault((Digivents) getApplicationContext());

        // setBackground exists only from API 16; older versions use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            buttonLay.setBackground(drawable);
        else
            buttonLay.setBackgroundDrawable(drawable);

        Utility.setViewGroupTextColor(buttonLay, ThemeSettings.Buttons.textColorDefault());
    }

    private void customizeTopBar() {
        LinearLayout topBar = findViewById(R.id.actionbar_container);
        topBar.setBackgroundColor(ThemeSettings.ActionBar.fillColor((Digivents) getApplicationContext()));
        Utility.setViewGroupTextColor(topBar, ThemeSettings.ActionBar.textColor((Digivents) getApplicationContext()));

        // Extra and menu buttons
        View extra = findViewById(R.id.button_extra);
        extra.setVisibility(View.GONE);

        View menu = findViewById(R.id.menu_button);
        menu.setVisibility(View.GONE);

        // Confirm and back buttons
        View confirm = findViewById(R.id.button_confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        View backBtn = findViewById(R.id.back_button);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
