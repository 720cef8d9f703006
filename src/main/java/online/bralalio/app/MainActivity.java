/*
 * Capacitor host activity that registers LoFilesPlugin, lays a full-screen loading veil with a
 * progress bar over the WebView, and routes the back button into the web app. onProgressChanged
 * raises target, and the tick runnable moves shown toward it every 40 ms and redraws. Whichever of
 * onPageCommitVisible and onPageLoaded fires first calls finish100, which stops tick and fades the
 * veil out. A null loader marks the veil as gone. onPageStarted chooses the WebView text mode from
 * the page path.
 */
package online.bralalio.app;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Non-null only while the veil is on screen; once null, tick and finish100 do nothing.
     */
    private View loader;
    private ProgressBar bar;
    private TextView hint;
    /**
     * Only ever increases, so a lower report from a later navigation cannot pull the bar back.
     */
    private int target = 0; // % vrai (BridgeWebChromeClient.onProgressChanged)
    /**
     * Kept as a float so small steps of 0.15 can add up between redraws.
     */
    private float shown = 0;
    private boolean slow = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the tick loop once the veil is gone.
            if (loader == null) return;
            // Example: with target 60 and shown 10, the step is max(1.5, 50/6 ≈ 8.33), giving
            // about 18.3. With shown 59, the step of 1.5 is capped at 60. With no new progress,
            // the bar crawls 0.6 per tick (about 15 %/s) below 60 and 0.15 per tick after that,
            // and the crawl stops at 90.
            if (shown < target) {
                // converge vers la vraie valeur, accélère si l'écart est grand
                shown = Math.min(target, shown + Math.max(1.5f, (target - shown) / 6f));
            } else if (shown < 90) {
                // avance doucement sans nouvel événement, plafonnée à 90 %
                shown += shown < 60 ? 0.6f : 0.15f;
            }
            render();
            // Reposts itself every 40 ms until finish100 removes it or loader becomes null.
            handler.postDelayed(this, 40);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering first makes the plugin part of the set the bridge is built with inside
        // super.onCreate.
        registerPlugin(LoFilesPlugin.class); // avant super.onCreate
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the veil is added on top of the bridge's content view.
        showLoader();

        // Bouton retour Android : navigue en arrière dans l'appli web ;
        // sous /app, l'appli passe en arrière-plan.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = bridge.getWebView();
                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }
                // Hors de /app : retour arrière si possible, sinon /app.
                wv.evaluateJavascript(
                    "(function(){if(/^\\/app(\\/|$)/.test(location.pathname))return 0;" +
                    "if(history.length>1)history.back();else location.href='/app';return 1})()",
                    (String res) -> {
                        // The script returns 0 under /app (matching "/app" or "/app/…", but not
                        // "/apps"). Elsewhere it goes back, or loads /app when there is no
                        // history, and returns 1. Any other result, including "null", also sends
                        // the task to the background.
                        if (!"1".equals(res)) moveTaskToBack(true); // 0 : déjà sous /app
                    }
                );
            }
        });

        // La progression réelle alimente la barre ; le voile disparaît à la
        // première peinture visible ou à la fin du chargement de la page.
        bridge.getWebView().setWebChromeClient(
            new BridgeWebChromeClient(bridge) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // super is called first so Capacitor keeps its own progress handling.
                    if (newProgress > target) target = newProgress;
                }
            }
        );
        bridge.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageStarted(WebView view) {
                    // Pages document (HTML d'API, /d/, /s/) : texte du WebView à
                    // 100 % sans taille minimale ; ailleurs, réglages d'origine.
                    String url = view.getUrl();
                    // A null URL or path makes docMode false, which restores the original text
                    // settings.
                    String p = url == null ? "" : Uri.parse(url).getPath();
                    // "/api/x/html" matches, but "/api/html" does not, because at least one
                    // character is needed between the slashes.
                    final boolean docMode =
                        p != null &&
                        (p.matches("^/api/.+/html$") ||
                            p.startsWith("/d/") ||
                            p.startsWith("/s/"));
                    LoFilesPlugin.docText(view, docMode);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // finish100 may run twice; the second call returns at once because loader is
                    // already null.
                    finish100();
                }

                @Override
                public void onPageLoaded(WebView view) {
                    finish100(); // filet si commit n'a pas tiré
                }
            }
        );
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 7 dp is 19.25 px, which becomes 19.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v,
            getResources().getDisplayMetrics()
        );
    }

    private void showLoader() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF1A237E);
        // Being clickable, the veil consumes touches so they never reach the WebView under it.
        root.setClickable(true); // avale les touchers pendant le chargement
        // Logo de l'appli au centre.
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.mipmap.ic_launcher_foreground);
        root.addView(
            mark,
            new FrameLayout.LayoutParams(dp(280), dp(280), Gravity.CENTER)
        );
        // Barre de progression et « Chargement… XX % » sous le logo.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(false);
        bar.setMax(100);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x33FFFFFF);
        track.setCornerRadius(dp(4));
        GradientDrawable fill = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF00E5FF, 0xFF26C6DA }
        );
        fill.setCornerRadius(dp(4));
        LayerDrawable pd = new LayerDrawable(
            new Drawable[] {
                track,
                new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL),
            }
        );
        // These ids let the ProgressBar find the track and the clipped fill. The fill's
        // ClipDrawable level follows the progress value.
        pd.setId(0, android.R.id.background);
        pd.setId(1, android.R.id.progress);
        bar.setProgressDrawable(pd);
        // Clearing the tint stops the theme from recolouring the gradient fill.
        bar.setProgressTintList(null);
        col.addView(bar, new LinearLayout.LayoutParams(dp(190), dp(7)));

        hint = new TextView(this);
        hint.setTextColor(0xFFE8EAF6);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tLp.topMargin = dp(12);
        col.addView(hint, tLp);

        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        // The column is centred and then pushed down 142 dp, just past half of the 280 dp logo.
        cLp.topMargin = dp(142); // sous le logo
        root.addView(col, cLp);

        // addContentView adds the veil as a sibling over the existing content, without replacing
        // the WebView.
        addContentView(
            root,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        loader = root;
        render();

        // After 8 s, render shows "Connexion lente…" for as long as the bar is below 100.
        handler.postDelayed(() -> slow = true, 8000); // réseau lent
        handler.post(tick);
    }

    private void render() {
        // Rounds and caps the value, so 89.6 is shown as 90.
        int p = Math.min(100, Math.round(shown));
        if (bar != null) bar.setProgress(p);
        if (hint != null) hint.setText((slow && p < 100 ? "Connexion lente… " : "Chargement… ") + p + " %");
    }

    /**
     * Setting shown to 100 makes render drop the slow-network wording. loader is cleared before
     * the animation starts, so repeat calls and the tick loop stop immediately. The veil waits 120
     * ms, fades out over 250 ms, and is then removed from its parent if it still has one.
     */
    private void finish100() {
        if (loader == null) return;
        // affiche 100 % puis retire le voile en fondu
        target = 100;
        shown = 100;
        render();
        View l = loader;
        loader = null;
        handler.removeCallbacks(tick);
        l.animate()
            .alpha(0)
            .setStartDelay(120)
            .setDuration(250)
            .withEndAction(
                () -> {
                    if (l.getParent() instanceof ViewGroup) {
                        ((ViewGroup) l.getParent()).removeView(l);
                    }
                }
            )
            .start();
    }
}
