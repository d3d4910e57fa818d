/*
 * Exporter that writes the backup to a named file in the public Downloads directory and reports
 * that relative path on success; setFileName must be called before export.
 */
package pl.bralelix.gxcontrol.features.settings.backup;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import pl.bralelix.gxcontrol.R;

/**
 * Implementation of {@link Exporter} which exports data to a file in a default directory.
 */
public class ToDefaultDirectoryExporter extends Exporter {

    private String fileName;

    public ToDefaultDirectoryExporter(Context context, String password) {
        super(context, password);
    }

    @Override
    protected OutputStream createOutputStream() throws FileNotFoundException {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // A null file name makes this File constructor throw, which export reports as a failed
        // export.
        File file = new File(downloadsDir, fileName);
        //noinspection ResultOfMethodCallIgnored
        downloadsDir.mkdirs();
        // If the directory could not be created, the FileOutputStream constructor throws instead.
        return new FileOutputStream(file);
    }

    @Override
    protected String createSuccessMessage() {
        // With file name gx.bak the message gets Download/gx.bak.
        return getContext().getString(R.string.export_successful_filename,
                Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
    }

    public Exporter setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

}
