/*
 * Checks what MainActivity does around the web page. This covers the LoFiles plugin being
 * registered, the loading veil with its logo, progress bar and hint, back-button handling through
 * the page's history, and switching text settings by URL. Time is virtual: idle advances the main
 * looper, so the veil's slow creep and fade run without real waiting. The veil is taken as the
 * last child of the content view, so it must be fetched while still attached.
 */
package online.bralalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

    private ViewGroup veil() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Once the veil is removed this returns a different view, so tests keep their own
        // reference before the fade.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startLoadsTheBridgeAndShowsTheVeil() {
        assertNotNull(activity.getBridge().getPlugin("LoFiles"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost"));
        ViewGroup veil = veil();
        ImageView logo = (ImageView) veil.getChildAt(0);
        assertEquals(R.mipmap.ic_launcher_foreground, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ViewGroup col = (ViewGroup) veil.getChildAt(1);
        assertTrue(col.getChildAt(0) instanceof ProgressBar);
        // Any percentage is accepted, since progress may already have moved by the time setup
        // ends.
        assertTrue(((TextView) col.getChildAt(1)).getText().toString().matches("Chargement… \\d+ %"));
    }

    @Test
    public void veilFollowsProgressThenFadesOnce() {
        ViewGroup veil = veil();
        ViewGroup col = (ViewGroup) veil.getChildAt(1);
        ProgressBar bar = (ProgressBar) col.getChildAt(0);
        TextView hint = (TextView) col.getChildAt(1);

        // Reports 70 % progress the way the WebView would, and the veil mirrors it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 70);
        idle(1000);
        assertEquals(70, bar.getProgress());
        assertEquals("Chargement… 70 %", hint.getText().toString());
        // Sans événement, la barre avance doucement, jamais au-delà de 90.
        idle(7000);
        assertTrue(bar.getProgress() > 70 && bar.getProgress() <= 90);
        assertTrue(hint.getText().toString().startsWith("Connexion lente… "));
        // A full minute of waiting shows the creep stops at exactly 90.
        idle(60000);
        assertEquals(90, bar.getProgress());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first visible commit jumps the bar to 100, and the veil detaches within one second.
        client.onPageCommitVisible(webView, "https://localhost/");
        assertEquals(100, bar.getProgress());
        assertEquals("Chargement… 100 %", hint.getText().toString());
        idle(1000);
        assertNull(veil.getParent());
        // Un second signal de page ne refait rien.
        client.onPageCommitVisible(webView, "https://localhost/");
        idle(1000);
        assertNull(veil.getParent());
    }

    @Test
    public void backGoesToBackgroundOnlyUnderApp() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first runs history.back() in the page. The string returned to the callback decides
        // the outcome: "1" keeps the app in front, and "0" sends the task to the background.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("history.back()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWithoutWebViewGoesToBackground() {
        // With the bridge's WebView field cleared, back has no page to ask and goes straight to
        // the background.
        ReflectionHelpers.setField(activity.getBridge(), "webView", null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void documentPagesGetPlainTextSettings() {
        WebSettings s = webView.getSettings();
        s.setTextZoom(130);
        int minFont = s.getMinimumFontSize();
        int minLogical = s.getMinimumLogicalFontSize();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A document URL such as /d/42 gets zoom 100 and minimum fonts of 1 when it starts
        // loading.
        webView.loadUrl("https://localhost/d/42");
        client.onPageStarted(webView, webView.getUrl(), null);
        assertEquals(100, s.getTextZoom());
        assertEquals(1, s.getMinimumFontSize());
        assertEquals(1, s.getMinimumLogicalFontSize());

        // Moving to an app page restores the zoom and both minimum font sizes that were set
        // before.
        webView.loadUrl("https://localhost/app/agenda");
        client.onPageStarted(webView, webView.getUrl(), null);
        assertEquals(130, s.getTextZoom());
        assertEquals(minFont, s.getMinimumFontSize());
        assertEquals(minLogical, s.getMinimumLogicalFontSize());
    }
}
