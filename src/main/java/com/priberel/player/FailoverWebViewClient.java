/*
 * Redirects the WebView to the local launcher page when a main-frame load on a remote http(s) host
 * fails or shows nothing within 15 seconds. The launcher gets the failed path and query in a "to"
 * parameter. onPageStarted arms one watchdog on the main looper for remote URLs.
 * onPageCommitVisible and onPageFinished disarm it, and toLauncher disarms it before navigating,
 * so at most one pending redirect exists at a time.
 */
package com.priberel.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URLEncoder;

/**
 * Sends the WebView back to the local launcher page when a remote main-frame
 * load fails or gives no answer within the watchdog timeout.
 */
class FailoverWebViewClient extends BridgeWebViewClient {

    private static final long NO_ANSWER_MS = 15_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Bridge bridge;
    private Runnable watchdog;

    FailoverWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /**
     * A URL is remote when its scheme starts with "http" (so https too) and its host differs,
     * case-insensitively, from the host of the bridge's local URL. A null URL or host is never
     * remote.
     */
    private boolean isRemote(Uri url) {
        if (url == null || url.getHost() == null) return false;
        Uri local = Uri.parse(bridge.getLocalUrl());
        return !url.getHost().equalsIgnoreCase(local.getHost())
                && url.getScheme() != null
                && url.getScheme().startsWith("http");
    }

    private void toLauncher(WebView view, Uri failed) {
        cancelWatchdog();
        String path = failed.getEncodedPath() == null ? "/" : failed.getEncodedPath();
        if (failed.getEncodedQuery() != null) path += "?" + failed.getEncodedQuery();
        try {
            view.stopLoading();
            view.loadUrl(bridge.getLocalUrl() + "/?to=" + URLEncoder.encode(path, "UTF-8"));
        } catch (Exception ignore) {
            // Nothing safe to do.
        }
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            main.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Drops any timer left from the previous navigation, so an older load can never redirect
        // the new page.
        cancelWatchdog();
        Uri uri = Uri.parse(url);
        if (!isRemote(uri)) return;
        // The lambda captures this load's view and uri, so a timeout forwards this URL's path to
        // the launcher.
        watchdog = () -> toLauncher(view, uri);
        main.postDelayed(watchdog, NO_ANSWER_MS);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        cancelWatchdog(); // The page isn't stuck.
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        cancelWatchdog(); // Backup.
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource errors and errors on local pages are passed to the superclass only; just a
        // failed remote main-frame request triggers failover.
        if (request.isForMainFrame() && isRemote(request.getUrl())) {
            toLauncher(view, request.getUrl());
        }
    }
}
