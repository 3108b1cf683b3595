package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for Capacitor's PluginCall: one call of the page, with its options; resolve and
 * reject hand the answer back to the page through the Bridge.
 */
public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? defaultValue : new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        bridge.answer(this, callbackId, true, null);
    }

    public void resolve(JSObject result) {
        bridge.answer(this, callbackId, true, result);
    }

    public void reject(String message) {
        bridge.answer(this, callbackId, false, new JSObject().put("message", message));
    }
}
