/*
 * Tests of the ongoing "vandaag" notification with id 7301, started from the page (toon, stop) or
 * from a push message (VandaagPlugin.vanPush). The helpers inflate a notification's RemoteViews
 * into a throwaway FrameLayout, so the text and visibility of single views can be checked.
 * POST_NOTIFICATIONS must be granted first; without it toon fails with an error and posts nothing.
 * The big view depends on whether departure lies ahead: with a countdown clock it has one rule
 * line, and without the clock it has up to three.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VandaagTest {

    /**
     * JUnit makes a new instance for each test, so these fields always belong to the current
     * Robolectric application.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager meldingen = context.getSystemService(NotificationManager.class);

    /**
     * Applying the RemoteViews with a FrameLayout parent inflates a real view tree, so
     * findViewById and visibility work as on a device.
     */
    private View toon(RemoteViews kaart) {
        return kaart.apply(context, new FrameLayout(context));
    }

    private static String tekst(View kaart, int id) {
        return ((TextView) kaart.findViewById(id)).getText().toString();
    }

    private static boolean zichtbaar(View kaart, int id) {
        return kaart.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void toonEnStopVanuitDePagina() throws Exception {
        MainActivity app = Pagina.start().get();
        // Page options use milliseconds: departure is two hours ahead (7,200,000) and wegTot three
        // hours ahead (10,800,000).
        long nu = System.currentTimeMillis();
        String opties = new JSONObject().put("titel", "Coaching bij de U12").put("tekst", "Vertrek om 18:00")
                .put("tot", "tot vertrek").put("regels", "Breng je lunch mee\nZwemgerief")
                .put("vertrek", nu + 7_200_000L).put("wegTot", nu + 10_800_000L).toString();
        JSONObject geweigerd = Pagina.roep(app, "Vandaag", "toon", opties);
        assertEquals("geen toestemming voor meldingen", geweigerd.getJSONObject("error").getString("message"));
        // The denied call must not post even a partial notification.
        assertNull(shadowOf(meldingen).getNotification(7301));

        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Pagina.roep(app, "Vandaag", "toon", opties).getBoolean("success"));
        Notification melding = shadowOf(meldingen).getNotification(7301);
        assertEquals("vandaag", melding.getChannelId());
        assertTrue((melding.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The timeout is wegTot minus the time of posting, so about 10,800,000 ms; 5,000 ms of
        // slack covers the time spent between building the options and posting.
        assertTrue(Math.abs(melding.getTimeoutAfter() - 10_800_000L) < 5_000);
        // The "vandaag" channel is created without vibration.
        assertFalse(meldingen.getNotificationChannel("vandaag").shouldVibrate());

        View groot = toon(melding.bigContentView);
        assertEquals("Coaching bij de U12", tekst(groot, R.id.vandaag_titel));
        assertTrue(zichtbaar(groot, R.id.vandaag_prent));
        // Met klok is er plaats voor één regel.
        assertEquals("Breng je lunch mee", tekst(groot, R.id.vandaag_regels));
        assertTrue(zichtbaar(groot, R.id.vandaag_klokrij));
        assertTrue(((Chronometer) groot.findViewById(R.id.vandaag_klok)).isCountDown());
        // Naast de prent past de tot-tekst niet meer naast de klok.
        assertTrue(zichtbaar(groot, R.id.vandaag_tot_onder));
        assertFalse(zichtbaar(groot, R.id.vandaag_tot));
        // In the small view the sentence is hidden and the tot text takes its place.
        View klein = toon(melding.contentView);
        assertFalse(zichtbaar(klein, R.id.vandaag_zin));
        assertEquals("tot vertrek", tekst(klein, R.id.vandaag_tot));

        assertTrue(Pagina.roep(app, "Vandaag", "stop", "{}").getBoolean("success"));
        // stop cancels notification 7301 again.
        assertNull(shadowOf(meldingen).getNotification(7301));
    }

    @Test
    public void zinnenVanEenPushVoorEnNaVertrek() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Push values are whole seconds, unlike the page options, so nu is divided by 1000; each
        // case sets departure one hour ahead or one minute past, and einde two hours ahead.
        long nu = System.currentTimeMillis() / 1000;
        Map<String, String> push = new HashMap<>();
        push.put("titel", "Kamp");
        push.put("uur", "18:00");
        push.put("plek", "Kerk");
        push.put("terug", "22:00");
        push.put("regels", "Lunch\nZwemgerief\nSlaapzak\nZaklamp");
        // The extra keys zin (before departure) and onderweg or nazin (after departure) each
        // replace the default sentence built from uur and plek, or from terug.
        String[][] gevallen = {
                // vertrek, extra sleutel, waarde, verwachte zin
                {String.valueOf(nu + 3600), "", "", "Vertrek om 18:00 · Kerk"},
                {String.valueOf(nu + 3600), "zin", "Eerst verzamelen", "Eerst verzamelen"},
                {String.valueOf(nu - 60), "", "", "Onderweg. Terug rond 22:00"},
                {String.valueOf(nu - 60), "onderweg", "We zijn er bijna", "We zijn er bijna"},
                {String.valueOf(nu - 60), "nazin", "Goed aangekomen", "Goed aangekomen"},
        };
        for (String[] geval : gevallen) {
            // Each case starts from a fresh copy of the shared push map, so an extra key from one
            // case cannot leak into the next.
            Map<String, String> bericht = new HashMap<>(push);
            bericht.put("vertrek", geval[0]);
            bericht.put("einde", String.valueOf(nu + 7200));
            if (!geval[1].isEmpty()) bericht.put(geval[1], geval[2]);
            VandaagPlugin.vanPush(context, bericht);
            Notification melding = shadowOf(meldingen).getNotification(7301);
            assertEquals(geval[3], melding.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The clock is expected exactly when departure still lies ahead of nu.
            boolean klok = Long.parseLong(geval[0]) > nu;
            View groot = toon(melding.bigContentView);
            assertEquals(klok, zichtbaar(groot, R.id.vandaag_klokrij));
            if (klok) assertTrue(zichtbaar(groot, R.id.vandaag_tot));
            // Zonder klok drie regels; voor vertrek verdwijnt ze een kwartier erna, anders op het einde.
            assertEquals(klok ? "Lunch" : "Lunch\nZwemgerief\nSlaapzak", tekst(groot, R.id.vandaag_regels));
            // Worked out in seconds: with the clock 3600 + 900 = 4500, so 4,500,000 ms; without it
            // the einde at 7200, so 7,200,000 ms.
            long weg = klok ? 3600 + 900 : 7200;
            assertTrue(Math.abs(melding.getTimeoutAfter() - weg * 1000) < 5_000);
        }
    }
}
