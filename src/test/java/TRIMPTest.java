/*
 * Runs the amplicon trimmer end to end on small SAM, FASTA and BED inputs, checking the written
 * alignments by reading them back and the statistics by searching what main prints. It then tests
 * the static helpers for cigar trimming, overlap size and amplicon lookup, and the region and
 * position comparators. File-based tests write into a per-test temporary folder, so their outputs
 * never meet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.TextCigarCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import trap.util.AlignRecord;

import variant.utils.io.BED.BEDLine;

public class TRIMPTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String data(String name) {
        return new File("src/test/resources/trimp", name).getPath();
    }

    /**
     * Swaps System.out for an in-memory stream while main runs and returns everything it printed;
     * the finally block puts the real stream back even when main throws, which the failure test
     * relies on.
     */
    private static String runMain(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            TRIMP.main(args);
        } finally {
            System.setOut(stdout);
        }
        return captured.toString();
    }

    @Test
    public void trimsEveryAlignmentToItsAmpliconAndReportsStatistics() throws Exception {
        File output = new File(folder.getRoot(), "out.sam");
        String stats = runMain(data("reads.sam"), output.getPath(), data("ref.fasta"), data("amplicons.bed"));

        List<String> records = new ArrayList<String>();
        // Records are read back in file order, so the expected list below also checks that the
        // output is sorted by coordinate.
        SAMFileReader reader = new SAMFileReader(output);
        for (SAMRecord record : reader) {
            records.add(record.getReadName() + " " + record.getReferenceName() + ":" + record.getAlignmentStart()
                    + " " + record.getCigarString());
        }
        reader.close();
        assertEquals(Arrays.asList(
                "r1 chr1:101 11S39M", // left trimmed to the base after the BED start, and read first
                "r2 chr1:160 40M20S", // right trimmed
                "r3 chr1:230 30M", // no amplicon
                "r4 chr1:290 40M", // amplicon shorter than MIN_REGION_LENGTH
                "r5 chr2:51 6S4M2D20M"), records);

        // Left trims are r1 with 11S and r5 with 6S, and the one right trim is r2 with 20S, so 11
        // + 6 + 20 = 37 bases trimmed; 212 - 37 = 175, and 175 / 212 = 0.825 is printed as 0.83.
        assertTrue(stats.contains("Total reads\t5\n"));
        assertTrue(stats.contains("Total reference bases covered\t212\n"));
        assertTrue(stats.contains("Total reference bases covered after trim\t175\t(0.83)\n"));
        assertTrue(stats.contains("Total reads left trimmed\t2\n"));
        assertTrue(stats.contains("Total reads right trimmed\t1\n"));
        assertTrue(stats.contains("Total bases trimmed\t37\n"));
        // The mean left trim is (11 + 6) / 2 = 8.5, and the distribution, counted from index 0,
        // holds one trim at index 6 and one at index 11.
        assertTrue(stats.contains("Mean left trim\t 8.50\n"));
        assertTrue(stats.contains("Left trim length distribution\t0,0,0,0,0,0,1,0,0,0,0,1,0"));
    }

    @Test
    public void writesTheBufferOnceItFallsBehindAndKeepsTheOutputSorted() throws Exception {
        // The FASTA holds only four bases, but its .dict file and the SAM header both declare chr1
        // with length 5000, so the dictionaries agree and reads can sit thousands of bases in.
        File reference = folder.newFile("long.fasta");
        Files.write(reference.toPath(), ">chr1\nACGT\n".getBytes());
        Files.write(folder.newFile("long.dict").toPath(), "@HD\tVN:1.0\n@SQ\tSN:chr1\tLN:5000\n".getBytes());
        File bed = folder.newFile("long.bed");
        // BED starts are 0-based, so as with r1 above these amplicons begin at bases 2215 and
        // 2250.
        Files.write(bed.toPath(), "chr1\t2214\t2245\nchr1\t2249\t2400\n".getBytes());
        File input = folder.newFile("long.sam");
        StringBuilder sam = new StringBuilder("@HD\tVN:1.0\tSO:coordinate\n@SQ\tSN:chr1\tLN:5000\n");
        for (String read : new String[] {"a\t100\t50", "b\t2200\t100", "c\t2210\t50"}) {
            String[] fields = read.split("\t");
            int length = Integer.parseInt(fields[2]);
            sam.append(fields[0] + "\t0\tchr1\t" + fields[1] + "\t60\t" + length + "M\t*\t0\t0\t" + "A".repeat(length)
                    + "\t" + "I".repeat(length) + "\n");
        }
        Files.write(input.toPath(), sam.toString().getBytes());
        File output = new File(folder.getRoot(), "long.out.sam");

        final List<Integer> written = new ArrayList<Integer>();
        // Records the size of each buffer handed to writeBuffer, then lets it write as usual.
        new TRIMP(input, output, reference, bed) {
            @Override
            public void writeBuffer(TreeSet<AlignRecord> recordBuffer) {
                written.add(recordBuffer.size());
                super.writeBuffer(recordBuffer);
            }
        }.run();
        // a and b are written once b starts more than 2000 bases after a; b's trim moved it past c
        assertEquals(Arrays.asList(0, 2, 1), written);
        List<String> records = new ArrayList<String>();
        SAMFileReader reader = new SAMFileReader(output);
        for (SAMRecord record : reader) {
            records.add(record.getReadName() + ":" + record.getAlignmentStart());
        }
        reader.close();
        // b spans 2200-2299 and shares 31 bases with the first amplicon (2215-2245) but 50 with
        // the second (2250-2299), so it starts at 2250; c spans 2210-2259 and shares 31 with the
        // first but 10 with the second, so it starts at 2215 and is written before b.
        assertEquals(Arrays.asList("a:100", "c:2215", "b:2250"), records);
    }

    @Test
    public void writesNothingWhenTheInputCannotBeOpenedOrDoesNotMatchTheReference() throws Exception {
        File output = new File(folder.getRoot(), "out.sam");
        try {
            runMain(new File(folder.getRoot(), "missing.sam").getPath(), output.getPath(), data("ref.fasta"),
                    data("amplicons.bed"));
            fail();
        } catch (Exception e) {
        }
        assertFalse(output.exists());

        try {
            // With a different reference FASTA the run must also throw and again leave no output
            // file.
            runMain(data("reads.sam"), output.getPath(), data("other.fasta"), data("amplicons.bed"), "25", "25");
            fail();
        } catch (Exception e) {
        }
        assertFalse(output.exists());
    }

    /**
     * Decodes a text cigar, trims the given number of reference bases from its left and returns
     * the result as text.
     */
    private static String leftTrim(String cigar, int length) {
        return TRIMP.leftTrimCigar(TextCigarCodec.getSingleton().decode(cigar), length).toString();
    }

    @Test
    public void trimsCigars() {
        assertEquals("10S40M", leftTrim("50M", 10));
        assertEquals("50M", leftTrim("50M", 0));
        // A deletion inside the trim is dropped, a partly trimmed one keeps its remainder
        assertEquals("10S3D20M", leftTrim("10M5D20M", 12));
        // With 12, the 10M uses 10 and 2 of the 5D are dropped, leaving 10S3D; with 15 the whole
        // 10M5D is used up, leaving 10S20M.
        assertEquals("10S20M", leftTrim("10M5D20M", 15));
        // Clips are kept and insertions become soft clips without using up the trim
        assertEquals("5H17S18M", leftTrim("5H3S10M2I20M", 12));
        // A skipped region uses up the trim as a deletion does
        assertEquals("12S13M", leftTrim("10M100N15M", 112));
        // For 5H3S10M2I20M and 12, the 3S, the 10M, the 2I and 2 bases of the 20M make 17S, while
        // only the 10 + 2 matched bases count toward the trim; for 10M100N15M, 10 + 100 + 2 = 112.
        // Trimming 10 from the right of 30M5S clips 10 matched bases, merged with the 5S into 15S.
        assertEquals("20M15S",
                TRIMP.rightTrimCigar(TextCigarCodec.getSingleton().decode("30M5S"), 10).toString());
        // Adjacent soft clips merge at each end: 5S10S becomes 15S and 1S2S becomes 3S.
        assertEquals("15S20M3S",
                TRIMP.mergeSoftClips(TextCigarCodec.getSingleton().decode("5S10S20M1S2S")).toString());
    }

    @Test
    public void measuresOverlaps() {
        // Overlaps count both ends: 150-200 is 51 bases, 100-110 is 11, and the contained 120-140
        // is 21; another chromosome gives 0.
        GenomicRegion alignment = new GenomicRegion("chr1", 100, 200);
        assertEquals(51, TRIMP.getOverlapSize(alignment, new GenomicRegion("chr1", 150, 300)));
        assertEquals(11, TRIMP.getOverlapSize(alignment, new GenomicRegion("chr1", 50, 110)));
        assertEquals(21, TRIMP.getOverlapSize(alignment, new GenomicRegion("chr1", 120, 140)));
        assertEquals(0, TRIMP.getOverlapSize(alignment, new GenomicRegion("chr2", 100, 200)));
        assertTrue(TRIMP.getOverlapSize(alignment, new GenomicRegion("chr1", 201, 300)) <= 0);
    }

    @Test
    public void findsOverlappingAmplicons() {
        TreeMap<GenomicRegion, BEDLine> bedmap = new TreeMap<GenomicRegion, BEDLine>(new GenomicRegionCompare());
        for (GenomicRegion region : new GenomicRegion[] {new GenomicRegion("chr1", 100, 199),
                new GenomicRegion("chr1", 150, 250), new GenomicRegion("chr1", 300, 319),
                new GenomicRegion("chr2", 50, 149)}) {
            bedmap.put(region, null);
        }

        // 90-160 shares 61 bases with 100-199 and 11 with 150-250, and misses 300-319 and chr2, so
        // two hits come back in key order and the first wins with 61.
        GenomicRegion alignment = new GenomicRegion("chr1", 90, 160);
        ArrayList<GenomicRegion> hits = TRIMP.getOverlappingAmplicons(alignment, bedmap);
        assertEquals(2, hits.size());
        assertEquals(100, hits.get(0).getStart());
        assertEquals(150, hits.get(1).getStart());
        assertEquals(100, TRIMP.getMostOverlappingAmplicon(alignment, hits).getStart());
        assertEquals(61, TRIMP.getMostOverlappingAmpliconLength(alignment, hits));

        // Of the amplicons sorting before the alignment only the nearest is tested
        hits = TRIMP.getOverlappingAmplicons(new GenomicRegion("chr1", 240, 260), bedmap);
        assertEquals(1, hits.size());
        assertEquals(150, hits.get(0).getStart());

        // No chr2 amplicon reaches 10-20, and an empty hit list gives a null best amplicon
        // whatever alignment is passed.
        hits = TRIMP.getOverlappingAmplicons(new GenomicRegion("chr2", 10, 20), bedmap);
        assertTrue(hits.isEmpty());
        assertEquals(null, TRIMP.getMostOverlappingAmplicon(alignment, hits));
    }

    @Test
    public void comparesGenomicRegionsAndPositions() {
        // The expected order sorts chromosome names as strings, so chr10 comes before chr2, then
        // by start and then by end.
        List<GenomicRegion> regions = new ArrayList<GenomicRegion>(Arrays.asList(new GenomicRegion("chr2", 1, 5),
                new GenomicRegion("chr2", 1, 3), new GenomicRegion("chr2", 0, 9), new GenomicRegion("chr10", 5, 10)));
        regions.sort(new GenomicRegionCompare());
        StringBuilder order = new StringBuilder();
        for (GenomicRegion region : regions) {
            order.append(region.getChr() + ":" + region.getStart() + "-" + region.getEnd() + " ");
        }
        assertEquals("chr10:5-10 chr2:0-9 chr2:1-3 chr2:1-5 ", order.toString());

        // Positions order the same way: chr2 sorts after chr10, and an equal name and position
        // compare as 0.
        GenomicPositionCompare positions = new GenomicPositionCompare();
        assertTrue(positions.compare(new GenomicPosition("chr1", 5), new GenomicPosition("chr1", 7)) < 0);
        assertTrue(positions.compare(new GenomicPosition("chr2", 5), new GenomicPosition("chr10", 7)) > 0);
        assertEquals(0, positions.compare(new GenomicPosition("chr1", 5), new GenomicPosition("chr1", 5)));
    }
}
