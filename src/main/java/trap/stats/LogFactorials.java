package trap.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache of ln(n!) for n = 0..max, grown one entry at a time. Entries 0 and 1 are both ln 1 = 0.
 */
public class LogFactorials {
	private int max = 1;
    private List<Double> values = null;
    
    public LogFactorials() {
    	values = new ArrayList<Double>();
    	values.add(Math.log(1));
    	values.add(Math.log(1));
    }
    
	public LogFactorials(int initCapacity) {
    	values = new ArrayList<Double>();
    	values.add(Math.log(1));
    	values.add(Math.log(1));
    	setMinimumCapacity(initCapacity);
	}
	
	public void setMinimumCapacity(int max) {
		// make sure values is up to the depth of max
		if(this.max < max) {
			while(this.max < max) {
				this.max++;
				// ln n! = ln (n-1)! + ln n, so each new entry costs one log. For example, ln 4! =
				// ln 3! + ln 4.
				values.add(values.get(values.size() - 1) + Math.log(this.max));
			}
		}
	}
	
    public Double get(int factorial) {
    	// make sure values is up to the depth of max
    	setMinimumCapacity(factorial);
    	// A negative argument throws IndexOutOfBoundsException.
    	return values.get(factorial);
    }
    
    public long getInt(int factorial) {
    	return Math.round(Math.exp(get(factorial)));
    }
}
