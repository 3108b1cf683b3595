package be.pelmenex.pwa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Wat de telefoon en de pagina doen: de app starten, een plug-in oproepen, wachten op een draad. */
final class Pagina {

    private Pagina() {}

    static ActivityController<MainActivity> start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("be.pelmenex.pwa");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Roept methode van plug-in op zoals de pagina dat doet; geeft het antwoord aan de pagina. */
    static JSONObject roep(MainActivity app, String plugin, String methode, String opties) throws Exception {
        WebView web = app.getBridge().getWebView();
        ((Bridge) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", "7").put("pluginId", plugin).put("methodName", methode)
                .put("options", new JSONObject(opties)).toString());
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Laat de hoofddraad lopen tot klaar geldt (hoogstens tien seconden). */
    static void wachtTot(BooleanSupplier klaar) throws InterruptedException {
        for (int i = 0; i < 1000 && !klaar.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
