package com.priberel.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Starts the app: the bridge with the GxFailover plugin, and the failover WebView client. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(GxFailoverPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new FailoverWebViewClient(bridge));
    }
}
