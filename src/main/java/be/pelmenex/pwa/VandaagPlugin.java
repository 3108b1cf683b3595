/*
 * Shows, replaces and cancels a single ongoing notification with a fixed ID. Requests come from
 * Capacitor calls (toon, stop) and from push payloads (vanPush). Both paths end in toonMelding,
 * which reads every value through a string lookup function, picks a picture, and builds either a
 * promoted Live Update (liveUpdate) or custom RemoteViews (kort, kaart). After posting a Live
 * Update, it checks 1.5 seconds later on the main looper whether the system really promoted it. If
 * not, the build fingerprint is stored so magPromoveren refuses from then on, and the notification
 * is posted again with the custom views.
 */
package be.pelmenex.pwa;

import hulp.ApiHulp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor-plugin voor de melding van vandaag: een aftelling tot vertrek,
 * als Live Update waar het toestel dat toelaat, anders met eigen kaarten.
 */
@CapacitorPlugin(name = "Vandaag")
public class VandaagPlugin extends Plugin {

    /**
     * Preference key for the build fingerprint on which promotion failed; because magPromoveren
     * compares it with the current fingerprint, a system update makes Live Updates be tried again.
     */
    private static final String GEEN_LIVE = "geenLiveUpdate";
    private static final String KANAAL = "vandaag";

    /** Apart kanaal zonder bolletje op het app-icoon. */
    private static final String KANAAL_ZONDER_GETAL = "vandaag_zonder_getal";
    /**
     * Every post uses this ID, so each new notify replaces the previous one; stopMelding cancels
     * by it, and nakijken finds the posted notification among the active ones by it.
     */
    private static final int MELDING = 7301;

