/*
 * Runs a real update up to the session commit, then replays the broadcast it sent to
 * NeonUpdateReceiver with installer statuses to check the confirmation and failure paths.
 */
package de.dalmeria.neon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NeonUpdateReceiverTest extends NeonTestBase {
    /** Updates with the install permission and returns what the session's commit sent to the receiver. */
    private Intent committed() throws Exception {
        // Feed, archive and signer all match and installs are allowed, so accepting the offer goes
        // straight to the commit.
        offer(2); archive(2, SIGNER); shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(checkNow(start().get()), AlertDialog.BUTTON_POSITIVE);
        List<Intent> sent = shadowOf(app).getBroadcastIntents(); await(() -> !sent.isEmpty());
        assertEquals(NeonUpdateReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        return sent.get(0);
    }

    @Test public void pendingUserActionStartsTheConfirmation() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Copying the committed intent keeps its component and extras, so the broadcast reaches
        // NeonUpdateReceiver with the status extras added.
        app.sendBroadcast(new Intent(committed()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        // Idling delivers the broadcast; onReceive then starts the intent passed as EXTRA_INTENT.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void failureShowsTheInstallersMessage() throws Exception {
        app.sendBroadcast(new Intent(committed()).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is the fixed prefix followed by the installer's EXTRA_STATUS_MESSAGE.
        assertEquals("Update konnte nicht installiert werden: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast());
    }
}
