/*
 * Capacitor plugin, exposed to the web app as "LoFiles", that takes base64 file data from a call,
 * checks its size and cleans the file name. It then either writes the file under Downloads and
 * optionally opens it, or writes it to a cache folder and hands it to a share chooser. save and
 * share both run decode and cleanName before any file work, and every path ends in resolve or
 * reject. docMode and the static docText switch the WebView's text settings. The first use stores
 * the original settings so they can be restored, and MainActivity also calls docText at each page
 * start.
 */
package online.bralalio.app;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// Enregistre un fichier reçu en base64 dans Téléchargements/Bralalio.Online
// (MediaStore sur Android 10+, dossier de l'appli avant) et l'ouvre si demandé ;
// peut aussi le partager via FileProvider.
@CapacitorPlugin(name = "LoFiles")
public class LoFilesPlugin extends Plugin {

    // Taille maximale du fichier décodé.
    private static final int MAX_BYTES = 30 * 1024 * 1024;

    // Réglages texte d'origine du WebView, mémorisés au premier appel.
    private static int savedTextZoom = -1;
    /**
     * These two defaults are never read, because the first docText call overwrites them while
     * savedTextZoom is still negative.
     */
    private static int savedMinFontSize = 8;
    private static int savedMinLogicalFontSize = 8;

    /**
     * The first call with a non-null view copies the current settings into the static fields, and
     * later calls never change them, so "off" always restores the pre-change values for the whole
     * process. "On" forces 100 % zoom and 1 px minimum sizes, so the page's own font sizes are
     * neither scaled nor raised. A null view returns before anything is saved.
     */
    static void docText(WebView v, boolean on) {
        if (v == null) return;
        WebSettings s = v.getSettings();
        if (savedTextZoom < 0) {
            savedTextZoom = s.getTextZoom();
            savedMinFontSize = s.getMinimumFontSize();
            savedMinLogicalFontSize = s.getMinimumLogicalFontSize();
        }
        s.setTextZoom(on ? 100 : savedTextZoom);
        s.setMinimumFontSize(on ? 1 : savedMinFontSize);
        s.setMinimumLogicalFontSize(on ? 1 : savedMinLogicalFontSize);
    }

    @PluginMethod
    public void docMode(PluginCall call) {
        // Boolean.TRUE.equals treats a null result as false instead of throwing on unboxing.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // The settings are applied on the UI thread, and the call resolves only after they have
        // been applied, so the JavaScript side can rely on the new mode.
        getActivity().runOnUiThread(() -> {
            docText(getBridge().getWebView(), on);
            call.resolve();
        });
    }

    /**
     * Example: "../my file?.pdf" becomes "..-my file-.pdf", and the leading dot turns it into
     * "document..-my file-.pdf". A null or fully stripped name gives "document". Over 120
     * characters, only the last 120 are kept, which preserves the extension.
     */
    private static String cleanName(String raw) {
        String n = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._ -]+", "-").trim();
        if (n.isEmpty() || n.startsWith(".")) n = "document" + n;
        return n.length() > 120 ? n.substring(n.length() - 120) : n;
    }

    /**
     * Returns null for missing or empty data and for anything over MAX_BYTES. The size is checked
     * only after the whole string has been decoded.
     */
    private static byte[] decode(PluginCall call) {
        String b64 = call.getString("data", "");
        if (b64 == null || b64.isEmpty()) return null;
        byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
        return bytes.length > MAX_BYTES ? null : bytes;
    }

    @PluginMethod
    public void save(PluginCall call) {
        byte[] bytes = decode(call);
        if (bytes == null) {
            call.reject("Fichier vide ou trop volumineux.");
            return;
        }
        String name = cleanName(call.getString("name", "document.pdf"));
        String mime = call.getString("mime", "application/pdf");
        try {
            Uri uri;
            // On Android 10+, a MediaStore Downloads entry is created under
            // Downloads/Bralalio.Online and the bytes are written through the content resolver.
            // Earlier versions write to the app-specific external Downloads folder, replacing any
            // file with the same name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(
                    MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Bralalio.Online"
                );
                uri = getContext()
                    .getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("dossier Téléchargements indisponible");
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) throw new Exception("écriture impossible");
                    os.write(bytes);
                }
            } else {
                File dir = new File(
                    getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "Bralalio.Online"
                );
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("dossier indisponible");
                File f = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(f)) {
                    os.write(bytes);
                }
                // getUriForFile turns the file into a content URI, which needs a FileProvider
                // declared with the authority "<package>.fileprovider". The open intent can then
                // read a file that lives in private storage.
                uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    f
                );
            }

            // Toast is posted to the UI thread, so it works whichever thread runs the plugin
            // method.
            getActivity().runOnUiThread(() ->
                Toast.makeText(
                    getContext(),
                    "Enregistré dans Téléchargements/Bralalio.Online : " + name,
                    Toast.LENGTH_LONG
                ).show()
            );

            // The read-grant flag lets the viewer app read the URI, and NEW_TASK is needed because
            // the activity is started from a context. If no app can open the file, the save still
            // resolves successfully.
            if (call.getBoolean("open", false)) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, mime);
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(view);
                } catch (ActivityNotFoundException e) {
                    /* aucune appli pour l'ouvrir : le fichier reste enregistré */
                }
            }

            // The call resolves with the cleaned name, which may differ from the one requested,
            // and the content URI as a string.
            JSObject ret = new JSObject();
            ret.put("name", name);
            ret.put("uri", uri.toString());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Enregistrement impossible : " + e.getMessage());
        }
    }

    @PluginMethod
    public void share(PluginCall call) {
        byte[] bytes = decode(call);
        if (bytes == null) {
            call.reject("Fichier vide ou trop volumineux.");
            return;
        }
        String name = cleanName(call.getString("name", "document.pdf"));
        String mime = call.getString("mime", "application/pdf");
        try {
            // Vide le dossier de partage du cache, y écrit le fichier et
            // l'expose à la cible via FileProvider.
            File dir = new File(getContext().getCacheDir(), "partage");
            // Old files are deleted first, so the folder holds only the latest shared file. On the
            // first use, the folder is missing and listFiles returns null, which skips the loop.
            File[] old = dir.listFiles();
            if (old != null) for (File o : old) o.delete();
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("dossier indisponible");
            File f = new File(dir, name);
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(bytes);
            }
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                f
            );

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mime);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Texte et sujet optionnels, ajoutés seulement s'ils sont fournis.
            String text = call.getString("text", "");
            String subject = call.getString("subject", "");
            if (text != null && !text.isEmpty()) share.putExtra(Intent.EXTRA_TEXT, text);
            if (subject != null && !subject.isEmpty()) share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser also carries the grant and NEW_TASK flags, so the chosen target can read
            // the URI when started from a context.
            Intent chooser = Intent.createChooser(share, call.getString("title", "Partager"));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            // The call resolves as soon as the chooser is launched, not when the share finishes.
            call.resolve();
        } catch (Exception e) {
            call.reject("Partage impossible : " + e.getMessage());
        }
    }
}
