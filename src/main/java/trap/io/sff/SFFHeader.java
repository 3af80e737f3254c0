package trap.io.sff;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import trap.util.TRAPUtil;

public class SFFHeader {
    public final static long SFF_MAGIC = 0x2e736666; // .sff in ascii

    /** The SFF magic number */
    public int magic;
    /** The SFF version */
    public int version;
    /** The offset to the index */
    public long indexOffset;
    /** The total length in bytes of the index */
    public int indexLength;
    /** The number of reads in this file */
    public int numReads;
    /** The length in bytes (or offset to the first read) of the global header */
    public short globalHeaderLength;
    /** The key sequence length */
    public short keySequenceLength;
    /** The flow order length */
    public short flowOrderLength;
    /** The flowgram format */
    public byte flowgramFormat;
    /** The flow order (of length flowOrderLength) */
    public String flowOrder;
    /** The key sequence (of length keySequenceLength) */
    public String keySequence;

    /**
     * Returns the length of this header in bytes
     * 
     * Computes the length even if this header was not read from a file or this
     * object is changed
     * 
     * @return The length in bytes of this header
     */
    private short headerLength() {
        // Recomputed from the fields rather than trusting globalHeaderLength, which keeps reading
        // and writing consistent after edits.
        short length = 0;

        // fixed-size fields (31 bytes in total)
        length += 1;
        // The three shorts: global header length, key length and flow length.
        length += 6;
        // The four ints: magic, version, index length and number of reads.
        length += 16;
        // The long index offset. For example, a flow order of 400 and a key of 4 gives 31 + 404 =
        // 435 bytes before padding.
        length += 8;
        // flow order and key sequence
        length += (flowOrderLength + keySequenceLength) * 1;

        return length;
    }

    /**
     * Recalculates the header length based on this object. Called before
     * printing this header.
     */
    private void recalculateHeaderLength() {
        // The stored length includes padding, while headerLength() excludes it.
        globalHeaderLength = headerLength();
        globalHeaderLength += SFFUtil.getPaddingBytes(globalHeaderLength);
    }

    /**
     * Constructor for an SFF header read from a file
     * 
     * @param in
     */
    public SFFHeader(DataInputStream in) throws Exception {
        byte[] buffer = null;

        // read in the magic number
        magic = in.readInt();
        // The int field is widened to long for this comparison. The constant is positive, so no
        // sign issue arises.
        if (magic != SFF_MAGIC) throw new Exception(
                "The SFF magic number did not match");

        // read in the version
        version = in.readInt();
        // read in the index offset
        indexOffset = in.readLong();
        // read in the index length;
        indexLength = in.readInt();
        // read in the number of reads
        numReads = in.readInt();
        // read in the global header length
        globalHeaderLength = in.readShort();
        // read in the key sequence length
        keySequenceLength = in.readShort();
        // read in the flow order length
        flowOrderLength = in.readShort();
        // read in the flowgram format
        flowgramFormat = in.readByte();
        // read in the flow order

        if (keySequenceLength < 0 || flowOrderLength < 0) {
            throw new Exception("Invalid flow order or key sequence length");
        }
        // The buffer is sized to the larger of the two lengths so that one array serves both
        // reads.
        if (keySequenceLength < flowOrderLength)
            buffer = new byte[flowOrderLength];
        else
            buffer = new byte[keySequenceLength];
        // Reads until the requested length or the end of stream. A shorter count throws.
        if (flowOrderLength != in.readNBytes(buffer, 0, flowOrderLength)) {
            throw new Exception("Could not read in flow order");
        }
        // The bytes are decoded with the platform default charset.
        flowOrder = new String(buffer, 0, flowOrderLength);

        // read in the key sequence
        if (keySequenceLength != in.readNBytes(buffer, 0, keySequenceLength)) {
            throw new Exception("Could not read in key sequece");
        }
        keySequence = new String(buffer, 0, keySequenceLength);

        // read in the padding
        SFFUtil.readPadding(in, headerLength());
    }

