/*
 * Scores how well a set of integer flow signals, stored at 100 times the base count, fits one
 * homopolymer length versus a mix of two lengths, working in natural-log probabilities through
 * LogMath. The constructor runs computeHomozygousLikelihood, which tries a few single candidate
 * lengths, and computeHeterozygousLikelihood, which first splits the signals into two clusters
 * with getClusterMembership and then scores each cluster. Both reduce to computeLikelihood, which
 * sums per-signal log probabilities from the LogPhredHPTable and adds a binomial strand-balance
 * term. The constructor then weighs both likelihoods by their log priors and normalizes them into
 * posteriors.
 */
package trap.stats;

import java.util.ArrayList;
import java.util.List;

import trap.util.TRAPUtil;
import trap.util.Tuple;

public class LogLikelihood {
	public double likelihoodHom;		// The likelihood of the reads being homozygous
	public double posteriorHom;			// The posterior probability of the reads being homozygous
	public int lengthHom;				// The number of homopolymer bases in the homozygous case
	public double likelihoodHet;		// The likelihood of the reads being heterozygous
	public double posteriorHet;			// The posterior probability of the reads being heterozygous
	public Tuple<Integer> lengthsHet;	// The number of homopolymer bases in the heterozygous case
	
    /**
     * The homozygous step runs first; if either step throws, both likelihoods are set to
     * LogMath.LOG_NEGATIVE_INFINITY and the exception is rethrown, so the constructor ends with
     * that exception.
     */
    public LogLikelihood(char base, int referenceLength, 
    		LogPhredHPTable phredHPTable,
    		List<Integer> flowSignals, 
    		List<Boolean> strands, 			// true if the reverse strand, false otherwise
    		List<Integer> flowOrderPhases,
    		int numFlowOrderPhases,
    		Double logHomozygousPrior,
    		Double logHeterozygousPrior,
    		LogMath math) throws Exception {
    	// Output slot filled by computeHomozygousLikelihood; only its first element is kept. If no
    	// candidate scores above LOG_NEGATIVE_INFINITY it is never written and lengthHom stays 0.
    	Tuple<Integer> lengthHom = new Tuple<Integer>(0,0);
    	
    	try {
    		this.likelihoodHom = computeHomozygousLikelihood(base, referenceLength, 
    				phredHPTable,
    				flowSignals, 
    				strands, 			
    				flowOrderPhases,
    				numFlowOrderPhases,
    				lengthHom,
    				math);
    		this.lengthHom = lengthHom.one;
    	}
    	catch(Exception e) {
    		this.likelihoodHom = this.likelihoodHet = LogMath.LOG_NEGATIVE_INFINITY;
    		System.out.println("Could not compute the homozygous likelihood");
    		throw e;
    	}
    	
    	try {
    		// Created before the call because computeHeterozygousLikelihood writes the chosen pair
    		// of lengths into it rather than returning them.
    		this.lengthsHet = new Tuple<Integer>();
    		this.likelihoodHet = computeHeterozygousLikelihood(base, referenceLength, 
    				phredHPTable,
    				flowSignals, 
    				strands, 			
    				flowOrderPhases,
    				numFlowOrderPhases,
    				this.lengthsHet,
    				math);
    	}
    	catch(Exception e) {
    		this.likelihoodHom = this.likelihoodHet = LogMath.LOG_NEGATIVE_INFINITY;
    		System.out.println("Could not compute the heterozygous likelihood");
    		throw e;
    	}
    	
    	// Likelihood times prior in log space; these unnormalized values feed both posteriors.
    	Double probHom = LogMath.logMultiplyProbabilities(this.likelihoodHom, logHomozygousPrior);
    	Double probHet = LogMath.logMultiplyProbabilities(this.likelihoodHet, logHeterozygousPrior);
    	
    	// Compute the posteriors
    	this.posteriorHom = LogMath.logDivideProbabilities(probHom, LogMath.logAddProbabilities(probHom, probHet));
    	this.posteriorHet = LogMath.logDivideProbabilities(probHet, LogMath.logAddProbabilities(probHom, probHet));
    }
	
