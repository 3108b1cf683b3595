package be.pelmenex.pwa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolgendeWidget extends AppWidgetProvider {

    private static final String VANDAAG = "widget_vandaag";

    public static class Stand {
        boolean leeg = true;
        String titel = "", dag = "", wanneer = "", ritTekst = "";
        boolean busje = true;
        long klokTot = 0, volgende = 0;
        boolean promo = false;
        String ook = "", link = "";
        boolean kaart = false;
        String regels = "";
        Bitmap prent = null;
    }

    // middernacht (lokale tijd) van de dag waarin tijd valt
    private static long beginVanDag(long tijd) {
        // Midnight is taken in the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tijd);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // seconden als tekst → ms; 0 als het geen getal is
    private static long seconden(String tekst) {
        // A non-numeric value gives 0, which callers read as "unknown".
        try { return Long.parseLong(tekst.trim()) * 1000L; } catch (Exception e) { return 0; }
    }

    // de prenten van de komende activiteiten en promo's verkleind naar privé-opslag
    // ("prent_" + id + ".jpg"), zodat de widget ze zonder netwerk kan tonen
    public static void bewaarPrenten(Context context) {
        File uitmap = new File(context.getFilesDir(), "widget");
        // If the folder cannot be created, nothing is refreshed either.
        if (!uitmap.exists() && !uitmap.mkdirs()) return;

        Set<String> inGebruik = new HashSet<>();
        try {
            // de komende activiteiten en promobakken met een prent
            JSONObject data = new JSONObject(context.getSharedPreferences("CapacitorStorage",
                    Context.MODE_PRIVATE).getString("pelmenex.offline", ""));
            JSONArray bronnen = new JSONArray();
            for (String naam : new String[]{"activiteiten", "promo"}) {
                JSONArray bron = data.optJSONArray(naam);
                for (int i = 0; bron != null && i < bron.length(); i++) bronnen.put(bron.get(i));
            }
            for (int i = 0; i < bronnen.length(); i++) {
                JSONObject rij = bronnen.getJSONObject(i);
                String bron = rij.optString("img");
                // Rows without an id or with an img outside this prefix are skipped, so they are
                // not protected from cleanup.
                if (rij.optLong("id") == 0 || !bron.startsWith("https://portaal.jeugdkamp.example/")) continue;
                String naam = "prent_" + rij.optLong("id") + ".jpg";
                // The name is recorded before the download, so a failed or non-200 download still
                // keeps the copy saved earlier out of the cleanup below.
                inGebruik.add(naam);
                HttpURLConnection verbinding = null;
                try {
                    verbinding = (HttpURLConnection) new URL(bron).openConnection();
                    verbinding.setConnectTimeout(15000);
                    verbinding.setReadTimeout(15000);
                    // The continue statements inside this try still run the finally block, so the
                    // connection is always disconnected.
                    if (verbinding.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                    Bitmap prent;
                    try (InputStream stroom = verbinding.getInputStream()) {
                        prent = BitmapFactory.decodeStream(stroom);
                    }
                    if (prent == null) continue;
                    // verkleinen tot hoogstens 360px aan de langste zijde
                    float schaal = Math.min(1f, 360f / Math.max(prent.getWidth(), prent.getHeight()));
                    // Example: a 1080×720 image gives a scale of 360/1080 ≈ 0.333 and becomes
                    // 360×240. Images already within 360px keep a scale of 1 and are never
                    // enlarged.
                    Bitmap verkleind = Bitmap.createScaledBitmap(prent,
                            Math.round(prent.getWidth() * schaal),
                            Math.round(prent.getHeight() * schaal), true);
                    File doel = new File(uitmap, naam);
                    File tmp = new File(uitmap, naam + ".tmp");
                    // The image is written to a .tmp file and only then renamed, so the widget
                    // never decodes a half-written prent. If the rename fails, the temporary file
                    // is removed.
                    try (FileOutputStream uit = new FileOutputStream(tmp)) {
                        verkleind.compress(Bitmap.CompressFormat.JPEG, 85, uit);
                    }
                    if (!tmp.renameTo(doel)) tmp.delete();
                } catch (Exception ignored) {
                    // dit ene plaatje lukt niet; de rest blijft doorgaan
                } finally {
                    if (verbinding != null) verbinding.disconnect();
                }
            }
        } catch (Exception ignored) {
            // onleesbare gegevens: alleen nog opruimen
        }
        // wissen wat niet meer in gebruik is; ongebruikte prenten pas als ze een dag oud zijn
        File[] bestaand = uitmap.listFiles();
        for (int i = 0; bestaand != null && i < bestaand.length; i++) {
            // Names not in use are handled in two ways. Anything that is not a prent, such as a
            // leftover .tmp, is deleted at once. A prent is deleted only once it is 24 hours old,
            // for example 86,400,000 ms after its last write.
            if (!inGebruik.contains(bestaand[i].getName())
                    && (!bestaand[i].getName().startsWith("prent_")
                    || System.currentTimeMillis() - bestaand[i].lastModified() >= 86_400_000L)) {
                bestaand[i].delete();
            }
        }
        // The widgets are rebuilt so that newly saved images appear.
        ververs(context);
    }

    // de bewaarde vandaag-kaart, of null als er geen leesbare is
    private static JSONObject bewaard(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(VANDAAG,
                    Context.MODE_PRIVATE).getString("kaart", ""));
        } catch (Exception e) { return null; }
    }

    // de stand voor de widget: eerst de bewaarde kaart, anders de eerstvolgende activiteit,
    // anders een promo
    private static Stand lees(Context context) {
        Stand stand = new Stand();
        long nu = System.currentTimeMillis();

        JSONArray activiteiten = null;
        String json = context.getSharedPreferences("CapacitorStorage",
                Context.MODE_PRIVATE).getString("pelmenex.offline", "");
        try { activiteiten = new JSONObject(json).optJSONArray("activiteiten"); } catch (Exception ignored) { }

        if (leesKaart(context, activiteiten, stand, nu)) return stand;

        try {
            JSONObject vol = null;
            // The first activity in array order whose end lies in the future is taken. An
            // unreadable json makes the promo branch throw, and the stand stays empty.
            for (int i = 0; activiteiten != null && i < activiteiten.length(); i++) {
                JSONObject rij = activiteiten.getJSONObject(i);
                long eind = rij.optLong("eind") * 1000L;
                if (eind == 0 || eind > nu) { vol = rij; break; } // zonder einde telt ze als komend
            }
            // geen activiteit meer → promo'tje (of niets)
            if (vol == null) return leesPromo(context, new JSONObject(json).optJSONArray("promo"), stand, nu);

            stand.leeg = false;
            stand.link = vol.optString("link");

            File prentbestand = new File(new File(context.getFilesDir(), "widget"),
                    "prent_" + vol.optLong("id") + ".jpg");
            if (prentbestand.exists()) {
                stand.prent = BitmapFactory.decodeFile(prentbestand.getPath());
            }

            stand.titel = vol.optString("titel");
            // Only a space followed by four digits at the very end is removed.
            stand.dag = vol.optString("dag").replaceAll(" \\d{4}$", ""); // jaartal weglaten
            String rit = vol.optString("rit");
            String plek = vol.optString("ritplek", vol.optString("plek"));
            String uur = vol.optString("rituur", vol.optString("uur"));
            // The usual form is "uur · plek". A boemerang without an hour gives "plek · uur
            // volgt".
            stand.ritTekst = rit.equals("boemerang") && uur.isEmpty()
                    ? plek + " · uur volgt"
                    : uur + " · " + plek;
            // The bus icon is shown for every rit except "plaats".
            stand.busje = !rit.equals("plaats");

            long start = vol.optLong("ts") * 1000L, eind = vol.optLong("eind") * 1000L;
            // A missing ts becomes 0, and volgende then stays 0, so no alarm is planned for this
            // state.
            if (start == 0) return stand; // geen starttijd: niks beloven

            // Midnight plus 36 hours always falls on the next day, also when a DST day lasts 23 or
            // 25 hours, so ochtend is the next midnight.
            long ochtend = beginVanDag(beginVanDag(nu) + 36 * 3_600_000L);
            // bijna = 10 min voor de start
            final long bijna = 10 * 60 * 1000L;
            // While the activity runs, the next update is at its end. If eind is 0, volgende is 0
            // and no alarm is planned.
            if (nu >= start) {
                stand.wanneer = "nu bezig 🎉";
                stand.volgende = eind;
            } else if (nu >= start - bijna) {
                stand.wanneer = "bijna! 🚐";
                stand.volgende = start;
            } else {
                // Counting is done from midnight to midnight and rounded, because a DST day lasts
                // 23 or 25 hours. For example, 82,800,000 / 86,400,000 ≈ 0.96 rounds to 1.
                long dagen = Math.round((beginVanDag(start) - beginVanDag(nu)) / 86_400_000.0);
                // The day-before state wakes at the next midnight (ochtend). From then on dagen is
                // 0 and a countdown runs, with a wake-up 10 minutes before the start to switch to
                // "bijna".
                if (dagen <= 0) { // vandaag nog: aftellen tot de start, opnieuw lezen bij bijna
                    stand.klokTot = start;
                    stand.volgende = start - bijna;
                } else {
                    stand.wanneer = dagen == 1 ? "morgen" : "nog " + dagen + " dagen";
                    stand.volgende = ochtend;
                }
            }
        } catch (Exception ignored) { }
        return stand;
    }

    // de bewaarde vandaag-kaart, zolang haar einde niet voorbij is en er geen latere start
    // van dezelfde activiteit bekend is; vóór het vertrek de vertrekzin, daarna onderweg
    private static boolean leesKaart(Context context, JSONArray activiteiten, Stand stand, long nu) {
        SharedPreferences prefs = context.getSharedPreferences(VANDAAG, Context.MODE_PRIVATE);
        try {
            JSONObject k = new JSONObject(prefs.getString("kaart", ""));
            String id = k.optString("id");
            long vertrek = seconden(k.optString("vertrek"));
            long eind = seconden(k.optString("einde"));
            // A missing or non-numeric einde becomes 0 and rejects the card, so a card without an
            // end is never shown.
            if (!id.matches("\\d+") || eind <= nu) return false;
            for (int i = 0; activiteiten != null && i < activiteiten.length(); i++) {
                JSONObject rij = activiteiten.getJSONObject(i);
                // The card waits while the same activity still has a future start, so the normal
                // activity view shows until then. Both ts and einde are in seconds.
                if (id.equals(String.valueOf(rij.optLong("id"))) && rij.optLong("ts") * 1000L > nu) return false; // activiteit start nog
            }

            boolean voorVertrek = vertrek > nu;
            // A card counts as fresh when no departure is known (seconden gave 0) or when it was
            // received at or after the departure. After the departure, a card stored earlier loses
            // its regels.
            boolean vers = vertrek <= 0 || prefs.getLong("ontvangen", 0) >= vertrek; // kaart pas na het vertrek ontvangen
            String regels = (voorVertrek || vers) ? k.optString("regels") : "";

            String zin = k.optString("zin");
            // Sentence order: before departure, the given zin or the built departure sentence.
            // After departure, nazin only when there are regels, then onderweg, then the return
            // sentence.
            if (voorVertrek) {
                if (zin.isEmpty()) zin = "Vertrek om " + k.optString("uur") + " · " + k.optString("plek");
            } else if (!regels.isEmpty() && !k.optString("nazin").isEmpty()) {
                zin = k.optString("nazin");
            } else if (!k.optString("onderweg").isEmpty()) {
                zin = k.optString("onderweg");
            } else {
                zin = "Onderweg. Terug rond " + k.optString("terug");
            }

            stand.leeg = false;
            stand.kaart = true;
            stand.titel = k.optString("titel");
            stand.link = k.optString("link");
            stand.regels = regels;
            stand.dag = zin;

            File prentbestand = new File(new File(context.getFilesDir(), "widget"), "prent_" + id + ".jpg");
            if (prentbestand.exists()) stand.prent = BitmapFactory.decodeFile(prentbestand.getPath());

            final long bijna = 10 * 60 * 1000L; // bijna = 10 min
            // Before departure there is a countdown until 10 minutes before it. From then on the
            // text is "bijna", and after departure it is "bezig" until the end. A non-empty
            // "bezig" field replaces both default texts.
            if (voorVertrek && nu < vertrek - bijna) {
                stand.klokTot = vertrek;
                stand.volgende = vertrek - bijna;
            } else {
                stand.wanneer = voorVertrek
                        ? (k.optString("bezig").isEmpty() ? "bijna! 🚐" : k.optString("bezig"))
                        : (k.optString("bezig").isEmpty() ? "nu bezig 🎉" : k.optString("bezig"));
                stand.volgende = voorVertrek ? vertrek : eind;
            }
            return true;
        } catch (Exception ignored) { }
        return false;
    }

    // geen activiteit meer, wel een promobakje → dat komt in de pil ("nog plaats!")
    private static Stand leesPromo(Context context, JSONArray promo, Stand stand, long nu) throws JSONException {
        for (int i = 0; promo != null && i < promo.length(); i++) {
            JSONObject rij = promo.getJSONObject(i);
            long start = rij.optLong("ts") * 1000L;
            // Promos that have passed, or have no ts (0), are skipped.
            if (start <= nu) continue; // verlopen
            stand.leeg = false;
            stand.promo = true;
            stand.titel = rij.optString("titel");
            stand.dag = rij.optString("dag").replaceAll(" \\d{4}$", "")
                    + (rij.optString("uur").isEmpty() ? "" : " · " + rij.optString("uur"));
            stand.wanneer = "nog plaats!";
            stand.link = rij.optString("link");
            stand.volgende = start;
            File bestand = new File(new File(context.getFilesDir(), "widget"), "prent_" + rij.optLong("id") + ".jpg");
            if (bestand.exists()) stand.prent = BitmapFactory.decodeFile(bestand.getPath());
            // de volgende nog komende promo
            for (int j = i + 1; j < promo.length(); j++) {
                // The first later promo that is still upcoming supplies the "Ook nog plaats" line.
                if (promo.getJSONObject(j).optLong("ts") * 1000L > nu) {
                    stand.ook = "Ook nog plaats: " + promo.getJSONObject(j).optString("titel");
                    break;
                }
            }
            stand.ritTekst = stand.ook.isEmpty() ? "Doe je mee? 🙌" : stand.ook;
            return stand;
        }
        return stand;
    }

    // een wekker op het volgende moment waarop de widget moet verspringen
    private static void plan(Context context, long volgende) {
        AlarmManager wekker = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int[] widgets = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, VolgendeWidget.class));
        // PendingIntent matching ignores extras, so this request code and intent always find the
        // previous alarm. FLAG_UPDATE_CURRENT puts the current widget ids in it.
        PendingIntent bijwerken = PendingIntent.getBroadcast(context, 7501,
                new Intent(context, VolgendeWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (wekker == null) return;
        // The new alarm uses setWindow with RTC. It does not wake the device and may fire up to 10
        // minutes after volgende.
        wekker.cancel(bijwerken); // altijd de vorige wekker schrappen
        // geen widgets meer of geen moment in de toekomst → geen nieuwe wekker
        if (volgende <= System.currentTimeMillis() || widgets.length == 0) return;
        // mag tot 10 minuten later afgaan
        wekker.setWindow(AlarmManager.RTC, volgende, 10 * 60 * 1000L, bijwerken);
    }

    // vanaf Android 12 beide vormen (het systeem kiest op grootte), anders op minimale breedte
    private static RemoteViews weergave(Context context, AppWidgetManager manager, int id, Stand stand) {
        // The sizes are in dp. The system picks the largest layout that fits the widget.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Map<SizeF, RemoteViews> vormen = new HashMap<>();
            vormen.put(new SizeF(110, 100), vul(context, R.layout.widget_volgende_klein, stand));
            vormen.put(new SizeF(250, 100), vul(context, R.layout.widget_volgende, stand));
            return new RemoteViews(vormen);
        } else {
            // When the option is missing, the value 250 selects the wide layout.
            int breedte = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            return vul(context, breedte >= 250 ? R.layout.widget_volgende : R.layout.widget_volgende_klein, stand);
        }
    }

    // de weergave van de stand in de kleine of de brede vorm
    private static RemoteViews vul(Context context, int layout, Stand stand) {
        boolean klein = layout == R.layout.widget_volgende_klein;
        // An empty stand never shows an image, even if one was loaded.
        boolean prent = stand.prent != null && !stand.leeg;

        RemoteViews lay = new RemoteViews(context.getPackageName(), layout);

        lay.setViewVisibility(R.id.widget_leeg, stand.leeg ? View.VISIBLE : View.GONE);
        lay.setViewVisibility(R.id.widget_inhoud, stand.leeg ? View.GONE : View.VISIBLE);

        if (klein) {
            // de prent vult de doos
            lay.setViewVisibility(R.id.widget_achter, prent ? View.VISIBLE : View.GONE);
            if (prent) lay.setImageViewBitmap(R.id.widget_achter, stand.prent);
            // met prent geen titel; logo en ritbalk krijgen dan een achtergrond
            lay.setViewVisibility(R.id.widget_titel, prent ? View.GONE : View.VISIBLE);
            int mini = prent ? R.drawable.widget_logo_vlak : 0;
            lay.setInt(R.id.widget_logo, "setBackgroundResource", mini);
            lay.setInt(R.id.widget_rit, "setBackgroundResource", prent ? R.drawable.widget_balk : 0);
            // 6dp in pixels. For example, at density 2.75 this is 16.5, which rounds to 17px.
            int rit = prent ? Math.round(6 * context.getResources().getDisplayMetrics().density) : 0;
            lay.setViewPadding(R.id.widget_rit, rit, rit, rit, rit);
            vulPil(lay, R.id.widget_pil, R.id.widget_wanneer, R.id.widget_klok, stand, true);
        } else {
            // de foto-strook alléén zichtbaar wanneer er een foto is
            lay.setViewVisibility(R.id.widget_prent_vak, prent ? View.VISIBLE : View.GONE);
            if (prent) lay.setImageViewBitmap(R.id.widget_prent, stand.prent);
            // met foto staat de pil op de foto, anders op de gewone plaats
            vulPil(lay, R.id.widget_pil, R.id.widget_wanneer, R.id.widget_klok, stand, !prent);
            vulPil(lay, R.id.widget_pil2, R.id.widget_wanneer2, R.id.widget_klok2, stand, prent);
        }

        // teksten
        lay.setTextViewText(R.id.widget_titel, stand.titel);
        lay.setTextViewText(R.id.widget_dag, stand.dag);
        if (stand.kaart) vulKaart(context, lay, klein, stand);
        else {
            // Both branches set the same properties, so every update states them explicitly
            // instead of relying on the layout defaults.
            gewoon(lay, klein);
            // klein met prent verbergt de titel: bij een promo komt die dan in de ritregel
            String tekst = stand.promo ? (klein && prent ? stand.titel : stand.ritTekst)
                    : stand.ritTekst;
            lay.setTextViewText(R.id.widget_rit_tekst, tekst);
            lay.setViewVisibility(R.id.widget_rit_icoon, stand.promo ? View.GONE : View.VISIBLE);
            lay.setImageViewResource(R.id.widget_rit_icoon,
                    stand.busje ? R.drawable.widget_bus : R.drawable.widget_speld_3d);
        }

        // tik → link; zonder link de app openen
        Intent tik = stand.link.isEmpty()
                ? new Intent(context, MainActivity.class)
                : VandaagPlugin.open(context, stand.link);
        // All widgets share request code 7500. FLAG_UPDATE_CURRENT makes the latest link replace
        // the earlier one.
        lay.setOnClickPendingIntent(R.id.widget_vlak, PendingIntent.getActivity(context, 7500, tik,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return lay;
    }

    // de pil toont een aftellende klok of een tekst;
    // ze is alleen zichtbaar als toon geldt en er iets te tonen is
    private static void vulPil(RemoteViews w, int pilId, int tekstId, int klokId,
                               Stand stand, boolean toon) {
        if (stand.klokTot > 0) {
            w.setViewVisibility(tekstId, View.GONE);
            w.setViewVisibility(klokId, View.VISIBLE);
            // The chronometer base is on the elapsedRealtime clock. For example, a target 30
            // minutes away gives a base of now plus 1,800,000 ms, and the count starts at 30:00.
            w.setChronometer(klokId, SystemClock.elapsedRealtime()
                    + (stand.klokTot - System.currentTimeMillis()), null, true);
            w.setChronometerCountDown(klokId, true);
        } else {
            // klok stilzetten
            w.setChronometer(klokId, SystemClock.elapsedRealtime(), null, false);
            // The chronometer is stopped before it is hidden, so it does not keep ticking.
            w.setViewVisibility(klokId, View.GONE);
            w.setViewVisibility(tekstId, View.VISIBLE);
            w.setTextViewText(tekstId, stand.wanneer);
        }
        // A pill with no clock and no text stays hidden even when toon holds.
        w.setViewVisibility(pilId, (toon && (stand.klokTot > 0 || !stand.wanneer.isEmpty()))
                ? View.VISIBLE : View.GONE);
    }

    // de gewone weergave (geen kaart): zet terug wat vulKaart anders instelt
    private static void gewoon(RemoteViews w, boolean klein) {
        if (klein) {
            w.setInt(R.id.widget_titel, "setMaxLines", 3);
            w.setTextViewTextSize(R.id.widget_rit_tekst, TypedValue.COMPLEX_UNIT_SP, 13);
            w.setInt(R.id.widget_rit_tekst, "setMaxLines", 2);
        } else {
            w.setViewVisibility(R.id.widget_kop, View.VISIBLE);
            w.setViewVisibility(R.id.widget_kop_titel, View.GONE);
            w.setViewVisibility(R.id.widget_titel, View.VISIBLE);
            w.setTextViewTextSize(R.id.widget_dag, TypedValue.COMPLEX_UNIT_SP, 13);
            w.setInt(R.id.widget_dag, "setMaxLines", 1);
            w.setViewPadding(R.id.widget_dag, 0, 0, 0, 0);
            w.setViewVisibility(R.id.widget_rit, View.VISIBLE);
            w.setViewVisibility(R.id.widget_regels, View.GONE);
        }
    }

    // de kaartweergave: klein de eerste regel, breed de titel als kop en hoogstens 2 regels
    private static void vulKaart(Context context, RemoteViews w, boolean klein, Stand stand) {
        // Splitting "" would give one empty line, so empty regels yield no lines at all.
        String[] lijnen = stand.regels.isEmpty() ? new String[0] : stand.regels.split("\n");

        // geen rit-icoon bij een kaart
        w.setViewVisibility(R.id.widget_rit_icoon, View.GONE);

        if (klein) {
            w.setInt(R.id.widget_titel, "setMaxLines", 2);
            // Without regels the small form shows zin in this line.
            w.setTextViewText(R.id.widget_rit_tekst, lijnen.length > 0 ? lijnen[0] : stand.dag);
            w.setTextViewTextSize(R.id.widget_rit_tekst, TypedValue.COMPLEX_UNIT_SP, 14);
            w.setInt(R.id.widget_rit_tekst, "setMaxLines", 3);
        } else {
            w.setViewVisibility(R.id.widget_kop, View.GONE);
            w.setViewVisibility(R.id.widget_kop_titel, View.VISIBLE);
            w.setTextViewText(R.id.widget_kop_titel, stand.titel);
            w.setViewVisibility(R.id.widget_titel, View.GONE);
            SpannableString vet = new SpannableString(stand.dag);
            vet.setSpan(new StyleSpan(Typeface.BOLD), 0, vet.length(), 0);
            w.setTextViewText(R.id.widget_dag, vet);
            w.setTextViewTextSize(R.id.widget_dag, TypedValue.COMPLEX_UNIT_SP, 14);
            w.setInt(R.id.widget_dag, "setMaxLines", 2);
            w.setViewPadding(R.id.widget_dag, 0, Math.round(6 * context.getResources().getDisplayMetrics().density), 0, 0);
            w.setViewVisibility(R.id.widget_rit, View.GONE);
            // The wide form shows at most the first two lines.
            w.setViewVisibility(R.id.widget_regels, lijnen.length > 0 ? View.VISIBLE : View.GONE);
            w.setTextViewText(R.id.widget_regels, TextUtils.join("\n",
                    Arrays.copyOf(lijnen, Math.min(lijnen.length, 2))));
        }
    }

    // de bewaarde vandaag-kaart wissen en de widgets verversen
    public static void wisVandaag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(VANDAAG, Context.MODE_PRIVATE);
        if (!prefs.contains("kaart")) return;
        // clear() also removes "ontvangen".
        prefs.edit().clear().apply();
        ververs(context);
    }

    // een vandaag-kaart bewaren (met ontvangsttijd) en de widgets verversen
    public static void zetVandaag(Context context, JSONObject kaart) {
        // velden die niet in de bewaarde kaart horen
        kaart.remove("cmd");
        kaart.remove("zonder_getal");

        // ongewijzigde kaart → niets te doen
        SharedPreferences prefs = context.getSharedPreferences(VANDAAG, Context.MODE_PRIVATE);
        String tekst = kaart.toString();
        // The serialized string is compared, so resending an identical card changes nothing. In
        // particular, "ontvangen" keeps the first receive time, which leesKaart uses to decide
        // whether the card is fresh.
        if (tekst.equals(prefs.getString("kaart", ""))) return;

        prefs.edit()
                .putString("kaart", tekst)
                .putLong("ontvangen", System.currentTimeMillis())
                .apply();
        ververs(context);
    }

    // de bewaarde kaart wissen, maar alleen als ze met meevolg=1 bewaard werd
    public static void wisMeevolg(Context context) {
        JSONObject bewaard = bewaard(context);
        if (bewaard != null && "1".equals(bewaard.optString("meevolg"))) wisVandaag(context);
    }

    // een kaart met meevolg=1 bewaren; nooit over een lopende kaart zonder meevolg
    public static void zetMeevolg(Context context, JSONObject kaart) {
        JSONObject bewaard = bewaard(context);
        // An absent card, a meevolg card or an expired card may be replaced. A running card
        // without meevolg is kept.
        if (bewaard != null && !"1".equals(bewaard.optString("meevolg"))
                && seconden(bewaard.optString("einde")) > System.currentTimeMillis()) return;
        // The added field is part of the string compared in zetVandaag.
        try { kaart.put("meevolg", "1"); } catch (Exception e) { return; }
        zetVandaag(context, kaart);
    }

    // alle geplaatste widgets opnieuw opbouwen
    public static void ververs(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, VolgendeWidget.class));
        // onUpdate is called directly rather than by broadcast. It also replans the alarm.
        if (ids.length > 0) new VolgendeWidget().onUpdate(context, manager, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // Only this widget is rebuilt, and the alarm stays as it is.
        manager.updateAppWidget(id, weergave(context, manager, id, lees(context)));
    }

    @Override
    public void onDisabled(Context context) {
        // With 0 the function only cancels, because no time lies in the past.
        plan(context, 0); // laatste widget weg → ook de wekker zwijgt
    }

    // alle widgets delen dezelfde stand; daarna de volgende wekker plannen
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Stand stand = lees(context);
        for (int id : ids) manager.updateAppWidget(id, weergave(context, manager, id, stand));
        plan(context, stand.volgende);
    }
}
