/*
 * Keeps the login name and key as a small JSON file for the share screen. The web side calls zet
 * to write it and wis to delete it. DeelActivity calls the static lees, which gives null unless
 * both values are non-empty.
 */
package be.pelmenex.pwa;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Bewaart de aanmeldgegevens (naam en sleutel) voor het deel-scherm. */
@CapacitorPlugin(name = "Deel")
public class DeelPlugin extends Plugin {

    /**
     * Stored in the no-backup files directory, which Android excludes from automatic backup.
     */
    private static final String BESTAND = "deel.json";

    /** De bewaarde aanmelding, of null als er nog niets is. */
    public static String[] lees(Context context) {
        File bestand = new File(context.getNoBackupFilesDir(), BESTAND);
        if (!bestand.exists()) return null;
        try (FileInputStream in = new FileInputStream(bestand)) {
            // The buffer is sized to the file length and read once. For an empty file read returns
            // -1, Math.max turns that into an empty string, and parsing fails, giving null.
            byte[] ruw = new byte[(int) bestand.length()];
            int gelezen = in.read(ruw);
            JSONObject json = new JSONObject(new String(ruw, 0, Math.max(gelezen, 0), StandardCharsets.UTF_8));
            String naam = json.optString("naam", "");
            String sleutel = json.optString("sleutel", "");
            return (naam.isEmpty() || sleutel.isEmpty()) ? null : new String[]{ naam, sleutel };
        } catch (Exception e) {
            return null;
        }
    }

    @PluginMethod
    public void zet(PluginCall call) {
        String naam = call.getString("naam", null);
        String sleutel = call.getString("sleutel", null);
        // Missing or empty values reject the call without touching the existing file.
        if (naam == null || naam.isEmpty() || sleutel == null || sleutel.isEmpty()) {
            call.reject("naam of sleutel ontbreekt");
            return;
        }
        // FileOutputStream truncates the file, so each call fully replaces the previous login.
        try (FileOutputStream uit = new FileOutputStream(new File(getContext().getNoBackupFilesDir(), BESTAND))) {
            JSONObject json = new JSONObject();
            json.put("naam", naam);
            json.put("sleutel", sleutel);
            uit.write(json.toString().getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (Exception e) {
            call.reject("niet bewaard");
        }
    }

    @PluginMethod
    public void wis(PluginCall call) {
        // The delete result is ignored; the call resolves even when no file existed.
        new File(getContext().getNoBackupFilesDir(), BESTAND).delete();
        call.resolve();
    }
}
