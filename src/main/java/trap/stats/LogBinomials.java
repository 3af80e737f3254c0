package trap.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache of ln(n choose k), one row per n with entries for k = 0..n. Rows are built on demand from
 * log factorials.
 */
public class LogBinomials {
	private int max = 1;
    private LogFactorials factorials = null;
    private List< List<Double> > values = null;
	
    public LogBinomials() {
    	factorials = new LogFactorials();
		// we only hold the values for (n,k) where k <= n
    	values = new ArrayList< List<Double> >();
		values.add(new ArrayList<Double>());
		values.get(0).add(Math.log(1));
		values.add(new ArrayList<Double>());
		values.get(1).add(Math.log(1));
		values.get(1).add(Math.log(1));
    }
    
	public LogBinomials(int initCapacity) {
    	factorials = new LogFactorials(initCapacity);
		// we only hold the values for (n,k) where k <= n
    	values = new ArrayList< List<Double> >();
		values.add(new ArrayList<Double>());
		values.get(0).add(Math.log(1));
		values.add(new ArrayList<Double>());
		values.get(1).add(Math.log(1));
		values.get(1).add(Math.log(1));
    	setMinimumCapacity(initCapacity);
    }
	
	public void setMinimumCapacity(int max) {
		// make sure values is up to the depth of max
		if(this.max < max) {
			while(this.max < max) {
				this.max++;
				List<Double> list = null;
				list = new ArrayList<Double>();
				for(int i=0;i<=this.max;i++) {
					// ln C(n,i) = ln n! - ln (n-i)! - ln i!. For example, n=4, i=2 gives ln 24 -
					// ln 2 - ln 2 = ln 6.
					list.add(factorials.get(this.max) - factorials.get(this.max-i) - factorials.get(i));
				}
				values.add(list);
			}
		}
	}
	
    public Double get(int n, int k) {
    	// make sure values is up to the depth of max
    	setMinimumCapacity(n);
    	// Rows 0 and 1 are seeded, so a small n never grows the cache. A k outside 0..n, or a
    	// negative n, throws IndexOutOfBoundsException.
    	return values.get(n).get(k);
    }
    
    public long getInt(int n, int k) {
    	// Rounding absorbs floating-point error from exp(log). For example, a result of 5.9999
    	// comes back as 6.
    	return Math.round(Math.exp(get(n, k)));
    }

}
