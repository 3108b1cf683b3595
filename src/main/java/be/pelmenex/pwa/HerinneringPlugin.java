package be.pelmenex.pwa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Geeft de pagina de knop door waarop in een herinneringsmelding gedrukt werd ("ik kom", "hulp nodig", …).
 */
@CapacitorPlugin(name = "Herinnering")
public class HerinneringPlugin extends Plugin {

    private static final String BESTAND = "herinnering";

    /** Bewaart de gekozen herinneringsknop uit de intent en sluit de bijbehorende melding. */
    public static void bewaar(Context context, Intent intent) {
        // Only an intent that carries a reminder button is stored; any other launch leaves an
        // earlier stored choice in place.
        if (intent == null || intent.getStringExtra("herinnering_actie") == null) return;
        context.getSharedPreferences(BESTAND, Context.MODE_PRIVATE)
                .edit()
                .putString("actie", intent.getStringExtra("herinnering_actie"))
                .putString("uid", intent.getStringExtra("herinnering_uid"))
                .putString("url", intent.getStringExtra("herinnering_url"))
                .putLong("t", System.currentTimeMillis())
                .apply();
        // 0 means no notification id was passed; ids made by HerinneringService.toon lie from 7400
        // to 8399, so they are never 0.
        int melding = intent.getIntExtra("herinnering_melding", 0);
        if (melding != 0) {
            NotificationManagerCompat.from(context).cancel(melding);
        }
        // Without the action extra, a second call with the same intent returns at the first check,
        // so the stored time is not reset.
        intent.removeExtra("herinnering_actie");
    }

    /** Geeft de laatst gekozen herinneringsknop terug (als ze minder dan tien minuten oud is) en leegt ze. */
    @PluginMethod
    public void haal(PluginCall call) {
        SharedPreferences voorkeuren = getContext().getSharedPreferences(BESTAND, Context.MODE_PRIVATE);
        JSObject antwoord = new JSObject();
        // 600000 ms is ten minutes. If nothing was stored, "t" reads as 0, the difference is huge
        // and the answer stays empty.
        if (System.currentTimeMillis() - voorkeuren.getLong("t", 0) < 600000) {
            antwoord.put("actie", voorkeuren.getString("actie", null));
            antwoord.put("uid", voorkeuren.getString("uid", null));
            antwoord.put("url", voorkeuren.getString("url", null));
        }
        // Cleared even when too old, so each choice reaches the page at most once.
        voorkeuren.edit().clear().apply();
        call.resolve(antwoord);
    }
}
