package trap.io.sff;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * SFF file reader
 * 
 */
public class SFFReader {

    private DataInputStream in = null;

    private SFFHeader header = null;

    /**
     * One read is kept ready ahead of the caller; null means the stream has ended.
     */
    private SFF nextSFF = null;

    /**
     * On a clean end of file the stream is closed here. Any other parse error propagates to the
     * caller.
     */
    private void setNext() throws Exception {
        try {
            this.nextSFF = new SFF(this.in, this.header);
        } catch (SFFEOFException x) { // catch the EOF and close the stream
            this.nextSFF = null;
            this.in.close();
        }
    }

    /**
     * @param file The SFF file
     * @throws Exception If any errors occur when parsing the given SFF file or
     *             if the given file could not be found
     */
    public SFFReader(File file) throws Exception {
        this.in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(file)));
        // The global header must be parsed before any read, since each SFF uses its flow order
        // length.
        this.header = new SFFHeader(this.in);
        // Pre-reads the first record so that hasNext is correct before the first call to next.
        this.setNext();
    }

    public SFFHeader getHeader() {
        return this.header;
    }

    public boolean hasNext() {
        if (this.nextSFF != null) return true;
        return false;
    }

    public SFF next() throws Exception {
        SFF sff = this.nextSFF;

        // Loads the following record before returning the current one. At the end this returns the
        // last record, and hasNext becomes false.
        this.setNext();

        return sff;
    }
}
