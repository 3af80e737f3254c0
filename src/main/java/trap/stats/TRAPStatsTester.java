/*
 * Runs a command-line tester for the stats package that prints values from the log-factorial,
 * log-binomial, log-arithmetic and likelihood classes so they can be checked by eye. The TEST
 * option picks which test runs, and doWork calls the chosen ones in a fixed order. Each test
 * builds its own objects, so no state is shared between tests. The likelihood test draws simulated
 * data from a Random with a fixed seed, so a run repeats the same numbers. An exception that
 * reaches doWork prints a stack trace and ends the JVM with status 1.
 */
package trap.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.sf.picard.cmdline.CommandLineProgram;
import net.sf.picard.cmdline.Option;
import net.sf.picard.cmdline.Usage;

import trap.util.TRAPUtil;
import trap.util.Tuple;

/**
 * 
 * Tests for the stats package.
 * 
 */
public class TRAPStatsTester extends CommandLineProgram {

    // The software version
    public final String PROGRAM_VERSION = "0.0.3";

    // The usage
    @Usage(programVersion = PROGRAM_VERSION)
    public final String USAGE = getStandardUsagePreamble() + "Torrent stats tester.";

    // The test to run
    @Option(optional = true, doc = "The test to peform. " +
                    "0 - All, " +
                    "1 - LogFactorial, " +
            "2 - LogBinomial, " +
            "3 - LogMath, " +
            "4 - LogLikelihood")
    public int TEST = 0;

    /**
     * Main
     */
    public static void main(String[] argv) {
        // Call instanceMain
        new TRAPStatsTester().instanceMain(argv);
    }

    /** {@inheritDoc} */
    @Override
    protected String[] customCommandLineValidation() {

        // No extra checks are made, so TEST is not range-checked: a value such as 5 matches no
        // branch in doWork, runs nothing and still returns 0.
        return super.customCommandLineValidation();
    }

    /** {@inheritDoc} */
    protected int doWork() {
        // One try covers all four tests, so an exception in an earlier test stops the later ones
        // from running.
        try {           
            // TEST 0 satisfies every condition and runs the tests in the order 1, 2, 3, 4; any
            // other value runs at most its own test.
            if(0 == TEST || 1 == TEST) {
                this.testLogFactorials();
            }
            if(0 == TEST || 2 == TEST) {
                this.testLogBinomials();
            }
            if(0 == TEST || 3 == TEST) {
                this.testLogMath();
            }
            if(0 == TEST || 4 == TEST) {
                this.testLogLikelihood();
            }
        } 
        catch(Exception e) {
            // A failure ends the JVM with status 1 here rather than returning a non-zero value
            // from doWork.
            e.printStackTrace();
            System.err.println("Please report bugs to maintainer@trap.example");
            System.exit(1);
        }
        // Zero is returned whenever the tests finish, including when no test matched TEST.
        return 0;
    }

    /**
     * Builds LogFactorials in three ways: the default constructor, the sizing constructor, and the
     * default constructor followed by setMinimumCapacity. It then prints get and getInt from all
     * three side by side, so the columns can be compared for each n.
     */
    private void testLogFactorials() {
        LogFactorials lf1 = null;
        LogFactorials lf2 = null;
        LogFactorials lf3 = null;
        int maxFactorial = 20;

        // Create the factorial classes
        lf1 = new LogFactorials();
        lf2 = new LogFactorials(maxFactorial);
        lf3 = new LogFactorials();
        lf3.setMinimumCapacity(maxFactorial);

        // The bound is inclusive, so 21 rows are printed, for 0! through 20!.
        for(int i=0;i<=maxFactorial;i++) {
            System.out.println(i + "!"
                    + " 1:" + lf1.get(i)
                    + " (" + lf1.getInt(i) + ")"
                    + " 2:" + lf2.get(i)
                    + " (" + lf2.getInt(i) + ")"
                    + " 3:" + lf3.get(i)
                    + " (" + lf3.getInt(i) + ")"
                    );
        }
    }

