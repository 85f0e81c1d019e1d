package net.renvonia.cmsv6.view;

import android.webkit.WebView;
import android.widget.TextView;

import com.fenranor.iCarViewUS.R;
import com.google.gson.JsonObject;

import net.renvonia.testing.AppTestBase;
import net.renvonia.testing.TabShadows;
import net.renvonia.testing.WebMap;

import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Opens the live monitor the way the program does, with the web map, and plays the map page's part. */
@Config(shadows = WebMap.Recording.class)
abstract class MonitorTestBase extends AppTestBase {
    protected MonitorActivity monitor;

    /**
     * Signs in with map type 1 (web map) and opens MainActivity, whose first tab is the monitor; answers "true"
     * to isLoadMapSuc() and waits until the vehicles are on the map.
     */
    protected MonitorActivity openMonitor() {
        openMainWithWebMap();
        monitor = (MonitorActivity) TabShadows.STARTED.get("monitor");
        WebMap.loadPage(webView());
        waitFor(() -> text(R.id.map_text_dev_name).length() > 0);
        return monitor;
    }

    protected WebView webView() {
        return monitor.findViewById(R.id.webview);
    }

    protected String lastJs() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected String text(int id) {
        return ((TextView) monitor.findViewById(id)).getText().toString();
    }

    /** The stand-in's status entry of a device (lock on the data while using it). */
    protected JsonObject dataStatus(String devIdno) {
        return entry("status", "devIdno", devIdno);
    }
}
