/*
 * Checks how intents that reach a running or newly launched MainActivity pass their data to the
 * page, both for a reminder button in a notification and for a home-screen shortcut path. The page
 * fetches each value once through Herinnering.haal or Toestel.snelkoppeling, and after that the
 * call returns an empty object. The last test reads the shortcut XML resource and checks the
 * intent of every shortcut.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TerugNaarAppTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager meldingen = context.getSystemService(NotificationManager.class);

    private static Intent snelkoppeling(String pad) {
        // Shortcuts use the ToestelPlugin.ACTIE action aimed at MainActivity; the path is
        // optional.
        Intent intent = new Intent(ToestelPlugin.ACTIE).setClassName("be.pelmenex.pwa", MainActivity.class.getName());
        return pad == null ? intent : intent.putExtra("pad", pad);
    }

    @Test
    public void knopEnSnelkoppelingTerugInDeOpenApp() throws Exception {
        ActivityController<MainActivity> start = Pagina.start();
        MainActivity app = start.get();
        Map<String, String> herinnering = new HashMap<>();
        herinnering.put("herinnering_uid", "r-7");
        // A reminder with only a uid is enough to produce a notification with buttons.
        HerinneringService.toon(context, herinnering);
        Notification melding = shadowOf(meldingen).getAllNotifications().get(0);

        // actions[1] is the hulp button. Delivering its saved intent to the running activity
        // clears the notification and runs the page hook that fetches the answer.
        start.newIntent(shadowOf(melding.actions[1].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(meldingen).size());
        assertEquals("window.herinneringVanMelding && window.herinneringVanMelding()",
                shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript());
        // The first haal returns the button's action and uid; the second returns an empty object
        // because the answer was already handed over.
        JSONObject knop = Pagina.roep(app, "Herinnering", "haal", "{}").getJSONObject("data");
        assertEquals("hulp", knop.getString("actie"));
        assertEquals("r-7", knop.getString("uid"));
        assertEquals(0, Pagina.roep(app, "Herinnering", "haal", "{}").getJSONObject("data").length());

        // A shortcut tapped while the app is open also hands over its path exactly once.
        start.newIntent(snelkoppeling("/bar"));
        assertEquals("/bar", Pagina.roep(app, "Toestel", "snelkoppeling", "{}").getJSONObject("data").getString("pad"));
        assertEquals(0, Pagina.roep(app, "Toestel", "snelkoppeling", "{}").getJSONObject("data").length());
    }

    @Test
    public void oudeKnopEnSnelkoppelingZonderPad() throws Exception {
        // Gestart vanuit een snelkoppeling: het pad wacht op de pagina.
        ActivityController<MainActivity> start = org.robolectric.Robolectric.buildActivity(MainActivity.class,
                snelkoppeling("/lounge")).setup();
        MainActivity app = start.get();
        // A later shortcut intent without a path does not wipe the path from the launch, which is
        // still waiting for the page.
        start.newIntent(snelkoppeling(null));
        assertEquals("/lounge", Pagina.roep(app, "Toestel", "snelkoppeling", "{}").getJSONObject("data").getString("pad"));

        start.newIntent(new Intent(context, MainActivity.class).putExtra("herinnering_actie", "kom")
                .putExtra("herinnering_uid", "r-8"));
        // Backdating the stored time t by ten minutes makes the pending kom answer too old: haal
        // returns nothing, and the stored actie is removed.
        context.getSharedPreferences("herinnering", Context.MODE_PRIVATE).edit()
                .putLong("t", System.currentTimeMillis() - 600_000L).apply();
        assertEquals(0, Pagina.roep(app, "Herinnering", "haal", "{}").getJSONObject("data").length());
        assertFalse(context.getSharedPreferences("herinnering", Context.MODE_PRIVATE).contains("actie"));
    }

    @Test
    public void snelkoppelingenOpHetStartscherm() throws Exception {
        XmlResourceParser xml = context.getResources().getXml(R.xml.snelkoppelingen);
        List<String> gevonden = new ArrayList<>();
        String android = "http://schemas.android.com/apk/res/android";
        // Walks the start tags: each shortcut adds its short label, each intent must use ACTIE and
        // target MainActivity, and each extra must be a pad starting with a slash.
        for (int soort = xml.next(); soort != XmlResourceParser.END_DOCUMENT; soort = xml.next()) {
            if (soort != XmlResourceParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) {
                gevonden.add(context.getString(xml.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
            } else if (xml.getName().equals("intent")) {
                assertEquals(ToestelPlugin.ACTIE, xml.getAttributeValue(android, "action"));
                assertEquals(MainActivity.class.getName(), xml.getAttributeValue(android, "targetClass"));
            } else if (xml.getName().equals("extra")) {
                assertEquals("pad", xml.getAttributeValue(android, "name"));
                assertTrue(xml.getAttributeValue(android, "value").startsWith("/"));
            }
        }
        // The labels of exactly four shortcuts, in file order.
        assertEquals("[Agenda, DE BAR, Busjes, Lounge]", gevonden.toString());
    }
}
