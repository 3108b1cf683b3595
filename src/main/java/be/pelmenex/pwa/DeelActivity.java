/*
 * Shows a small window for a photo shared to the app, shrinks it to a JPEG and uploads it with the
 * stored login as a multipart POST. onCreate reads the login from DeelPlugin.lees and builds
 * either a single 'open de app' button or a caption field plus destination buttons. When logged
 * in, it starts a worker thread. loadPhoto does the decoding off the main thread and posts the
 * result back through hoofd, which then enables the buttons. Sending and fetching the lounge chat
 * list also run on worker threads. Their JSON answers come back on the main thread to
 * verwerkAntwoord and verwerkGesprekken, which update the status text and the buttons.
 */
package be.pelmenex.pwa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scherm dat een gedeelde foto verkleint en naar de server stuurt.
 *
 *   - Geen login: 'open de app' -> MainActivity.
 *   - Met login: bar / lounge-gesprek / eigen profiel / atelier. De lounge
 *     haalt eerst het gesprekken-overzicht op en vraagt dan naar wie.
 *   - De foto wordt lokaal verkleind (zijde max. 2048 px) en als JPEG
 *     (85% kwaliteit) opgestuurd.
 */
public class DeelActivity extends AppCompatActivity {

    /**
     * Endpoint that receives the photo together with the login, destination, caption and recipient
     * fields.
     */
    private static final String ADRES = "https://server.example/deelFoto";
    /**
     * Endpoint that receives only the login fields and answers with a JSON object holding a
     * "gesprekken" array.
     */
    private static final String GESPREKKEN = "https://server.example/deelGesprekken";
    /**
     * Longest allowed side in pixels; used both to pick inSampleSize and for the exact final
     * scale.
     */
    private static final int MAX_ZIJDE = 2048;

    /**
     * Worker threads post results through this handler so that views are only touched on the main
     * thread.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    /**
     * Holds only buttons made by knop, so zetKnoppen toggles the destinations together; the cancel
     * button is not in this list and stays usable.
     */
    private final List<Button> knoppen = new ArrayList<>();

    /**
     * Read once in onCreate; null selects the not-logged-in layout, and the photo is then never
     * read.
     */
    private String[] login;       // [naam, sleutel] of null
    /**
     * Assigned only on the main thread in loadPhoto; deel and kiesGesprek do nothing while it is
     * still null.
     */
    private byte[] jpeg;          // verkleinde foto
    private TextView melding;
    private ProgressBar bezig;
    /**
     * Created only in the logged-in branch; deel sends an empty caption while it is null.
     */
    private EditText tekst;
    private ImageView voorbeeld;

    @Override
    public void onCreate(Bundle bewaard) {
        super.onCreate(bewaard);
        login = DeelPlugin.lees(this);
        // Must run before setContentView, or the window feature request is rejected.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout wortel = new LinearLayout(this);
        wortel.setOrientation(LinearLayout.VERTICAL);
        wortel.setPadding(dp(20), dp(16), dp(20), dp(16));

        // Koptekst met app-icoon.
        LinearLayout kop = new LinearLayout(this);
        kop.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icoon = new ImageView(this);
        icoon.setImageResource(R.mipmap.ic_launcher);
        kop.addView(icoon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView naam = new TextView(this);
        naam.setText("Fotodeler");
        naam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        naam.setTypeface(Typeface.DEFAULT_BOLD);
        naam.setPadding(dp(10), 0, 0, 0);
        kop.addView(naam);
        LinearLayout.LayoutParams kopPas =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kopPas.gravity = Gravity.CENTER_HORIZONTAL;
        kopPas.bottomMargin = dp(12);
        wortel.addView(kop, kopPas);

        // Voorvertoning van de foto.
        voorbeeld = new ImageView(this);
        voorbeeld.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wortel.addView(voorbeeld,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));

        melding = new TextView(this);
        melding.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        melding.setGravity(Gravity.CENTER);
        melding.setPadding(0, dp(14), 0, dp(10));
        wortel.addView(melding);

        bezig = new ProgressBar(this);
        bezig.setVisibility(View.GONE);
        wortel.addView(bezig);

        if (login == null) {
            // Niet aangemeld: één knop, terug naar de app.
            melding.setText("Open de app Fotodeler en meld je aan. Daarna kan je je foto delen.");
            knop(wortel, "open de app", new DeelClickListener(this, 0));
        } else {
            // Greets with the first space-separated word of the stored name, e.g. "Anna de Vries"
            // gives "Anna".
            melding.setText("Je deelt als " + login[0].split(" ")[0] + ". Waar zet je deze foto?");
            tekst = new EditText(this);
            tekst.setHint("Schrijf er iets bij (mag ook leeg)");
            tekst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tekst.setMaxLines(3);
            // Caps the caption at 300 characters; the same text is later trimmed before sending.
            tekst.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(300) });
            tekst.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            wortel.addView(tekst,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            knop(wortel, "\uD83D\uDCF8  in DE BAR", new DeelClickListener(this, 1));
            knop(wortel, "\uD83D\uDCAC  in de lounge", new DeelClickListener(this, 2));
            knop(wortel, "\uD83D\uDE42  op mijn profiel", new DeelClickListener(this, 3));
            knop(wortel, "\uD83C\uDFA8  in het atelier", new DeelClickListener(this, 4));
            // The buttons stay disabled until loadPhoto has a usable JPEG, and they stay disabled
            // if reading fails.
            zetKnoppen(false); // pas als de foto verkleind is
        }