    /**
     * Uses the same three-way build as testLogFactorials, this time for LogBinomials, and prints
     * every pair with 0 <= j <= i <= 20, which is 1 + 2 + ... + 21 = 231 lines.
     */
    private void testLogBinomials() {
        LogBinomials lb1 = null;
        LogBinomials lb2 = null;
        LogBinomials lb3 = null;
        int maxBinomial = 20;

        // Create the binomial classes
        lb1 = new LogBinomials();
        lb2 = new LogBinomials(maxBinomial);
        lb3 = new LogBinomials();
        lb3.setMinimumCapacity(maxBinomial);

        for(int i=0;i<=maxBinomial;i++) {
            for(int j=0;j<=i;j++) {
                System.out.println(i + " choose " + j + " ="
                        + " 1:" + lb1.get(i, j)
                        + " (" + lb1.getInt(i, j) + ")"
                        + " 2:" + lb2.get(i, j)
                        + " (" + lb2.getInt(i, j) + ")"
                        + " 3:" + lb3.get(i, j)
                        + " (" + lb3.getInt(i, j) + ")"
                        );
            }
        }
    }

    private void testLogMath() throws Exception {
        LogMath m = null;
        int maxFactorial = 20;
        int maxBinomial = 20;

        // Create a new instance of LogMath
        m = new LogMath();

        // Factorials
        for(int i=0;i<=maxFactorial;i++) {
            // Math.exp turns the log value back into a plain number, and Math.round gives the
            // nearest integer, so the bracket shows the count next to the log value.
            System.out.println(i + "! = " + m.logFactorial(i) + " (" + Math.round(Math.exp(m.logFactorial(i))) + ")");
        }
        // Binomial
        for(int i=0;i<=maxBinomial;i++) {
            for(int j=0;j<=i;j++) {
                System.out.println(i + " choose " + j + " ="
                        + " " + m. logNChooseK(i, j) + " (" + Math.round(Math.exp(m.logNChooseK(i, j))) + ")");
            }
        }
        
        // Test log-arithmetic operations 
        System.out.println("0.01 + 0.001 = "
                + LogMath.logAddProbabilities(Math.log(0.01), Math.log(0.001))
                + " (" + Math.exp(LogMath.logAddProbabilities(Math.log(0.01), Math.log(0.001))) + ")");
        // As with the sum above, each line passes Math.log of plain values and takes Math.exp of
        // the result, so the bracket can be read against the label: 0.009 here, then 0.02 and
        // 0.005 below.
        System.out.println("0.01 - 0.001 = "
                + LogMath.logSubtractProbabilities(Math.log(0.01), Math.log(0.001))
                + " (" + Math.exp(LogMath.logSubtractProbabilities(Math.log(0.01), Math.log(0.001))) + ")");
        System.out.println("0.01 * 2.0 = "
                + LogMath.logMultiplyProbabilities(Math.log(0.01), Math.log(2.0))
                + " (" + Math.exp(LogMath.logMultiplyProbabilities(Math.log(0.01), Math.log(2.0))) + ")");
        System.out.println("0.01 / 2.0 = "
                + LogMath.logDivideProbabilities(Math.log(0.01), Math.log(2.0))
                + " (" + Math.exp(LogMath.logDivideProbabilities(Math.log(0.01), Math.log(2.0))) + ")");
    }

