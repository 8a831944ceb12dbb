/*
 * Stand-in for Capacitor's Bridge (Capacitor's Android runtime is served only as Gradle source).
 * It holds the WebView and the plugins, each created, handed the bridge and loaded, and lets the
 * web page call a plugin method by the plugin's and the method's names through window.Capacitor.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final List<Plugin> plugins = new ArrayList<>();
    private final JSInjector jsInjector = new JSInjector();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(this, "androidBridge");
        try {
            for (Class<? extends Plugin> c : pluginClasses) {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.add(plugin);
                plugin.load();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLocalUrl() {
        return "https://localhost";
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    List<Plugin> getPlugins() {
        return plugins;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    private JSInjector getJSInjector() {
        return jsInjector;
    }

    /**
     * Calls the @PluginMethod methodName of the plugin named pluginName with the options given as
     * JSON, and answers the JSON that the method resolved, or null when it resolved nothing.
     */
    @JavascriptInterface
    public String callPluginMethod(String pluginName, String methodName, String options) throws Exception {
        for (Plugin plugin : plugins) {
            CapacitorPlugin info = plugin.getClass().getAnnotation(CapacitorPlugin.class);
            if (info == null || !info.name().equals(pluginName)) continue;
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) break;
            PluginCall call = new PluginCall(new JSObject(options));
            method.invoke(plugin, call);
            return call.result == null ? null : call.result.toString();
        }
        throw new NoSuchMethodException(pluginName + "." + methodName);
    }

    /** Holds the script that gives a page window.Capacitor.Plugins. */
    static class JSInjector {
        private String getScriptString() {
            return "window.Capacitor={Plugins:new Proxy({},{get:(_,p)=>new Proxy({},{get:(_,m)=>o=>"
                    + "new Promise(r=>r(JSON.parse(androidBridge.callPluginMethod(p,m,JSON.stringify(o||{})))))})})};";
        }
    }
}
