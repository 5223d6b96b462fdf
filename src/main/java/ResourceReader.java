/*
 * Opens a jar resource as a data stream for either whole-text or byte-by-byte reading; the caller
 * closes it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a resource of the MIDlet's jar: whole as UTF-8 text, or byte by byte.
 */
public final class ResourceReader {
    private final DataInputStream in;

    public ResourceReader(String path) {
        this.in = new DataInputStream(this.getClass().getResourceAsStream(path));
    }

    public String readAll() throws IOException {
        InputStreamReader reader = new InputStreamReader(this.in, "UTF-8");
        StringBuffer text = new StringBuffer();
        int c;
        // Decodes one character at a time until the reader returns -1 at the end of the stream.
        while ((c = reader.read()) != -1) {
            text.append((char) c);
        }
        return text.toString();
    }

    public byte readByte() throws IOException {
        return this.in.readByte();
    }

    public void close() throws IOException {
        this.in.close();
    }
}
