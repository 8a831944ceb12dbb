/*
 * Stand-in for Capacitor's BridgeWebViewClient (Capacitor's Android runtime is served only as
 * Gradle source). Plugins decide first where a URL loads; else the local host stays in the WebView
 * and any other URL goes to the system.
 */
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        for (Plugin plugin : bridge.getPlugins()) {
            Boolean answer = plugin.shouldOverrideLoad(url);
            if (answer != null) return answer;
        }
        if (Uri.parse(bridge.getLocalUrl()).getHost().equals(url.getHost())) return false;
        bridge.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
        return true;
    }
}
