package online.bralalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Base des tests : lance MainActivity comme Android, avec les deux pièces du
// fournisseur WebView du système qui manquent à Robolectric (voir README).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {

    // Stand-in de test : contrôleur de service workers qui ne fait rien.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected MainActivity activity;
    protected WebView webView;
    private int callbackId = 0;

    @Before
    public void start() {
        // Stand-in de test : paquet WebView du système.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "140.0.7339.207";
        ShadowWebView.setCurrentWebViewPackage(wv);
        // Chaque test est un nouveau processus : réglages d'origine pas encore lus.
        ReflectionHelpers.setStaticField(LoFilesPlugin.class, "savedTextZoom", -1);

        Intent launch = RuntimeEnvironment.getApplication()
            .getPackageManager()
            .getLaunchIntentForPackage("online.bralalio.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.getBridge().getWebView();
        assertNotNull(webView);
    }

    /** Appel du plugin LoFiles tel que la page le fait ; renvoie la réponse envoyée à la page. */
    protected String call(String method, String options) throws InterruptedException {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"LoFiles\",\"methodName\":\"" +
            method + "\",\"options\":" + options + "}"
        );
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("pas de réponse à " + method);
    }
}