    /**
     * Prints this SFF header to the given data output stream
     * 
     * @param out
     *            The data output stream to write this index to
     */
    public void print(DataOutputStream out) throws Exception {
        // Runs before writing so that the written globalHeaderLength matches the bytes actually
        // written. writeBytes emits one low byte per char, so flowOrder and keySequence must have
        // exactly flowOrderLength and keySequenceLength chars.
        this.recalculateHeaderLength();

        // write out magic
        out.writeInt(this.magic);
        // write out version
        out.writeInt(this.version);
        // write out index offset
        out.writeLong(this.indexOffset);
        // write out index length
        out.writeInt(this.indexLength);
        // write out number of reads
        out.writeInt(this.numReads);
        // write out global header length
        out.writeShort(this.globalHeaderLength);
        // write out key sequence length
        out.writeShort(this.keySequenceLength);
        // write out flow order length
        out.writeShort(this.flowOrderLength);
        // write out flowgram format
        out.writeByte(this.flowgramFormat);
        // write out flow order
        out.writeBytes(this.flowOrder);
        // write out key sequence
        out.writeBytes(this.keySequence);
        // write out padding
        SFFUtil.writePadding(out, this.headerLength());
    }

    /**
     * Returns this header (as an SFF) as a String (for debugging purposes)
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        this.recalculateHeaderLength();

        sb.append("@HD,magic=");
        sb.append(this.magic);
        sb.append(",");
        sb.append("version=");
        sb.append(this.version);
        sb.append(",");
        sb.append("index_offset=");
        sb.append(this.indexOffset);
        sb.append(",");
        sb.append("index_length=");
        sb.append(this.indexLength);
        sb.append(",");
        sb.append("n_reads=");
        sb.append(this.numReads);
        sb.append(",");
        sb.append("gheader_length=");
        sb.append(this.globalHeaderLength);
        sb.append(",");
        sb.append("key_length=");
        sb.append(this.keySequenceLength);
        sb.append(",");
        sb.append("flow_length=");
        sb.append(this.flowOrderLength);
        sb.append(",");
        sb.append("flowgram_format=");
        sb.append(this.flowgramFormat);
        sb.append(",");
        sb.append("flow=");
        sb.append(this.flowOrder);
        sb.append(",");
        sb.append("key=");
        sb.append(this.keySequence);

        return sb.toString();
    }

    /**
     * Returns the flow order position where the key ends
     * 
     * @return the flow order position where the key ends
     */
    public int getKeySequenceFlowPosition() {
        int i, j;

        // get key sequence flow position
        for (i = j = 0; i < keySequenceLength; i++) {
            char base = keySequence.charAt(i);
            // j is not advanced after a match, so repeated key bases stay on the same flow. For
            // example, flow "TACGTACG" and key "TCAG" give 0, 2, 5, 7, and the result is 7. A key
            // base missing from the rest of the flow order makes charAt throw.
            while (base != flowOrder.charAt(j))
                j++;
        }

        // This is the index of the flow holding the last key base, not the index one past it. An
        // empty key returns 0.
        return j;
    }

    /**
     * Returns the flow signal of the homopolymer run on the end of the key
     * sequence.
     * 
     * @return the flow signal of the run at the end of the key sequence
     */
    public int getKeySequenceFlowSignal() {
        char lastBase;
        int i;
        int anchorNumBases;

        // An empty key makes charAt(-1) throw.
        lastBase = keySequence.charAt(keySequenceLength - 1);
        // Counts the run of the last base at the key's end. For example, "TCAGG" gives 2.
        anchorNumBases = 1;
        // keySequenceLength-2: -1 to start before the last base, -1 because keySequenceLength is the length, not the position
        for (i = keySequenceLength - 2; i >= 0 && keySequence.charAt(i) == lastBase; i--) {
            anchorNumBases++;
        }

        return TRAPUtil.getFlowSignalFromBaseCall(anchorNumBases);
    }
}
