package trap.io.sff;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One read record: its own read header and read data, plus a shared reference to the file's global
 * header.
 */
public class SFF {
	public SFFHeader globalHeader;
	public SFFReadHeader readHeader; // read header
	public SFFRead read; // read

	/**
	 * Constructor for one SFF read from a file
	 * 
	 * @param in
	 * @param globalHeader
	 */
	public SFF(DataInputStream in, SFFHeader globalHeader) throws Exception {
		this.globalHeader = globalHeader;
		// The read header must be parsed first, because SFFRead sizes its arrays from
		// readHeader.numBases.
		this.readHeader = new SFFReadHeader(in);
		this.read = new SFFRead(in, this.globalHeader, this.readHeader);
	}

	/**
	 * Prints this SFF storage to the given data output stream
	 * 
	 * @param out
	 *            The data output stream to write this read to
	 */
	public void print(DataOutputStream out) throws Exception {
		// Writes only this read. The global header is written separately, once per file.
		this.readHeader.print(out);
		this.read.print(out);
	}

	/**
	 * Returns this SFF storage as a string (for debugging purposes)
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.readHeader.toString());
		sb.append("\n");
		sb.append(this.read.toString());
		return sb.toString();
	}
}
