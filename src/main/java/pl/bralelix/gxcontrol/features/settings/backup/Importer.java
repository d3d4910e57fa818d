/*
 * Restores a BackupModel from an encrypted backup at a content URI: the bytes are read whole,
 * decrypted with AES under the MD5 digest of the password, parsed from JSON by Gson and
 * sanity-checked. setPassword must come before load. Unreadable or invalid content shows an alert
 * dialog, an I/O failure shows a toast, and both return null; the static load does the work
 * without any UI.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.noties.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.cryptography.AesCryptographer;

public class Importer {

    private final Context context;

    private final Uri uri;

    private String password;

    public Importer(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public BackupModel load() {
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            try {
                BackupModel model = load(is, password);
                if (model != null) {
                    return model;
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.import_invalid_title)
                            .setMessage(R.string.import_invalid)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return null;
                }
            } finally {
                // The stream is closed even when parsing fails or the dialog path returns.
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            Debug.e(e, "Exception while importing config.");
            Toast.makeText(context, R.string.import_failed, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    protected static BackupModel load(InputStream is, String password) throws IOException {
        byte[] centralsEncrypted = IOUtils.toByteArray(is);
        // A null result means key derivation or decryption threw, for instance with a null
        // password, and is treated as invalid content rather than an I/O error.
        byte[] jsonBytes = decryptConfig(centralsEncrypted, password);
        if (jsonBytes != null) {
            Log.d("Importer", "Imported JSON, length: " + jsonBytes.length);
            BackupModel backupModel = deserializeData(new String(jsonBytes));
            if (backupModel != null) {

                try {
                    // Accepts the model only if the central returned by next has both an IMEI or
                    // MAC and a user; an empty list makes next throw, which is logged and leads to
                    // null.
                    if (backupModel.next().getImeiOrMac() != null && backupModel.next().getUser() != null) {
                        return backupModel;
                    }
                } catch (Exception e) {
                    Debug.e(e, "Wrong central format");
                }

            }
        }
        return null;
    }

    private static byte[] decryptConfig(byte[] encrypted, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            byte[] keyBytes = md.digest();
            AesCryptographer aes = new AesCryptographer(keyBytes);
            return aes.decrypt(encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    private static BackupModel deserializeData(String json) {
        Gson gson = new Gson();
        BackupModel model = null;
        try {
            // Malformed JSON is swallowed and yields null; Gson also returns null for empty input.
            model = gson.fromJson(json, BackupModel.class);
        } catch (JsonSyntaxException e) {}
        return model;
    }

    public Importer setPassword(String password) {
        this.password = password;
        return this;
    }

}
