package trap.io.sff;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import trap.util.TRAPUtil;

public class SFFRead {
    public short[] flowgram;
    public byte[] flowIndex;
    public String bases;
    public String qualities;

    /**
     * @return The length in bytes of the read
     */
    private int getNumBytes() {
        int length = 0;
        // Flowgram values are 2 bytes each. For example, 400 flows and 100 bases give 800 + 3 *
        // 100 = 1100 bytes before padding.
        length += this.flowgram.length * 2;
        length += (this.flowIndex.length + this.bases.length() + this.qualities.length()) * 1;
        return length;
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data arrives
     */
    private static byte[] readBytes(DataInputStream in, int length, String message)
            throws Exception {
        if (length < 0) {
            throw new Exception(message);
        }
        // The chunk is capped at 8192 so that a large declared length costs memory only as bytes
        // arrive. Length 0 returns an empty array.
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        // The loop continues over short reads. Only -1, meaning end of stream before length bytes,
        // throws.
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new Exception(message);
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Constructor for an SFF read from a file
     * 
     * @param in
     */
    public SFFRead(DataInputStream in, SFFHeader header, SFFReadHeader readHeader)
            throws Exception {
        int i = 0;
        byte[] buffer = null;

        // allocate memory for the flowgram
        this.flowgram = new short[header.flowOrderLength];
        // read in the flowgram
        for (i = 0; i < header.flowOrderLength; i++) {
            // The flowgram holds one signal per flow in the global flow order, not per base.
            this.flowgram[i] = in.readShort();
        }
        // read in the flow index
        this.flowIndex = readBytes(in, readHeader.numBases,
                "Could not read in the flow index");
        // read in the bases
        buffer = readBytes(in, readHeader.numBases,
                "Could not read in the read bases");
        // The bases are decoded with the platform default charset.
        this.bases = new String(buffer, 0, readHeader.numBases);
        // read in the qualities
        buffer = readBytes(in, readHeader.numBases,
                "Could not read in the read qualities");
        // Raw quality bytes are mapped through QUAL2CHAR on read. print maps them back with
        // CHAR2QUAL, so the two must stay inverses.
        for (i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) TRAPUtil.QUAL2CHAR((char) buffer[i]);
        }
        this.qualities = new String(buffer, 0, readHeader.numBases);
        // read in padding
        SFFUtil.readPadding(in, this.getNumBytes());
    }

    /**
     * Prints this SFF read to the given data output stream
     * 
     * @param out
     *            The data output stream to write this read to
     */
    public void print(DataOutputStream out) throws Exception {
        int i;
        byte[] buffer = null;

        // write out the flowgram
        for (i = 0; i < this.flowgram.length; i++) {
            out.writeShort(this.flowgram[i]);
        }
        // write out the flow index
        for (i = 0; i < this.flowIndex.length; i++) {
            out.writeByte(this.flowIndex[i]);
        }
        // write out the bases
        out.write(this.bases.getBytes(), 0, this.bases.length());
        // write out the qualities
        buffer = this.qualities.getBytes();
        // Reverses the QUAL2CHAR mapping applied when reading.
        for (i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) TRAPUtil.CHAR2QUAL((char) buffer[i]);
        }
        out.write(buffer, 0, buffer.length);
        // write padding
        SFFUtil.writePadding(out, this.getNumBytes());
    }

    /**
     * Returns this read as a string (for debugging purposes)
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < this.flowgram.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(this.flowgram[i]);
        }
        sb.append('\n');

        for (i = 0; i < this.flowIndex.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(this.flowIndex[i]);
        }
        sb.append('\n');

        sb.append(this.bases);
        sb.append('\n');

        sb.append(this.qualities);

        return sb.toString();
    }
}
