package trap.graph;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import trap.util.TRAPUtil;

/**
 * A node of the alignment graph: one base at a reference position, with the flow signals of the
 * reads that pass through it and its links to the next and previous nodes.
 */
public class Node {
    public int referenceIndex;
    public int position;
    /** 0 reference empty, 1 reference, 2 insertion */
    public int type;
    public int referenceOffset;
    public int insertionOffset;
    public char base;
    public int baseNum;
    public int coverage = 0;
    public int prevBaseNum;
    /** Flow signals, scaled by 100 */
    public List<Integer> signals = new ArrayList<Integer>();
    /** 0 forward, 1 reverse */
    public List<Integer> strands = new ArrayList<Integer>();
    public List<Integer> flowPositions = new ArrayList<Integer>();
    public List<Node> next = new ArrayList<Node>();
    public List<Node> prev = new ArrayList<Node>();

    public Node(int referenceIndex, int position, int type, int referenceOffset, int insertionOffset,
            char base, int prevBaseNum) {
        this.referenceIndex = referenceIndex;
        this.position = position;
        this.type = type;
        this.referenceOffset = referenceOffset;
        this.insertionOffset = insertionOffset;
        this.base = base;
        this.baseNum = TRAPUtil.NT2INT[base];
        this.prevBaseNum = prevBaseNum;
    }

    /**
     * Adds one read's observation of this node.
     * 
     * @param signal The flow signal, scaled by 100
     * @param strand 0 forward, 1 reverse
     * @param flowPosition The flow position
     */
    public void add(int signal, int strand, int flowPosition) {
        signals.add(signal);
        strands.add(strand);
        flowPositions.add(flowPosition);
        coverage++;
    }

    /**
     * @return The mean signal in bases
     */
    public double getMeanSignal() {
        double sum = 0.0;
        for (int signal : signals) {
            sum += signal;
        }
        return sum / signals.size() / 100.0;
    }

    /**
     * @return The median signal in bases
     */
    public double getMedianSignal() {
        return TRAPUtil.median(signals) / 100.0;
    }

    /**
     * @return The members up to prevBaseNum, tab-delimited
     */
    private String identifyingString() {
        return position + "\t" + type + "\t" + referenceOffset + "\t" + insertionOffset + "\t" + base + "\t"
                + baseNum + "\t" + coverage + "\t" + prevBaseNum;
    }

    private static String join(List<Integer> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(values.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns all members tab-delimited, then each next node after a ':' and each previous node
     * after a ';', with only their identifying members.
     */
    private String toString(boolean outputNext, boolean outputPrev) {
        StringBuilder sb = new StringBuilder(identifyingString());
        sb.append('\t').append(join(signals));
        sb.append('\t').append(join(strands));
        sb.append('\t').append(join(flowPositions));
        if (outputNext) {
            for (Node node : next) {
                sb.append("\t:").append(node.identifyingString());
            }
        }
        if (outputPrev) {
            for (Node node : prev) {
                sb.append("\t;").append(node.identifyingString());
            }
        }
        return sb.toString();
    }

    public String toString(Boolean printConnected) {
        return toString(printConnected, printConnected);
    }

    /**
     * Prints this node and a tab, with no line end, so that the caller can go on with its own
     * fields on the same line.
     */
    public void print(PrintStream out, boolean outputNext, boolean outputPrev) {
        out.print(toString(outputNext, outputPrev) + "\t");
    }
}
