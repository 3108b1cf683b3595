package be.pelmenex.pwa;

import hulp.ApiHulp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Ontvangt de wekkers van WekkerPlugin en toont ze als melding met de gekozen klank; na het
 * herstarten van de telefoon zet ze de bewaarde wekkers opnieuw.
 */
public class WekkerOntvanger extends BroadcastReceiver {

    /** Eén melding voor de wekker: een volgende wekker vervangt een ongelezen vorige. */
    static final int MELDING = 7610;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WekkerPlugin.herplan(context);
            return;
        }
        String klank = WekkerPlugin.klank(intent.getStringExtra("klank"));
        Uri geluid = WekkerPlugin.geluid(context, klank);
        AudioAttributes alarm = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // De klank van een kanaal ligt vast zodra het bestaat, dus elke klank krijgt een eigen kanaal.
        String kanaal = "wekker_" + klank;
        ApiHulp.kanaalVoorbereiden();
        NotificationChannel kanaalZelf = ApiHulp.maakKanaal(kanaal, "Wekker: " + klank);
        ApiHulp.stelKanaalIn(kanaalZelf);
        kanaalZelf.setSound(geluid, alarm);
        context.getSystemService(NotificationManager.class).createNotificationChannel(kanaalZelf);

        PendingIntent open = PendingIntent.getActivity(context, MELDING,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder bouwer = new NotificationCompat.Builder(context, kanaal)
                .setSmallIcon(R.drawable.ic_stat_vandaag)
                .setContentTitle(intent.getStringExtra("titel"))
                .setContentText(intent.getStringExtra("tekst"))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(geluid, AudioManager.STREAM_ALARM)
                .setAutoCancel(true)
                .setContentIntent(open);
        try {
            NotificationManagerCompat.from(context).notify(MELDING, bouwer.build());
        } catch (SecurityException ignored) {
            // Geen toestemming voor meldingen: dan blijft de wekker stil.
        }
    }
}
