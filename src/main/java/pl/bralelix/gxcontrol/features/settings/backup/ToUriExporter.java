/*
 * Exporter that writes the backup to a caller-chosen content URI through a file descriptor opened
 * for writing; setUri must be called before export.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import pl.bralelix.gxcontrol.R;

/**
 * Implementation of {@link Exporter}, which exports data to a specified URI.
 */
public class ToUriExporter extends Exporter {

    private Uri uri;

    /**
     * Kept so releaseResources can close it after export has closed the stream wrapping it.
     */
    private ParcelFileDescriptor pfd;

    public ToUriExporter(Context context, String password) {
        super(context, password);
    }

    @Override
    protected OutputStream createOutputStream() throws IOException {
        pfd = getContext().getContentResolver().openFileDescriptor(uri, "w");
        if (pfd != null) {
            return new FileOutputStream(pfd.getFileDescriptor());
        } else {
            // A null descriptor becomes an IOException so export shows its failure toast.
            throw new IOException("Obtained File Descriptor is null");
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Tolerates null, which covers a descriptor that was never opened.
        IOUtils.closeQuietly(pfd);
    }

    @Override
    protected String createSuccessMessage() {
        return getContext().getString(R.string.export_successful);
    }

    public Exporter setUri(Uri uri) {
        this.uri = uri;
        return this;
    }
}
