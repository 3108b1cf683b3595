/*
 * Feeds push messages straight into HerinneringService under Robolectric and checks what comes
 * out. The outputs are notifications with their channels and buttons, the widget card in the
 * widget_vandaag preferences, and the messages passed on to the messaging plug-in. push turns
 * key/value pairs into a messaging intent and runs one start command, and kaart reduces the stored
 * card to its id and meevolg flag.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager meldingen = context.getSystemService(NotificationManager.class);

    /** Een push zoals de pushdienst ze aan de service geeft: sleutels en waarden. */
    private void push(String... velden) {
        Intent bericht = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key/value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < velden.length; i += 2) bericht.putExtra(velden[i], velden[i + 1]);
        // create() followed by startCommand hands the intent to the service with start id 1.
        Robolectric.buildService(HerinneringService.class, bericht).create().startCommand(0, 1);
    }

    private String kaart() throws Exception {
        String kaart = context.getSharedPreferences("widget_vandaag", Context.MODE_PRIVATE).getString("kaart", null);
        // optString gives an empty string for a missing key, so a card without meevolg reads as
        // "5/"; when no card is stored the result is null.
        return kaart == null ? null : new JSONObject(kaart).optString("id") + "/" + new JSONObject(kaart).optString("meevolg");
    }

    @Test
    public void herinneringWordtMeldingMetDrieKnoppen() {
        push("categorie", "herinnering", "herinnering_uid", "r-42", "titel", "Training",
                "tekst", "Morgen om 9 uur", "target_url", "/agenda/42");
        // The id is 7400 plus the absolute remainder of the uid's hash divided by 1000. It
        // therefore lies between 7400 and 8399, and a given uid always maps to the same id.
        int id = 7400 + Math.abs("r-42".hashCode() % 1000);
        Notification melding = shadowOf(meldingen).getNotification(id);
        assertEquals("herinnering", melding.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, meldingen.getNotificationChannel("herinnering").getImportance());
        assertEquals("Training", melding.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Morgen om 9 uur", melding.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, melding.actions.length);
        String[] acties = {"kom", "hulp", "niet"};
        // The buttons are kom, hulp and niet, in that order. Each one reopens MainActivity with
        // its action, the uid and the notification id.
        for (int i = 0; i < 3; i++) {
            Intent knop = shadowOf(melding.actions[i].actionIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), knop.getComponent().getClassName());
            assertEquals(acties[i], knop.getStringExtra("herinnering_actie"));
            assertEquals("r-42", knop.getStringExtra("herinnering_uid"));
            assertEquals(id, knop.getIntExtra("herinnering_melding", 0));
        }
        assertEquals("/agenda/42", shadowOf(melding.contentIntent).getSavedIntent().getStringExtra("herinnering_url"));
    }

    @Test
    public void kanaalZonderGetalEnDoorsturen() {
        // The plug-in's queue is emptied first, so the count of three at the end covers only this
        // test's pushes.
        FirebaseMessagingPlugin.takeMessages();
        push("categorie", "herinnering", "herinnering_uid", "r-1", "zonder_getal", "1");
        Notification melding = shadowOf(meldingen).getAllNotifications().get(0);
        assertEquals("herinnering_zonder_getal", melding.getChannelId());
        // Without a titel field the notification falls back to this title.
        assertEquals("Voorbeeldclub", melding.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(meldingen.getNotificationChannel("herinnering_zonder_getal").canShowBadge());

        // Met een meldingsblok, zonder uid of met een onbekende opdracht: door naar de plug-in.
        push("categorie", "herinnering", "herinnering_uid", "r-2", "gcm.notification.title", "Nieuws");
        push("categorie", "herinnering");
        push("cmd", "iets");
        // Only the first push became a notification; the other three were passed on to the
        // plug-in.
        assertEquals(1, shadowOf(meldingen).size());
        assertEquals(3, FirebaseMessagingPlugin.takeMessages().size());
    }

    @Test
    public void vandaagEnMeevolgSturenWidgetkaartEnMelding() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Push times are Unix seconds: departure one hour ahead and end two hours ahead, so the
        // card is still running.
        long nu = System.currentTimeMillis() / 1000;
        String vertrek = String.valueOf(nu + 3600), einde = String.valueOf(nu + 7200);
        push("cmd", "vandaag", "id", "5", "titel", "Kamp", "vertrek", vertrek, "einde", einde,
                "uur", "18:00", "plek", "Kerk", "zonder_getal", "1");
        assertEquals("5/", kaart());
        // The cmd key is stripped before the card is stored.
        assertFalse(context.getSharedPreferences("widget_vandaag", Context.MODE_PRIVATE).getString("kaart", "").contains("cmd"));
        // The day card also appears as notification 7301, on the uncounted day channel because
        // zonder_getal is set.
        Notification vandaag = shadowOf(meldingen).getNotification(7301);
        assertEquals("vandaag_zonder_getal", vandaag.getChannelId());
        assertEquals("Vertrek om 18:00 · Kerk", vandaag.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Een meevolgkaart komt nooit over een lopende kaart zonder meevolg.
        push("cmd", "meevolg", "id", "6", "einde", einde);
        push("cmd", "meevolg_stop");
        assertEquals("5/", kaart());

        push("cmd", "vandaag_stop");
        assertNull(kaart());
        assertNull(shadowOf(meldingen).getNotification(7301));

        // With no card left, a meevolg push is stored with meevolg set to 1, and a later meevolg
        // push replaces it.
        push("cmd", "meevolg", "id", "6", "einde", einde);
        assertEquals("6/1", kaart());
        push("cmd", "meevolg", "id", "7", "einde", einde);
        assertEquals("7/1", kaart());
        push("cmd", "meevolg_stop");
        assertNull(kaart());

        // Een verlopen kaart zonder meevolg mag wel vervangen worden.
        push("cmd", "vandaag", "id", "8", "vertrek", String.valueOf(nu - 7200), "einde", String.valueOf(nu - 60));
        // Card 8 ended 60 seconds ago, so unlike card 5 it no longer blocks the meevolg card.
        push("cmd", "meevolg", "id", "9", "einde", einde);
        assertEquals("9/1", kaart());
        // By this point the shared zonder_getal channel exists.
        assertNotNull(meldingen.getNotificationChannel("zonder_getal"));
    }
}
