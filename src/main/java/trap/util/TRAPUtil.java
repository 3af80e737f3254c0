package trap.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Conversions shared by the SFF readers and the stats package: base numbers, phred quality chars
 * and flow signals.
 */
public class TRAPUtil {
    /** The base of each base number. */
    public final static char[] DNA = {'A', 'C', 'G', 'T', 'N'};

    /** The base number of each char: A/a 0, C/c 1, G/g 2, T/t 3, anything else 4. */
    public final static int[] NT2INT = new int[Character.MAX_VALUE + 1];

    static {
        Arrays.fill(NT2INT, 4);
        for (int i = 0; i < 4; i++) {
            NT2INT[DNA[i]] = i;
            NT2INT[Character.toLowerCase(DNA[i])] = i;
        }
    }

    /**
     * Returns the printable char of the given phred quality. CHAR2QUAL is its inverse.
     */
    public static char QUAL2CHAR(char qual) {
        return (char) (qual + 33);
    }

    /**
     * Returns the phred quality of the given printable char. QUAL2CHAR is its inverse.
     */
    public static char CHAR2QUAL(char c) {
        return (char) (c - 33);
    }

    /**
     * Flow signals are scaled by 100, so n bases give a signal of n * 100.
     */
    public static int getFlowSignalFromBaseCall(int numBases) {
        return numBases * 100;
    }

    /**
     * Returns the median of the given values, the mean of the two middle values for an even count.
     */
    public static double median(List<Integer> values) {
        List<Integer> sorted = new ArrayList<Integer>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle);
        }
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
    }
}
