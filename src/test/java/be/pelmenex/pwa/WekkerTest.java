/*
 * Tests of the alarm plugin. zet schedules a list of alarms, each with its own broadcast
 * PendingIntent to WekkerOntvanger under request codes counted up from 7600, and wis removes them.
 * toestemming, stand and speel cover the exact-alarm permission and the sound preview. The helper
 * lijst builds zet options from offsets to now, and codes probes which request codes still have a
 * PendingIntent. A fired alarm posts a notification on a channel named after the sound, and a
 * BOOT_COMPLETED broadcast schedules the stored list again.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WekkerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager klok = context.getSystemService(AlarmManager.class);

    /** Een lijst met wekkers op deze afstanden (ms) van nu. */
    private static String lijst(String klank, long... afstanden) throws Exception {
        JSONArray lijst = new JSONArray();
        long nu = System.currentTimeMillis();
        for (long afstand : afstanden) {
            // Each title ends in the entry's offset, so a fired notification shows which entry it
            // came from ("Bus om 3600000").
            lijst.put(new JSONObject().put("tijd", nu + afstand).put("titel", "Bus om " + afstand).put("tekst", "Vertrek!"));
        }
        // Times are absolute epoch milliseconds, taken once at build time, so every entry shares
        // the same nu.
        return new JSONObject().put("lijst", lijst).put("klank", klank).toString();
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // Only codes 7600 to 7609 are probed, so a code above that would go unnoticed.
        // FLAG_NO_CREATE returns null instead of creating an intent, and the lookup only matches
        // because the intent has the same component the plugin used.
        for (int code = 7600; code < 7610; code++) {
            Intent wekker = new Intent(context, WekkerOntvanger.class);
            if (PendingIntent.getBroadcast(context, code, wekker, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE) != null) {
                codes.add(code);
            }
        }
        return codes;
    }

    @Test
    public void wekkersZettenAfgaanEnNaHerstart() throws Exception {
        // Exact alarms are allowed and the notification permission is granted before the activity
        // starts, so zet sets alarm-clock alarms (non-null AlarmClockInfo) and a fired alarm can
        // post.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity app = Pagina.start().get();
        JSONObject antwoord = Pagina.roep(app, "Wekker", "zet", lijst("belletje", 3_600_000L, 7_200_000L));
        assertEquals(2, antwoord.getJSONObject("data").getInt("aantal"));
        List<ShadowAlarmManager.ScheduledAlarm> wekkers = shadowOf(klok).getScheduledAlarms();
        assertEquals(2, wekkers.size());
        assertNotNull(wekkers.get(0).getAlarmClockInfo());

        // De eerste wekker gaat af.
        shadowOf(klok).fireAlarm(wekkers.get(0));
        // The receiver runs on the main looper, which is idled before notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification melding = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bus om 3600000", melding.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wekker_belletje", melding.getChannelId());
        // The channel's sound is the raw resource of the same name, addressed as an
        // android.resource URI with the package and the resource id.
        assertEquals("android.resource://be.pelmenex.pwa/" + R.raw.wekker_belletje,
                context.getSystemService(NotificationManager.class).getNotificationChannel("wekker_belletje").getSound().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(melding.contentIntent).getSavedIntent().getComponent().getClassName());

        // Na een herstart zijn de wekkers weg tot BOOT_COMPLETED ze opnieuw zet.
        for (ShadowAlarmManager.ScheduledAlarm wekker : shadowOf(klok).getScheduledAlarms()) klok.cancel(wekker.operation);
        // Setting the package limits the broadcast to this app's own receivers; idling the looper
        // lets the receiver schedule both alarms again.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(klok).getScheduledAlarms().size());

        assertTrue(Pagina.roep(app, "Wekker", "wis", "{}").getBoolean("success"));
        assertEquals(0, shadowOf(klok).getScheduledAlarms().size());
        // After wis, not only the alarms but also every PendingIntent in the probed range is gone.
        assertEquals(List.of(), codes());
    }

    @Test
    public void planRegels() throws Exception {
        MainActivity app = Pagina.start().get();
        // Voorbij en binnen dertig seconden vallen weg, en hoogstens vijf.
        JSONObject antwoord = Pagina.roep(app, "Wekker", "zet", lijst("sirene", -60_000L, 10_000L,
                60_000L, 120_000L, 180_000L, 240_000L, 300_000L, 360_000L));
        // Of the eight offsets, -60 s and +10 s drop out, leaving six; the cap of five keeps them
        // in order under codes 7600 to 7604.
        assertEquals(5, antwoord.getJSONObject("data").getInt("aantal"));
        assertEquals(List.of(7600, 7601, 7602, 7603, 7604), codes());
        // Zonder toestemming voor exacte wekkers: zuinig.
        assertNull(shadowOf(klok).getScheduledAlarms().get(0).getAlarmClockInfo());
        // After a request with "sirene", the stored sound preference reads "standaard".
        assertEquals("standaard", context.getSharedPreferences(WekkerPlugin.VOORKEUR, Context.MODE_PRIVATE).getString("klank", ""));

        // Een kortere lijst ruimt de hogere codes op.
        Pagina.roep(app, "Wekker", "zet", lijst("vrolijk", 60_000L, 120_000L));
        assertEquals(List.of(7600, 7601), codes());
        assertEquals(2, shadowOf(klok).getScheduledAlarms().size());
    }

    @Test
    public void standToestemmingEnProefklank() throws Exception {
        MainActivity app = Pagina.start().get();
        // Without the notification permission, toestemming reports mag false. Once it is granted,
        // toestemming reports instellingen true and opens the system screen for exact alarms,
        // while stand stays false until exact alarms are allowed.
        assertFalse(Pagina.roep(app, "Wekker", "toestemming", "{}").getJSONObject("data").getBoolean("mag"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject toestemming = Pagina.roep(app, "Wekker", "toestemming", "{}").getJSONObject("data");
        assertTrue(toestemming.getBoolean("instellingen"));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(Pagina.roep(app, "Wekker", "stand", "{}").getJSONObject("data").getBoolean("mag"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(Pagina.roep(app, "Wekker", "stand", "{}").getJSONObject("data").getBoolean("mag"));

        List<MediaPlayer> spelers = new ArrayList<>();
        // Every source reports a length of 10 seconds, so only the plugin's own stop can end a
        // preview within the test; the listener keeps the players in order of creation.
        ShadowMediaPlayer.setMediaInfoProvider(bron -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.setCreateListener((speler, schaduw) -> spelers.add(speler));
        Pagina.roep(app, "Wekker", "speel", "{\"klank\":\"wekker\"}");
        MediaPlayer speler = spelers.get(0);
        // The preview plays the same source that WekkerPlugin.geluid returns for "wekker".
        assertEquals(DataSource.toDataSource(context, WekkerPlugin.geluid(context, "wekker")), shadowOf(speler).getDataSource());
        assertTrue(speler.isPlaying());
        // Een tweede proef na twee seconden speelt zelf vier seconden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Pagina.roep(app, "Wekker", "speel", "{\"klank\":\"wekker\"}");
        // A second speel ends the first player at once.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(speler).getState());
        // The idles split the four seconds: after 3 s the second player still plays, after one
        // more second it has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(spelers.get(1).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(spelers.get(1)).getState());
    }
}