	// TODO: output a posterior, instead ++
	public static Double computeLikelihood(char base, int length, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Boolean> strands, 			
			List<Integer> flowOrderPhases,
			int numFlowOrderPhases,
			LogMath math)
	throws Exception {
		// Passing membershipValue -1 makes the membership test in the full overload false for
		// every signal, so the null list is never read and all signals count.
		return computeLikelihood(base, length, 
				phredHPTable,
				flowSignals, 
				strands, 			
				flowOrderPhases,
				numFlowOrderPhases,				
				null, -1, math);
	}

	// TODO: output a posterior, instead ++
	public static Double computeLikelihood(char base, int length, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Boolean> strands, 			
			List<Integer> flowOrderPhases,
			int numFlowOrderPhases,
			List<Integer> membership,
			int membershipValue,   
			LogMath math)
	throws Exception {

		Double likelihood = 0.0;
		int strandTotal = 0;
		int strandForward = 0;
		for(int i=0;i<flowSignals.size();i++) {
			// Only a positive membershipValue filters; signals whose label differs, including -1
			// from getClusterMembership, are left out.
			if(0 < membershipValue && membershipValue != membership.get(i)) {
				continue;
			}
			double flowSignalPr = phredHPTable.getLogProbability(flowSignals.get(i),
					base,
					length);
			
			// Not currently using the flow order phases
			double flowOrderPhasePr = 0;
			// Skip any zero values
			if(0.0 < flowSignalPr) {
				// A log probability above 0.0 is not a real probability, so such a signal is
				// dropped from both the product and the strand counts.
				continue;
			}
			// false marks the forward strand.
			if(false == strands.get(i)) {
				strandForward++;
			}
			strandTotal++;
			likelihood = LogMath.logMultiplyProbabilities(likelihood, flowSignalPr);
			likelihood = LogMath.logMultiplyProbabilities(likelihood, flowOrderPhasePr);
		}
		// Multiply by l choose k * pow(0.5, k) * pow(0.5, l-k) = l choose k * pow(0.5, l)
		likelihood = LogMath.logMultiplyProbabilities(likelihood, strandTotal * Math.log(0.5));
		// Example: 4 counted signals with 3 forward add 4 ln 0.5 + ln C(4,3) = ln(4/16) = ln 0.25.
		likelihood = LogMath.logScaleProbability(likelihood, math.logNChooseK(strandTotal, strandForward));
		return likelihood;
	}
	
	/**
	 * Splits signals into two groups around the midpoint of their range, appends one label per
	 * signal to membership, and writes each group's rounded mean length into tuple; returns
	 * LOG_NEGATIVE_INFINITY when both groups round to the same length.
	 */
	private static Double kMeansClusteringSimple(char base, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Integer> membership,
			Tuple<Integer> tuple, 
			LogMath math)
	throws Exception {
		int minSignal = -1;
		int maxSignal = -1;
		Double likelihood = 0.0;
		int nTwo = 0;
		int nOne = 0;
		int meanTwo = 0;
		int meanOne = 0;
		int cluster;
		int signal;
		
		for(int i=0;i<flowSignals.size();i++) {
			signal = flowSignals.get(i);
			if(signal < minSignal || -1 == minSignal) {
				minSignal = signal;
			}
			if(maxSignal < signal || -1 == maxSignal) {
				maxSignal = signal;
			}
		}

		for(int i=0;i<flowSignals.size();i++) {
			signal = flowSignals.get(i);
			
			// Strictly closer to the maximum goes to cluster 2; ties and the minimum itself go to
			// cluster 1, so cluster 1 is never empty when there is any signal. Example: 180, 210,
			// 290, 310 get clusters 1, 1, 2, 2, and means 1.95 and 3.0 round to lengths 2 and 3.
			if(maxSignal - signal < signal - minSignal) {
				cluster = 2;
				meanTwo += signal;
				nTwo++;
			}
			else {
				cluster = 1;
				meanOne += signal;
				nOne++;
			}
			membership.add(cluster);

		}
		tuple.one = (int)Math.round(meanOne / 100.0 / nOne);
		// All signals equal leave cluster 2 empty, so it takes cluster 1's length.
		tuple.two = (0 == nTwo) ? tuple.one : (int)Math.round(meanTwo / 100.0 / nTwo);

		// Equal lengths would amount to a homozygous fit, so the pair is rejected.
		if(tuple.one == tuple.two) {
			return LogMath.LOG_NEGATIVE_INFINITY;
		}

		for(int i=0;i<flowSignals.size();i++) {
			signal = flowSignals.get(i);
			cluster = membership.get(i);
			double flowSignalPr;
			if(1 == cluster) {
				flowSignalPr = phredHPTable.getLogProbability(signal,
						base,
						tuple.one);
			}
			else {
				flowSignalPr = phredHPTable.getLogProbability(signal,
						base,
						tuple.two);
			}
			likelihood = LogMath.logMultiplyProbabilities(likelihood, flowSignalPr);
		}
		return likelihood;
	}

