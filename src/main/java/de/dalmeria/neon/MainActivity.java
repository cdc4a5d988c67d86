/*
 * Shows the bundled index.html in a JavaScript-enabled WebView; NeonUpdater is attached before the
 * page loads, resumed with the activity and paused before super.onPause().
 */
package de.dalmeria.neon;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this); web.getSettings().setJavaScriptEnabled(true);
        NeonUpdater.attach(this, web); setContentView(web); web.loadUrl("file:///android_asset/index.html");
    }
    @Override protected void onResume() { super.onResume(); NeonUpdater.resume(this); }
    @Override protected void onPause() { NeonUpdater.pause(); super.onPause(); }
}
