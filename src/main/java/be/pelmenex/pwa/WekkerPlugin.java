package be.pelmenex.pwa;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wekkers via de AlarmManager. Per melding een alarm met een eigen code, exact
 * waar dat mag en anders zuinig. Lijst en klank staan in SharedPreferences,
 * zodat herplan ze opnieuw kan zetten.
 */
@CapacitorPlugin(name = "Wekker")
public class WekkerPlugin extends Plugin {

    // Naam van de voorkeuren en eerste verzoekcode van de wekkers.
    static final String VOORKEUR = "wekker";
    /**
     * Request codes run from CODE to CODE + MAX - 1, so 7600 to 7604. wisAlles and plan must use
     * the same range, or alarms outside it are never cancelled.
     */
    private static final int CODE = 7600;
    // Hoogstens zoveel wekkers tegelijk.
    private static final int MAX = 5;

    /** Speler voor de eigen klanken. */
    private MediaPlayer speler;
    /** Toon voor de standaardklank. */
    private Ringtone toon;
    /** Stopt de proef na vier seconden; een nieuwe proef wist de vorige stop. */
    private final Handler stopper = new Handler(Looper.getMainLooper());

    /**
     * Rebuilds the alarms from the stored list and sound without a plugin instance. A missing list
     * reads as "[]" and clears every alarm. If the stored JSON cannot be parsed, plan is never
     * reached and the existing alarms stay.
     */
    public static void herplan(Context context) {
        SharedPreferences voorkeuren = context.getSharedPreferences(VOORKEUR, Context.MODE_PRIVATE);
        try {
            plan(context, new JSONArray(voorkeuren.getString("lijst", "[]")),
                voorkeuren.getString("klank", "standaard"));
        } catch (Exception e) {
            // kapot, wacht tot de app weer iets schrijft.
        }
    }

    /** Laat alleen bekende klanken door, anders "standaard". */
    public static String klank(String naam) {
        // Only these names have a raw resource "wekker_<name>". Any other value, null included,
        // becomes "standaard", so geluid never looks up an unknown name.
        if ("wekker".equals(naam)) return naam;
        if ("belletje".equals(naam)) return naam;
        if ("vrolijk".equals(naam)) return naam;
        return "standaard";
    }

    /** Naast een geluidsstuk ook een toon; "standaard" wil zeggen de alarmtoon van het toestel. */
    public static Uri geluid(Context context, String naam) {
        // The device may have no default alarm sound. In that case the notification sound is used,
        // which can also be null.
        if ("standaard".equals(naam)) {
            Uri klok = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (klok != null) return klok;
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        int nummer = context.getResources().getIdentifier("wekker_" + naam, "raw", context.getPackageName());
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + nummer);
    }

    /** Mogen we exact zetten? Altijd, behalve sinds Android 12 soms niet meer. */
    public static boolean exact(Context context) {
        AlarmManager klok = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before Android 12 (API 31) exact alarms need no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return klok != null && klok.canScheduleExactAlarms();
    }

    /** Mogen we meldingen laten zien? Vraagt pas vanaf Android 13 om toestemming. */
    public static boolean meldingen(Context context) {
        // Below Android 13 (API 33) notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        int stand = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        return stand == PackageManager.PERMISSION_GRANTED;
    }

