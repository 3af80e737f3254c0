package trap.io.sff;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * Fields in file order. name is package-private and must have nameLength chars for print to match
 * readHeaderLength().
 */
public class SFFReadHeader {
    public short readHeaderLength;
    public short nameLength;
    public int numBases;
    public short clipQualLeft;
    public short clipQualRight;
    public short clipAdapterLeft;
    public short clipAdapterRight;
    String name;

    /**
     * @return The length of the content in bytes of this read header
     */
    private short readHeaderLength() {
        short length = 0;

        // read header length, name length, number of bases and
        // trimming points (16 bytes in total)
        length += 12;
        // 12 bytes for the two shorts, the int and the four clip shorts.
        length += 4;
        // For example, a 14-byte name gives 30 bytes before padding.
        length += this.nameLength * 1; // name

        return length;
    }

    /**
     * Recalculates the read header length based on this object. Called before
     * printing this read header.
     */
    private void recalculateReadHeaderLength() {
        this.readHeaderLength = this.readHeaderLength();
        this.readHeaderLength += SFFUtil.getPaddingBytes(this.readHeaderLength);
    }

    /**
     * Constructor for an SFF read header read from a file
     * 
     * @param in
     */
    public SFFReadHeader(DataInputStream in) throws Exception {
        byte[] buffer = null;

        // read in the read header length and check if we have reached the EOF
        try {
            // Only this first field turns EOF into SFFEOFException, because EOF here means the
            // stream ended cleanly between reads. EOF later in the header stays an EOFException
            // and is reported as an error.
            this.readHeaderLength = in.readShort();
        } catch (EOFException e) { // wrap EOF in an unchecked exception
            throw new SFFEOFException(e);
        }
        // read in the name length
        this.nameLength = in.readShort();
        // read in the number of bases
        this.numBases = in.readInt();
        // read in the quality clip left
        this.clipQualLeft = in.readShort();
        // read in the quality clip right
        this.clipQualRight = in.readShort();
        // read in the adapter clip left
        this.clipAdapterLeft = in.readShort();
        // read in the adapter clip right
        this.clipAdapterRight = in.readShort();
        // Checked before allocation and reading, so a negative length throws here.
        if (this.nameLength < 0 || this.numBases < 0) {
            throw new Exception("Invalid read header lengths");
        }
        // allocate the name buffer
        buffer = new byte[this.nameLength];
        // read in the name
        if (this.nameLength != in.readNBytes(buffer, 0, this.nameLength)) {
            // A count short of nameLength, at end of stream, throws.
            throw new Exception("Could not read in the name");
        }
        // Padding is skipped using the computed length, not the stored readHeaderLength.
        this.name = new String(buffer, 0, this.nameLength);

        // read in padding
        SFFUtil.readPadding(in, this.readHeaderLength());
    }

    /**
     * Prints this SFF read header to the given data output stream
     * 
     * @param out
     *            The data output stream to write this read to
     */
    public void print(DataOutputStream out) throws Exception {
        // Runs before writing so that the written length includes the padding actually written.
        this.recalculateReadHeaderLength();

        // write read header length
        out.writeShort(this.readHeaderLength);
        // write name length
        out.writeShort(this.nameLength);
        // write number of bases
        out.writeInt(this.numBases);
        // write left quality clip
        out.writeShort(this.clipQualLeft);
        // write right quality clip
        out.writeShort(this.clipQualRight);
        // write left adapter clip
        out.writeShort(this.clipAdapterLeft);
        // write right adapter clip
        out.writeShort(this.clipAdapterRight);
        // write name
        out.writeBytes(this.name);
        // write padding
        SFFUtil.writePadding(out, this.readHeaderLength());
    }

    /**
     * Returns this read header (SFF) as a string (for debugging purposes)
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        this.recalculateReadHeaderLength();

        sb.append("rheader_length=");
        sb.append(this.readHeaderLength);
        sb.append(",");
        sb.append("name_length=");
        sb.append(this.nameLength);
        sb.append(",");
        sb.append("n_bases=");
        sb.append(this.numBases);
        sb.append(",");
        sb.append("clip_qual_left=");
        sb.append(this.clipQualLeft);
        sb.append(",");
        sb.append("clip_qual_right=");
        sb.append(this.clipQualRight);
        sb.append(",");
        sb.append("clip_adapter_left=");
        sb.append(this.clipAdapterLeft);
        sb.append(",");
        sb.append("clip_adapter_right=");
        sb.append(this.clipAdapterRight);
        sb.append(",");
        sb.append("name=");
        sb.append(this.name);

        return sb.toString();
    }
}
