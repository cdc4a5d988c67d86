/*
 * Shared Robolectric setup for the NEON tests: each test gets a fresh temporary folder served by
 * FeedServer, reset NeonUpdater statics and an installed app signed with SIGNER. Helpers publish
 * latest.json, fake what the downloaded archive reads as, and drive the main looper while the
 * app's threads post back.
 */
package de.dalmeria.neon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static launcher.NeonStart.web;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import feed.FeedServer;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Serves the feed through the stand-in in stubs/ and starts the app as Robolectric does. */
@RunWith(RobolectricTestRunner.class)
public abstract class NeonTestBase {
    /**
     * Bytes served as the update archive; offer() derives the feed's sha256 and size from them.
     */
    static final byte[] APK = "NEON 2.0 APK".getBytes(UTF_8);
    static final Signature SIGNER = new Signature("0123456789abcdef");
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    Application app; File site; FeedServer feed;

    /**
     * Each non-final static field of NeonUpdater is reset, with booleans to false, longs to 0 and
     * everything else to null, before the app is set up.
     */
    @Before public void setUp() throws Exception {
        // NeonUpdater keeps its state in statics, which Robolectric keeps across the tests of a sandbox.
        for (Field field : NeonUpdater.class.getDeclaredFields()) if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) { field.setAccessible(true); field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : null); }
        app = RuntimeEnvironment.getApplication(); site = temp.newFolder(); feed = new FeedServer(site);
        // The installed package gets SIGNER as its only signature, which archive(2, SIGNER) later
        // matches.
        signers(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), SIGNER);
    }
    @After public void tearDown() { feed.stop(); }

    static void signers(PackageInfo info, Signature signer) { info.signingInfo = new SigningInfo(); shadowOf(info.signingInfo).setSignatures(new Signature[] {signer}); }
    /**
     * BigInteger drops leading zero bytes, so %064x pads back to 64 hex digits; a digest starting
     * 0x00 0x1f would otherwise print only 62.
     */
    static String sha256(byte[] data) throws Exception { return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))); }

    /** Publishes a feed offering APK as versionCode, with its size and sha256. */
    JSONObject offer(long versionCode) throws Exception {
        Files.write(new File(site, "neon.apk").toPath(), APK);
        // apkUrl names neon.apk on the feed host, the file written above; size is 12, the UTF-8
        // length of APK.
        JSONObject info = new JSONObject().put("applicationId", "de.dalmeria.neon").put("versionCode", versionCode).put("versionName", "2.0").put("notes", "Schnellere Suche.")
            .put("sha256", sha256(APK)).put("apkUrl", "https://neon-app-updates.pages.dev/neon.apk").put("size", APK.length);
        publish(info); return info;
    }
    void publish(JSONObject info) throws Exception { Files.write(new File(site, "latest.json").toPath(), info.toString().getBytes(UTF_8)); }
    /** What the device's PackageManager would read from the downloaded archive. */
    void archive(long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo(); info.packageName = app.getPackageName(); info.setLongVersionCode(versionCode); signers(info, signer);
        // Keyed by the absolute path of download(), so this version and signer apply only when the
        // app reads the archive from that cache file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download().getAbsolutePath(), info);
    }
    File download() { return new File(app.getCacheDir(), "neon-update.apk"); }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the resume-driven check timer
     * is started too.
     */
    ActivityController<MainActivity> start() { return Robolectric.buildActivity(MainActivity.class).setup(); }
    static NeonUpdater.Bridge bridge(MainActivity activity) { return (NeonUpdater.Bridge) shadowOf(web(activity)).getJavascriptInterface("NeonUpdates"); }

    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    /** Runs the main looper until done holds, as the app's threads post back to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times 20 ms, about 10 s, sleeping so worker threads progress and idling
        // the main looper to run what they posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("Zeit abgelaufen", done.getAsBoolean());
    }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Idles the looper after the click so the button's handler and anything it posts run before
     * the test goes on.
     */
    static void click(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static String title(AlertDialog dialog) { return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle()); }
    /** Asks for a check through the page's bridge and waits for the update dialog. */
    static AlertDialog checkNow(MainActivity activity) throws InterruptedException {
        // The dialog is recognised by its title, so an earlier dialog with another title doesn't
        // end the wait.
        bridge(activity).checkNow(); await(() -> "Ein neues Update von NEON ist da!".equals(title(dialog())) && dialog().isShowing()); return dialog();
    }
}
