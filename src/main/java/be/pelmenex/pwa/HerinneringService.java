/*
 * Routes incoming Firebase messages. A data-only message whose category is "herinnering" and that
 * carries a uid becomes a high-priority notification with a tap action and three answer buttons.
 * The cmd values "vandaag", "vandaag_stop", "meevolg" and "meevolg_stop" fill or clear the widget.
 * Any other message is passed on to FirebaseMessagingPlugin. Each button opens MainActivity with
 * extras that HerinneringPlugin.bewaar stores; it then cancels the notification by the id in
 * "herinnering_melding".
 */
package be.pelmenex.pwa;

import hulp.ApiHulp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * Ontvangt pushberichten zonder meldingsblok: herinneringen worden als melding met drie
 * knoppen getoond, vandaag- en meevolgopdrachten gaan naar de widget. Al de rest gaat
 * door naar de Firebase Messaging-plugin.
 */
public class HerinneringService extends FirebaseMessagingService {

    static final String KANAAL = "herinnering";

    /**
     * Builds one PendingIntent per button, all pointing at the same notification id and uid.
     */
    private static PendingIntent open(
            Context context,
            int melding,
            String uid,
            String actie,
            String url
    ) {
        // Each button gets its own action string, so no two intents are equal under
        // Intent.filterEquals. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then
        // receives the intent in onNewIntent.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("be.pelmenex.HERINNERING." + actie)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("herinnering_actie", actie)
                .putExtra("herinnering_uid", uid)
                .putExtra("herinnering_melding", melding);
        if (url != null) intent.putExtra("herinnering_url", url);
        // The request code is the notification id times ten plus the action length. For id 7412,
        // "tap" and "kom" both give 74123, and "hulp" and "niet" both give 74124. The differing
        // actions still keep FLAG_UPDATE_CURRENT from overwriting one button's intent with
        // another's.
        return PendingIntent.getActivity(
                context,
                melding * 10 + actie.length(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Maakt de herinneringsmelding. Met ``zonder_getal`` ("1") komt ze in een eigen kanaal
     * zonder bolletje.
     */
    public static void toon(Context context, Map<String, String> data) {
        // Only the exact string "1" selects the channel without a badge; a missing or other value
        // uses KANAAL.
        boolean zonderGetal = "1".equals(data.get("zonder_getal"));
        String kanaal = zonderGetal ? "herinnering_zonder_getal" : KANAAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHulp.kanaalVoorbereiden();
            NotificationChannel kanaalZelf = ApiHulp.maakKanaal(
                    kanaal,
                    zonderGetal ? "Herinneringen zonder bolletje" : "Herinneringen"
            );
            ApiHulp.stelKanaalIn(kanaalZelf);
            if (zonderGetal) ApiHulp.zonderBolletje(kanaalZelf);
            // Runs before notify, so the channel exists on Android 8 and later by the time the
            // notification is posted.
            context.getSystemService(NotificationManager.class).createNotificationChannel(kanaalZelf);
        }
        String uid = data.get("herinnering_uid");
        // The uid must not be null. Its hashCode % 1000 lies in -999..999, so the id lies in
        // 7400..8399. A repeat reminder with the same uid replaces the earlier notification.
        int melding = 7400 + Math.abs(uid.hashCode() % 1000);
        String lichaam = data.get("tekst") == null ? "" : data.get("tekst");
        NotificationCompat.Builder bouwer = new NotificationCompat.Builder(context, kanaal)
                .setSmallIcon(R.drawable.ic_stat_vandaag)
                .setContentTitle(
                        data.get("titel") == null || data.get("titel").isEmpty()
                                ? "Voorbeeldclub"
                                : data.get("titel")
                )
                .setContentText(lichaam)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(lichaam))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open(context, melding, uid, "tap", data.get("target_url")))
                .addAction(0, "\uD83D\uDC4D ik kom", open(context, melding, uid, "kom", null))
                .addAction(0, "\uD83D\uDE4B hulp nodig", open(context, melding, uid, "hulp", null))
                .addAction(0, "\u2716\uFE0F ik kan niet", open(context, melding, uid, "niet", null));
        // If posting is refused with a SecurityException, the reminder is dropped without an
        // error.
        try {
            NotificationManagerCompat.from(context).notify(melding, bouwer.build());
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A push can start this service before MainActivity has run, so the counter channel is
        // created here as well.
        TellerPlugin.kanalen(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage bericht) {
        Map<String, String> data = bericht.getData();
        // Only messages without a notification block are handled here. All others fall through to
        // the plugin.
        if (bericht.getNotification() == null
                && "herinnering".equals(data.get("categorie"))
                && data.get("herinnering_uid") != null) {
            toon(this, data);
            return;
        }
        if (bericht.getNotification() == null && "vandaag".equals(data.get("cmd"))) {
            // Every data field of the message is copied into the card that the widget receives.
            JSONObject kaart = new JSONObject(data);
            VolgendeWidget.zetVandaag(this, kaart);
            VandaagPlugin.vanPush(this, data);
            return;
        }
        if (bericht.getNotification() == null && "vandaag_stop".equals(data.get("cmd"))) {
            VolgendeWidget.wisVandaag(this);
            VandaagPlugin.stopMelding(this);
            return;
        }
        if (bericht.getNotification() == null && "meevolg".equals(data.get("cmd"))) {
            JSONObject kaart = new JSONObject(data);
            VolgendeWidget.zetMeevolg(this, kaart);
            return;
        }
        if (bericht.getNotification() == null && "meevolg_stop".equals(data.get("cmd"))) {
            VolgendeWidget.wisMeevolg(this);
            return;
        }
        FirebaseMessagingPlugin.onMessageReceived(bericht);
    }
}
