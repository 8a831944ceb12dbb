/*
 * Stand-in for Capacitor's BridgeActivity, the host that loads the app's plugins. Capacitor's
 * Android runtime is served only as Gradle source, so this plain version lets the project's code
 * run: it creates the WebView and the Bridge with the registered plugins and loads the local URL.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        plugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(this, webView, plugins);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(webView);
        webView.loadUrl(bridge.getLocalUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
