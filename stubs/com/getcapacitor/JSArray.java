/*
 * Stand-in for Capacitor's JSArray (Capacitor's Android runtime is served only as Gradle source).
 */
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {

    public JSArray(Collection<?> values) {
        super(values);
    }
}
