/*
 * Checks the log-space arithmetic of the stats package against values computed directly with
 * Math.log and Math.exp. It covers cached log factorials and log binomial coefficients, and
 * adding, subtracting, multiplying, dividing and scaling probabilities held as natural logs. It
 * also checks clamping at LogMath.LOG_NEGATIVE_INFINITY and the binomial output of the
 * TRAPStatsTester command-line driver.
 */
package trap.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogMathTest {
    /**
     * Absolute tolerance for comparing log values as doubles.
     */
    private static final double DELTA = 1e-9;

    @Test
    public void computesLogFactorialsAndBinomials() {
        LogFactorials grown = new LogFactorials();
        assertEquals(Math.log(120), grown.get(5), DELTA);
        assertEquals(3628800, grown.getInt(10));
        // The no-argument table grows on demand, and here it must match one built up front to size
        // 20.
        assertEquals(new LogFactorials(20).get(20), grown.get(20), DELTA);

        LogBinomials binomials = new LogBinomials();
        assertEquals(6, binomials.getInt(4, 2));
        // C(20,10) is 184756, and this check uses a looser tolerance than DELTA.
        assertEquals(Math.log(184756), binomials.get(20, 10), 1e-6);
        // C(10,0) is 1, so its log is 0.
        assertEquals(0.0, new LogBinomials(10).get(10, 0), DELTA);

        LogMath math = new LogMath();
        assertEquals(Math.log(24), math.logFactorial(4), DELTA);
        assertEquals(Math.log(10), math.logNChooseK(5, 2), DELTA);
    }

    @Test
    public void addsSubtractsMultipliesAndDividesInLogSpace() {
        double a = Math.log(0.01);
        double b = Math.log(0.001);
        // 0.01 + 0.001 = 0.011, checked in both argument orders.
        assertEquals(0.011, Math.exp(LogMath.logAddProbabilities(a, b)), DELTA);
        assertEquals(0.011, Math.exp(LogMath.logAddProbabilities(b, a)), DELTA);
        // Far apart or far below exp's range, the result stays finite
        assertEquals(-5.0, LogMath.logAddProbabilities(-800.0, -5.0), DELTA);
        assertEquals(-5.0, LogMath.logAddProbabilities(-5.0, -800.0), DELTA);
        // exp(-800) underflows to 0 as a double, so the expected value keeps the larger term
        // outside: log(e^-800 - e^-801) = -800 + log(1 - e^-1).
        assertEquals(-800 + Math.log(1 - Math.exp(-1)), LogMath.logSubtractProbabilities(-800.0, -801.0), DELTA);
        assertEquals(0.009, Math.exp(LogMath.logSubtractProbabilities(a, b)), DELTA);
        assertEquals(0.02, Math.exp(LogMath.logMultiplyProbabilities(a, Math.log(2.0))), DELTA);
        assertEquals(0.005, Math.exp(LogMath.logDivideProbabilities(a, Math.log(2.0))), DELTA);
        // A ratio never exceeds 1
        assertEquals(0.0, LogMath.logDivideProbabilities(a, b), DELTA);
        // The scale value is added to the log as it stands.
        assertEquals(a + 3.0, LogMath.logScaleProbability(a, 3.0), DELTA);
        assertEquals(3.14, LogMath.round(3.14159, 2), DELTA);
        // With 0 places the value comes back unrounded.
        assertEquals(3.14159, LogMath.round(3.14159, 0), DELTA);
    }

    @Test
    public void clampsAtNegativeInfinity() {
        // Boxed as a Double so that assertEquals compares the clamped results exactly, with no
        // tolerance.
        Double inf = LogMath.LOG_NEGATIVE_INFINITY;
        double a = Math.log(0.01);
        assertEquals(inf, LogMath.logAddProbabilities(inf, inf));
        assertEquals(a, LogMath.logAddProbabilities(inf, a), DELTA);
        // A value below the floor still counts as zero probability.
        assertEquals(a, LogMath.logAddProbabilities(a, inf - 5), DELTA);
        assertEquals(inf, LogMath.logMultiplyProbabilities(a, inf));
        // The sum, -1,100,000, lies below the floor and is clamped to it.
        assertEquals(inf, LogMath.logMultiplyProbabilities(-600000.0, -500000.0));
        assertEquals(inf, LogMath.logScaleProbability(inf, 10.0));
        assertEquals(inf, LogMath.logDivideProbabilities(inf, a));
        assertEquals(a, LogMath.logDivideProbabilities(a, inf), DELTA);
        assertEquals(inf, LogMath.logSubtractProbabilities(inf, a));
        assertEquals(a, LogMath.logSubtractProbabilities(a, inf), DELTA);
    }

    @Test
    public void statsTesterPrintsBinomials() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures standard output, and the finally block restores it even if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            TRAPStatsTester.main(new String[] {"TEST=2"});
        } finally {
            System.setOut(stdout);
        }
        String output = captured.toString();
        // (?s) lets .* span newlines; the line must give log(6) = 1.791759469228…, then the
        // integer 6 in parentheses.
        assertTrue(output.matches("(?s).*\n4 choose 2 = 1:1\\.791759469228\\d* \\(6\\) 2:.*"));
        assertTrue(output.contains("\n20 choose 10 ="));
        // Only the binomial test ran
        assertTrue(!output.contains("! 1:"));
    }
}
