/*
 * Runs the share screen and the Deel plug-in under Robolectric against a local test server that is
 * started before each test. Each test signs in through the page bridge with aanmelden, then opens
 * DeelActivity with deel, passing a generated JPEG served from another app's content URI. It reads
 * the screen back by walking the view tree: knop finds a button by the end of its label, melding
 * reads the status line, and klik waits for the progress bar to disappear. The checks cover
 * sign-in validation, rotating and scaling the sent photo, the lounge recipient picker, and the
 * error states.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import host.ProefServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeelTest {

    /**
     * The content URI that the share intent carries; its authority is the one claimed by the
     * provider that server() installs.
     */
    private static final Uri FOTO = Uri.parse("content://com.ander.fotos/foto/1");
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each test starts with a freshly started server, one account and
     * the foreign photo provider. The account arguments hold the conversations the lounge picker
     * later lists, with 34 as the id of the second one.
     */
    @Before
    public void server() throws Exception {
        ProefServer.start();
        ProefServer.account("Jan Peeters", "geheim", "Ploeg A", "12", "Lotte", "34");
        // Een andere app deelt haar foto's via haar eigen content provider.
        ProviderInfo bron = new ProviderInfo();
        // The provider and its package share one package name and one ApplicationInfo, so the
        // package manager can tie the FOTO authority to that other app.
        bron.authority = FOTO.getAuthority();
        bron.name = "com.ander.Fotos";
        bron.packageName = "com.ander";
        bron.applicationInfo = new ApplicationInfo();
        bron.applicationInfo.packageName = "com.ander";
        bron.applicationInfo.uid = 10_999;
        PackageInfo app = new PackageInfo();
        app.packageName = "com.ander";
        app.applicationInfo = bron.applicationInfo;
        app.providers = new ProviderInfo[]{bron};
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    /**
     * Sends Deel.zet with the given JSON options through the bridge of a freshly started
     * MainActivity and returns the page's answer. The answer holds success and, on failure,
     * error.message.
     */
    private static JSONObject aanmelden(String opties) throws Exception {
        return Pagina.roep(Pagina.start().get(), "Deel", "zet", opties);
    }

    /** Een foto van breedte x hoogte: boven rood, onder blauw, met een EXIF-draaiing. */
    private static byte[] foto(int breedte, int hoogte, int draaiing) throws Exception {
        // The bitmap is painted blue first and then red over its top half, so after rotation the
        // red shows where the original top went; for a height of 1000 the red covers rows 0 to
        // 500.
        Bitmap beeld = Bitmap.createBitmap(breedte, hoogte, Bitmap.Config.ARGB_8888);
        Canvas doek = new Canvas(beeld);
        doek.drawColor(Color.BLUE);
        Paint rood = new Paint();
        rood.setColor(Color.RED);
        doek.drawRect(0, 0, breedte, hoogte / 2f, rood);
        File bestand = File.createTempFile("foto", ".jpg");
        try (FileOutputStream uit = new FileOutputStream(bestand)) {
            beeld.compress(Bitmap.CompressFormat.JPEG, 90, uit);
        }
        // The orientation goes into an EXIF tag on the saved file instead of into the pixels, so
        // the app must read the tag to show the photo upright.
        ExifInterface exif = new ExifInterface(bestand.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(draaiing));
        exif.saveAttributes();
        return Files.readAllBytes(bestand.toPath());
    }

    private DeelActivity deel(byte[] foto) throws Exception {
        // The supplier builds a new stream each time the URI is opened, so the activity can read
        // the photo more than once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(FOTO, () -> new ByteArrayInputStream(foto));
        DeelActivity scherm = Robolectric.buildActivity(DeelActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, FOTO)).setup().get();
        // Returns when the screen is ready to send (the DE BAR button is on) or when it shows a
        // message other than the greeting, such as the unreadable-photo error. wachtTot gives up
        // after about ten seconds without failing, which leaves the assertions to report a hang.
        Pagina.wachtTot(() -> knop(scherm, "in DE BAR").isEnabled() || !melding(scherm).startsWith("Je deelt als"));
        return scherm;
    }

    /**
     * Collects every view of the given type in depth-first order, each parent before its children;
     * for views that are not groups, the loop test stops at once.
     */
    private static <T extends View> List<T> views(View view, Class<T> soort, List<T> lijst) {
        if (soort.isInstance(view)) lijst.add(soort.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), soort, lijst);
        }
        return lijst;
    }

    /**
     * Matches on the end of the label, so text before the destination is allowed. The first match
     * in tree order wins, and a missing button fails the test.
     */
    private static Button knop(DeelActivity scherm, String tekst) {
        for (Button b : views(scherm.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (b.getText().toString().endsWith(tekst)) return b;
        }
        throw new AssertionError("geen knop " + tekst);
    }

    /**
     * Buttons and edit fields are TextViews too, so index 1 depends on the layout: the status line
     * must be the second TextView in the tree.
     */
    private static String melding(DeelActivity scherm) {
        return views(scherm.getWindow().getDecorView(), TextView.class, new ArrayList<>()).get(1).getText().toString();
    }

    /** Klikt de knop en wacht tot het antwoord van de server verwerkt is. */
    private static void klik(DeelActivity scherm, String tekst) throws InterruptedException {
        knop(scherm, tekst).performClick();
        wachtOpServer(scherm);
    }

    /**
     * Takes the first ProgressBar in the tree and waits until it is GONE, which marks the end of a
     * server round.
     */
    private static void wachtOpServer(DeelActivity scherm) throws InterruptedException {
        ProgressBar bezig = views(scherm.getWindow().getDecorView(), ProgressBar.class, new ArrayList<>()).get(0);
        Pagina.wachtTot(() -> bezig.getVisibility() == View.GONE);
    }

    @Test
    public void aanmeldenEnAfmeldenVanuitDePagina() throws Exception {
        // The three faulty option sets lack the key, give an empty name, and lack the name; each
        // gets the same error message.
        assertTrue(aanmelden("{\"naam\":\"Jan Peeters\",\"sleutel\":\"geheim\"}").getBoolean("success"));
        for (String fout : new String[]{"{\"naam\":\"Jan\"}", "{\"naam\":\"\",\"sleutel\":\"x\"}", "{\"sleutel\":\"x\"}"}) {
            JSONObject antwoord = aanmelden(fout);
            assertFalse(antwoord.getBoolean("success"));
            assertEquals("naam of sleutel ontbreekt", antwoord.getJSONObject("error").getString("message"));
        }
        // The failed calls leave the first, valid pair stored; wis then removes it, so lees
        // returns null.
        assertArrayEquals(new String[]{"Jan Peeters", "geheim"}, DeelPlugin.lees(context));
        MainActivity app = Pagina.start().get();
        assertTrue(Pagina.roep(app, "Deel", "wis", "{}").getBoolean("success"));
        assertNull(DeelPlugin.lees(context));
    }

    @Test
    public void fotoRechtopEnVerkleindNaarDeBar() throws Exception {
        aanmelden("{\"naam\":\"Jan Peeters\",\"sleutel\":\"geheim\"}");
        // A 4200 by 1000 photo tagged ROTATE_90 is 1000 wide and 4200 high once upright. Scaling
        // the long side to 2048 gives a width of 1000 * 2048 / 4200, about 488, hence the check
        // for less than 500.
        DeelActivity scherm = deel(foto(4200, 1000, ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals("Je deelt als Jan. Waar zet je deze foto?", melding(scherm));
        assertTrue(knop(scherm, "in DE BAR").isEnabled());
        // The first EditText is the caption; the spaces around it are trimmed before sending, as
        // the tekst field shows.
        views(scherm.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(" Kampvuur! ");
        klik(scherm, "in DE BAR");

        assertEquals("Je foto staat in DE BAR \u2713", melding(scherm));
        ProefServer.Foto ontvangen = ProefServer.fotos.get(0);
        // aan stays empty when the photo goes to DE BAR.
        assertEquals("{naam=Jan Peeters, sleutel=geheim, waar=bar, tekst=Kampvuur!, aan=}", ontvangen.velden.toString());
        Bitmap beeld = BitmapFactory.decodeByteArray(ontvangen.jpeg, 0, ontvangen.jpeg.length);
        // Rechtop gedraaid: de bovenkant (rood) staat nu rechts, en de langste zijde is 2048 px.
        assertEquals(2048, beeld.getHeight());
        assertTrue(beeld.getWidth() < 500);
        // Row 1000 lies in the middle of the 2048-pixel height. The quarter turn moves the red
        // original top to the right edge and the blue bottom to the left.
        assertTrue(Color.red(beeld.getPixel(beeld.getWidth() - 20, 1000)) > 200);
        assertTrue(Color.blue(beeld.getPixel(20, 1000)) > 200);
        assertFalse(scherm.isFinishing());
        // After a success the screen closes itself: it is still open right after the answer and is
        // finishing once 1.8 seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(scherm.isFinishing());
    }

    @Test
    public void naarEenGesprekInDeLounge() throws Exception {
        aanmelden("{\"naam\":\"Jan Peeters\",\"sleutel\":\"geheim\"}");
        DeelActivity scherm = deel(foto(300, 200, ExifInterface.ORIENTATION_NORMAL));
        klik(scherm, "in de lounge");
        // After the server round, a picker lists the conversations of the account set up in
        // server(), in that order.
        AlertDialog kiezer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Naar wie stuur je de foto?", shadowOf(kiezer).getTitle());
        assertEquals("Ploeg A,Lotte", String.join(",", shadowOf(kiezer).getItems()));
        // Annuleren zet de knoppen terug aan.
        kiezer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(knop(scherm, "in DE BAR").isEnabled());

        klik(scherm, "in de lounge");
        // Item 1 is the second conversation, whose id 34 must arrive as the aan field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Het sluiten van de kiezer zet de knoppen niet aan terwijl de foto vertrekt.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(knop(scherm, "in DE BAR").isEnabled());
        wachtOpServer(scherm);
        assertEquals("Je foto is gestuurd naar Lotte \u2713", melding(scherm));
        // waar names the destination and aan holds the chosen conversation's id.
        assertEquals("lounge", ProefServer.fotos.get(0).velden.get("waar"));
        assertEquals("34", ProefServer.fotos.get(0).velden.get("aan"));
    }

    @Test
    public void zonderAanmeldingEnBijFouten() throws Exception {
        // Niet aangemeld: enkel terug naar de app.
        DeelActivity scherm = Robolectric.buildActivity(DeelActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, FOTO)).setup().get();
        // Without stored credentials the screen shows only two buttons, and opening the app starts
        // MainActivity and closes this screen.
        assertTrue(melding(scherm).startsWith("Open de app Fotodeler en meld je aan."));
        assertEquals(2, views(scherm.getWindow().getDecorView(), Button.class, new ArrayList<>()).size());
        knop(scherm, "open de app").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(scherm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scherm.isFinishing());

        // Geen leesbare foto: de knoppen blijven uit.
        aanmelden("{\"naam\":\"Jan Peeters\",\"sleutel\":\"fout\"}");
        // The wrong key is stored without complaint. Bytes that are not a JPEG make the screen
        // report an unreadable photo and leave the buttons disabled.
        scherm = deel("geen foto".getBytes());
        assertEquals("Deze foto kon niet gelezen worden. Probeer een andere foto.", melding(scherm));
        assertFalse(knop(scherm, "in DE BAR").isEnabled());

        // Verkeerde sleutel: de server vraagt opnieuw aan te melden en de knoppen blijven uit.
        scherm = deel(foto(300, 200, ExifInterface.ORIENTATION_NORMAL));
        // The wrong key only matters once the photo is sent: the upload is refused and nothing
        // reaches the server's photo list.
        klik(scherm, "op mijn profiel");
        assertEquals("Je bent niet (meer) aangemeld. Open de app en meld je aan.", melding(scherm));
        assertFalse(knop(scherm, "in DE BAR").isEnabled());
        assertTrue(ProefServer.fotos.isEmpty());

        // Server onbereikbaar: opnieuw proberen kan.
        aanmelden("{\"naam\":\"Jan Peeters\",\"sleutel\":\"geheim\"}");
        scherm = deel(foto(300, 200, ExifInterface.ORIENTATION_NORMAL));
        // The server is stopped after the screen is ready, so only the upload fails; the button
        // comes back on so the user can try again.
        ProefServer.stop();
        klik(scherm, "in het atelier");
        assertEquals("Dat lukte niet. Kijk of je internet hebt en probeer het nog eens.", melding(scherm));
        assertTrue(knop(scherm, "in het atelier").isEnabled());
    }
}
