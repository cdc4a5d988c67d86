package de.dalmeria.neon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Receives PackageInstaller's result for the session that NeonUpdater.install() commits. Success
 * needs nothing: the app is replaced.
 */
public final class NeonUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // From API 31 the installer first asks for the user's confirmation, which it hands in here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) { Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT); context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        else if (status != PackageInstaller.STATUS_SUCCESS) Toast.makeText(context, "Update konnte nicht installiert werden: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
    }
}
