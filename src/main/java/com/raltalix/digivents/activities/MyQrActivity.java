package com.raltalix.digivents.activities;

/** The user's own QR code. */
public class MyQrActivity extends ScambioBigliettinoActivity {
}
