/*
 * Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime is served only as Gradle
 * source). The Bridge hands each plugin itself before it calls load().
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Plugin {

    Bridge bridge;

    public void load() {
    }

    /** True keeps the URL out of the WebView, false loads it there, null leaves it to the bridge. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
