/*
 * Manages local storage and network I/O for an event. Files fetched by URL are cached under the
 * event directory and tracked by a URL-to-filename map, held in the static files field and
 * serialized to a file named files. Every use of that map goes through getMappa, which waits until
 * mappaInUso is clear and then sets it, so each caller must reset mappaInUso to false once done,
 * as every method here does. Payloads written by saveFile are AES-encrypted with KEY and read back
 * through readLocalFile and decrypt, while the download helpers write plain bytes to external
 * storage, the cache dir or a given directory. Bookmarks and rates live in colon-separated text
 * files in the same event directory: new lines are appended, and edits rewrite the whole file.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.common.types.Callback;
import com.raltalix.digivents.common.types.CallbackHandler;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.ui.components.StatsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Classe utilizzata per l'accesso alla memoria
 */
public class IoUtils {

    /**
     * The raw bytes of this string, in the platform default charset, are the AES key for both
     * encrypt and decrypt. Changing it leaves every file already written by saveFile unreadable.
     */
    private static String KEY = "KEY_PLACEHOLDER_";
    /**
     * Busy flag for the shared map. getMappa sets it and its callers clear it. It is volatile so
     * the wait loop in getMappa sees a clear made on another thread. If a caller never clears it,
     * every later getMappa call waits indefinitely.
     */
    private static volatile boolean mappaInUso;
    /**
     * In-memory URL to local file name map. Null means not loaded yet; getMappa fills it lazily
     * from the files file on first use.
     */
    private static HashMap<String, String> files;

    /**
     * Drops the loaded map without touching disk, so the next getMappa reloads it from whatever
     * event directory buildPath returns at that point.
     */
    public static void init() {
        files=null;
    }

    /**
     * Costruisce il percorso dello storage locale dove risiedono i files dell'evento
     */
    public static String buildPath(ApplicationData_V2 appData) {
        // The directory is FILES_DIR/<event id>. mkdir creates only that last level and its result
        // is ignored, so FILES_DIR must already exist.
        String path = appData.FILES_DIR + "/" + appData.ID_EVENTO();
        File evento = new File(path);
        if(!evento.exists()) {
            evento.mkdir();
        }
        // Callers append file names straight onto this value, so the trailing slash is part of the
        // contract.
        return path + "/";
    }

    /**
     * The file argument is the local name stored in the map, not the URL. decrypt closes the file
     * stream, and a missing file throws FileNotFoundException.
     */
    public static byte[] readLocalFile(ApplicationData_V2 appData, String file) throws Exception {
        FileInputStream is;
        is = new FileInputStream(buildPath(appData) + file);
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        decrypt(is, boas);
        return boas.toByteArray();
    }

    /**
     * salva in bookmarks delle sessioni/speaker
     */
    public static void saveBookmark(final Digivents digivents, final EvtUserBookmarkType tipo, final String id, String status) throws IOException {
        // Appends one tipo:id:status line without looking for an existing entry, so the same id
        // can appear on several lines. readBookmarks returns each of those lines as its own row.
        BufferedWriter bw = new BufferedWriter(
                new FileWriter(
                        buildPath(digivents.getApplicationData()) + "bookmarks",
                        true
                )
        );
        // Readers split each line on ':' and use only the first three fields, so id and status
        // must not contain colons.
        bw.write(tipo + ":" + id+":"+status);
        bw.newLine();
        bw.flush();
        bw.close();
    }
      /**
     * cancella in bookmarks delle sessioni/speaker
     */
    public static void deleteBookmark(final Digivents digivents, final EvtUserBookmarkType tipo, final String id) throws IOException {
        // Marks matching entries as deleted instead of removing them, so readDeletedBookmarksOnly
        // can still report them. The whole file is read into memory and then rewritten.
        try {
            BufferedReader buffer = new BufferedReader (
                    new FileReader(buildPath(digivents.getApplicationData()) + "bookmarks")
            );
            StringBuffer inputBuffer = new StringBuffer();
            String line ;

            while((line  = buffer.readLine())!=null){
                String[] splitted = line.split(":");
                // The type must match exactly, while the id match ignores case. Every matching
                // line is rewritten, and any earlier status is replaced by deleted.
                if (splitted[0].equals(tipo.toString()) && id.equalsIgnoreCase(splitted[1])) {
                    inputBuffer.append(splitted[0]).append(":").append(splitted[1]).append(":").append("deleted");
                } else {
                    inputBuffer.append(line);
                }

                // Lines are rejoined with \n, so the rewritten file uses that separator whatever
                // newLine wrote before.
                inputBuffer.append("\n");
            }
            buffer.close();

            //build back the file
            BufferedWriter bw = new BufferedWriter(
                    new FileWriter(buildPath(digivents.getApplicationData()) + "bookmarks", false)
            );
            bw.write(inputBuffer.toString());
            bw.flush();
            bw.close();
        }
        catch (Exception e){
            // Any failure, including a missing bookmarks file, reaches the caller as an
            // IOException wrapping the cause. If reading fails, the file is left unchanged,
            // because the rewrite only happens after the loop.
            throw new IOException(e);
        }
    }

