/*
 * Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is served only as Gradle
 * source): the options of one call of a plugin method, and what it resolved.
 */
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    JSObject result;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public void resolve(JSObject result) {
        this.result = result;
    }
}