    /**
     * Reads the raw JSON value so any numeric type works; a missing or non-numeric field gives 0,
     * which toonMelding treats as no departure time or no end.
     */
    private static long getal(PluginCall call, String naam) {
        Object v = call.getData().opt(naam);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** Zoekt de ID van de activiteit met deze titel in de offline app-data;
     *  lege tekst als die er niet is. */
    private static String idVoorTitel(Context context, String titel) {
        // When nothing is stored or the JSON has another shape, parsing throws and the catch falls
        // through to the empty result.
        try {
            String ruw = context.getSharedPreferences("CapacitorStorage",
                    Context.MODE_PRIVATE).getString("pelmenex.offline", "");
            JSONArray lijst = new JSONObject(ruw)
                    .optJSONArray("activiteiten");
            // Returns the id of the first entry with exactly this title and a positive id; entries
            // with a missing or zero id are skipped, so a later entry with the same title can
            // still match.
            for (int i = 0; lijst != null && i < lijst.length(); i++) {
                JSONObject a = lijst.getJSONObject(i);
                if (titel.equals(a.optString("titel"))
                        && a.optLong("id") > 0) {
                    return String.valueOf(a.optLong("id"));
                }
            }
        } catch (Exception e) {
            // Geen of onleesbare cache: dan geen prent.
        }
        return "";
    }

    /** De uitgevouwen kaart: prent, titel, zin, regels en de klok. */
    private static RemoteViews kaart(Context context, String titel, String tekst,
                                     String tot, long klokTot, Bitmap prent, String regels) {
        RemoteViews v = new RemoteViews(context.getPackageName(),
                R.layout.vandaag_kaart);
        zetPrent(v, prent, 240);
        v.setTextViewText(R.id.vandaag_titel, titel);
        v.setTextViewText(R.id.vandaag_zin, tekst);

        // An empty string gives no lines rather than one empty line, which would otherwise make
        // the lines view visible.
        String[] lijnen = regels.isEmpty() ? new String[0]
                : regels.split("\n");
        // Met klok is er plaats voor één regel, zonder voor drie.
        int aantal = Math.min(lijnen.length, klokTot > 0 ? 1 : 3);
        v.setViewVisibility(R.id.vandaag_regels, aantal > 0 ? View.VISIBLE : View.GONE);
        if (aantal > 0) {
            v.setTextViewText(R.id.vandaag_regels,
                    TextUtils.join("\n", Arrays.copyOf(lijnen, aantal)));
            // The max lines follow the count actually shown, so the view reserves no empty rows.
            v.setInt(R.id.vandaag_regels, "setMaxLines", aantal);
        }

        v.setViewVisibility(R.id.vandaag_klokrij, klokTot > 0 ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.vandaag_rek, klokTot > 0 ? View.VISIBLE : View.GONE);

        // This branch returns early, so the chronometer and the tot views are never set when there
        // is no countdown.
        if (klokTot <= 0) {
            // Zonder klok wordt de zin de blikvanger: vet, groter, verticaal gecentreerd.
            SpannableString vet = new SpannableString(tekst);
            vet.setSpan(new StyleSpan(Typeface.BOLD), 0, vet.length(), 0);
            v.setTextViewText(R.id.vandaag_zin, vet);
            v.setTextViewTextSize(R.id.vandaag_zin, TypedValue.COMPLEX_UNIT_SP, 15f);
            v.setTextColor(R.id.vandaag_zin, 0xFF1A1A1A);
            v.setInt(R.id.vandaag_zin, "setMaxLines", 3);
            v.setInt(R.id.vandaag_kolom, "setGravity", Gravity.CENTER_VERTICAL);
            return v;
        }

        zetKlok(v, klokTot);

        // With an hour or more left, the chronometer shows hours, so the wider "0:00:00" is
        // measured. The choice is made once at build time and is not redone when the countdown
        // later drops below an hour.
        boolean lang = klokTot - System.currentTimeMillis() >= 3600000L;
        // Paint has no density, so text sizes of sp times font scale give widths in dp units that
        // can be compared with klokRuimte.
        float ruimte = klokRuimte(context, prent != null);
        float schaal = context.getResources().getConfiguration().fontScale;

        Paint verf = new Paint();
        verf.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        verf.setTextSize(15f * schaal);
        // The 7 added units are the gap between the clock and the tot text. Tabular figures are
        // switched on only after this, so they apply just to the clock digits, whose width then
        // stays fixed as they change.
        float totBreedte = verf.measureText(tot) + 7f;
        verf.setFontFeatureSettings("tnum");

        // Grootste klokmaat die samen met de tot-tekst op één rij past;
        // past geen enkele, dan komt de tot-tekst onder de klok.
        float[] maten = {28f, 25f, 22f};
        float maat = 0f;
        // Example: a 411 dp screen with a picture gives ruimte 187. The sizes 28, 25 and 22 are
        // tried in that order, and the first whose clock width plus totBreedte fits wins. If none
        // fits, maat stays 0.
        for (float m : maten) {
            verf.setTextSize(m * schaal);
            if (verf.measureText(lang ? "0:00:00" : "00:00") + totBreedte <= ruimte) {
                maat = m;
                break;
            }
        }

        // With maat 0, the clock falls back to 28 sp and the tot text moves to its own row below
        // the clock, while the inline tot view is hidden.
        v.setTextViewTextSize(R.id.vandaag_klok, TypedValue.COMPLEX_UNIT_SP,
                maat > 0 ? maat : 28f);
        v.setTextViewText(maat > 0 ? R.id.vandaag_tot : R.id.vandaag_tot_onder, tot);
        v.setViewVisibility(R.id.vandaag_tot, maat > 0 ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.vandaag_tot_onder, maat > 0 ? View.GONE : View.VISIBLE);
        return v;
    }

    /** De compacte kaart: een smalle prent, de titel en één regel. */
    private static RemoteViews kort(Context context, String titel, String tekst,
                                    String tot, long klokTot, Bitmap prent) {
        RemoteViews v = new RemoteViews(context.getPackageName(),
                R.layout.vandaag_kort);
        zetPrent(v, prent, 120);
        v.setTextViewText(R.id.vandaag_titel, titel);
        v.setTextViewText(R.id.vandaag_zin, tekst);
        // In the collapsed view, the sentence and the countdown row exclude each other: with a
        // clock, only the clock and tot text show.
        v.setViewVisibility(R.id.vandaag_zin, klokTot > 0 ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.vandaag_klokrij,
                klokTot > 0 ? View.VISIBLE : View.GONE);
        if (klokTot > 0) {
            zetKlok(v, klokTot);
            v.setTextViewText(R.id.vandaag_tot, tot);
        }
        return v;
    }

    /** Schaalt de prent zodat de langste zijde hoogstens maxKants is. */
    private static Bitmap klein(Bitmap prent, int maxKants) {
        // Example: 1000×600 with maxKants 240 gives scale 0.24, so 240×144. A picture already
        // small enough gets scale 1 and the same Bitmap is returned.
        float schaal = Math.min(1f,
                (float) maxKants / Math.max(prent.getWidth(), prent.getHeight()));

        return schaal < 1f
                ? Bitmap.createScaledBitmap(prent,
                Math.round(prent.getWidth() * schaal),
                Math.round(prent.getHeight() * schaal), true)
                : prent;
    }

    /** Breedte (dp) die op de kaart overblijft voor de klok en de tot-tekst. */
    private static float klokRuimte(Context context, boolean metPrent) {
        int breedte = context.getResources().getConfiguration().screenWidthDp;
        // Example: screenWidthDp 600 is capped at 450, giving 450 − 100 − 24 = 326, or 226 when a
        // picture takes room beside the clock.
        return Math.min(breedte, 450) - 100f - 24f - (metPrent ? 100 : 0);
    }

    static String tekstMetLeeg(PluginCall call, String sleutel) {
        return call.getString(sleutel, "");
    }

    /**
     * Absent keys and null values become empty text; toonMelding calls isEmpty on every looked-up
     * value, so lookups must never yield null.
     */
    static String waardeOfLeeg(Map<String, String> av, String sleutel) {
        return av.get(sleutel) == null ? "" : av.get(sleutel);
    }

    /**
     * Maakt van de melding een Live Update: de tekst met hoogstens drie
     * regels, de prent als groot icoon en, met een vertrekuur, een
     * aftellende klok.
     */
    private static void liveUpdate(NotificationCompat.Builder b, String titel, String
                                                tot, long at,
                                   Bitmap prent, String regels) {
        // toonMelding passes its chosen sentence (zin) as titel here, so the big text starts with
        // that sentence, followed by at most three of the lines.
        StringBuilder tekst = new StringBuilder(titel);

        String[] lijnen = regels.isEmpty() ? new String[0]
                : regels.split("\n");

        for (int i = 0; i < Math.min(lijnen.length, 3); i++) {
            tekst.append('\n').append(lijnen[i]);
        }

        NotificationCompat.BigTextStyle sjabloon = new NotificationCompat.BigTextStyle();
        sjabloon.bigText(tekst.toString());
        b.setStyle(sjabloon);

        // This extra asks the system to promote the notification; whether it did is read back
        // later by nakijken from FLAG_PROMOTED_ONGOING.
        b.getExtras().putBoolean("android.requestPromotedOngoing", true);

        if (prent != null) {
            b.setLargeIcon(klein(prent, 240));
        }

        // toonMelding passes 0 once departure is past, so the time is then hidden. Otherwise, the
        // when time is the departure, the chronometer counts down to it and tot becomes the
        // subtext.
        if (at > 0) {
            b.setWhen(at);
            b.setShowWhen(true);
            b.setUsesChronometer(true);
            b.getExtras().putBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN, true);
            b.setSubText(tot);
        } else {
            b.setShowWhen(false);
        }
    }

