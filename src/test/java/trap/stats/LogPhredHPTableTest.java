/*
 * Tests LogPhredHPTable, which counts flow signals by base and homopolymer length. The tests cover
 * counting through add, a print/read round trip, merging tables that share a flow range, and
 * turning counts into log probabilities. A simulated table is then fed to LogLikelihood to call
 * homozygous and heterozygous lengths. The print and read helpers let each table be written as
 * literal comma-separated text, one row per base and length: base, length, flow start, flow end,
 * then counts for signals 0, 1, 2 and up.
 */
package trap.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import trap.util.TRAPUtil;

public class LogPhredHPTableTest {
    private static final double DELTA = 1e-9;

    private static String print(LogPhredHPTable table) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        table.print(new PrintStream(bytes, true));
        return bytes.toString();
    }

    private static LogPhredHPTable read(String text) throws Exception {
        return new LogPhredHPTable(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void countsFlowSignals() throws Exception {
        LogPhredHPTable table = new LogPhredHPTable();
        assertTrue(table.isEmpty());
        // The flow start and end stay -1 in print because add never sets them.
        table.add('A', 1, 100);
        table.add('A', 1, 100);
        table.add('A', 2, 100);
        // Lowercase is counted as uppercase: this adds to A at length 2, as
        // getLengthOfMaxCount('A', 200) and the printed row show.
        table.add('a', 2, 200);
        table.add('N', 1, 100); // ignored
        assertEquals(2, table.getCount('A', 1, 100));
        assertEquals(0, table.getCount('A', 1, 200));
        assertEquals(0, table.getCount('C', 1, 100));
        // At signal 100, length 1 has 2 counts and length 2 has 1, so length 1 wins.
        assertEquals(1, table.getLengthOfMaxCount('A', 100));
        assertEquals(2, table.getLengthOfMaxCount('A', 200));
        // A base with no counts gives -1.
        assertEquals(-1, table.getLengthOfMaxCount('C', 100));
        assertEquals(200, table.getMaxFlowSignal());
        // Each row ends at its own highest signal: A,1 has 100 zeros and then 2 at signal 100,
        // while A,2 has 1 at signal 100 and 1 at signal 200.
        assertEquals("A,1,-1,-1," + zeros(100) + "2\nA,2,-1,-1," + zeros(100) + "1," + zeros(99) + "1\n",
                print(table));
    }

    private static String zeros(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append("0,");
        }
        return sb.toString();
    }

    @Test
    public void precomputesLogProbabilities() throws Exception {
        // The worked example: expected 0, counts {0:5, 1:3, 2:0} give log(5/11), log(1/11), log(0)
        LogPhredHPTable table = read("A,0,10,20,5,3,0\n");
        table.precomputeLogProbabilities();
        assertEquals(Math.log(5.0 / 11), table.getLogProbability(0, 'A', 0), DELTA);
        assertEquals(Math.log(1.0 / 11), table.getLogProbability(1, 'A', 0), DELTA);
        assertEquals(LogMath.LOG_NEGATIVE_INFINITY, table.getLogProbability(2, 'A', 0));
        // A signal without a probability gets the uniform prior, a length without a cell 1.0
        assertEquals(-Math.log(11), table.getLogProbability(3, 'A', 0), DELTA);
        assertEquals(1.0, table.getLogProbability(0, 'A', 1), DELTA);
        assertEquals(1.0, table.getLogProbability(0, 'C', 0), DELTA);
    }

    @Test
    public void printsATableThatReadsBackTheSame() throws Exception {
        LogPhredHPTable table = new LogPhredHPTable();
        table.add('C', 2, 3);
        table.add('C', 2, 1);
        table.add('G', 0, 0);
        table.add('T', 1, 2);
        String text = print(table);
        // Row C,2 holds 0,1,0,1 for signals 0 to 3 because signals 1 and 3 were added once each;
        // rows G and T stop at their only signal.
        assertEquals("C,2,-1,-1,0,1,0,1\nG,0,-1,-1,1\nT,1,-1,-1,0,0,1\n", text);
        // Printing the table that was read back must give the same text.
        assertEquals(text, print(read(text)));
    }

    @Test
    public void mergesTables() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(
                "A,1,0,5,1,2\nC,1,0,5,4\nA,1,6,9,7\nA,1,0,5,3\n"));
        LogPhredHPTable first = new LogPhredHPTable(reader);
        // A line of other flows ends the table and starts the next one
        LogPhredHPTable second = new LogPhredHPTable(reader);
        LogPhredHPTable third = new LogPhredHPTable(reader);
        assertEquals(6, second.flowStart);
        // At the end of the input, the reader yields an empty table.
        assertTrue(new LogPhredHPTable(reader).isEmpty());

        LogPhredHPTable merged = new LogPhredHPTable(Arrays.asList(first, third));
        // The A,1 counts add up: signal 0 gives 1 + 3 = 4, and signal 1 keeps its 2; C comes only
        // from the first table.
        assertEquals("A,1,0,5,4,2\nC,1,0,5,4\n", print(merged));
        // Merging leaves the source tables unchanged.
        assertEquals(1, first.getCount('A', 1, 0));
        try {
            // The second table covers flows 6–9 and the merged one 0–5, so adding it must throw.
            merged.add(second);
            fail();
        } catch (Exception e) {
            assertEquals("The flow start and end were different", e.getMessage());
        }
        try {
            new LogPhredHPTable(new ArrayList<LogPhredHPTable>());
            fail();
        } catch (Exception e) {
            assertEquals("No tables to create", e.getMessage());
        }
    }

    /** Adds 2000 signals around each length from 0 to maxLength, scaled by 100 and rounded to whole bases. */
    private static LogPhredHPTable simulatedTable(Random random, int maxLength) throws Exception {
        LogPhredHPTable table = new LogPhredHPTable();
        for (int length = 0; length <= maxLength; length++) {
            for (int k = 0; k < 2000; k++) {
                // Noise with standard deviation 0.25 bases is rounded to whole bases before
                // conversion, so most signals fall on the true length and a few fall on a
                // neighbour.
                table.add('A', length, TRAPUtil.getFlowSignalFromBaseCall(
                        (int) Math.round(length + random.nextGaussian() / 4.0)));
            }
        }
        // This runs once all counts are in, before LogLikelihood reads any probability.
        table.precomputeLogProbabilities();
        return table;
    }

    /**
     * Builds 12 reads per requested length, with signals of 100 × (length + noise) not rounded to
     * whole bases, random strands and phase 0; lengths[0] goes to LogLikelihood as its length
     * argument.
     */
    private static LogLikelihood call(Random random, LogPhredHPTable table, int... lengths) throws Exception {
        List<Integer> signals = new ArrayList<Integer>();
        List<Boolean> strands = new ArrayList<Boolean>();
        List<Integer> phases = new ArrayList<Integer>();
        for (int length : lengths) {
            for (int k = 0; k < 12; k++) {
                signals.add((int) Math.round(100.0 * (length + random.nextGaussian() / 4.0)));
                strands.add(random.nextBoolean());
                phases.add(0);
            }
        }
        return new LogLikelihood('A', lengths[0], table, signals, strands, phases, 1, Math.log(0.5),
                Math.log(0.5), new LogMath());
    }

    @Test
    public void callsHomozygousAndHeterozygousHomopolymers() throws Exception {
        // The fixed seed makes every Gaussian draw, and so every call, repeatable.
        Random random = new Random(13);
        LogPhredHPTable table = simulatedTable(random, 6);

        LogLikelihood hom = call(random, table, 3);
        assertEquals(3, hom.lengthHom);
        assertTrue(hom.posteriorHet < hom.posteriorHom);

        // There are 12 reads near length 1 and 12 near length 4, so the heterozygous pair should
        // be found and should be at least as likely.
        LogLikelihood het = call(random, table, 1, 4);
        assertEquals(1, (int) het.lengthsHet.one);
        assertEquals(4, (int) het.lengthsHet.two);
        assertTrue(het.posteriorHom <= het.posteriorHet);

        // A single read leaves the second k-means cluster empty, which gives no length of its own
        LogLikelihood single = new LogLikelihood('A', 2, table, Arrays.asList(500), Arrays.asList(false),
                Arrays.asList(0), 1, Math.log(0.5), Math.log(0.5), new LogMath());
        // The lone signal 500 is five bases, so the homozygous call follows the read and not the
        // passed length 2.
        assertEquals(5, single.lengthHom);
        assertEquals(1, (int) single.lengthsHet.one);
        assertEquals(2, (int) single.lengthsHet.two);
    }
}
