/*
 * Tests BEDReader and BEDWriter. The reader iterates a BED file and yields null for header lines
 * and for the first line too short to parse. The writer turns linked pileup Nodes into lines that
 * the reader can parse again. Each file lives in a fresh temporary folder.
 */
package variant.utils.io.BED;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import trap.graph.Node;
import variant.types.PileupImp;

public class BEDTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsLinesUntilAMalformedOne() throws Exception {
        File file = folder.newFile("in.bed");
        Files.write(file.toPath(), ("track name=x\nchr1\t10\t20\nchr2\t30\t40\tamp1\t5\nchr3\t50\n"
                + "chr4\t60\t70\n").getBytes());
        // The raw iterator returns Object, so each line is cast to BEDLine.
        Iterator lines = new BEDReader(file).iterator();
        // The track header line comes back as null.
        assertNull(lines.next());
        BEDLine line = (BEDLine) lines.next();
        assertEquals("chr1", line.getChromosome());
        // BED starts are 0-based, held 1-based and written 0-based again
        assertEquals(11, line.getStart());
        assertEquals(20, line.getEnd());
        // The stored line puts the start back to 0-based, inserts -1, then keeps the extra
        // columns, each ending in a tab.
        assertEquals("chr2\t30\t40\t-1\tamp1\t5\t", ((BEDLine) lines.next()).getLine());
        // The line "chr3\t50" has no end column, so it gives null and ends iteration; the chr4
        // line after it is never returned.
        assertNull(lines.next());
        assertFalse(lines.hasNext());

        // A missing file gives an empty iterator rather than an exception.
        assertFalse(new BEDReader(new File(folder.getRoot(), "missing.bed")).iterator().hasNext());
    }

    @Test
    public void writesPileupsThatReadBack() throws Exception {
        Node node = new Node(0, 100, 1, 0, 0, 'G', 1);
        node.add(210, 1, 17);
        Node next = new Node(0, 101, 1, 0, 0, 'T', 2);
        // The link is set on both sides so that each pileup line can list its neighbour.
        node.next.add(next);
        next.prev.add(node);

        File file = new File(folder.getRoot(), "out.bed");
        BEDWriter writer = new BEDWriter(file, "trk", "desc");
        writer.writeHeader();
        writer.pileup2BED("chr1", new PileupImp(node));
        writer.pileup2BED("chr1", new PileupImp(next));
        writer.closeFile();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("track name=\"trk\" description=\"desc\" type=bedDetail", lines.get(0));
        // Position 100 is written as start 99 and end 100; the text after ':' describes the next
        // node.
        assertEquals("chr1\t99\t100\t0\t100\t1\t0\t0\tG\t2\t1\t1\t210\t1\t17\t:101\t1\t0\t0\tT\t3\t0\t2",
                lines.get(1));
        // This node has no added values, so three columns are left empty; the text after ';'
        // describes the previous node.
        assertEquals("chr1\t100\t101\t1\t101\t1\t0\t0\tT\t3\t0\t2\t\t\t\t;100\t1\t0\t0\tG\t2\t1\t1", lines.get(2));

        Iterator read = new BEDReader(file).iterator();
        assertNull(read.next());
        BEDLine first = (BEDLine) read.next();
        // The written start 99 is read back as 1-based 100, which equals the end of this one-base
        // interval.
        assertEquals(100, first.getStart());
        assertEquals(100, first.getEnd());
        // The reader keeps the columns after the third, ID included, as extra data
        assertEquals("-1\t" + lines.get(1).split("\t", 4)[3] + "\t", first.getLine().split("\t", 4)[3]);
        assertEquals(101, ((BEDLine) read.next()).getEnd());
        assertNull(read.next());
        assertFalse(read.hasNext());
    }
}
