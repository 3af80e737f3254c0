/*
 * Builds small SFF inputs byte by byte in memory, laid out as a global header followed by reads
 * whose header and data sections are each padded to 8 bytes. The tests check that SFFReader,
 * SFFHeader and SFF parse them, and that printing the parsed header and reads gives back the exact
 * input bytes. They also check that a wrong magic number and a cut file are refused, and that the
 * key's flow position and signal are found. A hand-built index is parsed, printed and refused in
 * the same way.
 */
package trap.io.sff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SFFTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String FLOW = "TACGTACG";
    private static final String KEY = "TCAGG";

    /** Writes a read by the SFF layout: header, name and padding, then flowgram, index, bases, qualities and padding. */
    private static void writeRead(DataOutputStream out, String name, String bases, int signalBase) throws Exception {
        // The fixed part of a read header is 16 bytes before the name; read1 gives 16 + 5 = 21,
        // padded up to 24, which the reader test checks.
        int headerLength = 16 + name.length();
        out.writeShort(headerLength + (8 - headerLength % 8) % 8);
        out.writeShort(name.length());
        out.writeInt(bases.length());
        out.writeShort(4);
        out.writeShort(bases.length());
        out.writeShort(0);
        out.writeShort(0);
        out.writeBytes(name);
        out.write(new byte[(8 - headerLength % 8) % 8]);
        // One flowgram value per flow, offset by signalBase so the two reads differ: read1 holds
        // 100 to 107.
        for (int i = 0; i < FLOW.length(); i++) {
            out.writeShort(signalBase + i);
        }
        for (int i = 0; i < bases.length(); i++) {
            out.writeByte(1);
        }
        out.writeBytes(bases);
        for (int i = 0; i < bases.length(); i++) {
            out.writeByte(30 - i);
        }
        // The data section takes 2 bytes per flow and 3 per base: read1 is 16 + 18 = 34, padded by
        // 6; read02 is 16 + 21 = 37, padded by 3.
        int dataLength = 2 * FLOW.length() + 3 * bases.length();
        out.write(new byte[(8 - dataLength % 8) % 8]);
    }

    /**
     * Only the magic number varies, so the same bytes serve for both accepted and refused input.
     */
    private static byte[] sffBytes(int magic) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Global header: magic, version, index offset and index length (both zero), read count,
        // header length, key length, flow count and flowgram format, then the flow chars, the key
        // chars and padding.
        out.writeInt(magic);
        out.writeInt(1);
        out.writeLong(0);
        out.writeInt(0);
        out.writeInt(2);
        out.writeShort(48); // 31 + 8 + 5 = 44, padded
        out.writeShort(KEY.length());
        out.writeShort(FLOW.length());
        out.writeByte(1);
        out.writeBytes(FLOW);
        out.writeBytes(KEY);
        out.write(new byte[4]);
        writeRead(out, "read1", "TCAGGA", 100);
        writeRead(out, "read02", "TCAGGTT", 200);
        return bytes.toByteArray();
    }

    @Test
    public void readsAndPrintsAnSFFFile() throws Exception {
        byte[] bytes = sffBytes(0x2e736666);
        File file = folder.newFile("reads.sff");
        Files.write(file.toPath(), bytes);

        SFFReader reader = new SFFReader(file);
        SFFHeader header = reader.getHeader();
        assertEquals(2, header.numReads);
        assertEquals(48, header.globalHeaderLength);
        assertEquals(FLOW, header.flowOrder);
        assertEquals(KEY, header.keySequence);

        // Header and both reads are printed into one stream, which at the end must equal the input
        // byte for byte, padding included.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(printed);
        header.print(out);

        assertTrue(reader.hasNext());
        SFF first = reader.next();
        assertEquals("read1", first.readHeader.name);
        assertEquals(6, first.readHeader.numBases);
        assertEquals(24, first.readHeader.readHeaderLength);
        assertEquals("TCAGGA", first.read.bases);
        assertEquals(103, first.read.flowgram[3]);
        // Raw qualities 30, 29, ... are held as printable chars
        assertEquals("?>=<;:", first.read.qualities);
        first.print(out);

        SFF second = reader.next();
        assertEquals("read02", second.readHeader.name);
        assertEquals("TCAGGTT", second.read.bases);
        second.print(out);
        assertFalse(reader.hasNext());

        assertArrayEquals(bytes, printed.toByteArray());
    }

    @Test
    public void readsAStreamThatGivesOneByteACall() throws Exception {
        // Every read call returns at most one byte, so parsing must keep reading until each field
        // is full rather than trust a single call.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(sffBytes(0x2e736666))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(1, len));
            }
        });
        SFFHeader header = new SFFHeader(in);
        assertEquals(FLOW, header.flowOrder);
        assertEquals(KEY, header.keySequence);
        // Two SFF objects built one after the other on the same stream take the two reads in
        // order, with no reader in between.
        assertEquals("read1", new SFF(in, header).readHeader.name);
        assertEquals("TCAGGTT", new SFF(in, header).read.bases);
    }

    @Test
    public void refusesAWrongMagicNumberAndATruncatedRead() throws Exception {
        try {
            // This magic number is one off from the accepted one, and the exact message is
            // checked.
            new SFFHeader(new DataInputStream(new ByteArrayInputStream(sffBytes(0x2e736667))));
            fail();
        } catch (Exception e) {
            assertEquals("The SFF magic number did not match", e.getMessage());
        }
        byte[] bytes = sffBytes(0x2e736666);
        File file = folder.newFile("truncated.sff");
        // The three bytes cut are exactly read02's data padding, so every field survives; the
        // first next() must still throw, and not with SFFEOFException.
        Files.write(file.toPath(), java.util.Arrays.copyOf(bytes, bytes.length - 3));
        SFFReader reader = new SFFReader(file);
        try {
            reader.next();
            fail();
        } catch (SFFEOFException e) {
            fail("a read cut short is an error, not a clean end");
        } catch (Exception e) {
        }
    }

    @Test
    public void findsTheKeyInTheFlowOrder() throws Exception {
        // The signal of 200 is two bases times the signal scale of 100.
        SFFHeader header = new SFFHeader(new DataInputStream(new ByteArrayInputStream(sffBytes(0x2e736666))));
        // T at flow 0, C at 2, A at 5, G and G at 7
        assertEquals(7, header.getKeySequenceFlowPosition());
        // The key ends in a run of two Gs
        assertEquals(200, header.getKeySequenceFlowSignal());
    }

    @Test
    public void readsAndPrintsAnIndex() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xDEADBEEF);
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(SFFIndex.SFF_INDEX_ROW_ONLY);
        for (long offset : new long[] {48, 112, 184}) {
            out.writeLong(offset);
        }
        out.write(new byte[4]); // 20 + 3 * 8 = 44, padded

        // The offsets come out in file order, and printing the index restores every byte, padding
        // included.
        SFFIndex index = new SFFIndex(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new long[] {48, 112, 184}, index.offset);

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        index.print(new DataOutputStream(printed));
        assertArrayEquals(bytes.toByteArray(), printed.toByteArray());

        // Zeroing the first byte breaks the index magic number.
        byte[] wrongMagic = bytes.toByteArray();
        wrongMagic[0] = 0;
        try {
            new SFFIndex(new DataInputStream(new ByteArrayInputStream(wrongMagic)));
            fail();
        } catch (Exception e) {
            assertEquals("The magic number for the index did not match", e.getMessage());
        }
    }
}
