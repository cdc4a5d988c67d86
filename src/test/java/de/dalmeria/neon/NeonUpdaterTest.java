/*
 * Drives NeonUpdater end to end against the feed server: manual checks, feed validation, deferring
 * an offer, waiting for the install permission and failing downloads. Each test publishes
 * latest.json, triggers a check, and asserts on the resulting dialogs, toasts, broadcasts and
 * started activities.
 */
package de.dalmeria.neon;

import static launcher.NeonStart.working;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NeonUpdaterTest extends NeonTestBase {
    private static void awaitToast(String text) throws InterruptedException { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void manualCheckOffersANewerVersion() throws Exception {
        offer(2); String message = String.valueOf(shadowOf(checkNow(start().get())).getMessage());
        // The offer's message starts with the versionName line and the notes, each followed by a
        // blank line.
        assertTrue(message, message.startsWith("NEON 2.0\n\nSchnellere Suche.\n\n"));
    }

    @Test public void manualCheckOfTheInstalledVersionSaysCurrent() throws Exception {
        // versionCode 1 is not treated as newer, so a toast naming the installed versionName 1.0
        // appears instead of a dialog.
        offer(1); bridge(start().get()).checkNow(); awaitToast("NEON ist aktuell (1.0).");
    }

    @Test public void manualCheckRejectsAForeignFeedOrOneWithoutChecksum() throws Exception {
        MainActivity activity = start().get();
        publish(offer(2).put("applicationId", "de.dalmeria.other")); bridge(activity).checkNow(); awaitToast("Updates gerade nicht erreichbar: Update gehört nicht zu NEON");
        await(() -> !working());
        publish(offer(2).put("sha256", "abc")); bridge(activity).checkNow(); awaitToast("Updates gerade nicht erreichbar: Prüfsumme fehlt");
    }

    @Test public void deferredVersionStaysSilentUntilPause() throws Exception {
        offer(2); ActivityController<MainActivity> controller = start();
        idleFor(1800); await(() -> dialog() != null && dialog().isShowing());
        AlertDialog deferred = dialog(); click(deferred, AlertDialog.BUTTON_NEGATIVE);
        // Within the next 300000 ms a second request reaches the feed, yet the deferred version
        // must not show a new dialog.
        idleFor(300000); await(() -> feed.requests.get() == 2 && !working());
        assertFalse(dialog().isShowing());
        // Pause and resume clear the deferral, so the next check shows a fresh dialog for the same
        // version.
        controller.pause().resume(); idleFor(300000); await(() -> dialog() != deferred && dialog().isShowing());
    }

    @Test public void updateWaitsForTheInstallPermission() throws Exception {
        offer(2); archive(2, SIGNER); ActivityController<MainActivity> controller = start();
        // Accepting the offer without the install permission leads to the permission dialog
        // instead of an install.
        click(checkNow(controller.get()), AlertDialog.BUTTON_POSITIVE);
        await(() -> "NEON-Updates erlauben".equals(title(dialog())));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:de.dalmeria.neon", settings.getDataString());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Once the permission is granted, the resume continues the pending update, creating one
        // session for the package and one commit broadcast to NeonUpdateReceiver.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); controller.pause().resume(); await(() -> !working());
        assertEquals("de.dalmeria.neon", app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size()); assertEquals(NeonUpdateReceiver.class.getName(), sent.get(0).getComponent().getClassName());
    }

    @Test public void brokenDownloadsEndInTheirMessageAndLeaveNoFile() throws Exception {
        MainActivity activity = start().get();
        JSONObject info = offer(2); archive(2, SIGNER);
        // Each publish reuses the same mutable info: first a wrong checksum, then the right one
        // with a size one byte too large, then the right size with an archive signed by another
        // key.
        publish(info.put("sha256", sha256("anders".getBytes()))); download(activity, "Update abgebrochen: Prüfsumme stimmt nicht");
        publish(info.put("sha256", sha256(APK)).put("size", APK.length + 1)); download(activity, "Update abgebrochen: Datei unvollständig");
        publish(info.put("size", APK.length)); archive(2, new Signature("fedcba9876543210")); download(activity, "Update abgebrochen: Update hat einen fremden Signierschlüssel");
    }
    private void download(MainActivity activity, String failure) throws Exception {
        AlertDialog offer = checkNow(activity); click(offer, AlertDialog.BUTTON_POSITIVE); awaitToast(failure);
        // No partial neon-update.apk may remain after a failure, and the offer dialog must be
        // closed before the next round.
        assertFalse(download().exists()); await(() -> !offer.isShowing() && !working());
    }
}
