/*
 * Turns a certificate's QR text into its claims map and judges that map against a session's rules.
 * decode undoes the layers in order: it strips the prefix, turns Base45 into bytes, inflates them,
 * reads the outer CBOR array and then the CBOR payload inside it. isValid reads the expiry and the
 * holder's last entry from that map, using holder, and reads every date as UTC.
 */
package com.raltalix.digivents.covid19;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.Inflater;

/**
 * EU Digital COVID Certificates as read from their QR code: "HC1:" + Base45(zlib(COSE_Sign1(CWT))).
 * The issuer's signature is not checked (no trust list of signing keys is available to the app).
 */
public class CovidCertificateManager {

    /** ID_GREEN_PASS_RULES of a session that accepts only vaccination or recovery (no test). */
    public static final long RULES_REINFORCED = 2;

    /** The Base45 alphabet of the certificate payload. */
    private static final String BASE45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    private static final long DAY = 24L * 3600 * 1000;

    /** True for a certificate's QR text: the "HC1:" prefix followed by a Base45 payload. */
    public static boolean isCovidCertificate(String qr) {
        // A text that is only "HC1:" has no payload and is rejected.
        if (qr == null || !qr.startsWith("HC1:") || qr.length() == 4)
            return false;
        for (int i = 4; i < qr.length(); i++) {
            if (BASE45.indexOf(qr.charAt(i)) < 0)
                return false;
        }
        return true;
    }

    /**
     * The certificate's payload (CWT claims: 4 = expiry, -260/1 = the holder's data "nam", "dob"
     * and one of "v", "t", "r"), with map keys as Long or String; throws on a malformed text.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> decode(String qr) throws Exception {
        String s = qr.substring(4);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Each group of three characters becomes two bytes, and a final pair becomes one byte; the
        // first character is the least significant digit. For example, "100" gives 1 + 0×45 +
        // 0×2025 = 1, which is written as 0x00 and 0x01.
        for (int i = 0; i < s.length(); i += 3) {
            int n = Math.min(3, s.length() - i), v = 0;
            for (int j = n - 1; j >= 0; j--) v = v * 45 + BASE45.indexOf(s.charAt(i + j));
            if (n == 3) zipped.write(v >> 8);
            zipped.write(v & 0xFF);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(zipped.toByteArray());
        ByteArrayOutputStream cose = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // Without this check, truncated input would make inflate keep returning 0, and the
            // loop would never end.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new IllegalArgumentException("truncated");
            cose.write(buf, 0, n);
        }
        // The outer item is a COSE_Sign1 array of protected header, unprotected header, payload
        // and signature. Its third element is the payload, a byte string that is itself CBOR.
        List<Object> sign1 = (List<Object>) new Cbor(cose.toByteArray()).read();
        return (Map<Object, Object>) new Cbor((byte[]) sign1.get(2)).read();
    }

    /** The holder's data (-260/1) of a decoded payload. */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> holder(Map<Object, Object> payload) {
        // Keys must be Long because Cbor returns every integer as a Long; an Integer key would
        // find nothing.
        return (Map<Object, Object>) ((Map<Object, Object>) payload.get(-260L)).get(1L);
    }

    /**
     * Whether the certificate is valid at {@code now} under the session's rules: the payload has
     * not expired and its last entry is a completed vaccination of the last 270 days, a recovery
     * within its validity dates, or (except with {@link #RULES_REINFORCED}) a negative test of the
     * last 72 h (molecular) or 48 h (rapid).
     */
    @SuppressWarnings("unchecked")
    public static boolean isValid(Map<Object, Object> payload, long rules, Date now) {
        try {
            // The expiry claim is in seconds; when it is missing or not an integer, this check is
            // skipped rather than failed.
            if (payload.get(4L) instanceof Long && (Long) payload.get(4L) * 1000 < now.getTime()) return false;
            Map<Object, Object> h = holder(payload);
            long t = now.getTime();
            // Entries are tried in the order vaccination, recovery, test, so a payload that has a
            // vaccination entry is never judged by its other entries.
            if (h.get("v") != null) {
                Map<Object, Object> v = last(h.get("v"));
                long dt = day(v.get("dt"));
                // Valid only when the dose number reaches the series total, for 270 days from the
                // start of the vaccination day: 270 × 86,400,000 = 23,328,000,000 ms.
                return (Long) v.get("dn") >= (Long) v.get("sd") && t >= dt && t < dt + 270 * DAY;
            }
            if (h.get("r") != null) {
                Map<Object, Object> r = last(h.get("r"));
                // Valid from the start of the first day through the whole of the last day, which
                // is why one DAY is added to du.
                return t >= day(r.get("df")) && t < day(r.get("du")) + DAY;
            }
            if (h.get("t") != null && rules != RULES_REINFORCED) {
                Map<Object, Object> test = last(h.get("t"));
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                long sc = iso.parse((String) test.get("sc")).getTime();
                // Only the test type "LP6464-4" gets 72 hours; any other type gets 48.
                long hours = "LP6464-4".equals(test.get("tt")) ? 72 : 48;
                return "260415000".equals(test.get("tr")) && t >= sc && t < sc + hours * 3600 * 1000;
            }
        } catch (Exception malformed) {
            // Missing keys, wrong types, empty entry lists and unparsable dates all end here as
            // not valid.
            return false;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> last(Object entries) {
        List<Object> list = (List<Object>) entries;
        return (Map<Object, Object>) list.get(list.size() - 1);
    }

    private static long day(Object date) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the first ten characters are parsed, so any time in the value is ignored and the
        // result is midnight UTC.
        return f.parse(((String) date).substring(0, 10)).getTime();
    }

    /** A reader of the CBOR items a certificate uses (definite lengths; tags are skipped). */
    private static final class Cbor {
        private final byte[] b;
        private int p;

        Cbor(byte[] b) {
            this.b = b;
        }

        Object read() {
            // The first byte holds the major type in its top three bits and the size or value in
            // its low five bits.
            int ib = b[p++] & 0xFF, major = ib >> 5, info = ib & 0x1F;
            long n = length(info);
            // The length has already been read, so for info 25 to 27 the float's bytes are skipped
            // and null is returned; info 20 gives false and 21 gives true.
            if (major == 7) return info == 20 || info == 21 ? (Object) (info == 21) : null; // floats are not used
            switch (major) {
                case 0: return n;
                // Negative integers are stored as -1 - n: the bytes 0x39 0x01 0x03 give n = 259
                // and so -260, the holder key.
                case 1: return -1 - n;
                case 2: case 3: {
                    byte[] bytes = java.util.Arrays.copyOfRange(b, p, p + (int) n);
                    p += (int) n;
                    return major == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
                }
                case 4: {
                    List<Object> list = new ArrayList<>();
                    for (long i = 0; i < n; i++) list.add(read());
                    return list;
                }
                case 5: {
                    Map<Object, Object> map = new LinkedHashMap<>();
                    for (long i = 0; i < n; i++) map.put(read(), read());
                    return map;
                }
                // Tags (major 6) land here: the tag number was consumed as the length, and the
                // tagged item is returned in its place.
                default: return read();
            }
        }

        private long length(int info) {
            // Info 24 to 27 means the value follows in 1, 2, 4 or 8 big-endian bytes.
            if (info < 24) return info;
            int bytes = 1 << (info - 24);
            long v = 0;
            for (int i = 0; i < bytes; i++) v = (v << 8) | (b[p++] & 0xFF);
            return v;
        }
    }
}