    /**
     * Forms every pair (j, i) with 0 <= j <= i <= 5 and simulates a table and observed signals for
     * each pair. For each pair it builds a LogLikelihood for base 'A' and prints the homozygous
     * and heterozygous fits, along with the call given by the larger posterior.
     */
    private void testLogLikelihood() {
        LogMath math = null;
        Random random = null;
        // The table loops use <=, so each table length receives 10001 draws.
        int numPhredTableFlowSignals = 10000;
        // Also inclusive, so 11 observed signals are added per length, which gives 22 per pair.
        int numFlowSignals = 10;
        // With one phase, every flowOrderPhase is 0.
        int numFlowOrderPhases = 1;
        List<Tuple<Integer>> lengths = null;
        LogPhredHPTable phredHPTable = null;
        List<Integer> flowSignals = null;
        List<Boolean> strands = null;
        List<Integer> flowOrderPhases = null;

        try {
            // Create new instancess
            math = new LogMath();
            // The fixed seed makes each run draw the same sequence of simulated values.
            random = new Random(13);

            // Get lengths to test
            lengths = new ArrayList<Tuple<Integer>>();
            // For i = 2, this adds (0,2), (1,2) and (2,2); 21 tuples are added in all.
            for(int i=0;i<=5;i++) {
                for(int j=0;j<=i;j++) {
                    lengths.add(new Tuple<Integer>(j, i));
                }
            }

            // For all pairs of lengths
            for(int i=0;i<lengths.size();i++) { 
                List<Integer> l = null;

                // Clear old stuff
                flowSignals = new ArrayList<Integer>();
                strands = new ArrayList<Boolean>();
                flowOrderPhases = new ArrayList<Integer>();

                // Create temporary structures
                char base = 'A';
                l = new ArrayList<Integer>();
                l.add(lengths.get(i).one);
                l.add(lengths.get(i).two);

                // Get the model for each length
                for(int j=0;j<l.size();j++) {
                    // A new table replaces phredHPTable for each length, so only the table built
                    // for l.get(1) is precomputed and used. The observed signals from both lengths
                    // build up in the same three lists.
                    int length = l.get(j);
                    // Create the probability table
                    phredHPTable = new LogPhredHPTable();
                    // Create a normal distribution around each length up to the given length plus two, round to the nearest integer, and add this to the table
                    for(int curLength=0;curLength<=length+2;curLength++) {
                        // For example, length 3 fills table lengths 0 to 5 with 6 × 10001 draws.
                        for(int k=0;k<=numPhredTableFlowSignals;k++) {
                            double r = random.nextGaussian();
                            // Dividing by 4 gives a spread of 0.25 around curLength before the
                            // value is rounded to a whole base count.
                            r /= 4.0;
                            r += curLength;
                            int flowSignal = TRAPUtil.getFlowSignalFromBaseCall((int)Math.round(r));
                            phredHPTable.add(base, curLength, flowSignal);
                        }
                    }

                    // Create a normal distribution around the given length
                    for(int k=0;k<=numFlowSignals;k++) {
                        // simulate the observed signal
                        double r = random.nextGaussian();
                        // Observed signals are scaled by 100 directly. For example, a draw of 0.1
                        // gives 2.025 for length 2, then 202.5, which Math.round takes to 203.
                        r /= 4.0;
                        r += length;
                        int flowSignal = (int)Math.round(100.0 * r);
                        // simulate the observed strand
                        boolean strand = random.nextBoolean();
                        // simulate the flow order
                        int flowOrderPhase;
                        // With one phase, nextInt is never called. Raising numFlowOrderPhases
                        // above 1 uses up extra draws and so changes every later random value.
                        if(1 < numFlowOrderPhases) {
                            flowOrderPhase = random.nextInt(numFlowOrderPhases);
                        }
                        else {
                            flowOrderPhase = 0; 
                        }
                        // add  the values
                        flowSignals.add(flowSignal);
                        // The three lists grow together, so index k refers to the same simulated
                        // read in each of them.
                        strands.add(strand);
                        flowOrderPhases.add(flowOrderPhase);
                    }
                }
                // Compute the log probabilities
                phredHPTable.precomputeLogProbabilities();
                System.out.println("========================================");
                System.out.println("Testing models with lengths={" + l.get(0) + "," + l.get(1) + "}");

                // compute likelihoods
                try {
                    LogLikelihood ll = null;
                    // This passes the first length of the pair, which is the smaller one since j
                    // <= i, along with two log-space values of 0.5 and the shared LogMath.
                    ll = new LogLikelihood(base, l.get(0), phredHPTable, flowSignals, strands, flowOrderPhases, 
                            numFlowOrderPhases, 
                            Math.log(0.5), 
                            Math.log(0.5), 
                            math);
                    System.out.println("Homozygous likelihood=" + ll.likelihoodHom
                            + " length=" + ll.lengthHom);
                    System.out.println("Heterozygous likelihood=" + ll.likelihoodHet 
                            + " lengths={" + ll.lengthsHet.one + "," + ll.lengthsHet.two + "}");
                    // Because the comparison is strict, equal posteriors are reported as
                    // heterozygous.
                    if(ll.posteriorHet < ll.posteriorHom) {
                        System.out.println("Would call this homozygous with mean=" 
                                + ll.lengthHom + " likelihood=" 
                                + ll.likelihoodHom + " posterior=" 
                                + ll.posteriorHom
                                + " (" + LogMath.round(ll.posteriorHom, 3) + ")");
                    }
                    else {
                        System.out.println("Would call this heterozygous with means={" 
                                + ll.lengthsHet.one + "," + ll.lengthsHet.two + "}" 
                                + " likelihood=" + ll.likelihoodHet
                                + " posterior=" + ll.posteriorHet
                                + " (" + LogMath.round(ll.posteriorHet, 3) + ")");
                    }
                }
                catch(Exception e) {
                    // A failure for one pair is reported, and the loop moves on to the next pair.
                    e.printStackTrace();
                    System.out.println("Could not compute the likelihood");
                }
            }
            System.out.println("========================================");
        } 
        catch(Exception e) {
            // Failures outside the likelihood step, such as those while building tables, stop the
            // whole program with status 1.
            e.printStackTrace();
            System.err.println("Please report bugs to maintainer@trap.example");
            System.exit(1);
        }
    }
}
