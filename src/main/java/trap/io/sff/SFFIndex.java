package trap.io.sff;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

public class SFFIndex {
    /**
     * This is an int literal, so the value is negative. The int field read from the file is also
     * sign-extended when compared, so the two still match.
     */
    public final static long SFF_INDEX_MAGIC = 0xDEADBEEF;
    public final static int SFF_INDEX_ROW_ONLY = 0;
    public final static int SFF_INDEX_ALL = 1;

    /** The magic number for the index */
    public int magicNumber;
    /** The version number for the index */
    public int version;
    /** The number of rows */
    public int numRows;
    /** The number of columns */
    public int numCols;
    /**
     * Type determines what is in the offset[] array: SFF_INDEX_ROW_ONLY holds
     * one offset per row, SFF_INDEX_ALL holds an offset for every row and
     * column.
     */
    public int type;
    /**
     * 8 byte offsets to reads (counted in bytes)
     */
    public long offset[];

    /**
     * @return The length of the content of this index, in long 8 byte values
     */
    private long getOffsetLength() throws Exception {
        int len;
        // The extra slot beyond the rows, or rows times columns, is part of the stored offsets. An
        // unknown type throws before any dimension check.
        if (SFFIndex.SFF_INDEX_ROW_ONLY == type) {
            len = 1 + numRows;
        } else if (SFFIndex.SFF_INDEX_ALL == type) {
            len = 1 + numRows * numCols;
        } else {
            throw new Exception("Unknown type");
        }
        return len;
    }

    /**
     * @return The length in bytes of this index object
     */
    private int getIndexLength() throws Exception {
        int length = 0;

        // 20 bytes of int fields. For example, 10 rows of type SFF_INDEX_ROW_ONLY give 20 + 11 * 8
        // = 108 bytes before padding.
        length += 4 + 4 + 4 + 4 + 4; // magic number, version, numRows,
        // numCols, type
        length += this.getOffsetLength() * 8;

        return length;
    }

    /**
     * Constructor for an SFF index read from a file
     * 
     * @param in
     */
    public SFFIndex(DataInputStream in) throws Exception {
        long i, len = 0;

        // read in the magic number
        this.magicNumber = in.readInt();
        if (this.magicNumber != SFFIndex.SFF_INDEX_MAGIC) throw new Exception(
                "The magic number for the index did not match");

        // read in the version number
        this.version = in.readInt();
        // read in numRows
        this.numRows = in.readInt();
        // read in numCols
        this.numCols = in.readInt();
        // read in the type
        this.type = in.readInt();
        // read in the offset array
        len = this.getOffsetLength();
        // Negative dimensions or a non-positive count are rejected before any offsets are
        // allocated.
        if (this.numRows < 0 || this.numCols < 0 || len < 1) {
            throw new Exception("Invalid index dimensions");
        }
        // Capacity starts at no more than 1024 and doubles only as longs actually arrive. A huge
        // declared count in a short file therefore ends in an EOF from readLong, not a huge
        // allocation. For example, len 5000 grows 1024, 2048, 4096, 5000.
        long[] offsets = new long[(int) Math.min(len, 1024)];
        for (i = 0; i < len; i++) {
            if (i == offsets.length) {
                offsets = Arrays.copyOf(offsets, (int) Math.min(len, 2 * i));
            }
            offsets[(int) i] = in.readLong();
        }
        // After the loop, offset.length equals len, which print relies on.
        this.offset = offsets;
        // read in the padding
        SFFUtil.readPadding(in, this.getIndexLength());
    }

    /**
     * Prints this SFF index to the given data output stream
     * 
     * @param out
     *            The data output stream to write this index to
     */
    public void print(DataOutputStream out) throws Exception {
        int i;

        // write out magic number
        out.writeInt(this.magicNumber);
        // write out version number
        out.writeInt(this.version);
        // write out numRows
        out.writeInt(this.numRows);
        // write out numCols
        out.writeInt(this.numCols);
        // write out type
        out.writeInt(this.type);
        // write out offsets
        for (i = 0; i < this.offset.length; i++) {
            out.writeLong(this.offset[i]);
        }
        // write padding
        SFFUtil.writePadding(out, this.getIndexLength());
    }
}
