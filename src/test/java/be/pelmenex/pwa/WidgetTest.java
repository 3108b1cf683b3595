/*
 * Tests of the home-screen widget VolgendeWidget. It shows a "vandaag" card set with zetVandaag,
 * or else draws on the activity and promo lists stored as offline JSON in the CapacitorStorage
 * preferences; ververs redraws from that stored state. The setup shifts the default time zone so
 * local time is around noon and creates one widget; teardown restores the zone. The small view
 * comes from the widget-manager shadow, the wide view from Startscherm, and wekker reads the next
 * alarm the widget has scheduled, with 0 meaning none.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import host.ProefServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager beheer = AppWidgetManager.getInstance(context);
    /**
     * Keeps the default zone from before the setup changes it, so tijdzoneTerug can restore it.
     */
    private final TimeZone tijdzone = TimeZone.getDefault();
    private long nu;
    private int widget;

    /** Het startscherm zelf: bewaart wat de widget toont, om het in een gekozen grootte te zetten. */
    private static final class Startscherm extends AppWidgetManager {
        /**
         * Only the most recent update is kept; each call overwrites the previous one.
         */
        RemoteViews laatste;

        Startscherm(Context context) {
            super(context, null);
        }

        /**
         * Overridden so an update is captured here instead of being passed on.
         */
        @Override
        public void updateAppWidget(int id, RemoteViews weergave) {
            laatste = weergave;
        }
    }

    @Before
    public void widgetOpHetStartscherm() {
        // Een tijdzone waarin het nu rond de middag is, zodat 'vandaag' en 'morgen' vastliggen.
        nu = System.currentTimeMillis();
        // Epoch time starts at UTC midnight, so this is the current UTC hour, 0 to 23. For
        // example, at 15:xx UTC uur is 15 and the zone becomes GMT-3, which makes local time
        // 12:xx.
        long uur = nu / 3_600_000L % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - uur)));
        widget = shadowOf(beheer).createWidget(VolgendeWidget.class, R.layout.widget_volgende);
    }

    @After
    public void tijdzoneTerug() {
        TimeZone.setDefault(tijdzone);
    }

    private void offline(JSONArray activiteiten, JSONArray promo) throws Exception {
        // apply updates the in-memory preferences at once, so the next redraw already sees the new
        // lists.
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("pelmenex.offline",
                new JSONObject().put("activiteiten", activiteiten).put("promo", promo).toString()).apply();
    }

    /**
     * The millisecond times are stored as whole seconds in ts and eind; the tests pass 0 for eind
     * where the end plays no part.
     */
    private static JSONObject activiteit(long id, String titel, long ts, long eind) throws Exception {
        return new JSONObject().put("id", id).put("titel", titel).put("dag", "zaterdag 20 december 2026")
                .put("ts", ts / 1000).put("eind", eind / 1000).put("rit", "bus").put("ritplek", "Kerk")
                .put("rituur", "18:00").put("link", "/agenda/" + id)
                .put("img", "https://portaal.jeugdkamp.example/prent/" + id + ".jpg");
    }

    private View klein() {
        return shadowOf(beheer).getViewFor(widget);
    }

    private View breed() {
        Startscherm startscherm = new Startscherm(context);
        // An empty options bundle makes the widget push new views into Startscherm; these are then
        // applied at 300 by 120, the size the wide assertions rely on.
        new VolgendeWidget().onAppWidgetOptionsChanged(context, startscherm, widget, new Bundle());
        return startscherm.laatste.apply(context, new FrameLayout(context), null, new SizeF(300, 120));
    }

    private static String tekst(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static boolean zichtbaar(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private long wekker() {
        // peekNextScheduledAlarm returns the earliest alarm, so only the first upcoming redraw is
        // seen.
        ShadowAlarmManager.ScheduledAlarm wekker = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        return wekker == null ? 0 : wekker.getTriggerAtMs();
    }

    @Test
    public void vandaagKaartVoorEnNaVertrek() throws Exception {
        // Departure is two hours ahead, and einde five hours ahead (18,000 s).
        long vertrek = nu + 7_200_000L;
        JSONObject kaart = new JSONObject().put("id", "5").put("titel", "Kamp").put("vertrek", String.valueOf(vertrek / 1000))
                .put("einde", String.valueOf(nu / 1000 + 18_000)).put("uur", "18:00").put("plek", "Kerk")
                .put("terug", "22:00").put("regels", "Lunch mee\nZwemgerief\nSlaapzak").put("link", "/agenda/5");
        VolgendeWidget.zetVandaag(context, kaart);
        View widget = klein();
        assertEquals("Kamp", tekst(widget, R.id.widget_titel));
        assertTrue(zichtbaar(widget, R.id.widget_klok));
        assertEquals("Lunch mee", tekst(widget, R.id.widget_rit_tekst));
        // The alarm falls ten minutes (600,000 ms) before departure, after departure has been
        // truncated to whole seconds as it is stored in the card.
        assertEquals(vertrek / 1000 * 1000 - 600_000L, wekker());
        View groot = breed();
        assertEquals("Kamp", tekst(groot, R.id.widget_kop_titel));
        assertEquals("Vertrek om 18:00 · Kerk", tekst(groot, R.id.widget_dag));
        // The wide view shows two rule lines, the small view only the first.
        assertEquals("Lunch mee\nZwemgerief", tekst(groot, R.id.widget_regels));

        // Een tik opent de activiteit in de app.
        widget.findViewById(R.id.widget_vlak).performClick();
        // The card's relative link /agenda/5 is expected to open as a full web address.
        assertEquals("https://app.voorbeeld.example/agenda/5", shadowOf(context).getNextStartedActivity().getDataString());

        // Na het vertrek: onderweg tot het einde.
        VolgendeWidget.zetVandaag(context, kaart.put("vertrek", String.valueOf(nu / 1000 - 60)));
        assertEquals("nu bezig 🎉", tekst(klein(), R.id.widget_wanneer));
        assertEquals("Onderweg. Terug rond 22:00", tekst(breed(), R.id.widget_dag));
        // Once departure has passed, the next alarm is at einde.
        assertEquals((nu / 1000 + 18_000) * 1000, wekker());
        // De laatste widget weg: ook de wekker zwijgt.
        new VolgendeWidget().onDisabled(context);
        assertEquals(0, wekker());
    }

    @Test
    public void kaartRegelsEnVolgordeVanDeStand() throws Exception {
        // One day in milliseconds, used for all date offsets below.
        long dag = 86_400_000L;
        JSONArray activiteiten = new JSONArray().put(activiteit(5, "Kamp", nu + 3 * dag, 0));
        offline(activiteiten, new JSONArray());
        // Een kaart van dezelfde activiteit wacht tot haar start.
        VolgendeWidget.zetVandaag(context, new JSONObject().put("id", "5").put("titel", "Kaart")
                .put("vertrek", String.valueOf(nu / 1000 + 60)).put("einde", String.valueOf(nu / 1000 + 3600)));
        // The card's departure is only a minute ahead, yet title and times still come from
        // activity 5, three days away.
        assertEquals("Kamp", tekst(klein(), R.id.widget_titel));
        assertEquals("nog 3 dagen", tekst(klein(), R.id.widget_wanneer));
        assertEquals("18:00 · Kerk", tekst(klein(), R.id.widget_rit_tekst));
        VolgendeWidget.wisVandaag(context);

        // Een kaart van voor het vertrek verliest na het vertrek haar regels; een latere toont de nazin.
        JSONObject kaart = new JSONObject().put("id", "9").put("titel", "Uitstap").put("vertrek", String.valueOf(nu / 1000 - 60))
                .put("einde", String.valueOf(nu / 1000 + 3600)).put("regels", "Lunch").put("nazin", "Goed aangekomen")
                .put("onderweg", "Op weg naar zee");
        VolgendeWidget.zetVandaag(context, kaart);
        assertEquals("Goed aangekomen", tekst(breed(), R.id.widget_dag));
        // ontvangen at nu − 3,600,000 ms lies before the departure at nu − 60 s, so the card
        // counts as received before departure.
        context.getSharedPreferences("widget_vandaag", Context.MODE_PRIVATE).edit().putLong("ontvangen", nu - 3_600_000L).apply();
        VolgendeWidget.ververs(context);
        assertEquals("Op weg naar zee", tekst(breed(), R.id.widget_dag));
        assertFalse(zichtbaar(breed(), R.id.widget_regels));
        VolgendeWidget.wisVandaag(context);

        // Next UTC midnight, shifted by the zone offset, is the next local midnight; with local
        // time near noon that is about twelve hours ahead.
        long middernacht = nu - nu % dag + dag - TimeZone.getDefault().getOffset(nu);
        // Each row holds start, end, expected text ("" meaning the clock shows) and expected
        // alarm. For example, a start two hours ahead gives the clock and an alarm at 7,200,000 −
        // 600,000 = 6,600,000 ms.
        Object[][] gevallen = {
                {nu + dag, 0L, "morgen", middernacht},
                {nu + 7_200_000L, 0L, "", nu + 6_600_000L},
                {nu + 300_000L, 0L, "bijna! 🚐", nu + 300_000L},
                {nu - 60_000L, nu + 3_600_000L, "nu bezig 🎉", nu + 3_600_000L},
        };
        for (Object[] geval : gevallen) {
            offline(new JSONArray().put(activiteit(5, "Kamp", (Long) geval[0], (Long) geval[1])), new JSONArray());
            VolgendeWidget.ververs(context);
            // Op de dag zelf een aftellende klok in plaats van een tekst.
            assertEquals(geval[2].equals(""), zichtbaar(klein(), R.id.widget_klok));
            if (!geval[2].equals("")) assertEquals(geval[2], tekst(klein(), R.id.widget_wanneer));
            // The expected alarm is truncated to whole seconds, since activiteit stores seconds.
            assertEquals((Long) geval[3] / 1000 * 1000, wekker());
        }

        // Alles voorbij: de eerste komende promo, met de volgende erbij.
        offline(new JSONArray().put(activiteit(5, "Kamp", nu - 2 * dag, nu - dag)), new JSONArray()
                .put(activiteit(6, "Oud", nu - dag, 0)).put(activiteit(7, "Zeilen", nu + dag, 0))
                .put(activiteit(8, "Klimmen", nu + 2 * dag, 0)));
        VolgendeWidget.ververs(context);
        assertEquals("Zeilen", tekst(klein(), R.id.widget_titel));
        assertEquals("nog plaats!", tekst(klein(), R.id.widget_wanneer));
        assertEquals("Ook nog plaats: Klimmen", tekst(klein(), R.id.widget_rit_tekst));
        assertFalse(zichtbaar(klein(), R.id.widget_rit_icoon));

        offline(new JSONArray(), new JSONArray());
        VolgendeWidget.ververs(context);
        // With both lists empty, the empty view shows, the wide content is hidden and no alarm is
        // left.
        assertTrue(zichtbaar(klein(), R.id.widget_leeg));
        assertFalse(zichtbaar(breed(), R.id.widget_inhoud));
        assertEquals(0, wekker());
    }

    @Test
    public void prentenBewarenEnOpruimen() throws Exception {
        // The JPEG is served under /prent/5.jpg, the path in activity 5's img.
        ProefServer.start();
        // A 1080 by 720 image, expected to be stored at 360 by 240, a third on each side.
        Bitmap beeld = Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        beeld.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ProefServer.prenten.put("/prent/5.jpg", jpeg.toByteArray());
        offline(new JSONArray().put(activiteit(5, "Kamp", nu + 86_400_000L, 0)),
                new JSONArray().put(activiteit(7, "Zeilen", nu + 86_400_000L, 0)));
        File map = new File(context.getFilesDir(), "widget");
        map.mkdirs();
        // prent_99 is two days old and belongs to no listed activity; prent_98 is recent; prent_7
        // is two days old but belongs to promo 7; kapot.txt does not follow the prent naming.
        File oud = new File(map, "prent_99.jpg"), recent = new File(map, "prent_98.jpg");
        File inGebruik = new File(map, "prent_7.jpg"), vreemd = new File(map, "kapot.txt");
        for (File f : new File[]{oud, recent, inGebruik, vreemd}) assertTrue(f.createNewFile());
        oud.setLastModified(nu - 2 * 86_400_000L);
        inGebruik.setLastModified(nu - 2 * 86_400_000L);
        // Robolectric's native runtime looks up its JNI classes at the first decode from a file;
        // done first on a background thread (bewaarPrenten), that lookup now and then aborts the JVM.
        BitmapFactory.decodeFile(inGebruik.getPath());

        MainActivity app = Pagina.start().get();
        assertTrue(Pagina.roep(app, "Toestel", "zetWidget", "{}").getBoolean("success"));
        File prent = new File(map, "prent_5.jpg");
        // The test waits until the odd file is gone, then expects the resized image and the other
        // deletions to be in place.
        Pagina.wachtTot(() -> !vreemd.exists());
        Bitmap bewaard = BitmapFactory.decodeFile(prent.getPath());
        assertEquals(360, bewaard.getWidth());
        assertEquals(240, bewaard.getHeight());
        // Only the old file of an unlisted id is removed; the recent file and the file still in
        // use are kept.
        assertFalse(oud.exists());
        assertTrue(recent.exists());
        assertTrue(inGebruik.exists());
        VolgendeWidget.ververs(context);
        // With an image saved, the small widget shows its background and the wide one its image
        // box.
        assertTrue(zichtbaar(klein(), R.id.widget_achter));
        assertTrue(zichtbaar(breed(), R.id.widget_prent_vak));

        // De melding van vandaag vindt de prent via de titel van de activiteit.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The push carries only titel and vertrek, so the image must be found through the title
        // "Kamp".
        VandaagPlugin.vanPush(context, Map.of("titel", "Kamp", "vertrek", String.valueOf(nu / 1000 + 3600)));
        Notification melding = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7301);
        assertTrue(zichtbaar(melding.bigContentView.apply(context, new FrameLayout(context)), R.id.vandaag_prent));
    }
}
