package trap.io.sff;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * SFF sections are padded with zero bytes to a multiple of 8 bytes.
 */
public class SFFUtil {

    /**
     * @return The number of padding bytes after a section of the given length
     */
    public static int getPaddingBytes(int length) {
        return (8 - length % 8) % 8;
    }

    /**
     * Reads the padding after a section of the given length. A stream that ends first throws an
     * EOFException.
     */
    public static void readPadding(DataInputStream in, int length) throws Exception {
        in.readFully(new byte[getPaddingBytes(length)]);
    }

    /**
     * Writes the padding after a section of the given length.
     */
    public static void writePadding(DataOutputStream out, int length) throws Exception {
        out.write(new byte[getPaddingBytes(length)]);
    }
}
