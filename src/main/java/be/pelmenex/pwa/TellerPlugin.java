package be.pelmenex.pwa;

import hulp.ApiHulp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Maakt het meldingskanaal van de teller aan.
 */
@CapacitorPlugin(name = "Teller")
public class TellerPlugin extends Plugin {

    static final String ZONDER_GETAL = "zonder_getal";

    /** Maakt het tellerkanaal aan (vanaf Android 8); opnieuw aanmaken kan geen kwaad. */
    public static void kanalen(Context context) {
        // Below Android 8 there are no channels, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The channel is configured fully before it is created. Both MainActivity and
        // HerinneringService call this on start.
        NotificationChannel teller = ApiHulp.tellerKanaal();
        ApiHulp.stelTellerIn(teller);
        ApiHulp.zonderBolletje(teller);

        NotificationManager meldingen = context.getSystemService(NotificationManager.class);
        meldingen.createNotificationChannel(teller);
    }

    /**
     * Only confirms the call; the page gets no data back.
     */
    @PluginMethod
    public void zet(PluginCall call) {
        // Doet niets meer dan bevestigen.
        call.resolve();
    }
}
