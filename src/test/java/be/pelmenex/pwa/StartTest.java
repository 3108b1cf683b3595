/*
 * Starts MainActivity as the launcher would and checks that the plug-ins answer, the offline data
 * reaches the page, and the screen is locked to portrait. It also checks that the loading overlay
 * above the WebView goes away, either when the page finishes or after a timeout.
 */
package be.pelmenex.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String info(MainActivity app) throws Exception {
        Object brug = shadowOf(app.getBridge().getWebView()).getJavascriptInterface("pelmenexOffline");
        // The offline bridge is reached by reflection, as the page would call it; info returns the
        // stored offline JSON as a string.
        return (String) brug.getClass().getMethod("info").invoke(brug);
    }

    @Test
    public void startVanafLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("pelmenex.offline", "{\"activiteiten\":[]}").apply();
        MainActivity app = Pagina.start().get();

        String[][] oproepen = {{"Vandaag", "stop"}, {"Deel", "wis"}, {"Teller", "zet"},
                {"Herinnering", "haal"}, {"Toestel", "letterSchaal"}, {"Wekker", "stand"}};
        for (String[] oproep : oproepen) {
            // The plug-in name is the assertion message, so a failure names the plug-in that
            // refused an empty call.
            assertTrue(oproep[0], Pagina.roep(app, oproep[0], oproep[1], "{}").getBoolean("success"));
        }
        assertEquals("{\"activiteiten\":[]}", info(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());

        // Het laadscherm ligt boven de pagina tot die geladen is.
        ViewGroup inhoud = app.findViewById(android.R.id.content);
        WebView pagina = app.getBridge().getWebView();
        assertSame(pagina, inhoud.getChildAt(0));
        assertEquals(2, inhoud.getChildCount());
        assertEquals(View.VISIBLE, inhoud.getChildAt(1).getVisibility());
        // Reporting the page as finished and then letting 400 ms pass removes the overlay.
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, shadowOf(pagina).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, inhoud.getChildCount());
    }

    @Test
    public void laadschermWeegNaTwaalfSecondenZonderPagina() throws Exception {
        MainActivity app = Pagina.start().get();
        // With nothing stored under pelmenex.offline, the bridge returns an empty string.
        assertEquals("", info(app));
        ViewGroup inhoud = app.findViewById(android.R.id.content);
        // Without a page the overlay is still there after 11 seconds and gone by 12.4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_000));
        assertEquals(2, inhoud.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_400));
        assertEquals(1, inhoud.getChildCount());
    }
}
