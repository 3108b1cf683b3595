package com.getcapacitor;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's BridgeActivity: makes the WebView and the Bridge with the plug-ins
 * registered before onCreate, and loads the app's page, or the page of that site that the
 * starting intent names.
 */
public class BridgeActivity extends AppCompatActivity {

    /** The address the app's web content is served under. */
    static final String HOST = "app.voorbeeld.example";

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
        Uri data = getIntent().getData();
        webView.loadUrl(data != null && HOST.equals(data.getHost()) ? data.toString() : "https://" + HOST + "/");
    }
}
