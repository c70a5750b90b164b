package toolkit.harness;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import toolkit.util.Log;

/**
 * The zip an export writes: one member at a time, deflated at a fixed level, with running totals
 * of the objects and uncompressed bytes written.
 */
public final class ZipWriter implements AutoCloseable {

    private final ZipOutputStream zip;
    /** Buffers the many small writes ahead of the deflater; flushed at each member's end. */
    private final OutputStream buf;
    private final String tag;
    private long objects;
    private long bytes;
    private String entry;
    private long entryBytes;

    /**
     * @param tmpZip the file written (created or truncated)
     * @param level deflate level, 0..9
     * @param tag the driver's log tag
     */
    public ZipWriter(Path tmpZip, int level, String tag) throws IOException {
        this.zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmpZip), 1 << 16));
        this.zip.setLevel(level);
        this.buf = new BufferedOutputStream(zip, 1 << 16);
        this.tag = tag;
    }

    /** Start the member {@code name}. */
    public void openEntry(String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        entry = name;
        entryBytes = 0;
    }

    /** End the current member. */
    public void closeEntry() throws IOException {
        buf.flush();
        zip.closeEntry();
        Log.info("[%s] %s: %.1f MB XML", tag, entry, entryBytes / 1e6);
    }

    /** Write text as UTF-8 into the current member. */
    public void write(String s) throws IOException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Write bytes into the current member. */
    public void write(byte[] b) throws IOException {
        buf.write(b);
        bytes += b.length;
        entryBytes += b.length;
    }

    /** Count one object written. */
    public void countObject() { objects++; }

    /** Objects counted so far. */
    public long totalObjects() { return objects; }

    /** Uncompressed bytes written so far, over all members. */
    public long totalBytes() { return bytes; }

    /** Finish the zip. */
    @Override
    public void close() throws IOException {
        zip.close();
    }
}
