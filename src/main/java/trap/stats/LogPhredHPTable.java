package trap.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import trap.util.TRAPUtil;

/**
 * A table to store frequencies of flow signal with respect to the homo-polymer lengths.  
 * Also has the ability to pre-compute log probabilities based on the frequencies.
 *
 */
public class LogPhredHPTable {
	/**
	 * Table cell that holds frequencies of flow signal given the base and homopolymer length.
	 *
	 */
	private class LogPhredHPCell {
		public char base;  // The base
		public int length; // The homo-polymer length.
		private int maxFlowSignal; // The largest flow signal added
		private int expectedFlowSignal; // The expected flow signal (ie. length * 100)
		public Map<Integer, Integer> flowSignals = null;
		public Map<Integer, Double> flowSignalProbabilities = null;
		public Double uniformPrior = -1.0;
		/**
		 * Constructor
		 * @param base The base
		 * @param length The homo-polymer length
		 */
		public LogPhredHPCell(char base, int length) {
			this.base = base;
			this.length = length;
			// Example: length 3 expects signal 300.
			this.expectedFlowSignal = this.length * 100;
			// Starts at 0, so the maximum is never negative even when only negative signals are
			// added.
			this.maxFlowSignal = 0;
			this.flowSignals = new HashMap<Integer, Integer>();
		}
		/**
		 * Constructor.  
		 * @param base The base
		 * @param length The homo-polymer length
		 * @param st A tokenizer for flow signal frequencies 
		 * @throws Exception
		 */
		public LogPhredHPCell(char base, int length, StringTokenizer st) throws Exception {
			this(base, length);
			int key = 0;
			while(st.hasMoreTokens()) {
				// The token position is the flow signal, so zero counts are stored too and still
				// raise maxFlowSignal.
				add(key, Integer.parseInt(st.nextToken()));
				key++;
			}
		}
		/**
		 * Adds the flow signal frequencies from the given table cell to the current table.
		 * @param cell
		 * @throws Exception
		 */
		public void add(LogPhredHPCell cell) throws Exception {
			Iterator<Integer> iter = null;
			iter = cell.flowSignals.keySet().iterator();
			while(iter.hasNext()) {
				int key = iter.next();
				add(key, cell.flowSignals.get(key));
			}
		}
		/**
		 * Adds count number of the given flow signal to the flow signal frequencies.
		 * @param flowSignal
		 * @param count
		 * @throws Exception
		 */
		public void add(int flowSignal, int count) throws Exception {
			// Maximum flow signal
			if(this.maxFlowSignal < flowSignal) {
				this.maxFlowSignal = flowSignal;
			}
			// Update count
			if(this.flowSignals.containsKey(flowSignal)) {
				this.flowSignals.put(flowSignal, count + this.flowSignals.get(flowSignal));
			}
			else {
				this.flowSignals.put(flowSignal, count);
			}
		}
		/**
		 * Adds a single flow signal to the flow signal frequencies.
		 * @param flowSignal
		 * @throws Exception
		 */
		public void add(int flowSignal) throws Exception {
			add(flowSignal, 1);
		}
		/**
		 * Returns the flow signal count for the given flow signal, or zero if it does not exist.
		 * @param flowSignal
		 * @return
		 */
		public Integer getFlowSignalCount(int flowSignal) {
			if(this.flowSignals.containsKey(flowSignal)) {
				return this.flowSignals.get(flowSignal);
			}
			return 0;
		}
		/**
		 * Precomputes the log probabilities for this cell.  Switches to a 
		 * uniform prior for flow signals without frequencies.
		 * @throws Exception
		 */
		public void precomputeLogProbabilities() throws Exception {
			Iterator<Integer> iter = null;
			this.flowSignalProbabilities = new HashMap<Integer, Double>();
			int i, j;
			i = j = this.expectedFlowSignal;
			double sum = 0.0;
			// add the counts of the closest flow signal around the 
			// expected flow signal for the given length
			for(; 0 <= i  || j < this.maxFlowSignal + 1; i--, j++) {
				// left
				if(0 <= i) {
					sum += 1.0;
					if(this.flowSignals.containsKey(i)) {
						sum += this.flowSignals.get(i);
					}
				}
				// On the first step i equals j, so this keeps the expected signal from being
				// counted twice.
				if(i < j && j < this.maxFlowSignal + 1) {
					sum += 1.0;
					if(this.flowSignals.containsKey(j)) {
						sum += this.flowSignals.get(j);
					}
				}
				// Sum is at least 1 after any step that adds a position, so this guard never skips
				// one; positions i and j share the same cumulative value.
				if(0.0 < sum) {
					if(0 <= i) {
						this.flowSignalProbabilities.put(i, sum);
					}
					if(i < j && j < this.maxFlowSignal + 1) {
						this.flowSignalProbabilities.put(j, sum);

					}
				}
			}
			// normalize and log
			iter = this.flowSignalProbabilities.keySet().iterator();
			while(iter.hasNext()) {
				Integer key = iter.next();
				Double probability = this.flowSignalProbabilities.get(key);
				// Each stored value is the cumulative sum up to that signal's distance from the
				// expected signal, so sum minus it is the mass strictly farther out. Example:
				// expected 0, max 2, counts {0:5, 1:3} give stored {0:6, 1:10, 2:11} and sum 11,
				// so log(5/11), log(1/11) and log(0/11).
				probability = Math.log(sum - probability) - Math.log(sum);
				// The farthest signal always stores the final sum, so its log is log(0), which is
				// negative infinity; it is clamped to the LogMath floor.
				if(probability < LogMath.LOG_NEGATIVE_INFINITY) {
					probability = LogMath.LOG_NEGATIVE_INFINITY;
				}
				this.flowSignalProbabilities.put(key, probability);
			}
			// use a uniform prior for flow signals without a probability
			this.uniformPrior = Math.log(1.0) - Math.log(sum);
		}
		/**
		 * Returns the log probability of the given flow signal.  Returns the uniform log probability 
		 * if the given flow signal is not found in the hashmap.
		 * @param flowSignal
		 * @return
		 * @throws Exception
		 */
		public Double getLogProbability(int flowSignal) throws Exception {
			// The map is null until precomputeLogProbabilities runs, so that must be called first.
			// -1.0 marks a cell with no computed entries.
			if(this.flowSignalProbabilities.size() == 0) { // not set
				return -1.0;
			}
			if(this.flowSignalProbabilities.containsKey(flowSignal)) {
				return this.flowSignalProbabilities.get(flowSignal);
			}
			return this.uniformPrior;
		}
		/**
		 * Prints to the given print stream.  Allows for up to print up to the given max flow signal
		 * @param maxFlowSignal
		 */
		public void print(PrintStream out, int maxFlowSignal) {
			Iterator<Integer> iter = null;
			// A positive maxFlowSignal pads with zeros up to it and drops larger signals.
			// Otherwise the largest stored signal is used, and an empty cell prints no counts.
			if(maxFlowSignal <= 0) {
				maxFlowSignal = -1;
				iter = this.flowSignals.keySet().iterator();
				while(iter.hasNext()) {
					int key = iter.next();
					if(maxFlowSignal < key) {
						maxFlowSignal = key;
					}
				}
			}
			// Matches the line format parsed by init, so printed tables can be read back.
			out.print(TRAPUtil.DNA[this.base] + "," + this.length + "," + flowStart + "," + flowEnd);
			int i;
			for(i=0;i<=maxFlowSignal;i++) {
				if(this.flowSignals.containsKey(i)) {
					out.print("," + this.flowSignals.get(i));
				}
				else {
					out.print(",0");
				}
			}
			for(;i<=maxFlowSignal;i++) {
				out.print(",0");
			}
		}
		/**
		 * Prints to the given print stream.
		 */
		public void print(PrintStream out) {
			print(out, -1);
		}
		/**
		 * Returns the maximum flow signal from flow signals read in.
		 * @return
		 */
		public int getMaxFlowSignal() {
			return this.maxFlowSignal;
		}
	}
	// The flow start (ie start of the W region)
	public int flowStart;
	// The flow end (ie end of the W region)
	public int flowEnd;
	// The major base
	private char majorBase;
	// Whether the table is empty or not
	private boolean isEmpty = true;
	// The cells
	public List<Map<Integer, LogPhredHPCell>> cells = null;
	/**
	 * Constructor. Uses the given flow start and flow end.
	 * @param flowStart
	 * @param flowEnd
	 * @throws Exception
	 */
	public LogPhredHPTable(int flowStart, int flowEnd)
			throws Exception {
		this.cells = new ArrayList<Map<Integer, LogPhredHPCell>>(4);
		for(int i=0;i<4;i++) {
			this.cells.add(new HashMap<Integer, LogPhredHPCell>());
		}
		this.flowStart = flowStart;
		this.flowEnd = flowEnd;
		// A negative flow start or end gives 'N', which isMajorBase treats as matching every base.
		// '?' means unset and is taken from the first base or table added.
		if(this.flowStart < 0 || this.flowEnd < 0) {
			this.majorBase = 'N';
		}
		else {
			this.majorBase = '?';
		}
		this.isEmpty = true;
	}
	/**
	 * Constructor.
	 * @throws Exception
	 */
	public LogPhredHPTable() throws Exception {
		this(-1, -1);
	}
	/**
	 * Constructor.  Adds tables using the add method.
	 * @param tables
	 * @throws Exception
	 */
	public LogPhredHPTable(List<LogPhredHPTable> tables) throws Exception {
		this(-1, -1);
		Iterator<LogPhredHPTable> iter = null;
		if(tables.size() == 0) {
			throw new Exception("No tables to create");
		}
		iter = tables.listIterator();
		while(iter.hasNext()) {
			LogPhredHPTable table = iter.next();
			add(table);
		}
	}
	/**
	 * Constructor.  Reads table from the given file.
	 * @param input
	 * @throws Exception
	 */
	public LogPhredHPTable(File input) throws Exception {
		BufferedReader br = null;
		br = new BufferedReader(new FileReader(input));
		try {
			init(br, true);
		} finally {
			br.close();
		}

	}
	/**
	 * Constructor.  Reads table from the given BufferedReader.
	 * @param br
	 * @throws Exception
	 */
	public LogPhredHPTable(BufferedReader br) throws Exception {
		init(br, false);
	}
	/**
	 * Initializes the table from the given BufferedReader.  The boolean indicates whether the 
	 * object must read the entire file in order to construct the *single* table.  Otherwise one table is read at a time.
	 * @param br
	 * @param readEntireFile
	 * @throws Exception
	 */
	private void init(BufferedReader br, boolean readEntireFile) throws Exception {
		String line = null;
		StringTokenizer st = null;
		// create hash maps
		this.cells = new ArrayList<Map<Integer, LogPhredHPCell>>(4);
		for(int i=0;i<4;i++) {
			this.cells.add(new HashMap<Integer, LogPhredHPCell>());
		}
		this.flowStart = -1;
		this.flowEnd = -1;

		// In stream mode each line is marked before it is read. A line whose flow start or end
		// differs is rewound with reset so the next table constructed from the same reader reads
		// it again.
		if(readEntireFile == false) {
			if(br.markSupported() == false) {
				throw new Exception("Marking not supported");
			}
			// Assume each line of this file can fit in 65536 characters
			br.mark(65536);
		}
		while((line = br.readLine()) != null) {
			// create tokenizer
			st = new StringTokenizer(line, ",");
			// parse cell info
			char base = st.nextToken().charAt(0);
			int length = Integer.parseInt(st.nextToken());
			int flowStart = Integer.parseInt(st.nextToken());
			int flowEnd = Integer.parseInt(st.nextToken());
			// check if possible marking problem
			if(readEntireFile == false && 65536 < line.length()) {
				throw new Exception("Possible marking problem");
			}
			// check that flow start and flow end were the same for all cells in this table
			if(this.flowStart < 0) {
				this.flowStart = flowStart;
				this.flowEnd = flowEnd;
			} 
			else if(this.flowStart != flowStart || this.flowEnd != flowEnd) {
				if(readEntireFile == true) {
					throw new Exception("The flow start and end were different");
				}
				else {
					br.reset();
					break;
				}
			}
			// create cell
			cells.get(TRAPUtil.NT2INT[base]).put(length, new LogPhredHPCell((char)TRAPUtil.NT2INT[base], length, st));
			// isEmpty stays true when the reader has no more lines, which shows a stream of tables
			// has ended.
			this.isEmpty = false;
			if(readEntireFile == false) { // mark the start of the next line
				br.mark(65536);
			}
		}
		// As in the constructor: negative flows give 'N', others leave the major base unset ('?').
		this.majorBase = (this.flowStart < 0 || this.flowEnd < 0) ? 'N' : '?';
	}
	public boolean isMajorBase(char base) {
		if(this.majorBase == base || '?' == this.majorBase || 'N' == this.majorBase) {
			return true;
		}
		return false;
	}
	public void add(LogPhredHPTable table) throws Exception {
		// A negative start means unset, so the first merged table supplies both start and end.
		if(this.flowStart < 0) {
			this.flowStart = table.flowStart;
			this.flowEnd = table.flowEnd;
		} 
		else if(this.flowStart != table.flowStart || this.flowEnd != table.flowEnd) {
			throw new Exception("The flow start and end were different");
		}
		// Only '?' adopts the other table's major base. Any other value must match unless the
		// other table's value is '?'.
		if('?' == this.majorBase) {
			this.majorBase = table.majorBase;
		}
		else if('?' != table.majorBase && this.majorBase != table.majorBase) {
			throw new Exception("Major base does not match [" + this.majorBase + " != " + table.majorBase + "]");
		}
		// update cells
		for(int i=0;i<4;i++) {
			Map<Integer, LogPhredHPCell> myCells = cells.get(i);
			Map<Integer, LogPhredHPCell> theirCells = table.cells.get(i);
			Iterator<Integer> theirCellsIter = theirCells.keySet().iterator();
			while(theirCellsIter.hasNext()) {
				Integer key = theirCellsIter.next();
				LogPhredHPCell theirCell = theirCells.get(key);
				LogPhredHPCell myCell = null;
				if(myCells.containsKey(key) == false) { // create new
					// A new cell is created and filled rather than sharing the other table's cell,
					// so later adds here leave the source's counts unchanged.
					myCell = new LogPhredHPCell(theirCell.base, theirCell.length);
					myCells.put(key, myCell);
				}
				else { // get existing
					myCell = myCells.get(key);
				}
				myCell.add(theirCell);
				this.isEmpty = false;
			}
		}
	}
	public void add(char base, int length, int flowSignal) throws Exception {
		Map<Integer, LogPhredHPCell> curCells = null;
		LogPhredHPCell cell = null;

		// The major base is taken before the index check, so a base that is later ignored can
		// still set it.
		if('?' == this.majorBase) {
			this.majorBase = base;
		}

		base = (char)TRAPUtil.NT2INT[base];
		// ignore bases that do not map to one of the four cell maps
		if(4 <= base) {
			return;
		}

		curCells = this.cells.get(base);

		if(curCells.containsKey(length)) {
			cell = curCells.get(length);
		}
		else {
			cell = new LogPhredHPCell(base, length);
			curCells.put(length, cell);
		}

		cell.add(flowSignal);

		this.isEmpty = false;
	}
	public void print(PrintStream out, int maxFlowSignal) {
		Iterator<Integer> iter = null;
		for(int i=0;i<4;i++) {
			Map<Integer, LogPhredHPCell> myCells = cells.get(i);
			int maxKey = -1;

			iter = myCells.keySet().iterator();
			while(iter.hasNext()) {
				int j = iter.next();
				if(maxKey < j) {
					maxKey = j;
				}
			}
			// Prints lengths in ascending order from 0, so negative lengths are never printed.
			for(int j=0;j<=maxKey;j++) {
				if(myCells.containsKey(j)) {
					myCells.get(j).print(out, maxFlowSignal);
					out.println("");
				}
			}
		}
	}
	public void print(PrintStream out) {
		print(out, -1);
	}
	/**
	 * Returns the given table cell for the given base and length.  Returns null 
	 * if the given table cell was not found.
	 * @param base
	 * @param length
	 * @return 
	 * @throws exception if the length does not match the retrieved cell's length
	 */
	private LogPhredHPCell getCell(char base, int length) throws Exception {
		Map<Integer, LogPhredHPCell> map = null;
		LogPhredHPCell cell = null;

		int b = TRAPUtil.NT2INT[base];

		if(this.cells.size() <= b) {
			return null;
		}

		map = this.cells.get(b);

		if(map.containsKey(length) == false) {
			return null;
		}

		cell = map.get(length);

		// Guards that the map key and the cell's own length agree.
		if(cell.length != length) {
			throw new Exception("bug encountered");
		}

		return cell;
	}
	/**
	 * Returns the length for the given base that has the largest count of the given flow signal.  
	 * Returns -1 if no lengths were added for the base, and 0 if the base has no cells.
	 * @param base
	 * @param flowSignal
	 * @return
	 */
	public int getLengthOfMaxCount(char base, int flowSignal) throws Exception {
		// maxCount starts at -1 so the first cell wins even with count 0. Ties keep the earlier
		// cell in HashMap order. A base with no lengths returns -1.
		int maxCount = -1, maxCountLength = -1, count, length;
		Map<Integer, LogPhredHPCell> map = null;
		LogPhredHPCell cell = null;
		Iterator<Integer> iter = null;

		int b = TRAPUtil.NT2INT[base];

		// An index outside the four maps returns 0, unlike the -1 for a base with no lengths.
		if(this.cells.size() <= b) {
			return 0;
		}

		map = this.cells.get(b);

		iter = map.keySet().iterator();
		while(iter.hasNext()) {
			length = iter.next();
			cell = map.get(length);

			if(cell.length != length) {
				throw new Exception("bug encountered");
			}

			count = cell.getFlowSignalCount(flowSignal);
			if(maxCount < count) { 
				maxCount = count;
				maxCountLength =length;
			}
		}

		return maxCountLength;
	}
	/**
	 * Returns the count for the given base, length, and flow signal.
	 * @param base
	 * @param length
	 * @param flowSignal
	 * @return the count for the given base, length, and flow signal.
	 * @throws Exception
	 */
	public int getCount(char base, int length, int flowSignal) throws Exception {
		Map<Integer, LogPhredHPCell> map = null;
		LogPhredHPCell cell = null;

		int b = TRAPUtil.NT2INT[base];

		if(this.cells.size() <= b) {
			return 0;
		}

		map = this.cells.get(b);

		if(map.containsKey(length) == true) {
			cell = map.get(length);

			if(cell.length != length) {
				throw new Exception("bug encountered");
			}

			return cell.getFlowSignalCount(flowSignal);
		}

		return 0;
	}
	/**
	 * Returns the log probability of the given flow signal, base, and length.
	 * @param flowSignal
	 * @param base
	 * @param length
	 * @return
	 * @throws Exception
	 */
	public Double getLogProbability(int flowSignal, char base, int length) throws Exception {
		LogPhredHPCell cell = null;
		cell = getCell(base, length);
		if(cell == null) {
			// 1.0 is not a valid log probability, so it marks a base and length with no cell.
			return 1.0;
		}
		return cell.getLogProbability(flowSignal);
	}
	/**
	 * Precomputes the log probabilities for each cell.
	 * @throws Exception
	 */
	public void precomputeLogProbabilities() throws Exception {
		for(int i=0;i<this.cells.size();i++) {
			Map<Integer, LogPhredHPCell> map = this.cells.get(i);
			Iterator<Integer> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				Integer	key = iter.next();
				LogPhredHPCell cell = map.get(key);
				cell.precomputeLogProbabilities();
			}
		}
	}
	/**
	 * Returns the maximum flow signal from all flow signals read in.
	 * @return
	 */
	public int getMaxFlowSignal() {
		int max = -1, cur;
		for(int i=0;i<this.cells.size();i++) {
			Map<Integer, LogPhredHPCell> map = this.cells.get(i);
			Iterator<Integer> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				Integer	key = iter.next();
				LogPhredHPCell cell = map.get(key);
				cur = cell.getMaxFlowSignal();
				if(max < cur) {
					max = cur;
				}
			}
		}
		// -1 when no cell exists.
		return max;
	}
	/**
	 * Returns true if the object is empty, otherwise false.
	 * @return
	 */
	public boolean isEmpty() {
		return this.isEmpty;
	}
}
