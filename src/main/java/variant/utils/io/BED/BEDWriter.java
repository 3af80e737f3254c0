/*
 * Writes BED output by casting each character to a byte in a fixed ByteBuffer. After every header
 * or data line, the buffer is written to the file's channel and then cleared. pileup2BED turns one
 * pileup into a one-base BED line with an ID taken from a per-writer counter and its
 * connected-node dump as the extra field. The track header is rebuilt from the current track name
 * and description whenever it is written. closeFile ends output.
 */
package variant.utils.io.BED;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import variant.types.Pileup;

public class BEDWriter {

    /**
     * A line longer than this capacity is not lost, because addByte flushes the full buffer
     * partway through the line.
     */
    private static final int BYTE_BUFFER_SIZE = 1024 * 64;

    FileOutputStream writer;
    FileChannel theChannel;
    MappedByteBuffer fileBuffer;
    CharBuffer outputBuffer;
    CharsetEncoder encoder;
    ByteBuffer byteBuffer;
    final static byte newLine = '\n';

    private String trackName;
    private String description;
    private String theCommandLine;
    private String headerLine;
    private int uniqueID = 0;



    /**
     * The header is built here before any track name or description is set. The three-argument
     * constructor rebuilds it after setting them.
     */
    public BEDWriter(File outputFile) throws Exception {

        Charset charset = Charset.forName("ISO-8859-1");
        encoder = charset.newEncoder();

        writer = new FileOutputStream(outputFile);
        theChannel = writer.getChannel();
        byteBuffer = ByteBuffer.allocate(BYTE_BUFFER_SIZE);
        outputBuffer = CharBuffer.allocate(BYTE_BUFFER_SIZE);

        constructHeader();

    }

    public BEDWriter(File outputFile, String TrackName, String Description) throws Exception {
        this(outputFile);
        trackName = TrackName;
        description = Description;
        constructHeader();
    }

    public void writeHeader() throws Exception {
        
        // Rebuilding first makes the header match the current track name and description.
        constructHeader();
        for (int i = 0; i < headerLine.length(); i++) {
            addByte((byte) headerLine.charAt(i));
        }
        addByte(newLine);
        // flip switches the buffer from filling to draining for the channel write, and clear
        // readies it for the next line.
        byteBuffer.flip();
        theChannel.write(byteBuffer);
        byteBuffer.clear();

    }

    public void writeHeader(String TrackName, String Description) throws Exception {
        trackName = TrackName;
        description = Description;
        constructHeader();
        writeHeader();
    }


    public void pileup2BED(String chromName, Pileup pileup) throws Exception {
        // The position is used for both start and end. Because BEDLine prints start minus one,
        // position 100 is written as 99 to 100, a single base. IDs count up from 0 per writer.
        BEDLine bedLine = new BEDLine.Builder(chromName, pileup.getPosition(), pileup.getPosition()).unqiueID(uniqueID++).additionalInfo(pileup.toString(true)).build();
        writeToBED(bedLine);


    }




    //////////////////////////
    //File Channel interface
    ////////////////////////


    public void closeFile() throws Exception {
        // Every write path already flushed its bytes, so no final flush is needed before closing.
        theChannel.close();


    }



    //////////
    //Actual file writing
    //////////
  
    private void addByte(byte b) throws Exception {
        // On overflow the full buffer is drained to the channel and cleared. The retry then
        // succeeds, so the recursion goes only one level deep.
        try {
            byteBuffer.put(b);
        } catch (BufferOverflowException e) {
            byteBuffer.flip();
            theChannel.write(byteBuffer);
            byteBuffer.clear();
            addByte(b);
        }
    }

    private void writeToBED(BEDLine line) throws Exception {
        String lineText = line.getLine();
        for (int i = 0; i < lineText.length(); i++) {
            addByte((byte) lineText.charAt(i));

        }
        addByte(newLine);
        byteBuffer.flip();
        theChannel.write(byteBuffer);
        byteBuffer.clear();

    }


    /**
     * Produces, for example, track name="x" description="y" type=bedDetail with the values in
     * quotes.
     */
    private void constructHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("track name=");

        sb.append(new StringBuilder("\"").append(trackName).append("\"").toString());
        sb.append(" description=");
        sb.append(new StringBuilder("\"").append(description).append("\"").toString());

        sb.append(" type=bedDetail");
        headerLine = sb.toString();
    }


    /**
     * The stored command line is only read by buildFileHeader.
     */
    public void setCommandLine(String commandLine) {
        theCommandLine = commandLine;

    }


    /**
     * Assembles '#'-prefixed lines that describe how a pileup dump is laid out, including the
     * stored command line.
     */
    private String buildFileHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("#Flowspace pileup format\n");
        sb.append(new StringBuilder("#command line: ").append(theCommandLine).toString());
        sb.append("#Notes:  Each line starts a new pileup position and starts with the first node from the alignment graph\n");
        sb.append("#\t\tconnected nodes forward in the genome are preceeded by a :\n");
        sb.append("#\t\tconnected nodes behind this node in the genome are preceeded by a ;\n");
        sb.append("#\t\t\n");
        sb.append("#\t\tEach connected node is dumped in full\n");
        sb.append("#\t\tNode data members are tab delimited and the  is below:\n");
        char delimiter = ',';
        sb.append(new StringBuilder("#position").append(delimiter).append("type").append(delimiter).append("referenceOffset").append(delimiter).append("insertionOffset").append(delimiter).append("base").append(delimiter).append("baseNum").append(delimiter).append("coverage").append(delimiter).append("prevBaseNum").append(delimiter).append("signals list").append(delimiter).append("strands list(0 - forward, 1-reverse)").append(delimiter).append("flow positions list").append(delimiter).append(":forwardNodes").append(delimiter).append(";backwardNodes").toString());
        sb.append("#\t\t\n");
        sb.append("#\t\tForward and backward nodes are output only identifying information (up to prevBaseNum)\n");

        return sb.toString();
    }



}