    private static void wisAlles(Context context) {
        // Zet alle mogelijke wekkers af.
        AlarmManager klok = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no alarm exists for that code, so nothing is created
        // just to be cancelled. Intent matching ignores extras, so an alarm is found whatever
        // title it carries.
        for (int i = 0; klok != null && i < MAX; i++) {
            Intent ontvanger = new Intent(context, WekkerOntvanger.class);
            PendingIntent wacht = PendingIntent.getBroadcast(context, CODE + i, ontvanger,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (wacht != null) {
                klok.cancel(wacht);
                // The PendingIntent is cancelled as well, so a later FLAG_NO_CREATE lookup no
                // longer finds it.
                wacht.cancel();
            }
        }
    }

    /** Zet de wekkers werkelijk op het apparaat. Geeft terug hoeveel er gezet zijn. */
    private static int plan(Context context, JSONArray lijst, String klank) {
        // Clears first, so a shorter list leaves no stale alarms on the higher codes.
        wisAlles(context);
        AlarmManager klok = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long nu = System.currentTimeMillis();
        int geplaatst = 0;
        // Codes follow the number placed, not the list index, so skipped entries leave no gaps.
        // For example, with 7 entries of which 2 are past, the first 5 future ones get 7600 to
        // 7604 and the rest are dropped.
        for (int i = 0; klok != null && i < lijst.length() && geplaatst < MAX; i++) {
            JSONObject w = lijst.optJSONObject(i);
            if (w == null) continue;
            // "tijd" is epoch milliseconds. A missing or non-numeric value gives 0, which the
            // check below skips.
            long tijd = w.optLong("tijd");
            // Alleen wekkers die minstens dertig seconden in de toekomst liggen.
            if (tijd < nu + 30_000) continue;
            Intent dit = new Intent(context, WekkerOntvanger.class)
                .putExtra("titel", w.optString("titel", "Tijd om te vertrekken"))
                .putExtra("tekst", w.optString("tekst", ""))
                .putExtra("klank", klank);
            int code = CODE + geplaatst;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // code.
            PendingIntent afgaan = PendingIntent.getBroadcast(context, code, dit,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (exact(context)) {
                // "Dan gaat ie af": het systeem moet de wekker in beeld houden.
                Intent openApp = new Intent(context, MainActivity.class);
                // Tapping the system's alarm indicator opens MainActivity. This is an activity
                // PendingIntent, so sharing the code with the broadcast does not clash.
                PendingIntent tikken = PendingIntent.getActivity(context, code, openApp,
                    PendingIntent.FLAG_IMMUTABLE);
                klok.setAlarmClock(new AlarmManager.AlarmClockInfo(tijd, tikken), afgaan);
            } else {
                // Hoeft niet heel precies, inexact mag altijd.
                klok.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tijd, afgaan);
            }
            geplaatst++;
        }
        return geplaatst;
    }

    /**
     * Can be called repeatedly. If stop fails because playback never began, release still runs,
     * and the cleared fields make a second call do nothing.
     */
    private synchronized void stopSpelen() {
        if (speler != null) {
            try { speler.stop(); } catch (Exception e) { /* was er nog niet */ }
            speler.release();
            speler = null;
        }
        if (toon != null) {
            toon.stop();
            toon = null;
        }
    }

    @PluginMethod
    public void stand(PluginCall call) {
        JSObject antwoord = new JSObject();
        antwoord.put("wekker", true);
        // "mag" is true only when both notifications and exact alarms are allowed.
        antwoord.put("mag", meldingen(getContext()) && exact(getContext()));
        antwoord.put("gevraagd", true);
        call.resolve(antwoord);
    }

    /** Opent zo nodig de instelling voor exacte wekkers. */
    @PluginMethod
    public void toestemming(PluginCall call) {
        Context context = getContext();
        JSObject antwoord = new JSObject();
        // Notification permission is not requested here; the answer is simply "mag" false.
        if (!meldingen(context)) {
            antwoord.put("mag", false);
            call.resolve(antwoord);
            return;
        }
        // The settings screen is only opened, not awaited, so "mag" is true even if the user
        // declines. "instellingen" is set only when the screen actually opened.
        if (!exact(context)) {
            try {
                getActivity().startActivity(new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + context.getPackageName())));
                antwoord.put("instellingen", true);
            } catch (Exception e) { /* instelling niet te openen */ }
        }
        antwoord.put("mag", true);
        call.resolve(antwoord);
    }

    /** Bewaart de lijst en de klank en zet de wekkers. */
    @PluginMethod
    public void zet(PluginCall call) {
        // The list is stored before planning, so herplan later sees the same list. The sound is
        // filtered before storing.
        JSArray lijst = call.getArray("lijst", new JSArray());
        String klank = klank(call.getString("klank", "standaard"));
        getContext().getSharedPreferences(VOORKEUR, Context.MODE_PRIVATE).edit()
            .putString("lijst", lijst.toString())
            .putString("klank", klank)
            .apply();
        JSObject antwoord = new JSObject();
        // "aantal" can be below the list length because of past entries, entries due within 30 s,
        // non-object entries, or the MAX limit.
        antwoord.put("aantal", plan(getContext(), lijst, klank));
        call.resolve(antwoord);
    }

    @PluginMethod
    public void wis(PluginCall call) {
        // Only the list is removed. herplan then reads "[]" and sets nothing.
        getContext().getSharedPreferences(VOORKEUR, Context.MODE_PRIVATE).edit()
            .remove("lijst").apply();
        wisAlles(getContext());
        call.resolve();
    }

    /** Speelt de gekozen klank even af als proef. */
    @PluginMethod
    public synchronized void speel(PluginCall call) {
        Context context = getContext();
        // Stops an earlier test and its pending stop first, so two sounds never overlap and an old
        // timer never cuts the new one short.
        stopper.removeCallbacksAndMessages(null);
        stopSpelen();
        String klank = klank(call.getString("klank", "standaard"));

        // Afspelen als alarmgeluid.
        AudioAttributes attr = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        try {
            if ("standaard".equals(klank)) {
                toon = RingtoneManager.getRingtone(context, geluid(context, klank));
                if (toon != null) {
                    toon.setAudioAttributes(attr);
                    toon.play();
                }
            } else {
                speler = new MediaPlayer();
                speler.setAudioAttributes(attr);
                speler.setDataSource(context, geluid(context, klank));
                speler.prepare();
                speler.start();
            }
        } catch (Exception e) {
            // Dan blijft het stil.
        }
        // Na vier seconden stopt de proef vanzelf.
        stopper.postDelayed(this::stopSpelen, 4000);
        call.resolve();
    }
}