        Button terug = new Button(this);
        terug.setText("annuleren");
        terug.setAllCaps(false);
        terug.setBackgroundColor(Color.TRANSPARENT);
        terug.setOnClickListener(new DeelClickListener(this, 5));
        wortel.addView(terug);

        setContentView(wortel);
        // Called after setContentView, so the window spans the full width but is only as tall as
        // its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (login != null) {
            // Decoding and file access run on this thread instead of blocking the main thread
            // during onCreate.
            new Thread(new DeelRunnable(this, 0)).start();
        }
    }

    void onOpenAppClick(View v) {
        // NEW_TASK starts the main screen in its own task; finish closes this share window.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Runs leesFoto on the calling thread and then posts to the main thread. On success it stores
     * the bytes, shows them as a preview and enables the buttons; on failure it only changes the
     * message.
     */
    void loadPhoto() {
        byte[] foto = leesFoto();
        hoofd.post(() -> {
            if (foto == null) {
                melding.setText("Deze foto kon niet gelezen worden. Probeer een andere foto.");
                return;
            }
            jpeg = foto;
            voorbeeld.setImageBitmap(BitmapFactory.decodeByteArray(foto, 0, foto.length));
            zetKnoppen(true);
        });
    }

    /**
     * Builds one full-width 52 dp destination button with an 8 dp top margin and registers it in
     * knoppen. Touches are dropped while another window covers the button.
     */
    private void knop(LinearLayout rij, String tekst, View.OnClickListener aktie) {
        Button b = new Button(this);
        b.setText(tekst);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(0xFF1A1A1A);
        b.setBackgroundColor(0xFFFFA500);
        b.setFilterTouchesWhenObscured(true);
        b.setOnClickListener(aktie);
        LinearLayout.LayoutParams pas =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        pas.topMargin = dp(8);
        rij.addView(b, pas);
        knoppen.add(b);
    }

    private void zetKnoppen(boolean aan) {
        // Disabled buttons are drawn at 40% opacity as the visual cue.
        for (Button b : knoppen) { b.setEnabled(aan); b.setAlpha(aan ? 1f : 0.4f); }
    }

    private int dp(int waarde) {
        // Converts dp to pixels, rounded; e.g. 20 dp at density 2.75 gives 55 px.
        return Math.round(waarde * getResources().getDisplayMetrics().density);
    }

    /* ──────────────────────────────────────────── foto ophalen en verkleinen */

    private byte[] leesFoto() {
        Uri bron = bron();
        // Alleen content://-URI's van een andere app.
        if (bron == null || !"content".equals(bron.getScheme())) return null;
        // Authorities that are null or contain '@' are refused before the provider lookup.
        if (bron.getAuthority() == null || bron.getAuthority().contains("@")) return null;
        ProviderInfo info = getPackageManager().resolveContentProvider(bron.getAuthority(), 0);
        // The provider must exist and belong to another app's uid; URIs served by this app's own
        // providers are refused.
        if (info == null || info.applicationInfo.uid == android.os.Process.myUid()) return null;
        try {
            BitmapFactory.Options meet = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixel memory is allocated.
            meet.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(bron)) {
                BitmapFactory.decodeStream(is, null, meet);
            }
            if (meet.outWidth <= 0 || meet.outHeight <= 0) return null;
            // Grove schaling bij het lezen.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            int schaal = 1;
            while (Math.max(meet.outWidth, meet.outHeight) / (schaal * 2) >= MAX_ZIJDE) schaal *= 2;
            opt.inSampleSize = schaal;
            Bitmap klein;
            // A new stream is opened because the first one was consumed by the bounds pass.
            try (InputStream is = getContentResolver().openInputStream(bron)) {
                klein = BitmapFactory.decodeStream(is, null, opt);
            }
            if (klein == null) return null;
            // Exakte schaal naar max. 2048 px.
            float f = Math.min(1f, (float) MAX_ZIJDE / Math.max(klein.getWidth(), klein.getHeight()));
            Matrix m = new Matrix();
            m.postScale(f, f);
            // A third stream is read for EXIF. The rotation is appended after the scale, so the
            // matrix scales first and then turns the image.
            try (InputStream is = getContentResolver().openInputStream(bron)) {
                ExifInterface exif = new ExifInterface(is);
                int oriëntatie = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int graden = 0;
                if (oriëntatie == ExifInterface.ORIENTATION_ROTATE_90) graden = 90;
                else if (oriëntatie == ExifInterface.ORIENTATION_ROTATE_180) graden = 180;
                else if (oriëntatie == ExifInterface.ORIENTATION_ROTATE_270) graden = 270;
                m.postRotate(graden);
            } catch (Exception ignored) { /* geen oriëntatie -> ongedraaid */ }
            // Applies scale and rotation with filtering; for 90 or 270 degrees the output width
            // and height are swapped.
            Bitmap op = Bitmap.createBitmap(klein, 0, 0, klein.getWidth(), klein.getHeight(), m, true);
            ByteArrayOutputStream uit = new ByteArrayOutputStream();
            op.compress(Bitmap.CompressFormat.JPEG, 85, uit);
            return uit.toByteArray();
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private Uri bron() {
        Intent i = getIntent();
        // Only single-item ACTION_SEND intents carry a photo here; any other action gives null.
        if (!Intent.ACTION_SEND.equals(i.getAction())) return null;
        // From API 33 the typed overload of getParcelableExtra is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return i.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /* ────────────────────────────────────────────────────────── verzenden */

    void deel(String waar, String aan) {
        if (jpeg == null) return;
        // Trimmed caption; it is empty when there is no caption field.
        String uitleg = tekst == null ? "" : tekst.getText().toString().trim();
        // Buttons stay disabled during the upload, so no second request can start until the answer
        // is handled.
        zetKnoppen(false);
        bezig.setVisibility(View.VISIBLE);
        melding.setText("Even geduld...");
        // The network call runs on a worker thread. The answer, or null on any failure, is posted
        // back through hoofd.
        new Thread(() -> {
            JSONObject antwoord = post(ADRES,
                new String[][]{
                    {"naam", login[0]}, {"sleutel", login[1]}, {"waar", waar},
                    {"tekst", uitleg}, {"aan", aan}
                }, jpeg);
            hoofd.post(new DeelJsonRunnable(this, antwoord, 1));
        }).start();
    }

    /** Tweede stap van 'in de lounge': eerst het gesprekken-overzicht,
     *  dan de kiezer 'Naar wie stuur je de foto?'. */
    void kiesGesprek() {
        // Same guard as deel; the status text is left unchanged while the list loads.
        if (jpeg == null) return;
        zetKnoppen(false);
        bezig.setVisibility(View.VISIBLE);
        new Thread(new DeelRunnable(this, 1)).start();
    }

    void loadChats() {
        JSONObject antwoord = post(GESPREKKEN,
            new String[][]{ {"naam", login[0]}, {"sleutel", login[1]} }, null);
        hoofd.post(new DeelJsonRunnable(this, antwoord, 0));
    }

    void verwerkGesprekken(JSONObject antwoord) {
        bezig.setVisibility(View.GONE);
        JSONArray ls = antwoord == null ? null : antwoord.optJSONArray("gesprekken");
        // A null answer means a network or parse failure. A missing or empty list shows the
        // server's message, or a 'no chats yet' text.
        if (ls == null || ls.length() == 0) {
            melding.setText(antwoord == null
                ? "Dat lukte niet. Kijk of je internet hebt en probeer het nog eens."
                : antwoord.has("message") ? antwoord.optString("message") : "Je hebt nog geen gesprekken in de lounge.");
            // The buttons stay disabled when the server sets aanmelden to true.
            if (antwoord == null || !antwoord.optBoolean("aanmelden", false)) zetKnoppen(true);
            return;
        }
        // Parallel arrays by list position, so the chosen row index i picks ids[i] as the
        // recipient.
        String[] namen = new String[ls.length()];
        String[] ids = new String[ls.length()];
        for (int i = 0; i < ls.length(); i++) {
            namen[i] = ls.optJSONObject(i).optString("naam");
            ids[i] = ls.optJSONObject(i).optString("id");
        }
        // Dialoog: titel, lijst, annuleerknop en annuleren.
        AlertDialog.Builder kiezer = new AlertDialog.Builder(this);
        kiezer.setTitle("Naar wie stuur je de foto?");
        // Picking a name sends the photo to "lounge" with that chat id as the "aan" field.
        DialogInterface.OnClickListener keuze = (d, i) -> deel("lounge", ids[i]);
        kiezer.setItems(namen, keuze);
        kiezer.setNegativeButton("annuleren", new DialogClickListener(0, this));
        kiezer.setOnCancelListener(new DialogCancelListener(0, this));
        kiezer.create().show();
    }

    /**
     * Re-enables the destination buttons so another destination can be picked after cancelling the
     * chooser.
     */
    void onChoiceDialogCancelClick(DialogInterface d, int i) {
        zetKnoppen(true);
    }

    /**
     * Same effect as the cancel button, for a chooser dismissed without a choice.
     */
    void onChoiceDialogCancel(DialogInterface d) {
        zetKnoppen(true);
    }

    void verwerkAntwoord(JSONObject a) {
        bezig.setVisibility(View.GONE);
        // Success requires result "ok" exactly. Any answer shows the server's message, or a generic
        // one that matches the result.
        boolean gelukt = a != null && "ok".equals(a.optString("result"));
        // For example, {"result":"ok"} without a message shows "Je foto is gedeeld ✓". A result of
        // "OK" counts as a failure.
        String uitleg = a == null
            ? "Dat lukte niet. Kijk of je internet hebt en probeer het nog eens."
            : a.optString("message", gelukt ? "Je foto is gedeeld" : "Dat lukte niet. Probeer het nog eens.");
        melding.setText(gelukt ? uitleg + " \u2713" : uitleg);
        if (gelukt) {
            // Haptische terugkoppeling; het scherm sluit kort daarna.
            melding.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? android.view.HapticFeedbackConstants.CONFIRM
                : android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            // Buttons are not re-enabled after success; the delayed task runs after 1800 ms.
            hoofd.postDelayed(new DeelRunnable(this, 2), 1800);
        } else if (a == null || !a.optBoolean("aanmelden", false)) {
            zetKnoppen(true);
        }
    }

    /** Multipart-POST; geeft het JSON-antwoord terug, of null bij een fout. */
    private JSONObject post(String adres, String[][] velden, byte[] foto) {
        // The boundary is made unique per call from the current time, e.g. "----fotodeler"
        // followed by the milliseconds.
        String scheiding = "----fotodeler" + System.currentTimeMillis();
        HttpURLConnection verbinding = null;
        try {
            verbinding = (HttpURLConnection) new URL(adres).openConnection();
            // Waits up to 15 s to connect and 60 s for each read, which covers slow photo uploads.
            verbinding.setConnectTimeout(15000);
            verbinding.setReadTimeout(60000);
            verbinding.setDoOutput(true);
            verbinding.setRequestMethod("POST");
            verbinding.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + scheiding);
            // The stream is closed before the response is requested, so the whole body, including
            // the closing "--boundary--" line, is sent first.
            try (DataOutputStream uit = new DataOutputStream(verbinding.getOutputStream())) {
                for (String[] v : velden) veld(uit, scheiding, v[0], v[1]);
                if (foto != null) {
                    uit.write(("--" + scheiding + "\r\n"
                        + "Content-Disposition: form-data; name=\"foto\"; filename=\"foto.jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    uit.write(foto);
                    uit.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                uit.write(("--" + scheiding + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // For codes of 400 and above the error stream is read, so a JSON message from the
            // server is still shown.
            InputStream ontvangst = verbinding.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                ? verbinding.getInputStream() : verbinding.getErrorStream();
            ByteArrayOutputStream inhoud = new ByteArrayOutputStream();
            byte[] stuk = new byte[4096];
            int n;
            while (ontvangst != null && (n = ontvangst.read(stuk)) > 0) inhoud.write(stuk, 0, n);
            // Non-JSON bodies also throw and end as null, the same as a network failure.
            return new JSONObject(inhoud.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (verbinding != null) verbinding.disconnect();
        }
    }

    /**
     * Writes one text part; the value is inserted unescaped and UTF-8 encoded, between the
     * boundary line and a CRLF.
     */
    private static void veld(DataOutputStream uit, String scheiding, String naam, String waarde) throws IOException {
        uit.write((
            "--" + scheiding + "\r\n"
                + "Content-Disposition: form-data; name=\"" + naam + "\"\r\n\r\n"
                + waarde + "\r\n"
        ).getBytes(StandardCharsets.UTF_8));
    }
}
