/*
 * Drives the LoFiles plugin the way the page does, through the base class's call, and checks both
 * the JSON reply and the side effects Robolectric records. These include the values of the
 * MediaStore insert, bytes written to registered output streams, files on disk, started intents,
 * the latest toast, and WebView text settings. Saves on recent SDKs go through the content
 * resolver, so each test registers an in-memory stream for every downloads URI it expects to be
 * written before making the call.
 */
package online.bralalio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class LoFilesPluginTest extends AppTest {

    /**
     * The bytes open with the PDF signature; DATA is their Base64 form, and NO_WRAP keeps line
     * breaks out of the JSON string it is pasted into.
     */
    private static final byte[] PDF = "%PDF-1.4 bonjour".getBytes();
    private static final String DATA = Base64.encodeToString(PDF, Base64.NO_WRAP);

    /**
     * The shadow resolver is expected to hand out downloads/1, downloads/2 and so on for
     * successive inserts, so n must match the save's position in the test.
     */
    private ByteArrayOutputStream download(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver())
            .registerOutputStream(Uri.parse("content://media/external/downloads/" + n), out);
        return out;
    }

    @Test
    public void saveWritesToDownloadsAndOpens() throws Exception {
        ByteArrayOutputStream out = download(1);
        String js = call("save", "{\"data\":\"" + DATA + "\",\"name\":\"Facture 12.pdf\",\"mime\":\"application/pdf\",\"open\":true}");

        assertTrue(js, js.contains("\"success\":true"));
        assertTrue(js, js.contains("\"name\":\"Facture 12.pdf\""));
        // The reply's JSON escapes every slash as \/, so the expected URI carries escaped slashes.
        assertTrue(js, js.contains("\"uri\":\"content:\\/\\/media\\/external\\/downloads\\/1\""));
        assertArrayEquals(PDF, out.toByteArray());
        ContentValues cv = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Facture 12.pdf", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", cv.getAsString(MediaStore.Downloads.MIME_TYPE));
        // From Android 10 the file is expected in the shared Download collection under a
        // Bralalio.Online subfolder, set by relative path rather than a file path.
        assertEquals("Download/Bralalio.Online", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("Enregistré dans Téléchargements/Bralalio.Online : Facture 12.pdf", ShadowToast.getTextOfLatestToast());

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://media/external/downloads/1", view.getDataString());
        // The viewer app can read the content URI only because the read grant flag is set on the
        // intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveRejectsEmptyData() throws Exception {
        // Empty data gets the same message as an oversized file.
        String js = call("save", "{\"data\":\"\",\"name\":\"a.pdf\"}");
        assertTrue(js, js.contains("\"success\":false"));
        assertTrue(js, js.contains("Fichier vide ou trop volumineux."));
    }

    @Test
    public void saveCleansTheName() throws Exception {
        // Each of the three saves below inserts once, so URIs 1 to 3 are all registered up front.
        download(1);
        download(2);
        download(3);
        // Each of '/', ':' and '?' becomes '-', giving "..-a-b-c-.pdf". A name that then starts
        // with a dot gets "document" in front, which also turns ".pdf" into "document.pdf".
        assertTrue(call("save", "{\"data\":\"" + DATA + "\",\"name\":\"../a/b:c?.pdf\"}")
            .contains("\"name\":\"document..-a-b-c-.pdf\""));
        assertTrue(call("save", "{\"data\":\"" + DATA + "\",\"name\":\".pdf\"}").contains("\"name\":\"document.pdf\""));
        // This name is 134 characters long. The reply keeps its last 120, so ten x's are dropped
        // from the front and the extension survives.
        String longName = "x".repeat(130) + ".pdf";
        assertTrue(call("save", "{\"data\":\"" + DATA + "\",\"name\":\"" + longName + "\"}")
            .contains("\"name\":\"" + longName.substring(longName.length() - 120) + "\""));
    }

    @Test
    @Config(sdk = 28)
    public void saveBeforeAndroid10UsesTheAppFolderAndFileProvider() throws Exception {
        // On SDK 28 the file is expected in the app's own external Downloads directory, and its
        // URI comes from the app's FileProvider rather than MediaStore.
        String js = call("save", "{\"data\":\"" + DATA + "\",\"name\":\"a.pdf\"}");
        File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Bralalio.Online/a.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(f.toPath()));
        assertTrue(js, js.contains("\"uri\":\"content:\\/\\/online.bralalio.app.fileprovider\\/"));
    }

    @Test
    public void shareWritesToCacheAndStartsChooser() throws Exception {
        File dir = new File(activity.getCacheDir(), "partage");
        File old = new File(dir, "ancien.pdf");
        dir.mkdirs();
        // This stale file in the share cache folder must be gone after the call, which shows share
        // clears the folder before writing.
        old.createNewFile();

        String js = call("share", "{\"data\":\"" + DATA + "\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"," +
            "\"text\":\"Voici\",\"subject\":\"Facture\",\"title\":\"Envoyer\"}");
        assertTrue(js, js.contains("\"success\":true"));
        assertFalse(old.exists());
        assertArrayEquals(PDF, Files.readAllBytes(new File(dir, "a.pdf").toPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The send intent sits inside the chooser as EXTRA_INTENT, and the read grant must be on
        // both intents.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(
            Uri.parse("content://online.bralalio.app.fileprovider/partage/a.pdf"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
        );
        assertEquals("Voici", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Facture", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareRejectsEmptyData() throws Exception {
        assertTrue(call("share", "{\"name\":\"a.pdf\"}").contains("Fichier vide ou trop volumineux."));
    }

    @Test
    public void docModeSwitchesTextSettings() throws Exception {
        WebSettings s = webView.getSettings();
        // Zoom 130 stands for a user setting that doc mode must override and later give back.
        s.setTextZoom(130);
        int minFont = s.getMinimumFontSize();

        assertTrue(call("docMode", "{\"on\":true}").contains("\"success\":true"));
        assertEquals(100, s.getTextZoom());
        assertEquals(1, s.getMinimumFontSize());
        assertEquals(1, s.getMinimumLogicalFontSize());
        // Turning doc mode off must restore 130 and the earlier minimum font. This works because
        // the base class resets the saved zoom to -1 before each test.
        assertTrue(call("docMode", "{\"on\":false}").contains("\"success\":true"));
        assertEquals(130, s.getTextZoom());
        assertEquals(minFont, s.getMinimumFontSize());
    }
}