    /**
     * Riporta i bookmarks nel formato [tipo,id,status]
     */
    public static List<Map<String, Object>> readBookmarks(Digivents digivents, boolean includeDeleted) {
        // Returns an empty list when the file is missing or unreadable, because every Throwable is
        // printed and swallowed. Rows parsed before a failure are kept.
        List<Map<String, Object>> bookmarks = new ArrayList<>();
        BufferedReader br;
        try {
            br = new BufferedReader(
                    new FileReader(buildPath(digivents.getApplicationData()) + "bookmarks")
            );
            String line;
            Map<String, Object> row;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(":");
                row = new HashMap<>();
                row.put("tipo", splitted[0]);
                row.put("id", splitted[1]);
                // A two-field line counts as status new, e.g. X:42 gives {tipo=X, id=42,
                // status=new}. The deleted check below ignores case.
                if (splitted.length > 2) {
                    row.put("status", splitted[2]);
                } else {
                    row.put("status", "new");
                }
                if (!includeDeleted && "deleted".equalsIgnoreCase(row.get("status").toString())) {
                    continue;
                }
                bookmarks.add(row);
            }
            br.close();
        } catch (final Throwable exc) {
            exc.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * Riporta i bookmarks solo deleted nel formato [tipo,id,status]
     */
    public static List<Map<String, Object>> readDeletedBookmarksOnly(Digivents digivents) {
        // Parses lines the same way as readBookmarks but keeps only rows whose status is deleted,
        // ignoring case. A missing or corrupt file gives an empty list.
        List<Map<String, Object>> bookmarks = new ArrayList<>();
        BufferedReader br;
        try {
            br = new BufferedReader(
                    new FileReader(buildPath(digivents.getApplicationData()) + "bookmarks")
            );
            String line;
            Map<String, Object> row;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(":");
                row = new HashMap<>();
                row.put("tipo", splitted[0]);
                row.put("id", splitted[1]);
                if (splitted.length > 2) {
                    row.put("status", splitted[2]);
                } else {
                    row.put("status", "new");
                }
                if ("deleted".equalsIgnoreCase(row.get("status").toString())) {
                    bookmarks.add(row);
                }
            }
            br.close();
        } catch (final Throwable exc) {
            exc.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * Salva tutti i bookmarks
     */
    public static void saveBookmarks(Digivents digivents, List<Map<String, Object>> bookmarks) throws Exception {
        // Overwrites the bookmarks file with exactly the given rows. A row missing a key writes
        // the text null in that field, and readers then take it as a literal value.
        BufferedWriter bw = new BufferedWriter(
                new FileWriter(buildPath(digivents.getApplicationData()) + "bookmarks", false)
        );
        for (Map<String, Object> bookmark : bookmarks) {
            bw.write(bookmark.get("tipo") + ":" + bookmark.get("id") + ":" + bookmark.get("status"));
            bw.newLine();
        }
        bw.flush();
        bw.close();
    }

    /**
     * Salva in rates delle sessioni/speaker/ecc
     */
    public static void saveRates(Digivents digivents, StatsManager.StatsType type, long id, int rate) throws IOException {
        // Appends type:id:rate and keeps earlier lines for the same type and id. readRates lets
        // the last of them win.
        BufferedWriter bw = new BufferedWriter(
                new FileWriter(
                        buildPath(digivents.getApplicationData()) + "rates",
                        true
                )
        );
        bw.write(type + ":" + id + ":" + rate);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /**
     * Riporta i rates nel formato [tipo:id -> rate]
     */
    public static Map<String, Integer> readRates(Digivents digivents) {
        // Keys are type:id, so later lines overwrite earlier ones, e.g. lines A:7:3 then A:7:5
        // give A:7 -> 5.
        Map<String, Integer> rates = new HashMap<>();
        BufferedReader br;
        String line;
        String splitted[];
        try {
            br = new BufferedReader(
                    new FileReader(buildPath(digivents.getApplicationData()) + "rates")
            );
            while ((line = br.readLine()) != null) {
                splitted = line.split(":");
                // A malformed line, such as a non-numeric rate or fewer than three fields, throws.
                // The empty catch then stops reading and returns only the rates parsed before it.
                rates.put(splitted[0] + ":" + splitted[1], Integer.parseInt(splitted[2]));
            }
            br.close();
        } catch (Throwable exc) {
        }
        return rates;
    }

    /**
     * Encrypts the bytes into path and replaces any existing content. encrypt closes both streams.
     * The parent directory must already exist.
     */
    public static void saveFile(String path, byte[] file) throws Exception {
        FileOutputStream fos;
        File out = new File(path);
        if (!out.exists()) {
            Log.d("APP-CREATE_FILE", path);
            out.createNewFile();
        }
        fos = new FileOutputStream(out);

        ByteArrayInputStream bis = new ByteArrayInputStream(file);
        encrypt(bis, fos);
    }

    public static File saveFileToSdCard(Digivents digivents, String url) throws Exception {
        // Same download with no auth cookie.
        return saveFileToSdCard(digivents, url, null);
    }

    public static File saveFileToSdCard(Digivents digivents, String url, String authCookie) throws Exception {
        // A URL already in the map is not downloaded again. The returned File points at the
        // remembered name without checking that it still exists on storage.
        String fileName = getMappa(digivents).get(url);
        mappaInUso = false;
        // URLs ending in .apk always bypass the map, so each call downloads a fresh copy under a
        // new random name.
        if (url.toLowerCase().endsWith(".apk")){
            fileName = null;
        }
        if (fileName == null) {
            fileName = UUID.randomUUID().toString();

            fileName += url.substring(url.lastIndexOf('.'));

            InputStream is;
            FileOutputStream fos;

            OkHttpClient httpClient = ServiceFactory.getHttpClient();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            // A blank cookie is treated as absent.
            if (authCookie != null && authCookie.trim().length()>0) {
                requestBuilder.addHeader("Cookie", authCookie);
            }
            Request request = requestBuilder.build();

            is = responseStream(httpClient, request);

            // Files go to /sdcard/<event id>/, and mkdir creates only that last level.
            File sdDir = new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/");
            if (!sdDir.exists()) {
                sdDir.mkdir();
            }
            File out = new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/" + fileName);
            if (!out.exists()) {
                out.createNewFile();
            }

            fos = new FileOutputStream(out);

            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                fos.write(buf, 0, len);
            // The streams are closed only on the success path. The map is updated after the file
            // is fully written, so a failed download leaves no map entry.
            is.close();
            fos.flush();
            fos.close();

            aggiornaMappa(digivents, url, fileName);
            return out;
        }
        return new File("/sdcard/" + digivents.getApplicationData().ID_EVENTO() + "/" + fileName);
    }


    /**
     * Follows the same flow as saveFileToSdCard but writes into a directory the caller chooses.
     * There is no cookie and no .apk bypass, and mkdirs creates any missing parents.
     */
    public static File downloadFile(Digivents digivents, final String url, final File dir) throws Exception {
        String fileName = getMappa(digivents).get(url);
        mappaInUso = false;
        if (fileName == null) {
            fileName = UUID.randomUUID().toString();

            fileName += url.substring(url.lastIndexOf('.'));

            InputStream is;
            FileOutputStream fos;

            OkHttpClient httpClient = ServiceFactory.getHttpClient();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            Request request = requestBuilder.build();

            is = responseStream(httpClient, request);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            File out = new File(dir, fileName);
            if (!out.exists()) {
                out.createNewFile();
            }

            fos = new FileOutputStream(out);

            // finally closes both streams even when copying fails. The partial file stays on disk
            // without a map entry.
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) != -1)
                    fos.write(buf, 0, len);
                fos.flush();
            } finally {
                is.close();
                fos.close();
            }

            aggiornaMappa(digivents, url, fileName);
            return out;
        }
        return new File(dir, fileName);
    }