	/**
	 * Assigns each signal to whichever of the two given lengths gives it the higher table log
	 * probability, appending 1, 2 or -1 to membership, and returns the summed log probability of
	 * the chosen assignments.
	 */
	private static Double getClusterMembership(char base, 
			int one, 
			int two, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Integer> membership,
			LogMath math)
	throws Exception {
		Double likelihood = 0.0;
		int cluster;
		
		for(int i=0;i<flowSignals.size();i++) {
			cluster = -1;
			double flowSignalPrOne = phredHPTable.getLogProbability(flowSignals.get(i),
					base,
					one);
			double flowSignalPrTwo = phredHPTable.getLogProbability(flowSignals.get(i),
					base,
					two);
			double flowSignalPr;
			if(0.0 < flowSignalPrOne && 0.0 < flowSignalPrTwo) {
				// Both were non-zero: does not matter (will be included in all)
				flowSignalPr = 1;
				// -1 matches neither cluster, so computeLikelihood later skips this signal for
				// both lengths.
				cluster = -1;
			}
			else if(0.0 < flowSignalPrOne) {
				// arbitrarily choose two
				cluster = 2;
				flowSignalPr = flowSignalPrTwo;
			}
			else if(0.0 < flowSignalPrTwo) {
				// arbitrarily choose one
				cluster = 1;
				flowSignalPr = flowSignalPrOne;
			}
			else if(flowSignalPrOne < flowSignalPrTwo) {
				// choose the higher
				cluster = 2;
				flowSignalPr = flowSignalPrTwo;
			}
			else {
				// Ties between the two lengths go to cluster 1.
				cluster = 1;
				flowSignalPr = flowSignalPrOne;
			}
			// add to the membership
			membership.add(cluster);
			likelihood = LogMath.logMultiplyProbabilities(likelihood, flowSignalPr);
		}
		return likelihood;
	}
	
