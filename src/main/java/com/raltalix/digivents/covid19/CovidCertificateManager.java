package com.raltalix.digivents.covid19;

/** EU Digital COVID Certificates as read from their QR code. */
public class CovidCertificateManager {

    /** The Base45 alphabet of the certificate payload. */
    private static final String BASE45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /** True for a certificate's QR text: the "HC1:" prefix followed by a Base45 payload. */
    public static boolean isCovidCertificate(String qr) {
        if (qr == null || !qr.startsWith("HC1:") || qr.length() == 4)
            return false;
        for (int i = 4; i < qr.length(); i++) {
            if (BASE45.indexOf(qr.charAt(i)) < 0)
                return false;
        }
        return true;
    }
}
