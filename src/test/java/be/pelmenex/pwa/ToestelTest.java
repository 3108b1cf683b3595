/*
 * Robolectric tests that drive the device and counter plugins through the page bridge. Each call
 * passes a plugin name, a method and JSON options to Pagina.roep, and the helper data unwraps the
 * reply. The first test sets the device ID, the build fields, the vibrator shadow and the
 * widget-manager shadow before the call that reads each one. The second test checks that a missing
 * or listed device ID yields no id. The widget calls zetVandaag and wisVandaag share the
 * widget_vandaag preferences, so their order matters: the first writes the card and the second
 * removes it.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ToestelTest {

    /**
     * Turns a bridge reply into one object: the data part on success, otherwise an object whose
     * only key "fout" holds the error message, so failing calls can be asserted like successful
     * ones.
     */
    private static JSONObject data(MainActivity app, String methode, String opties) throws Exception {
        JSONObject antwoord = Pagina.roep(app, "Toestel", methode, opties);
        return antwoord.getBoolean("success") ? antwoord.getJSONObject("data")
                : new JSONObject().put("fout", antwoord.getJSONObject("error").getString("message"));
    }

    @Test
    public void toestelVanuitDePagina() throws Exception {
        MainActivity app = Pagina.start().get();
        // The ID is set after the activity has started; the id call is expected to return the
        // SHA-256 of "pelmenex.toestel:" followed by this ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c5b6a7988");
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("pelmenex.toestel:1f2e3d4c5b6a7988".getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the hash positive, and %064x pads leading zero digits, so the expected
        // string is always 64 lowercase hex characters.
        assertEquals(String.format("%064x", new BigInteger(1, hash)), data(app, "id", "{}").getString("id"));

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A546B");
        ShadowBuild.setVersionRelease("15");
        // The manufacturer comes back capitalised ("samsung" becomes "Samsung"), and systeem is
        // "Android " followed by the release.
        assertEquals("{\"merk\":\"Samsung\",\"model\":\"SM-A546B\",\"systeem\":\"Android 15\"}",
                data(app, "info", "{}").toString());
        // With no font scale changed, the reported scale is 1.0, compared with a 0.001 tolerance.
        assertEquals(1.0, data(app, "letterSchaal", "{}").getDouble("schaal"), 0.001);

        Vibrator tril = app.getSystemService(Vibrator.class);
        // The vibrator is marked present first; tril is then expected to start a single 40 ms
        // vibration.
        shadowOf(tril).setHasVibrator(true);
        data(app, "tril", "{}");
        assertTrue(shadowOf(tril).isVibrating());
        assertEquals(40, shadowOf(tril).getMilliseconds());

        // Three states in order: without pin support nothing is requested; with support a request
        // is made (gevraagd true); once a VolgendeWidget exists, staat is true and no new request
        // is made.
        assertEquals("{\"staat\":false,\"gevraagd\":false}", data(app, "widgetVastzetten", "{}").toString());
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        assertEquals("{\"staat\":false,\"gevraagd\":true}", data(app, "widgetVastzetten", "{}").toString());
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(VolgendeWidget.class, R.layout.widget_volgende);
        assertEquals("{\"staat\":true,\"gevraagd\":false}", data(app, "widgetVastzetten", "{}").toString());

        // The card is passed as a JSON string inside the options, not as a nested object; the last
        // assertion shows that an unparsable string gives the same "geen kaart" error as a missing
        // key.
        String kaart = new JSONObject().put("kaart", "{\"id\":\"5\",\"titel\":\"Kamp\"}").toString();
        assertEquals("{}", data(app, "zetVandaag", kaart).toString());
        assertTrue(app.getSharedPreferences("widget_vandaag", Context.MODE_PRIVATE).getString("kaart", "").contains("Kamp"));
        assertEquals("{}", data(app, "wisVandaag", "{}").toString());
        assertFalse(app.getSharedPreferences("widget_vandaag", Context.MODE_PRIVATE).contains("kaart"));
        assertEquals("geen kaart", data(app, "zetVandaag", "{}").getString("fout"));
        assertEquals("geen kaart", data(app, "zetVandaag", "{\"kaart\":\"{kapot\"}").getString("fout"));
    }

    @Test
    public void geenIdVoorOntbrekendeOfGekendFouteIds() throws Exception {
        MainActivity app = Pagina.start().get();
        // Null, empty and two fixed IDs must each give a reply without an id key; the value
        // doubles as the assertion message, so a failure names its case.
        for (String fout : new String[]{null, "", "9774d56d682e549c", "0000000000000000"}) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, fout);
            assertFalse(String.valueOf(fout), data(app, "id", "{}").has("id"));
        }
    }

    @Test
    public void tellerKanaalZonderBolletje() throws Exception {
        MainActivity app = Pagina.start().get();
        // Setting the count to 3 must create the channel TellerPlugin.ZONDER_GETAL, and that
        // channel may not show a badge.
        assertEquals("{}", Pagina.roep(app, "Teller", "zet", "{\"aantal\":3}").getJSONObject("data").toString());
        android.app.NotificationChannel teller = app.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(TellerPlugin.ZONDER_GETAL);
        assertFalse(teller.canShowBadge());
    }
}
