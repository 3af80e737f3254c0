/*
 * Unchecked exception that SFFReadHeader throws, wrapping an EOFException, when no further read
 * begins; SFFReader catches it to end iteration and close the stream.
 */
package trap.io.sff;

public class SFFEOFException extends RuntimeException {
    public SFFEOFException() {
        super();
    }

    public SFFEOFException(String s) {
        super(s);
    }

    public SFFEOFException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SFFEOFException(Throwable throwable) {
        super(throwable);
    }
}
