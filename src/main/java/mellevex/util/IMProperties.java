/*
 * Loads and saves a properties file, wrapping I/O failures as unchecked exceptions.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** A properties file; recRead and recWrite throw UncheckedIOException when the file can't be read or written. */
public class IMProperties extends Properties {
    private static final long serialVersionUID = 1L;

    public void recRead(String filename) {
        try (InputStream in = new FileInputStream(filename)) {
            // Adds to the entries already held, overriding keys that repeat, rather than starting
            // empty.
            load(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void recWrite(String filename) {
        // Creates missing parent directories so a first write into a new folder succeeds.
        new File(filename).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(filename)) {
            // With a null comment, store writes only its timestamp line before the entries.
            store(out, null);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
