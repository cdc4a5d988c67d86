// Stand-in for the device's launcher: starts NEON in its host here, Robolectric, through MainActivity's real lifecycle while the feed stand-in serves.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import de.dalmeria.neon.MainActivity;
import de.dalmeria.neon.NeonUpdater;
import feed.FeedServer;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Run by mvn -B test -Dtest=NeonStart; -Dfeed.site names the folder the feed stand-in serves (latest.json and the APK it names). */
@RunWith(RobolectricTestRunner.class)
public class NeonStart {
    /** The WebView that MainActivity shows. */
    public static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    /** Whether a check's, download's or install's thread is still at work. */
    public static boolean working() { return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("NEON-Update")); }

    @Test public void start() throws Exception {
        FeedServer feed = new FeedServer(new File(System.getProperty("feed.site", "target/feed")).getAbsoluteFile());
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            WebView web = web(controller.get());
            System.out.println("NEON gestartet: " + controller.get().getClass().getSimpleName() + " zeigt " + shadowOf(web).getLastLoadedUrl()
                + ", Brücke NeonUpdates: version() = " + ((NeonUpdater.Bridge) shadowOf(web).getJavascriptInterface("NeonUpdates")).version());
            // The automatic check starts 1.8 s after resume; its thread posts back to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
            for (int i = 0; i < 100 && working(); i++) Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Update-Prüfung (Anfragen an den Feed: " + feed.requests.get() + "): " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage() : "kein Update-Dialog"));
            controller.pause().stop().destroy();
        } finally { feed.stop(); }
    }
}