    /** Live Updates vanaf Android 16, als het toestel ze toelaat en ze op
     *  deze build niet eerder werden geweigerd. */
    private static boolean magPromoveren(Context context) {
        // canPostPromotedNotifications only exists from BAKLAVA on, so older versions return
        // before it is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
            return false;
        }

        // Promotion is refused when the system disallows it or when nakijken stored exactly this
        // build's fingerprint.
        return context.getSystemService(NotificationManager.class)
                .canPostPromotedNotifications()
                && !Build.FINGERPRINT.equals(
                context.getSharedPreferences("vandaag", Context.MODE_PRIVATE)
                        .getString(GEEN_LIVE, ""));
    }

    /** Kijkt of de getoonde melding echt gepromoveerd werd. Zo niet, dan
     *  onthouden we dat voor deze build en tonen we ze opnieuw met eigen kaarten. */
    private static void nakijken(Context context, Function<String, String> av,
                                 long at, long einde, boolean zonderGetal) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Only the notification with the MELDING ID is examined, and the method returns after it.
        // If the notification is no longer active (dismissed or timed out), nothing happens.
        for (StatusBarNotification sn : nm.getActiveNotifications()) {
            if (sn.getId() != MELDING) {
                continue;
            }

            // The fingerprint is written before reposting, so the magPromoveren call inside
            // toonMelding returns false and takes the custom-view path; no new check is scheduled,
            // which ends the loop.
            if ((sn.getNotification().flags & Notification.FLAG_PROMOTED_ONGOING) == 0) {
                context.getSharedPreferences("vandaag", Context.MODE_PRIVATE)
                        .edit().putString(GEEN_LIVE, Build.FINGERPRINT)
                        .apply();
                toonMelding(context, av, at, einde, zonderGetal);
            }

            return;
        }
    }

    /** Opent een intern pad in de app; anders gewoon de app zelf. */
    public static Intent open(Context context, String link) {
        // Only paths with a single leading slash become a VIEW intent aimed explicitly at
        // MainActivity; null, full URLs and paths starting with two slashes open the app's launch
        // intent instead.
        if (link != null && link.startsWith("/")
                && !link.startsWith("//")) {
            return new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app.voorbeeld.example" + link), context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
    }

    /** De prent bij de activiteit: vast voor coaching, anders de bewaarde
     *  prent bij de ID (of bij de titel als er geen ID is). */
    private static Bitmap prent(Context context, String soort, String id,
                                String titel) {
        // Coaching gets its fixed resource picture, chosen by type or by title prefix, before any
        // ID lookup.
        if ("coaching".equals(soort) || titel.startsWith("Coaching bij")) {
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.prent_coaching);
        }

        // Without an ID from the caller, the title is looked up in the offline cache; that lookup
        // gives empty text when nothing matches.
        if (id == null || id.isEmpty()) {
            id = idVoorTitel(context, titel);
        }

        // Only all-digit IDs are used, so the ID can add no path separators to the file name. A
        // missing file or a non-numeric ID means no picture.
        if (id != null && id.matches("\\d+")) {
            File bk = new File(new File(context.getFilesDir(), "widget"),
                    "prent_" + id + ".jpg");
            if (bk.exists()) {
                return BitmapFactory.decodeFile(bk.getPath());
            }
        }

        return null;
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Cancelling works whether or not the notification is currently shown.
        stopMelding(getContext());
        call.resolve();
    }

    @PluginMethod
    public void toon(PluginCall call) {
        // Departure and end are read as milliseconds, since toonMelding compares them with
        // currentTimeMillis. A missing notification permission rejects the call.
        if (!toonMelding(getContext(), new VandaagFunction(0, call),
                getal(call, "vertrek"), getal(call, "wegTot"),
                call.getBoolean("zonderGetal", Boolean.FALSE))) {
            call.reject("geen toestemming voor meldingen");
            return;
        }
        call.resolve();
    }

    public static void stopMelding(Context context) {
        // The null tag matches notify(MELDING, …), which posts without a tag.
        NotificationManagerCompat.from(context).cancel(null, MELDING);
    }

    /**
     * Toont de melding vanuit een push. Voor vertrek telt ze af tot het
     * vertrek en verdwijnt ze een kwartier erna; onderweg blijft ze tot het einde.
     */
    public static void vanPush(Context context, Map<String, String> av) {
        // Push values are seconds as text; a missing or unparsable departure becomes 0, which
        // makes voorVertrek false, so the payload is treated as already underway.
        long vertrek = tijd(av.get("vertrek"));
        long einde = tijd(av.get("einde"));
        boolean voorVertrek = System.currentTimeMillis() < vertrek;
        boolean zonderGetal = "1".equals(av.get("zonder_getal"));

        // The payload map itself is left untouched; tekst and, if needed, tot are added to this
        // copy.
        HashMap<String, String> waarden = new HashMap<>(av);

        String zin = av.get("zin");

        if (voorVertrek) {
            if (zin == null || zin.isEmpty()) {
                zin = "Vertrek om " + av.get("uur") + " · " + av.get("plek");
            }
        } else {
            zin = av.get("onderweg") == null || av.get("onderweg").isEmpty()
                    ? "Onderweg. Terug rond " + av.get("terug")
                    : av.get("onderweg");
        }

        waarden.put("tekst", zin);

        if (waarden.get("tot") == null || waarden.get("tot").isEmpty()) {
            waarden.put("tot", "tot vertrek");
        }

        // Example: departure at 10:00 with a push at 09:30 gives an end of 10:15. After departure,
        // the end from the push is used instead, and the past departure makes toonMelding show no
        // clock.
        toonMelding(context, new VandaagFunction(1, waarden), vertrek,
                voorVertrek ? vertrek + 15 * 60 * 1000L : einde, zonderGetal);
    }

    /** Seconden als tekst naar milliseconden; 0 als het geen getal is. */
    private static long tijd(String s) {
        try {
            // A null or non-numeric string throws and gives 0; a valid value is multiplied from
            // seconds to milliseconds.
            return Long.parseLong(s) * 1000L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Zet de klok aftellend naar het tijdstip at. */
    private static void zetKlok(RemoteViews v, long at) {
        // Chronometer bases count on elapsedRealtime, so the wall-clock target becomes the
        // remaining time added to it. Example: five minutes ahead gives a base 300000 ms past now,
        // shown as 5:00 counting down.
        v.setChronometer(R.id.vandaag_klok,
                SystemClock.elapsedRealtime() + (at - System.currentTimeMillis()),
                null, true);
        v.setChronometerCountDown(R.id.vandaag_klok, true);
    }

    private static void zetPrent(RemoteViews v, Bitmap prent, int maxKants) {
        // The view is hidden without a picture so the text takes the room; klokRuimte likewise
        // subtracts the picture width only when there is one.
        v.setViewVisibility(R.id.vandaag_prent,
                prent == null ? View.GONE : View.VISIBLE);

        if (prent == null) {
            return;
        }

        v.setImageViewBitmap(R.id.vandaag_prent, klein(prent, maxKants));
    }

    /**
     * Toont de melding van vandaag. Geeft false terug als meldingen niet
     * toegestaan zijn, anders true.
     */
    public static boolean toonMelding(Context context,
                                  Function<String, String> av,
                                  long at, long einde, boolean zonderGetal) {
        int sdk = Build.VERSION.SDK_INT;

        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on; older versions skip
        // the check.
        if (sdk >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Badge display is a channel setting and cannot be set per notification, hence two channel
        // IDs.
        String kanaal = zonderGetal ? KANAAL_ZONDER_GETAL : KANAAL;

        if (sdk >= Build.VERSION_CODES.O) {
            ApiHulp.kanaalVoorbereiden();
            NotificationChannel c = ApiHulp.maakKanaal(kanaal,
                    zonderGetal ? "Vandaag zonder bolletje" : "Vandaag");
            if (zonderGetal) {
                ApiHulp.zonderBolletje(c);
            }
            ApiHulp.zonderGeluid(c);
            ApiHulp.zonderTrillen(c);
            ApiHulp.zonderLicht(c);
            ApiHulp.openbaar(c);
            context.getSystemService(NotificationManager.class)
                    .createNotificationChannel(c);
        }

        long nu = System.currentTimeMillis();

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the link is
        // read through the same lookup as every other value.
        PendingIntent openen = PendingIntent.getActivity(context, 0,
                open(context, av.apply("link")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An empty title falls back to "Vandaag", and that fallback is also the title used for the
        // picture lookup.
        String titel = av.apply("titel").isEmpty() ? "Vandaag" : av.apply("titel");
        String tekst = av.apply("tekst");
        String tot = av.apply("tot").isEmpty() ? "tot vertrek" : av.apply("tot");
        // Only a departure in the future gives a countdown; a past departure or 0 makes every
        // renderer get 0 and show no clock.
        boolean voorVertrek = at > nu;
        String regels = av.apply("regels");
        String nazin = av.apply("nazin");

        // Na vertrek, met regels en een nazin, vervangt de nazin de tekst.
        String zin = voorVertrek || regels.isEmpty() || nazin.isEmpty() ? tekst : nazin;

        Bitmap prent = prent(context, av.apply("soort"), av.apply("id"), titel);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, kanaal);
        b.setSmallIcon(R.drawable.ic_stat_vandaag);
        b.setColor(0xFFFF8C00);
        b.setContentTitle(titel);
        b.setContentText(zin);
        // Ongoing with alert-once means the repeated posts under the same ID update the
        // notification silently instead of alerting again.
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setCategory(Notification.CATEGORY_EVENT);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setContentIntent(openen);

        boolean live = magPromoveren(context);
        if (live) {
            liveUpdate(b, zin, tot, at > nu ? at : 0L, prent, regels);
        } else {
            // The decorated style keeps the system header around the custom compact and expanded
            // views.
            b.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            b.setCustomContentView(kort(context, titel, zin, tot, at > nu ? at : 0L, prent));
            b.setCustomBigContentView(kaart(context, titel, zin, tot,
                    at > nu ? at : 0L, prent, regels));
            b.setShowWhen(false);
        }

        // Ruimt de melding zelf op als het einde voorbij is.
        if (einde > nu) {
            // The timeout is relative; example: end 10:15 at 09:30 gives 2,700,000 ms. An end at
            // or before now, or 0, sets no timeout.
            b.setTimeoutAfter(einde - nu);
        }

        NotificationManagerCompat.from(context).notify(MELDING, b.build());

        if (live) {
            // The delay gives the system time to process the post before the active notifications
            // are read; the lambda keeps the lookup function so the repost can read the same
            // values.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> nakijken(context, av, at, einde, zonderGetal), 1500);
        }

        // True is also returned when the Live Update is later replaced by the custom views.
        return true;
    }
}