	/**
	 * Tries the length pairs (ref, ref+1), (ref-1, ref) when ref is above 0, and the k-means pair
	 * when its lengths differ, keeps the one with the highest summed log probability, and copies
	 * its membership and lengths into the output arguments.
	 */
	private static Double getClusterMembership(char base, 
			int referenceLength,
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Integer> membership,
			Tuple<Integer> hpLengths,
			LogMath math)
	throws Exception {
		List<Double> likelihoods =null;
		Double likelihood = 0.0;
		List<List<Integer>> memberships = null;
		List<Tuple<Integer>> lengths = null;
		List<Integer> memb = null;
		Tuple<Integer> tup = null;
		int i, j;
		
		likelihoods = new ArrayList<Double>();
		memberships = new ArrayList<List<Integer>>();
		lengths = new ArrayList<Tuple<Integer>>();
		memb = new ArrayList<Integer>();
		// lengths, likelihoods and memberships are parallel lists; each candidate adds to all
		// three so one index selects a consistent triple.
		lengths.add(new Tuple<Integer>(referenceLength, referenceLength+1));
		likelihood = getClusterMembership(base, referenceLength, referenceLength+1,
				phredHPTable,
				flowSignals,
				memb,
				math);
		likelihoods.add(likelihood);
		memberships.add(memb);
		if (referenceLength>0){
			memb = new ArrayList<Integer>();
			lengths.add(new Tuple<Integer>(referenceLength-1, referenceLength));
			likelihood = getClusterMembership(base, referenceLength-1,referenceLength,
					phredHPTable,
					flowSignals,
					memb,
					math);
			likelihoods.add(likelihood);
			memberships.add(memb);
		}
		//kmeans    
		memb = new ArrayList<Integer>();
		tup = new Tuple<Integer>(0,0);
		likelihood = kMeansClusteringSimple(base,
				phredHPTable,
				flowSignals,
				memb,
				tup,
				math);
		// A k-means pair with equal lengths is left out entirely; its likelihood was
		// LOG_NEGATIVE_INFINITY in that case.
		if (tup.one != tup.two){// tup.one is the mean of one cluster 
			lengths.add(tup);
			likelihoods.add(likelihood);
			memberships.add(memb);
		}  
		// Strict comparison keeps the earliest candidate on ties, so (ref, ref+1) beats any later
		// candidate with the same score.
		j = 0;
		for(i=1;i<likelihoods.size();i++)
			if (likelihoods.get(j)<likelihoods.get(i))
				j = i;

		// membership is appended to, not cleared, so the caller must pass an empty list.
		membership.addAll(memberships.get(j));  
		tup = lengths.get(j);
		hpLengths.one=tup.one;
		hpLengths.two=tup.two;		    	     
		return likelihoods.get(j); 

	}
	
	/**
	 * Each cluster is scored by computeLikelihood with its own length and its own strand term, the
	 * two results are multiplied, and a second binomial term for how signals split between the
	 * clusters is added.
	 */
	public static Double computeHeterozygousLikelihood(char base, int referenceLength, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Boolean> strands, 			// true if the reverse strand, false otherwise
			List<Integer> flowOrderPhases,
			int numFlowOrderPhases,
			Tuple<Integer> lengths,
			LogMath math)
	throws Exception {
		List<Integer> membership = null;
		Double likelihood;
		  membership = new ArrayList<Integer>();				
		likelihood = getClusterMembership(base, 
				referenceLength,
				phredHPTable,
				flowSignals, 
				membership,
				lengths,
				math);
		// Compute the likelihood for the two clusters
		Double likelihoodOne = computeLikelihood(base, lengths.one,
				phredHPTable,
				flowSignals,
				strands,
				flowOrderPhases,
				numFlowOrderPhases,
				membership, 1,
				math);
		Double likelihoodTwo = computeLikelihood(base, lengths.two,
				phredHPTable,
				flowSignals,
				strands,
				flowOrderPhases,
				numFlowOrderPhases,
				membership, 2,
				math);
		// Multiply the likelihoods
		likelihood = LogMath.logMultiplyProbabilities(likelihoodOne, likelihoodTwo);
		
		// Multiply by l choose k * pow(0.5, k) * pow(0.5, l-k) = l choose k * pow(0.5, l)
		int total = 0;
		int groupOne = 0;
		// total counts every label, including -1 for signals assigned to neither cluster, while
		// groupOne counts only label 1.
		for(int i=0;i<membership.size();i++) {
			if(1 == membership.get(i)) { 
				groupOne++;
			}
			total++;
		}
		likelihood = LogMath.logMultiplyProbabilities(likelihood, total * Math.log(0.5));
		likelihood = LogMath.logScaleProbability(likelihood, math.logNChooseK(total, groupOne));
		return likelihood;
	}

