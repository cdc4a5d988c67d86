/*
 * Checks MainActivity through Robolectric: the WebView setup and the NeonUpdates bridge, the
 * version the bridge reports, and how resume and pause start and stop the update checks against
 * the feed server.
 */
package de.dalmeria.neon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static launcher.NeonStart.web;
import static launcher.NeonStart.working;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends NeonTestBase {
    @Test public void registersTheBridgeAndLoadsThePage() throws Exception {
        MainActivity activity = start().get();
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(activity));
        assertEquals("file:///android_asset/index.html", shadowOf(web(activity)).getLastLoadedUrl());
        // Reads the asset back to confirm the page contains the call to the bridge's checkNow().
        try (InputStream page = activity.getAssets().open("index.html")) { assertTrue(new String(page.readAllBytes(), UTF_8).contains("NeonUpdates.checkNow()")); }
    }

    @Test public void versionAnswersTheManifestsVersionName() { assertEquals("1.0", bridge(start().get()).version()); }

    @Test public void resumeChecksAfterTheDelay() throws Exception {
        // Without visible(), whose first frame moves Robolectric's clock on, the delay counts from resume.
        offer(2); Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // At 1799 ms after resume nothing may have run yet, with no worker thread and no request;
        // one more millisecond reaches 1800 ms, when the check and its dialog follow.
        idleFor(1799); assertFalse(working()); assertEquals(0, feed.requests.get());
        idleFor(1); await(() -> dialog() != null && dialog().isShowing());
        assertEquals("Ein neues Update von NEON ist da!", title(dialog()));
    }

    @Test public void pauseStopsTheChecks() throws Exception {
        offer(1); ActivityController<MainActivity> controller = start();
        idleFor(1800); await(() -> feed.requests.get() == 1 && !working());
        // After pause, 300000 ms of looper time must bring no further request, so the repeating
        // checks are stopped rather than merely delayed.
        controller.pause(); idleFor(300000);
        assertFalse(working()); assertEquals(1, feed.requests.get());
    }
}
