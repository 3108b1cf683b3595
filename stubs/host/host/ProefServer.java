package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the club's servers, on 127.0.0.1:443 with the certificate of stubs/server.p12;
 * the JVM finds it through stubs/hosts (-Djdk.net.hosts.file), so the app's addresses stay as
 * they are.
 *   - https://server.example/deelGesprekken: the lounge conversations of a known name and key.
 *   - https://server.example/deelFoto: takes a shared photo for the bar, the profile, the studio
 *     or a conversation of the account in the lounge, and keeps it in {@link #fotos}.
 *   - https://portaal.jeugdkamp.example/...: the pictures put in {@link #prenten}.
 * A run gives it its accounts with {@link #account} and looks at what arrived.
 */
public final class ProefServer {

    /** One shared photo as it arrived: its text fields and the JPEG. */
    public static final class Foto {
        public final Map<String, String> velden;
        public final byte[] jpeg;

        Foto(Map<String, String> velden, byte[] jpeg) {
            this.velden = velden;
            this.jpeg = jpeg;
        }
    }

    private static final Map<String, String> sleutels = new HashMap<>();
    private static final Map<String, Map<String, String>> gesprekken = new HashMap<>();
    public static final List<Foto> fotos = new ArrayList<>();
    /** Pictures of portaal.jeugdkamp.example by path, for example "/prent/1.jpg". */
    public static final Map<String, byte[]> prenten = new HashMap<>();
    private static HttpsServer server;

    private ProefServer() {}

    /** Starts the server once for this JVM and forgets what earlier runs gave or sent it. */
    public static synchronized void start() throws Exception {
        sleutels.clear();
        gesprekken.clear();
        fotos.clear();
        prenten.clear();
        if (server != null) return;
        char[] wachtwoord = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore sleutelbos = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            sleutelbos.load(in, wachtwoord);
        }
        KeyManagerFactory sleutelbeheer = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        sleutelbeheer.init(sleutelbos, wachtwoord);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(sleutelbeheer.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ProefServer::behandel);
        server.start();
    }

    /** Stops the server, so that it can't be reached until the next start. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** An account with its key and its lounge conversations, given as name, id, name, id, ... */
    public static synchronized void account(String naam, String sleutel, String... gesprek) {
        sleutels.put(naam, sleutel);
        Map<String, String> lijst = new LinkedHashMap<>();
        for (int i = 0; i + 1 < gesprek.length; i += 2) lijst.put(gesprek[i + 1], gesprek[i]);
        gesprekken.put(naam, lijst);
    }

    private static void behandel(HttpExchange vraag) throws IOException {
        try {
            String host = vraag.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String pad = vraag.getRequestURI().getPath();
            if (host.equals("portaal.jeugdkamp.example")) {
                byte[] prent;
                synchronized (ProefServer.class) {
                    prent = prenten.get(pad);
                }
                stuur(vraag, prent == null ? 404 : 200, prent == null ? new byte[0] : prent, "image/jpeg");
            } else if (host.equals("server.example") && vraag.getRequestMethod().equals("POST")
                    && (pad.equals("/deelFoto") || pad.equals("/deelGesprekken"))) {
                Map<String, byte[]> delen = delen(vraag);
                synchronized (ProefServer.class) {
                    antwoord(vraag, pad, delen);
                }
            } else {
                stuur(vraag, 404, "{\"message\":\"niet gevonden\"}");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            vraag.close();
        }
    }

    private static void antwoord(HttpExchange vraag, String pad, Map<String, byte[]> delen)
            throws IOException, JSONException {
        Map<String, String> velden = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> deel : delen.entrySet()) {
            if (!deel.getKey().equals("foto")) velden.put(deel.getKey(), new String(deel.getValue(), StandardCharsets.UTF_8));
        }
        String naam = velden.getOrDefault("naam", "");
        String sleutel = sleutels.get(naam);
        if (sleutel == null || !sleutel.equals(velden.get("sleutel"))) {
            stuur(vraag, 401, new JSONObject().put("message", "Je bent niet (meer) aangemeld. Open de app en meld je aan.")
                    .put("aanmelden", true).toString());
            return;
        }
        Map<String, String> mijnGesprekken = gesprekken.get(naam);
        if (pad.equals("/deelGesprekken")) {
            JSONArray lijst = new JSONArray();
            for (Map.Entry<String, String> g : mijnGesprekken.entrySet()) {
                lijst.put(new JSONObject().put("naam", g.getValue()).put("id", g.getKey()));
            }
            stuur(vraag, 200, new JSONObject().put("gesprekken", lijst).toString());
            return;
        }
        String waar = velden.getOrDefault("waar", "");
        String plaats;
        if (waar.equals("bar")) plaats = "staat in DE BAR";
        else if (waar.equals("profiel")) plaats = "staat op je profiel";
        else if (waar.equals("atelier")) plaats = "staat in het atelier";
        else if (waar.equals("lounge") && mijnGesprekken.containsKey(velden.get("aan"))) {
            plaats = "is gestuurd naar " + mijnGesprekken.get(velden.get("aan"));
        } else {
            stuur(vraag, 400, new JSONObject().put("message", waar.equals("lounge")
                    ? "Dat gesprek bestaat niet (meer)." : "Onbekende plaats: " + waar).toString());
            return;
        }
        byte[] jpeg = delen.get("foto");
        if (jpeg == null || jpeg.length < 3 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            stuur(vraag, 400, new JSONObject().put("message", "Er kwam geen JPEG-foto mee.").toString());
            return;
        }
        fotos.add(new Foto(velden, jpeg));
        stuur(vraag, 200, new JSONObject().put("result", "ok").put("message", "Je foto " + plaats).toString());
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> delen(HttpExchange vraag) throws IOException {
        String soort = vraag.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> delen = new LinkedHashMap<>();
        if (soort == null || !soort.contains("boundary=")) return delen;
        String scheiding = "--" + soort.substring(soort.indexOf("boundary=") + 9);
        ByteArrayOutputStream lichaam = new ByteArrayOutputStream();
        vraag.getRequestBody().transferTo(lichaam);
        // ISO-8859-1 keeps every byte as one character, so the JPEG comes back unchanged.
        String tekst = lichaam.toString(StandardCharsets.ISO_8859_1);
        for (String deel : tekst.split(java.util.regex.Pattern.quote(scheiding))) {
            int kopEinde = deel.indexOf("\r\n\r\n");
            if (kopEinde < 0 || !deel.endsWith("\r\n")) continue;
            String kop = deel.substring(0, kopEinde);
            int naamBegin = kop.indexOf("name=\"");
            if (naamBegin < 0) continue;
            String naam = kop.substring(naamBegin + 6, kop.indexOf('"', naamBegin + 6));
            delen.put(naam, deel.substring(kopEinde + 4, deel.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return delen;
    }

    private static void stuur(HttpExchange vraag, int status, String json) throws IOException {
        stuur(vraag, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void stuur(HttpExchange vraag, int status, byte[] inhoud, String soort) throws IOException {
        vraag.getResponseHeaders().set("Content-Type", soort);
        vraag.sendResponseHeaders(status, inhoud.length == 0 ? -1 : inhoud.length);
        try (OutputStream uit = vraag.getResponseBody()) {
            uit.write(inhoud);
        }
    }
}