	/**
	 * Scores single-length fits for ref, ref-1 when ref is above 0, ref+1, and the rounded mean
	 * and median lengths when these fall outside ref±1, keeping the best. On a win lengths.one
	 * gets the length and lengths.two becomes -1; strict comparison keeps the earlier candidate on
	 * ties.
	 */
	public static Double computeHomozygousLikelihood(char base, int referenceLength, 
			LogPhredHPTable phredHPTable,
			List<Integer> flowSignals, 
			List<Boolean> strands, 			// true if the reverse strand, false otherwise
			List<Integer> flowOrderPhases,
			int numFlowOrderPhases,
			Tuple<Integer> lengths,
			LogMath math)
					throws Exception {
		Double maxLikelihood = LogMath.LOG_NEGATIVE_INFINITY;
		int i;
		int meanLength;
		int medianLength;

		Double likelihood;
		Double meanFlowSignal = 0.0;
		Double medianFlowSignal = 0.0;
		List<Integer> flowSignalsInteger = null;

		// test the reference length
		likelihood = computeLikelihood(base, referenceLength,
				phredHPTable,
				flowSignals,
				strands,
				flowOrderPhases,
				numFlowOrderPhases,
				math);
		if(maxLikelihood < likelihood) {
			maxLikelihood = likelihood;
			lengths.one = referenceLength;
			lengths.two = -1;
		}

		// test the reference length - 1
		if(referenceLength > 0) {
			likelihood = computeLikelihood(base, referenceLength-1,
					phredHPTable,
					flowSignals,
					strands,
					flowOrderPhases,
					numFlowOrderPhases,
					math);
			if(maxLikelihood < likelihood) {
				maxLikelihood = likelihood;
				lengths.one = referenceLength-1;
				lengths.two = -1;
			}
		}

		// test the reference length + 1
		likelihood = computeLikelihood(base, referenceLength+1, 
				phredHPTable,
				flowSignals,
				strands,
				flowOrderPhases,
				numFlowOrderPhases,
				math);
		if(maxLikelihood < likelihood) {
			maxLikelihood = likelihood;
			lengths.one = referenceLength+1;
			lengths.two = -1;
		}

		// compute the likelihood on the mean
		for(i=0;i<flowSignals.size();i++) {
			meanFlowSignal += flowSignals.get(i);
		}
		// signals are stored scaled by 100
		meanFlowSignal = meanFlowSignal / flowSignals.size() / 100.0;
		// Example: signals 190, 210 and 320 average 240, or 2.4 bases, which rounds to length 2.
		// An empty signal list gives NaN here, which Math.round turns into 0.
		meanLength = (int)Math.round(meanFlowSignal);
		// Lengths within ref±1 were already scored above, so only a mean outside that range is
		// tried.
		if(meanLength < referenceLength-1 || referenceLength+1 < meanLength) {
			likelihood = computeLikelihood(base, meanLength,
					phredHPTable,
					flowSignals,
					strands,
					flowOrderPhases,
					numFlowOrderPhases,
					math);
			if(maxLikelihood < likelihood) {
				maxLikelihood = likelihood;
				lengths.one = meanLength;
				lengths.two = -1;
			}
		}

		// compute the likelihood on the median
		flowSignalsInteger = new ArrayList<Integer>();
		for(i=0;i<flowSignals.size();i++) {
			flowSignalsInteger.add(flowSignals.get(i));
		}
		medianFlowSignal = TRAPUtil.median(flowSignalsInteger) / 100.0;
		medianLength = (int)Math.round(medianFlowSignal);
		// A median equal to the mean length was already considered, so it is skipped.
		if(meanLength == medianLength);
		else if(medianLength < referenceLength-1 || referenceLength+1 < medianLength) {
			likelihood = computeLikelihood(base, medianLength,
					phredHPTable,
					flowSignals,
					strands,
					flowOrderPhases,
					numFlowOrderPhases,
					math);
			if(maxLikelihood < likelihood) {
				maxLikelihood = likelihood;
				lengths.one = medianLength;
				lengths.two = -1;
			}
		}
		return maxLikelihood;
	}
}