    /**
     * Il corpo della risposta; uno stato di errore diventa IOException, cosi' la pagina d'errore non viene salvata
     */
    private static InputStream responseStream(OkHttpClient httpClient, Request request) throws IOException {
        // The returned body stream keeps the response open. The download methods close it after
        // copying.
        okhttp3.Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + request.url());
        }
        return response.body().byteStream();
    }

    /**
     * Runs downloadFile on a new single-thread executor and returns the task, so the caller can
     * get() the File. shutdown lets that thread end after this one task, and a download failure
     * surfaces from get as ExecutionException.
     */
    public static FutureTask<File> downloadFileAsync(final Digivents digivents, final String url, final File dir) {
        FutureTask<File> task = new FutureTask<File>(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return downloadFile(digivents, url, dir);
            }
        });
        ExecutorService pool = Executors.newFixedThreadPool(1);
        pool.execute(task);
        pool.shutdown();
        return task;
    }

    public static File saveFileToCacheDir(Digivents digivents, String url) throws Exception {
        return saveFileToCacheDir(digivents, url, null);
    }

    /**
     * Follows the same flow as saveFileToSdCard but writes plain bytes into the app's cache
     * directory. It keeps the .apk bypass and the optional cookie.
     */
    public static File saveFileToCacheDir(Digivents digivents, String url, String authCookie) throws Exception {
        String fileName = getMappa(digivents).get(url);
        mappaInUso = false;
        if (url.toLowerCase().endsWith(".apk")){
            fileName = null;
        }
        if (fileName == null) {
            fileName = UUID.randomUUID().toString();

            fileName += url.substring(url.lastIndexOf('.'));

            // The map entry outlives the cached file, so if the cache directory is emptied, the
            // already-mapped branch still returns a File for the old name.
            File cacheDir = digivents.getCacheDir();
            InputStream is;
            FileOutputStream fos;

            OkHttpClient httpClient = ServiceFactory.getHttpClient();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            if (authCookie != null && authCookie.trim().length()>0) {
                requestBuilder.addHeader("Cookie", authCookie);
            }
            Request request = requestBuilder.build();

            is = responseStream(httpClient, request);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File out = new File(cacheDir, fileName);
            if (!out.exists()) {
                out.createNewFile();
            }

            fos = new FileOutputStream(out);

            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                fos.write(buf, 0, len);
            is.close();
            fos.flush();
            fos.close();

            aggiornaMappa(digivents, url, fileName);
            return out;
        }
        return new File(digivents.getCacheDir(), fileName);
    }

    /**
     * Cipher.getInstance("AES") uses the provider's default mode and padding, so decrypt must use
     * the same transformation string to read the data back. Both the output and the input stream
     * are closed here.
     */
    public static void encrypt(InputStream in, OutputStream out) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        CipherOutputStream os = new CipherOutputStream(out, cipher);
        byte[] buf = new byte[8192];
        int nread;
        while ((nread = in.read(buf)) != -1) {
            os.write(buf, 0, nread);
        }
        // Closing the CipherOutputStream writes the final cipher block and closes out. Without it,
        // the tail of the data would be missing.
        os.flush();
        os.close();
        in.close();
    }

    /**
     * Mirrors encrypt with the same key and transformation. It closes out as well as the source;
     * readLocalFile can still read its ByteArrayOutputStream afterwards, because closing that
     * stream has no effect on its contents.
     */
    public static void decrypt(InputStream is, OutputStream out) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        CipherInputStream in = new CipherInputStream(is, cipher);

        byte[] buf = new byte[8192];
        int nread;

        while((nread = in.read(buf)) != -1) {
            out.write(buf, 0, nread);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Runs the login call synchronously, so it has to run off the UI thread. It returns the
     * Set-Cookie header value only when the body status equals ok ignoring case, and the empty
     * string otherwise.
     */
    public static String loginAndGetCookie(String user) throws Exception {
        Call<ServiceResponse<String>> loginResponse = ServiceFactory.getService(user)
                .login("android", "PASSWORD_PLACEHOLDER");
        Response<ServiceResponse<String>> response = loginResponse.execute();
        String authCookie = "";
        if (response.body() != null && response.body().status.equalsIgnoreCase("ok")){
            authCookie = response.headers().get("Set-Cookie");
        }
        return authCookie;
    }

    /**
     * Makes the same check as loginAndGetCookie but stores the cookie through the application's
     * preference helper instead of returning it. A failed login throws nothing and leaves the
     * stored cookie unchanged. The application context must be a Digivents, or the cast throws
     * ClassCastException.
     */
    public static void login(final Context context) throws Exception {
        Call<ServiceResponse<String>> loginResponse = ServiceFactory.getService()
                .login("android", "PASSWORD_PLACEHOLDER");
        Response<ServiceResponse<String>> response = loginResponse.execute();
        if (response.body() != null && response.body().status.equalsIgnoreCase("ok")){
            String authCookie = response.headers().get("Set-Cookie");
            ((Digivents)context.getApplicationContext()).getPrefHelper().authCookie(authCookie);
        }
    }

    /**
     * True only when the map has an entry for the url; whether the file still exists is not
     * checked. Load failures are swallowed and give false.
     */
    public static boolean isUrlInCache(Digivents digivents, String url) {
        boolean res = false;
        try {
            res = getMappa(digivents).get(url) != null;
            mappaInUso = false;
        } catch (Exception e) {
        }
        return res;
    }

    public static byte[] readRemoteFile(Digivents digivents, String url) throws IOException {
        return readRemoteFile(digivents, url, null);
    }

    /**
     * Returns an empty array when offline, null for a status of 400 or above, and the full body
     * otherwise. getFile treats both empty and null as a failed fetch and caches neither.
     */
    public static byte[] readRemoteFile(Digivents digivents, String url, String data) throws IOException {
        if (!isNetworkConnected(digivents)) {
            return new byte[0];
        }
        URL downloadurl = new URL(url);
        HttpURLConnection c = (HttpURLConnection) downloadurl.openConnection();

        try {
            // Export hosts get the stored auth cookie. Push endpoint requests get the loaded
            // event's application id and master key headers, and only when an event is loaded.
            if (url.contains("export.sample.example") || url.contains("exporttest.sample.example")) {

                c.setRequestProperty("Cookie", Utility.loadUserPreference(digivents, "AUTH_COOKIE"));
            } else if (url.endsWith("/parse/1/push")) {
                Evento evento = digivents.getApplicationData().evento();
                if (evento != null) {
                    c.setRequestProperty("X-Parse-Application-Id", evento.getParseAppKey());
                    c.setRequestProperty("X-Parse-Master-Key", evento.getParseMasterKey());
                    c.setRequestProperty("Content-Type", "application/json");
                }
            }
            c.setRequestProperty("Accept-Language", digivents.getApplicationData().LINGUA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 3000 ms connect timeout: an unreachable host fails with SocketTimeoutException after
        // about three seconds.
        c.setConnectTimeout(3000);
        c.setDoInput(true);

        // URLs ending in png, jpg, jpeg or pdf, in any case, and any URL containing /public/ are
        // fetched with GET. Everything else is POSTed, with data as the body only when it is
        // non-blank, e.g. a .../list.json URL with data {} is POSTed with body {}.
        if(url.toLowerCase().endsWith("png") || url.toLowerCase().endsWith("jpg") || url.toLowerCase().endsWith("jpeg")|| url.toLowerCase().endsWith("pdf") || url.toLowerCase().contains("/public/")){
            c.setRequestMethod("GET");
        } else {
            c.setRequestMethod("POST");
            c.setDoOutput(true);

            if (data!=null && data.trim().length()>0) {
                OutputStream out = c.getOutputStream();
                // OutputStreamWriter encodes the body with the platform default charset.
                OutputStreamWriter write = new OutputStreamWriter(out);
                write.write(data);
                write.flush();
                write.close();
                out.flush();
                out.close();
            }
        }

        // Any status below 400 is read as a body.
        if(c.getResponseCode() < 400) {
            InputStream is = c.getInputStream();

            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) != -1) {
                boas.write(b, 0, n);
            }
            is.close();

            return boas.toByteArray();
        }
        return null;
    }

    /**
     * Reads cache-first. A mapped file is decrypted from local storage. If there is no mapping or
     * the local read fails, the url is fetched again, and the payload is stored encrypted under a
     * new random name that replaces the old mapping.
     */
    public static byte[] getFile(Digivents digivents, String url) throws Exception {
        Log.d("APP-READ", "LEGGO FILE " + url);
        String file = getMappa(digivents).get(url);
        mappaInUso = false;
        if (file != null) {
            try {
                Log.d("APP-READ", "HO IL FILE IN LOCALE");
                return readLocalFile(digivents.getApplicationData(), file);
            } catch (Throwable th) {
                Log.d("APP-READ", "ERRORE LETTURA IN LOCALE", th);
            }
        }

        Log.d("APP-READ", "NON HO IL FILE IN LOCALE");
        String filename = UUID.randomUUID().toString();
        byte[] bytes = readRemoteFile(digivents, url);
        // Empty or null results are not cached, so the next call tries the network again.
        if (bytes!=null && bytes.length>0) {
            saveFile(buildPath(digivents.getApplicationData()) + filename, bytes);

            aggiornaMappa(digivents, url, filename);
            aggiornaMappa(digivents, url.substring(0, url.lastIndexOf('.')) + "_s" + url.substring(url.lastIndexOf('.')), filename);
        }

        Log.d("APP-READ","FILE "+(bytes!=null && bytes.length>0?"OK":"KO"));

        return bytes;
    }

    /**
     * Downloads a url into the event directory once, unencrypted and with no extension, sending
     * the stored auth cookie. It does nothing if the url is already mapped.
     */
    public static void saveFileNoCrypt(Digivents digivents, String url) throws Exception {
        String file = getMappa(digivents).get(url);
        mappaInUso = false;
        if (file == null) {
            String filename = UUID.randomUUID().toString();

            URL downloadurl = new URL(url);
            HttpURLConnection c = (HttpURLConnection) downloadurl.openConnection();

            c.setRequestMethod("GET");
            c.setRequestProperty("Cookie", Utility.loadUserPreference(digivents, "AUTH_COOKIE"));

            InputStream is;
            FileOutputStream fos;

            is = c.getInputStream();

            File out = new File(buildPath(digivents.getApplicationData()) + filename);
            if (!out.exists()) {
                out.createNewFile();
            }
            fos = new FileOutputStream(out);

            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                fos.write(buf, 0, len);
            is.close();

            fos.flush();
            fos.close();

            aggiornaMappa(digivents, url, filename);
        }
    }

    /**
     * Always refetches. The old local file is deleted first, and a new encrypted copy is stored
     * and mapped only when the fetch returns data. On a failed fetch, the map still names the
     * deleted file, so a later getFile fails its local read and falls back to the network.
     */
    public static byte[] getFileNoCache(Digivents digivents, String url) throws Exception {
        String file = getMappa(digivents).get(url);
        mappaInUso = false;
        if (file != null) {
            File f = new File(buildPath(digivents.getApplicationData()) + file);
            f.delete();
        }

        String filename = UUID.randomUUID().toString();
        byte[] bytes = readRemoteFile(digivents, url);
        if (bytes!=null && bytes.length>0) {
            saveFile(buildPath(digivents.getApplicationData()) + filename, bytes);
            aggiornaMappa(digivents, url, filename);
        }
        return bytes;
    }

    /**
     * Static synchronized, so only one thread runs it at a time. The mappaInUso wait keeps a
     * second caller here until the first has cleared the flag after using the returned map. It
     * returns the shared instance itself, so changes a caller makes are visible to all.
     */
    private static synchronized HashMap<String, String> getMappa(Digivents digivents) throws IOException {
        while (IoUtils.mappaInUso) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        IoUtils.mappaInUso = true;
        try {
            if (files==null){
                File fileMappa = new File(buildPath(digivents.getApplicationData()) + "files");
                if (fileMappa.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(fileMappa);
                        ObjectInputStream ois = new ObjectInputStream(fis);
                        // Unchecked cast: the file holds what aggiornaMappa serialized, a HashMap
                        // from String to String.
                        files = (HashMap<String, String>) ois.readObject();

                        ois.close();
                    } catch (Exception e) {
                        // An unreadable map file is deleted and replaced by an empty map. That
                        // drops every cached mapping, while the payload files stay on disk
                        // unreferenced.
                        fileMappa.delete();
                        files = new HashMap<>();
                    }
                } else
                    files = new HashMap<>();
            }
            return files;
        } catch (Exception e) {
            // Failures outside the inner catch, for example from buildPath, become an IOException
            // that carries only the cause's toString text.
            throw new IOException(e.toString());
        }
    }

    /**
     * Empties the in-memory map and deletes its file but leaves the cached payload files on disk.
     * It does not wait for or take the mappaInUso flag.
     */
    public static void clearCache(Digivents digivents) {
        files = new HashMap<>();
        File fileMappa = new File(buildPath(digivents.getApplicationData()) + "files");
        if(fileMappa.exists()){
            fileMappa.delete();
        }
    }

    /**
     * Records url -> filename, then rewrites the whole map file with Java serialization. The flag
     * is cleared between the two getMappa calls because the second call would otherwise wait on it
     * forever. The final clear releases it for other callers.
     */
    private static void aggiornaMappa(Digivents digivents, String url, String filename) throws IOException {
        getMappa(digivents).put(url, filename);
        IoUtils.mappaInUso = false;
        // FileOutputStream truncates the file, so it always holds the full current map rather than
        // a growing log.
        FileOutputStream fos = new FileOutputStream(buildPath(digivents.getApplicationData()) + "files");
        //Utilizzata per scrivere l'oggetto su file
        ObjectOutputStream oos = new ObjectOutputStream(fos);

        oos.writeObject(getMappa(digivents));

        oos.flush();
        fos.flush();

        oos.close();
        fos.close();
        IoUtils.mappaInUso = false;
    }

    /**
     * True once at least one url has been mapped; an unreadable map gives false.
     */
    public static boolean isLocalCacheBuilded(final Digivents digivents){
        boolean ret;
        try{
            ret = (getMappa(digivents).size() > 0);
        } catch (IOException e){
            e.printStackTrace();
            ret = false;
        }
        mappaInUso = false;
        return ret;
    }

    /**
     * Throws with the localized download_error text when no active network is connected.
     */
    public static void checkInternetConnection(final Context context) throws InternetConnectionException {
        if (!isNetworkConnected(context)) {
            throw new InternetConnectionException(context.getString(R.string.download_error));
        }
    }

    /**
     * Looks only at the active network's connected state. It does not test whether a given server
     * can actually be reached.
     */
    public static boolean isNetworkConnected(final Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        boolean ret = false;
        if (netInfo != null && netInfo.isConnected()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the event directory plus the mapped name. For an unmapped url, string concatenation
     * makes the result end in the text null instead of failing.
     */
    public static String getFileName(Digivents digivents, String url) throws Exception {
        String file = buildPath(digivents.getApplicationData()) + getMappa(digivents).get(url);
        mappaInUso = false;
        return file;
    }

    public static String getWebArchivePath(final Digivents digivents, final long id) {
        // e.g. id 12 gives <event dir>/12/index.html, which is where unzipAndSave with folderName
        // 12 would put an index.html entry.
        return buildPath(digivents.getApplicationData())+id+"/index.html";
    }

    /**
     * Relative urls get BASE_URL prepended. The zip is streamed from the network, sending the
     * stored auth cookie, and each entry is written under folderName inside the event directory.
     * IO errors are printed and swallowed, so a partial extraction can remain and the caller gets
     * no signal.
     */
    public static void unzipAndSave(final Digivents digivents, final String folderName, String fileUrl) throws MalformedURLException, ProtocolException {
        if(!fileUrl.startsWith("http")){
            fileUrl = ApplicationData_V2.BASE_URL + fileUrl;
        }
        final String folderPath = IoUtils.buildPath(digivents.getApplicationData()) + folderName + "/";
        final File folderDir = new File(folderPath);
        if(!folderDir.exists()){
            folderDir.mkdirs();
        }

        try {
            URL fileLink = new URL(fileUrl);
            HttpURLConnection c = (HttpURLConnection) fileLink.openConnection();

            c.setRequestMethod("GET");
            c.setRequestProperty("Cookie", Utility.loadUserPreference(digivents, "AUTH_COOKIE"));

            InputStream is;

            is = c.getInputStream();

            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();

            int len;

            FileOutputStream fos;
            while (ze != null) {
                // Entry names are used as relative paths, e.g. css/site.css lands at
                // <folder>/css/site.css.
                File out = new File(folderPath + ze.getName());
                // skip entries that would end up outside the target folder
                if(!out.getCanonicalPath().startsWith(folderDir.getCanonicalPath())) {
                    // The entry must be advanced before continue, or the loop would test the same
                    // entry forever.
                    ze = zis.getNextEntry();
                    continue;
                }
                if(ze.isDirectory()) {
                    if(!out.exists())
                        out.mkdirs();
                } else {
                    // createNewFile throws if the entry's parent folder does not exist yet, for
                    // example when no directory entry for it came earlier. That ends the
                    // extraction in the outer catch.
                    if (!out.exists()) {
                        out.createNewFile();
                    }
                    fos = new FileOutputStream(out);
                    try {
                        byte[] b = new byte[4096];
                        // zis.read returns data only for the current entry and -1 at its end, so
                        // this loop copies exactly one entry.
                        len = zis.read(b);
                        while (len > 0) {
                            fos.write(b, 0, len);
                            len = zis.read(b);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
                ze = zis.getNextEntry();
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a scanned code is sent. No data extra gives false, and with no filtro extra
     * every code passes. Otherwise the decoded code must equal the decoded filter or start with
     * it, ignoring case, e.g. filter ABC accepts abc123 but not xabc.
     */
    public static boolean requireSendGamificationQRCode(Intent result) {
            if (!result.hasExtra("data")) {
                return false;
            }
            String textCode = result.getStringExtra("data");
            try {
                textCode = URLDecoder.decode(textCode, "UTF-8");
            } catch (Throwable e){
                // do nothing: code will remain same
            }

            String filtroQR = (result.hasExtra("filtro")) ? result.getStringExtra("filtro") : null;
            try {
                // When filtroQR is null, decode throws NullPointerException; the catch absorbs it
                // and filtroQR stays null, which the check below accepts.
                filtroQR = URLDecoder.decode(filtroQR, "UTF-8");
            } catch (Throwable e){
                // do nothing: filtroQR will remain same
            }
            if(filtroQR==null || textCode.equalsIgnoreCase(filtroQR) || textCode.toUpperCase().startsWith(filtroQR.toUpperCase())){
                return true;
            }
            return false;
    }

    public static void sendGamificationQRCode(final Digivents digivents, final Intent result, final Callback<Boolean> callback) {
        // Runs on a new thread and reports through CallbackHandler, so the caller is not blocked
        // by the request.
        new Thread(() -> {
            CallbackHandler<Boolean> handler = new CallbackHandler<>(callback);
            try {

                if (IoUtils.requireSendGamificationQRCode(result)) {
                    String scanned = result.getStringExtra("data");
                    // The data extra goes into the query string as received, not the decoded form
                    // used for filtering.
                    String urlStr = "https://" + digivents.getApplicationData().ID_EVENTO() + "gamification.sample.example/QRRead.ashx"+ "?IdUser=" + digivents.getApplicationData().ID_USER() + "&IdEvento=" + digivents.getApplicationData().ID_EVENTO() + "&QR=" + scanned+"&DIGIVENTS_LOGGED_USER="+digivents.getApplicationData().USER();
                    String responseText = Utility.sendRequestGet(urlStr);
                    // Only a response body exactly equal to 1 counts as success; any other text
                    // posts false.
                    handler.post(responseText.equals("1"));
                } else {
                    handler.post(false);
                }

            } catch (final Exception exc) {
                // Exceptions, including network errors, are posted to the callback in place of a
                // result.
                handler.post(exc);
            }
        }).start();
    }

    public static SSLSocketFactory createSslSocketFactory() throws Exception {
        // Each call builds a fresh TLS context. The null key managers mean no client certificate
        // is offered.
        SSLContext sslContext = SSLContext.getInstance("TLS");

        // default trust managers: server certificates are validated against the system trust store
        sslContext.init(null, null, new SecureRandom());

        return sslContext.getSocketFactory();
    }
}
