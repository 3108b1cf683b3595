package be.pelmenex.pwa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Toont een laadscherm zolang de pagina nog niet geladen is en laat het daarna wegvloeien.
 */
public class MainActivity extends BridgeActivity {

    private View laadScherm;

    private void toonLaadScherm() {
        // addContentView places the view above the WebView, so it covers the page until it is
        // hidden.
        laadScherm = new View(this);
        laadScherm.setBackgroundResource(R.drawable.splash_scherm);
        addContentView(laadScherm, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The page load and the twelve-second timer both call verbergLaadScherm; whichever comes
        // second does nothing.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                verbergLaadScherm();
            }
        });
        // Verberg het laadscherm hoe dan ook na twaalf seconden.
        new Handler(Looper.getMainLooper()).postDelayed(this::verbergLaadScherm, 12000);
    }

    private void verbergLaadScherm() {
        View scherm = laadScherm;
        if (scherm == null) return;
        // The field is cleared before the 300 ms fade starts, so a second call returns at once
        // instead of animating again.
        laadScherm = null;
        scherm.animate()
                .alpha(0)
                .setDuration(300)
                .withEndAction(new KeyboardRunnable(scherm, 0));
    }

    static void removeViewFromParent(View scherm) {
        // The view may already be detached; in that case there is no parent to remove it from.
        if (scherm.getParent() instanceof ViewGroup) {
            ((ViewGroup) scherm.getParent()).removeView(scherm);
        }
    }

    @Override
    public void onCreate(Bundle instantie) {
        // The plugins are registered before super.onCreate, so the bridge that super creates knows
        // them.
        registerPlugin(VandaagPlugin.class);
        registerPlugin(DeelPlugin.class);
        registerPlugin(TellerPlugin.class);
        registerPlugin(HerinneringPlugin.class);
        registerPlugin(ToestelPlugin.class);
        registerPlugin(WekkerPlugin.class);
        super.onCreate(instantie);
        TellerPlugin.kanalen(this);
        // Bewaar een eventuele herinneringsknop of snelkoppeling uit de intent die de app opstartte.
        HerinneringPlugin.bewaar(this, getIntent());
        ToestelPlugin.bewaar(getIntent());

        // Geeft de pagina de bewaarde offline-gegevens uit de Capacitor-opslag.
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String info() {
                // Returns "" when the key is missing, so the page always gets a string.
                return getSharedPreferences(
                        "CapacitorStorage", MODE_PRIVATE
                ).getString("pelmenex.offline", "");
            }
        }, "pelmenexOffline");

        // This runs after super.onCreate because toonLaadScherm needs the bridge.
        toonLaadScherm();
        // Op telefoons (smalste zijde onder 600 dp) blijft het scherm rechtop.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // De app stond al open: bewaar de nieuwe knop of snelkoppeling en laat de pagina ze ophalen.
        HerinneringPlugin.bewaar(this, intent);
        ToestelPlugin.bewaar(intent);
        // The button and shortcut are stored above before the page is asked to fetch them. The &&
        // guard skips the call when the page has not defined the function.
        if (getBridge() != null) {
            getBridge().eval(
                    "window.snelkoppelingKijk && window.snelkoppelingKijk()",
                    new StringValueCallback(1)
            );
        }
        if (getBridge() != null) {
            getBridge().eval(
                    "window.herinneringVanMelding && window.herinneringVanMelding()",
                    new StringValueCallback(0)
            );
        }

    }

    /** De pagina haalt de knop zelf op met Herinnering.haal; wat eval teruggeeft telt niet. */
    static void ignoreNewIntentAction(String waarde) {
    }

    /** De pagina haalt het pad zelf op met Toestel.snelkoppeling; wat eval teruggeeft telt niet. */
    static void ignoreNewIntentPath(String waarde) {
    }
}
