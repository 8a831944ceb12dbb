/*
 * Drives the WebView client that MainActivity installs with fake load errors and page-start events
 * under Robolectric, and checks where the view is sent next. It borrows start() and request() from
 * MainActivityTest, so each test runs a freshly created activity whose first load is the local
 * launcher URL. A failed remote page is expected to reopen the launcher with its path and query
 * percent-encoded in a to parameter.
 */
package com.priberel.player;

import static com.priberel.player.MainActivityTest.request;
import static com.priberel.player.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailoverWebViewClientTest {

    /**
     * One host-lookup error serves every call, so the tests vary only the request: its URL and its
     * main-frame flag.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void onlyARemoteMainFrameErrorGoesToTheLauncher() {
        WebView webView = start().getBridge().getWebView();
        WebViewClient client = webView.getWebViewClient();
        // Neither a subresource error on a remote host nor a main-frame error on the local host
        // triggers a load, so the last loaded URL is still the launcher opened at start.
        client.onReceivedError(webView, request("https://play.example.com/poster.png", false), ERROR);
        client.onReceivedError(webView, request("https://localhost/missing", true), ERROR);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        // Worked case: path /watch/1 with query t=5 becomes to=%2Fwatch%2F1%3Ft%3D5, and the host
        // is dropped.
        client.onReceivedError(webView, request("https://play.example.com/watch/1?t=5", true), ERROR);
        assertEquals("https://localhost/?to=%2Fwatch%2F1%3Ft%3D5", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aRemotePageWithNoAnswerIn15SecondsGoesToTheLauncher() {
        WebView webView = start().getBridge().getWebView();
        WebViewClient client = webView.getWebViewClient();
        // Page a becomes visible, so its watchdog never fires; b is started and then replaced by a
        // local page, so after 15 seconds nothing has been loaded.
        client.onPageStarted(webView, "https://play.example.com/a", null);
        client.onPageCommitVisible(webView, "https://play.example.com/a");
        client.onPageStarted(webView, "https://play.example.com/b", null);
        client.onPageStarted(webView, "https://localhost/", null);   // drops b's watchdog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        client.onPageStarted(webView, "https://play.example.com/c?x=1", null);
        // At 14 seconds c has still not moved the view; at 15 the launcher opens with /c?x=1
        // encoded, so the limit counts from onPageStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://localhost/?to=%2Fc%3Fx%3D1", shadowOf(webView).getLastLoadedUrl());
    }
}
