package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's Bridge: joins the WebView and the plug-ins. The page posts a call as
 * JSON to the JavaScript interface "androidBridge" ({"callbackId", "pluginId", "methodName",
 * "options"}); the bridge runs the @PluginMethod of that name on the plug-in registered under that
 * @CapacitorPlugin name, and the answer goes back through window.Capacitor.fromNative.
 */
public class Bridge {

    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<WebViewListener> listeners = new ArrayList<>();
    /**
     * Plug-in methods run through this main-thread handler, unlike Capacitor, which runs them on a
     * background handler thread of its own.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                // No load() call follows, unlike Capacitor, which calls it on each plug-in it
                // makes.
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + pluginClass.getName() + " can't be made", e);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // This client serves no app files, unlike Capacitor's WebView client, which answers
        // requests for the app's address from bundled assets.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : new ArrayList<>(listeners)) listener.onPageLoaded(view);
            }
        });
        webView.addJavascriptInterface(this, "androidBridge");
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    /** Runs JavaScript in the page on the main thread and hands its result to the callback. */
    public void eval(String js, ValueCallback<String> callback) {
        main.post(() -> webView.evaluateJavascript(js, callback));
    }

    /** A call of the page; the plug-in method runs on the main thread. */
    @JavascriptInterface
    public void postMessage(String message) throws JSONException {
        // The type field is not read, so every message is taken as a plug-in call; Capacitor also
        // routes Cordova calls and page errors by that field.
        JSONObject call = new JSONObject(message);
        JSONObject options = call.optJSONObject("options");
        PluginCall pluginCall = new PluginCall(this, call.optString("callbackId"), call.optString("pluginId"),
                call.optString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
        main.post(() -> callPluginMethod(pluginCall));
    }

    private void callPluginMethod(PluginCall call) {
        Plugin plugin = plugins.get(call.getPluginId());
        Method method = null;
        for (Method m : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (m.getName().equals(call.getMethodName()) && m.isAnnotationPresent(PluginMethod.class)) method = m;
        }
        if (method == null) {
            call.reject(call.getPluginId() + "." + call.getMethodName() + "() is not implemented on android");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    void answer(PluginCall call, String callbackId, boolean success, JSObject value) {
        JSObject answer = new JSObject()
                .put("callbackId", callbackId)
                .put("pluginId", call.getPluginId())
                .put("methodName", call.getMethodName())
                .put("success", success)
                .put(success ? "data" : "error", value == null ? new JSObject() : value);
        eval("window.Capacitor.fromNative(" + answer + ")", null);
    }
}
