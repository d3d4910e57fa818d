/*
 * Serializes a BackupModel to JSON with Gson, encrypts it with AES and writes it to a stream
 * supplied by a subclass, reporting success or failure by toast. setModel must be called before
 * export; subclasses provide the stream and the success text, and may add cleanup through
 * releaseResources.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import io.noties.debug.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.apache.commons.io.IOUtils;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.cryptography.AesCryptographer;

public abstract class Exporter {

    private final Context context;

    private final String password;

    private BackupModel model;

    public Exporter(Context context, String password) {
        this.context = context;
        this.password = password;
    }

    public void export() {
        OutputStream os = null;

        try {
            os = createOutputStream();
            saveToStream(os);
            Toast.makeText(context, createSuccessMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Debug.e(e, "Exception while exporting config.");
            Toast.makeText(context, R.string.export_failed, Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on success and failure alike: the stream is closed first, then subclass
            // resources such as a file descriptor behind it.
            IOUtils.closeQuietly(os);
            releaseResources();
        }
    }

    private void saveToStream(OutputStream os) throws Exception {
        String serialized = getSerializedData();

        // The AES key is the 16-byte MD5 digest of the password bytes in the platform charset;
        // Importer derives its key the same way, so both sides must agree.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(password.getBytes());
        byte[] keyBytes = md.digest();
        AesCryptographer aes = new AesCryptographer(keyBytes);

        byte[] encrypted = aes.encrypt(serialized.getBytes());
        os.write(encrypted);
    }

    private String getSerializedData() {
        Gson gson = new Gson();
        return gson.toJson(model);
    }

    protected abstract OutputStream createOutputStream() throws IOException;

    protected void releaseResources() {}

    protected abstract String createSuccessMessage();

    protected Context getContext() {
        return context;
    }

    public Exporter setModel(BackupModel model) {
        this.model = model;
        return this;
    }

}
