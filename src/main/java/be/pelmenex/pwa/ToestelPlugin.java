package be.pelmenex.pwa;

import hulp.ApiHulp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geeft de pagina inlichtingen over deze telefoon en laat haar de telefoon bedienen
 * (trillen, snelkoppelingen, widget).
 */
@CapacitorPlugin(name = "Toestel")
public class ToestelPlugin extends Plugin {

    /** De actie van een snelkoppeling op het startscherm. */
    static final String ACTIE = "be.pelmenex.SNELKOPPELING";
    /**
     * Static, so the activity can fill it before any plugin instance exists. It holds one path, a
     * newer shortcut overwrites an unread one, and null means nothing is waiting.
     */
    static String wacht;

    /** Bewaart het pad van een snelkoppeling uit de intent tot de pagina het ophaalt. */
    public static void bewaar(Intent intent) {
        // Only shortcut intents that carry a path are kept; any other intent leaves wacht
        // unchanged.
        if (intent == null || !ACTIE.equals(intent.getAction())) return;
        if (intent.getStringExtra("pad") == null) return;
        wacht = intent.getStringExtra("pad");
        // Haal de actie weg, zodat de snelkoppeling niet opnieuw gelezen wordt.
        intent.setAction(Intent.ACTION_MAIN);
    }

    /**
     * Geeft een SHA-256-hash van het Android-id terug, nooit het id zelf. Een ontbrekend,
     * gekend fout of nul-id levert geen id op.
     */
    @PluginMethod
    public void id(PluginCall call) {
        String id = android.provider.Settings.Secure.getString(
                getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
        );
        JSObject antwoord = new JSObject();
        // A null or empty id, the listed fixed value or an id of only zeros yields an answer
        // without an "id" key.
        if (id != null && !id.isEmpty()
                && !"9774d56d682e549c".equals(id)
                && !id.matches("^0+$")) {
            try {
                // The prefix makes the result differ from a plain SHA-256 of the id. The 32 bytes
                // give 64 hex characters.
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(("pelmenex.toestel:" + id).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte deel : hash) {
                    // A negative byte is formatted as its unsigned value, so each byte gives
                    // exactly two characters. Example: -1 gives "ff" and 10 gives "0a".
                    hex.append(String.format("%02x", deel));
                }
                antwoord.put("id", hex.toString());
            } catch (NoSuchAlgorithmException ignored) {
            }
        }
        call.resolve(antwoord);
    }

    /** Geeft merk, model en Android-versie van het toestel. */
    @PluginMethod
    public void info(PluginCall call) {
        String fabriek = Build.MANUFACTURER;
        if (fabriek == null) fabriek = "";
        // Example: "samsung" becomes "Samsung". Without the empty check, substring(0, 1) would
        // throw.
        if (!fabriek.isEmpty()) {
            // Het merk begint met een hoofdletter.
            fabriek = fabriek.substring(0, 1).toUpperCase() + fabriek.substring(1);
        }

        JSObject antwoord = new JSObject();
        antwoord.put("merk", fabriek);
        antwoord.put("model", Build.MODEL);
        antwoord.put("systeem", "Android " + Build.VERSION.RELEASE);
        call.resolve(antwoord);
    }

    /** Geeft de lettergrootte-schaal uit de systeeminstellingen. */
    @PluginMethod
    public void letterSchaal(PluginCall call) {
        JSObject antwoord = new JSObject();
        // 1.0 is the default size; larger values mean larger text.
        antwoord.put("schaal", getContext().getResources().getConfiguration().fontScale);
        call.resolve(antwoord);
    }

    /**
     * Geeft het pad van de laatst gebruikte snelkoppeling en wist het, zodat het maar één
     * keer gelezen wordt.
     */
    @PluginMethod
    public void snelkoppeling(PluginCall call) {
        JSObject antwoord = new JSObject();
        // Read once, then cleared: a second call without a new shortcut returns an empty object.
        if (wacht != null) antwoord.put("pad", wacht);
        wacht = null;
        call.resolve(antwoord);
    }

    /** Laat de telefoon kort trillen, als ze dat kan. */
    @PluginMethod
    public void tril(PluginCall call) {
        Vibrator trilMotor;
        // From Android 12 the vibrator is obtained through VibratorManager; older versions use the
        // vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager beheer = (VibratorManager) getContext()
                    .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            trilMotor = beheer.getDefaultVibrator();
        } else {
            trilMotor = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (trilMotor != null && trilMotor.hasVibrator()) {
            trilMotor.vibrate(ApiHulp.trilEffect());
        }
        call.resolve();
    }

    /**
     * Of de widget al op het startscherm staat (staat) en, zo niet, of er gevraagd werd
     * om ze vast te zetten (gevraagd).
     */
    @PluginMethod
    public void widgetVastzetten(PluginCall call) {
        AppWidgetManager beheer = AppWidgetManager.getInstance(getContext());
        ComponentName dit = new ComponentName(getContext(), VolgendeWidget.class);
        JSObject antwoord = new JSObject();
        // True as soon as at least one instance of VolgendeWidget is on a home screen.
        boolean staat = beheer.getAppWidgetIds(dit).length > 0;
        antwoord.put("staat", staat);
        antwoord.put("gevraagd", false);
        // A pin request is made only when the widget is absent and the launcher supports it. In
        // every other case "gevraagd" stays false.
        if (!staat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && beheer.isRequestPinAppWidgetSupported()) {
            antwoord.put("gevraagd", ApiHulp.vraagVastzetten(beheer, dit));
        }
        call.resolve(antwoord);
    }

    @PluginMethod
    public void wisVandaag(PluginCall call) {
        VolgendeWidget.wisVandaag(getContext());
        call.resolve();
    }

    @PluginMethod
    public void zetVandaag(PluginCall call) {
        // A missing "kaart" becomes "", which fails to parse and leads to the rejection.
        String ruw = call.getString("kaart", "");
        try {
            VolgendeWidget.zetVandaag(getContext(), new JSONObject(ruw));
        } catch (JSONException e) {
            call.reject("geen kaart");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void zetWidget(PluginCall call) {
        VolgendeWidget.ververs(getContext());
        // The call is answered before the images are saved, so the page does not wait. The
        // application context is used because the thread can outlive the plugin call.
        call.resolve();
        // De prenten worden op een eigen draad bewaard.
        final Context context = getContext().getApplicationContext();
        new Thread(() -> VolgendeWidget.bewaarPrenten(context)).start();
    }
}
