package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import be.pelmenex.pwa.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for a phone's launcher: starts the app from its launcher intent in Robolectric and
 * prints what the screen holds, before and after the page has loaded. Run it with
 * mvn -q test -Dtest=Opstarten -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Opstarten {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("be.pelmenex.pwa");
        System.out.println("Launcher-intent: " + launcher);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity app = controller.get();
        System.out.println("Gestart: " + app.getClass().getName() + ", richting " + app.getRequestedOrientation());
        toon(app.getWindow().getDecorView(), "");
        WebView pagina = app.getBridge().getWebView();
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, shadowOf(pagina).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Na het laden van de pagina:");
        toon(app.getWindow().getDecorView(), "");
    }

    private static void toon(View view, String inspringing) {
        String tekst = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String adres = view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(inspringing + view.getClass().getSimpleName() + tekst + adres
                + (view.getVisibility() == View.VISIBLE ? "" : " (verborgen)"));
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) toon(((ViewGroup) view).getChildAt(i), inspringing + "  ");
        }
    }
}
