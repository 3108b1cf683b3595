package hulp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.VibrationEffect;

/**
 * Hulpjes voor API's van Android 8 en later: meldingskanalen, trillen en de widget vastzetten.
 * De oproepers kijken zelf de Android-versie na.
 */
public final class ApiHulp {

    private ApiHulp() {}

    /** Kanalen bestaan pas vanaf Android 8; daarvoor is er niets om in te stellen. */
    public static void kanaalVoorbereiden() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("meldingskanalen bestaan pas vanaf Android 8");
        }
    }

    /** Een nieuw kanaal met standaardbelang; de oproeper stelt het verder in. */
    public static NotificationChannel maakKanaal(String id, CharSequence naam) {
        return new NotificationChannel(id, naam, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Herinneringen verschijnen bovenaan het scherm en trillen. */
    public static void stelKanaalIn(NotificationChannel kanaal) {
        kanaal.setImportance(NotificationManager.IMPORTANCE_HIGH);
        kanaal.enableVibration(true);
    }

    /** Geen bolletje met een getal op het app-icoon. */
    public static void zonderBolletje(NotificationChannel kanaal) {
        kanaal.setShowBadge(false);
    }

    public static void zonderGeluid(NotificationChannel kanaal) {
        kanaal.setSound(null, null);
    }

    public static void zonderTrillen(NotificationChannel kanaal) {
        kanaal.enableVibration(false);
    }

    public static void zonderLicht(NotificationChannel kanaal) {
        kanaal.enableLights(false);
    }

    /** Ook op het vergrendelscherm helemaal zichtbaar. */
    public static void openbaar(NotificationChannel kanaal) {
        kanaal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /** Het kanaal "zonder_getal" (TellerPlugin.ZONDER_GETAL): meldingen die de teller niet ophogen. */
    public static NotificationChannel tellerKanaal() {
        return maakKanaal("zonder_getal", "Meldingen zonder getal");
    }

    public static void stelTellerIn(NotificationChannel kanaal) {
        kanaal.setDescription("Meldingen die het getal op het app-icoon niet verhogen");
    }

    /** Eén korte tik. */
    public static VibrationEffect trilEffect() {
        return VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /** Vraagt de launcher om de widget op het startscherm te zetten; true als de vraag gesteld is. */
    public static boolean vraagVastzetten(AppWidgetManager beheer, ComponentName widget) {
        return beheer.requestPinAppWidget(widget, null, null);
    }
}
