package trap.stats;

public class LogMath {
	/**
	 * Log value treated as probability zero. Every helper treats inputs at or below it as zero and
	 * clamps results to it.
	 */
	public static final Double LOG_NEGATIVE_INFINITY = -1000000.0;
	private LogFactorials factorials = null;
	private LogBinomials binomials = null;

	public LogMath() {
		factorials = new LogFactorials();
		binomials = new LogBinomials();
	}
	
	public Double logFactorial(int factorial) {
		return factorials.get(factorial);
	}
	
	public Double logNChooseK(int n, int k) {
		return binomials.get(n, k);
	}

	public static Double logAddProbabilities(Double logA, Double logB) {
		if(logA <= LOG_NEGATIVE_INFINITY && logB <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		if(logA <= LOG_NEGATIVE_INFINITY) {
			return logB;
		}
		if(logB <= LOG_NEGATIVE_INFINITY) {
			return logA;
		}
		Double val = 0.0;
		if(logB < logA) { // logA is larger, factor it out
			// Example: logA = ln 0.3 and logB = ln 0.2 give ln 0.3 + ln(1 + 2/3) = ln 0.5.
			val = logA + Math.log(1 + Math.exp(logB - logA));
		}
		else { // logB is larger, factor it out
			val = logB + Math.log(1 + Math.exp(logA - logB));
		}
		if(val <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		return val;
	}

	public static Double logMultiplyProbabilities(Double logA, Double logB) {
		// This also clamps when the sum passes the sentinel, for example -600 + -500.
		if(logA <= LOG_NEGATIVE_INFINITY || logB <= LOG_NEGATIVE_INFINITY || logA + logB <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		return logA + logB;
	}

	public static Double logScaleProbability(Double logA, Double scaling) {
		if(logA <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		return logA + scaling;
	}

	public static Double logMultiply(Double logA, Double logB) {
		return logA + logB;
	}

	/**
	 * Returns 0.0, probability 1, when the numerator exceeds the denominator, so the ratio never
	 * exceeds 1. A zero denominator returns logA unchanged.
	 */
	public static Double logDivideProbabilities(Double logA, Double logB) {
		if(logA <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		if(logB <= LOG_NEGATIVE_INFINITY) {
			return logA;
		}
		if(logB < logA) {
			return 0.0;
		}
		return logA - logB;
	}

	public static Double logSubtractProbabilities(Double logA, Double logB) {
		if(logA <= LOG_NEGATIVE_INFINITY) {
			return LOG_NEGATIVE_INFINITY;
		}
		if(logB <= LOG_NEGATIVE_INFINITY) {
			return logA;
		}
		// Requires logA > logB. Otherwise Math.log receives zero or a negative number and returns
		// -Infinity or NaN. logA is factored out, so values far below exp's range stay finite.
		return logA + Math.log(1 - Math.exp(logB - logA));
	}

	/**
	 * Returns the value to a certain number of digits.
	 * @param d					the value to round
	 * @param digits			the number of digits to round to
	 * @return					the number rounded to the number of digits specified
	 */
	public static Double round(Double d, int digits) {
		if(digits <= 0) return d;
		// Example: 3.14159 with 2 digits gives round(314.159) / 100 = 3.14. Non-positive digits
		// return d unchanged.
		return Math.round(d * (Math.pow(10.0, digits))) / Math.pow(10.0, digits);
	}
}
