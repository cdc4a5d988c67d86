/*
 * Keeps the app current from a JSON feed served over HTTPS. check fetches the feed on a worker
 * thread, compares its versionCode with the installed one, and posts a dialog to the main thread.
 * download streams the APK into the cache directory while hashing it, and verify checks the
 * package name, version and signer certificates. install writes the file into a PackageInstaller
 * session whose result goes to NeonUpdateReceiver. All state is static and shared between the
 * main-thread handler and the worker threads, and check does nothing until attach or resume has
 * set activity.
 */
package de.dalmeria.neon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class NeonUpdater {
    /**
     * Also fixes the only host that open accepts, so the APK must come from the same host as this
     * feed.
     */
    public static final String FEED = "https://neon-app-updates.pages.dev/latest.json";
    private static Activity activity;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * These flags are written on worker threads and read on the main thread. busy is shared by
     * check and download, so neither can start while the other runs.
     */
    private static volatile boolean busy = false, foreground = false, dialogOpen = false, cancelled = false;
    /**
     * lastCheck throttles checks on resume. skipVersion holds the versionCode declined with
     * "Später" and is reset to 0 in pause.
     */
    private static long lastCheck = 0, skipVersion = 0;
    /**
     * Holds a verified APK and its feed entry while the user is away granting install permission;
     * resume consumes and clears them.
     */
    private static File pending; private static JSONObject pendingInfo;
    /**
     * Runs only while in the foreground and reschedules itself, so polling stops by itself once
     * pause clears foreground.
     */
    private static final Runnable periodic = () -> { if (foreground) { check(false); schedule(); } };
    /**
     * Removing first keeps at most one periodic callback queued; 300000 ms is five minutes.
     */
    private static void schedule() { handler.removeCallbacks(periodic); handler.postDelayed(periodic, 300000); }
    public static final class Bridge {
        /**
         * Returns "" on any failure, including a null activity before attach.
         */
        @JavascriptInterface public String version() { try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception ignored) { return ""; } }
        /**
         * JavaScript calls arrive on a WebView thread, so posting moves check onto the main looper
         * like the other callers.
         */
        @JavascriptInterface public void checkNow() { handler.post(() -> check(true)); }
    }
    public static void attach(Activity host, WebView web) { activity = host; web.addJavascriptInterface(new Bridge(), "NeonUpdates"); }
    /**
     * Also restarts the five-minute polling, and either finishes a deferred install or runs a
     * throttled check.
     */
    public static void resume(Activity host) {
        activity = host; foreground = true; schedule();
        // The pending fields are cleared before install, so a later resume cannot start the same
        // install twice. Otherwise a check runs 1.8 s later, but only if the last one was over 60
        // s ago.
        if (pending != null && pendingInfo != null && host.getPackageManager().canRequestPackageInstalls()) {
            File file = pending; JSONObject info = pendingInfo; pending = null; pendingInfo = null; install(file, info);
        }
        else if (System.currentTimeMillis() - lastCheck > 60_000) handler.postDelayed(() -> check(false), 1800);
    }
    /**
     * Resetting skipVersion means a declined version is offered again in the next foreground
     * session.
     */
    public static void pause() { foreground = false; skipVersion = 0; handler.removeCallbacks(periodic); }
    private static void message(String text) { handler.post(() -> { if (activity != null && !activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }); }
    /**
     * On API 28 and above the long code also carries the major part; older versions use the int
     * versionCode.
     */
    private static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    private static void runUi(Runnable action) { handler.post(() -> { if (activity != null && !activity.isFinishing()) action.run(); }); }
    private static HttpURLConnection open(String url) throws Exception {
        URL parsed = new URL(url);
        // Rejects any non-https URL and any host other than the feed's, throwing before a
        // connection is opened.
        if (!"https".equals(parsed.getProtocol()) || !new URL(FEED).getHost().equals(parsed.getHost())) throw new IOException("Ungültige Update-Adresse");
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        // With redirects off, a 3xx answer fails the 200 check below instead of leading to another
        // host.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "NEON-Android-Updater/1");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // getResponseCode sends the request. Any code other than 200 disconnects and throws with
        // that code in the message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode(); connection.disconnect();
            throw new IOException("Update-Dienst antwortet mit " + code);
        }
        return connection;
    }
    public static void check(boolean manual) {
        // Only manual checks report that they were refused. With a null activity, message shows
        // nothing.
        if (activity == null || busy || dialogOpen) { if (manual) message("Update-Prüfung läuft bereits."); return; }
        busy = true; lastCheck = System.currentTimeMillis();
        new Thread(() -> { try {
            HttpURLConnection connection = open(FEED);
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
                // Caps the feed at 64 KiB. For example, with 63000 bytes already buffered, a
                // 4096-byte read gives 67096 and throws.
                while ((n = in.read(buffer)) != -1) { if (out.size() + n > 65536) throw new IOException("Ungültige Versionsdatei"); out.write(buffer, 0, n); }
                data = out.toByteArray();
            } finally { connection.disconnect(); }
            JSONObject info = new JSONObject(new String(data, java.nio.charset.StandardCharsets.UTF_8));
            // getLong and getString throw on missing fields. Like every failure in this thread,
            // they are reported only for manual checks.
            long available = info.getLong("versionCode"); PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (!activity.getPackageName().equals(info.getString("applicationId"))) throw new IOException("Update gehört nicht zu NEON");
            if (available > version(installed)) {
                // Requires exactly 64 hex characters, the length of a SHA-256 digest, before an
                // update is offered.
                if (!info.getString("sha256").matches("[a-fA-F0-9]{64}")) throw new IOException("Prüfsumme fehlt");
                // The URL is built only so that an unparseable apkUrl fails here; its host is
                // checked later by open.
                new URL(info.getString("apkUrl"));
                // Automatic checks stay quiet for the declined version, while a manual check
                // always shows the dialog.
                if (manual || available != skipVersion) runUi(() -> show(info));
            } else if (manual) message("NEON ist aktuell (" + installed.versionName + ").");
        } catch (Exception e) { if (manual) message("Updates gerade nicht erreichbar: " + e.getMessage()); }
        finally { busy = false; } }, "NEON-Update-Check").start();
    }
    private static void show(JSONObject info) {
        // Runs on the main thread through runUi. It is dropped when the app is in the background
        // or a dialog is already open.
        if (!foreground || dialogOpen) return; dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Ein neues Update von NEON ist da!")
            .setMessage("NEON " + info.optString("versionName") + "\n\n" + info.optString("notes", "Verbesserungen für NEON.") + "\n\nDeine Mediathek und Einstellungen bleiben bei einem Update erhalten.")
            .setPositiveButton("Update", (d, w) -> download(info))
            .setNegativeButton("Später", (d, w) -> skipVersion = info.optLong("versionCode")).create();
        // The listener fires on every dismissal, including after either button, so dialogOpen
        // cannot stay set.
        dialog.setOnDismissListener(d -> dialogOpen = false); dialog.show();
    }
    private static void download(JSONObject info) {
        // The progress dialog cannot be dismissed by the user; its cancel button only sets
        // cancelled, which the loop checks between reads.
        if (busy) return; busy = true; cancelled = false;
        ProgressDialog progress = new ProgressDialog(activity); progress.setTitle("NEON-Update"); progress.setMessage("Update wird geladen …"); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(false); progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Abbrechen", (d, w) -> cancelled = true); progress.show();
        new Thread(() -> { File out = new File(activity.getCacheDir(), "neon-update.apk"); try {
            // total is -1 when the server sends no Content-Length, and expected is -1 when the
            // feed has no size.
            HttpURLConnection connection = open(info.getString("apkUrl")); long total = connection.getContentLengthLong(); long expected = info.optLong("size", -1);
            // 150 MiB is 157286400 bytes. The same limit is enforced again on the bytes actually
            // read.
            if (total > 150L * 1024 * 1024 || expected > 150L * 1024 * 1024) throw new IOException("Update-Datei zu groß");
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream stream = new FileOutputStream(out)) {
                byte[] buffer = new byte[65536]; int n;
                while ((n = in.read(buffer)) != -1) { if (cancelled) throw new InterruptedIOException(); read += n; if (read > 150L * 1024 * 1024) throw new IOException("Update-Datei zu groß");
                    // For example, 30 MiB read of 60 MiB gives 50. An unknown total keeps the bar
                    // at 0.
                    digest.update(buffer, 0, n); stream.write(buffer, 0, n); final int percent = total > 0 ? (int) (read * 100 / total) : 0; runUi(() -> progress.setProgress(percent)); }
            } finally { connection.disconnect(); }
            // The size is compared only when the feed gives a positive one.
            if (expected > 0 && read != expected) throw new IOException("Datei unvollständig");
            // hex produces lowercase, so the comparison ignores case to accept uppercase feed
            // values.
            if (!hex(digest.digest()).equalsIgnoreCase(info.getString("sha256"))) throw new IOException("Prüfsumme stimmt nicht");
            // busy is cleared in the same main-thread post that dismisses the dialog.
            verify(out, info); runUi(() -> { progress.dismiss(); busy = false; requestInstall(out, info); });
        } catch (Exception e) { out.delete(); runUi(() -> { progress.dismiss(); busy = false; if (!cancelled) message("Update abgebrochen: " + e.getMessage()); }); }
        }, "NEON-Update-Download").start();
    }
    /**
     * Masking with 255 keeps each byte in 0..255, so each byte becomes exactly two digits and a
     * 32-byte digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(java.util.Locale.ROOT, "%02x", b & 255)); return value.toString(); }
    /**
     * Using a set of certificate digests makes the comparison independent of signer order.
     */
    private static Set<String> signatures(PackageInfo packageInfo) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }
    private static void verify(File file, JSONObject info) throws Exception {
        PackageManager packageManager = activity.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags); PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The archive must parse, match the installed package, carry the feed's versionCode and be
        // newer than the installed build.
        if (candidate == null || !installed.packageName.equals(candidate.packageName) || version(candidate) != info.getLong("versionCode") || version(candidate) <= version(installed)) throw new IOException("Falsches oder veraltetes Update");
        // The signer sets must be equal, so an added or missing signer also fails.
        if (!signatures(installed).equals(signatures(candidate))) throw new IOException("Update hat einen fremden Signierschlüssel");
    }
    private static void requestInstall(File file, JSONObject info) {
        // Without the permission, the file waits in pending until resume sees the permission
        // granted. Cancelling deletes the file.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = file; pendingInfo = info;
            new AlertDialog.Builder(activity).setTitle("NEON-Updates erlauben")
                .setMessage("Android benötigt einmalig deine Erlaubnis, damit NEON seine geprüften Updates installieren kann. Aktiviere dort „Aus dieser Quelle zulassen“. Danach zu NEON zurückkehren.")
                .setPositiveButton("Einstellungen öffnen", (d, w) -> { try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) { pending = null; pendingInfo = null; message("Bitte die Installationsberechtigung in Android öffnen."); } })
                .setNegativeButton("Abbrechen", (d, w) -> { pending = null; pendingInfo = null; file.delete(); }).show();
        } else install(file, info);
    }
    private static void install(File file, JSONObject info) {
        // Runs off the main thread: the archive is parsed again and the whole file is copied.
        new Thread(() -> { try {
            verify(file, info); PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // On API 31 and above the system always asks the user to confirm, even when the app
            // could install silently.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(activity.getPackageName()); params.setSize(file.length()); if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // fsync makes sure the written bytes are on disk before commit.
                try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("neon.apk", 0, file.length())) { byte[] buffer = new byte[65536]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); session.fsync(out); }
                // Putting the session id in the action and in the request code gives each session
                // its own PendingIntent.
                Intent callback = new Intent(activity, NeonUpdateReceiver.class); callback.setAction(activity.getPackageName() + ".UPDATE_RESULT." + sessionId);
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pendingCallback = PendingIntent.getBroadcast(activity, sessionId, callback, flags);
                // The installer reports the outcome through the intent sent to NeonUpdateReceiver.
                // On any failure the session is abandoned and the error is rethrown to the outer
                // toast.
                session.commit(pendingCallback.getIntentSender());
            } catch (Exception e) { installer.abandonSession(sessionId); throw e; }
        } catch (Exception e) { message("Installation konnte nicht gestartet werden: " + e.getMessage()); }
        }, "NEON-Update-Install").start();
    }
}
