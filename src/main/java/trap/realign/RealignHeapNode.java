package trap.realign;

import java.io.PrintStream;

import trap.graph.Node;

/**
 * One step of a realignment path. It holds the graph node reached, how many flows the path has
 * used, and the running score, with a link back to the previous step.
 */
public class RealignHeapNode {
	public RealignHeapNode prev;    // When set to null, this is the first node (in the path).
	public Node node;
    public int flowOffset;
    public double score;
 
    /**
     * Throws when curNode is null. A null prev starts a new path at flow offset 0 with score 0.
     */
    public RealignHeapNode(RealignHeapNode prev, 
    											 Node curNode, double numBases, boolean isFirstOrLastFlow, boolean useMedianSignal) throws Exception {
    	
    	if(null == curNode) {
    		throw new Exception("Error.  curNode was null");
    	}
    	// set the node
    	this.node = curNode;
    	// set the previous node/offset/score
    	if(null == prev) {
    		this.flowOffset = 0;
    		this.score = 0.0;
    		this.prev = null;
    	}
    	else {
    		// Each step uses one more flow. The score carries over from prev and is only ever
    		// lowered below, so it stays zero or negative along a path.
    		this.flowOffset = prev.flowOffset + 1;
    		this.score = prev.score;
    		this.prev = prev;
    	}
    	double signal;
    	if(useMedianSignal) {
    		signal = curNode.getMedianSignal();
    	}
    	else {
    		signal = curNode.getMeanSignal();
    	}
    	// update the score, unless the first or last flow has more signal than bases
    	if(signal > numBases && isFirstOrLastFlow) ;
    	else {
    		// penalize by the distance between the signal and the number of bases
    		// The penalty is the gap between expected bases and observed signal. For example, 3
    		// bases against a signal of 2.4 costs 0.6.
    		score += -1.0 * Math.abs(numBases - signal);  
    	}
    }
    
    public void print(PrintStream out) throws Exception {
    	print(out, true);
    }

    public void print(PrintStream out, boolean outputEdges) throws Exception {
    	// The same flag controls both edge outputs of the node.
    	node.print(out, outputEdges, outputEdges);
    	out.print("flowOffset=" + flowOffset + "\tscore=" + score);
    	if(null != prev) {
    		out.print("\tprev.node.position=" + prev.node.position
    				+ "\tprev.node.referenceOffset=" + prev.node.referenceOffset
    				+ "\tprev.node.insertionOffset=" + prev.node.insertionOffset);
    	}
    	out.println("");
    }
}
