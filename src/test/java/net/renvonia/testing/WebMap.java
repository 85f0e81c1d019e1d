package net.renvonia.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static net.renvonia.testing.AppTestBase.waitFor;

/**
 * The host's part for the web map: Robolectric's WebView runs no JavaScript, so the test answers the page's
 * isLoadMapSuc() itself, and (with {@link Recording} in the test's shadows) reads every script the app sent,
 * not only the last one.
 */
public class WebMap {

    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** Answers "true" to the map page's isLoadMapSuc(), as the loaded page does. */
    public static void loadPage(WebView webView) {
        ShadowWebView shadow = Shadow.extract(webView);
        waitFor(() -> shadow.getLastEvaluatedJavascriptCallback() != null);
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue("true");
    }

    /** Every URL and script the app loaded into the web view, in order (the list is live: clear() it at will). */
    public static List<String> urls(WebView webView) {
        return ((Recording) Shadow.extract(webView)).urls;
    }

    public static long count(List<String> urls, String prefix) {
        return urls.stream().filter(u -> u.startsWith(prefix)).count();
    }
}
