/*
 * Checks realignment path steps and graph node order: how RealignHeapNode scores a node's signal
 * against an expected base count and chains flow offsets, how the heap comparator orders steps for
 * min and max heaps, how NodeComparator sorts and matches graph nodes, and how PileupImp maps node
 * types to pileup types.
 */
package trap.realign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import trap.graph.Node;
import trap.graph.NodeComparator;
import variant.types.Pileup;
import variant.types.PileupImp;

public class RealignTest {
    private static final double DELTA = 1e-9;

    /**
     * Makes a reference-type node with base A, adding each signal on the forward strand at a flow
     * position equal to the node's position.
     */
    private static Node node(int position, int... signals) {
        Node node = new Node(0, position, 1, 0, 0, 'A', 4);
        for (int signal : signals) {
            node.add(signal, 0, position);
        }
        return node;
    }

    @Test
    public void scoresAPath() throws Exception {
        // Mean signal 3.0 against 2 bases costs 1
        RealignHeapNode first = new RealignHeapNode(null, node(5, 300, 300), 2, false, false);
        assertEquals(0, first.flowOffset);
        assertEquals(-1.0, first.score, DELTA);

        // Median signal 2.5 against 3 bases costs 0.5 more; the mean, 2.33, is not used
        RealignHeapNode second = new RealignHeapNode(first, node(6, 250, 350, 100), 3, false, true);
        // A step built on a previous one has a flow offset one higher and adds its own cost to the
        // previous score: -1.0 - 0.5 = -1.5.
        assertEquals(1, second.flowOffset);
        assertEquals(-1.5, second.score, DELTA);

        // A first or last flow with more signal than bases costs nothing, one with less does
        assertEquals(-1.5, new RealignHeapNode(second, node(7, 300), 2, true, false).score, DELTA);
        // 3.0 against 2 at a first or last flow keeps -1.5, while 1.0 against 2 costs 1 and gives
        // -2.5.
        assertEquals(-2.5, new RealignHeapNode(second, node(7, 100), 2, true, false).score, DELTA);

        try {
            new RealignHeapNode(first, null, 1, false, false);
            fail();
        } catch (Exception e) {
            assertEquals("Error.  curNode was null", e.getMessage());
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        second.print(new PrintStream(bytes, true));
        // The node's fields, signals, strands and flow positions come first, then the step's
        // offset and score and the previous node's position and offsets, ending with a newline.
        assertEquals("6\t1\t0\t0\tA\t0\t3\t4\t250,350,100\t0,0,0\t6,6,6\tflowOffset=1\tscore=-1.5"
                + "\tprev.node.position=5\tprev.node.referenceOffset=0\tprev.node.insertionOffset=0\n", bytes.toString());
    }

    @Test
    public void ordersHeapNodes() throws Exception {
        RealignHeapNode at5 = new RealignHeapNode(null, node(5, 100), 1, false, false);
        RealignHeapNode at7 = new RealignHeapNode(null, node(7, 100), 1, false, false);
        RealignHeapNode at5Later = new RealignHeapNode(at7, node(5, 100), 1, false, false);
        RealignHeapNode at5Worse = new RealignHeapNode(null, node(5, 300), 1, false, false);

        Comparator<RealignHeapNode> min = new RealignHeapNodeComparator<RealignHeapNode>(RealignHeap.HeapType.MINHEAP);
        Comparator<RealignHeapNode> max = new RealignHeapNodeComparator<RealignHeapNode>(RealignHeap.HeapType.MAXHEAP);
        // at5 and at7 differ only in position: the min heap puts 5 first and the max heap reverses
        // that.
        assertEquals(-1, min.compare(at5, at7));
        assertEquals(1, max.compare(at5, at7));
        // Flow offset and score order the same way in both heaps
        assertEquals(-1, min.compare(at5, at5Later));
        assertEquals(-1, max.compare(at5, at5Later));
        // at5Worse scores 3.0 against 1 base, -2.0, below at5's 0, so at5 compares greater in the
        // max heap.
        assertEquals(1, max.compare(at5, at5Worse));
        assertEquals(0, min.compare(at5, new RealignHeapNode(null, node(5, 100), 1, false, false)));
    }

    @Test
    public void ordersGraphNodes() {
        Node n1 = new Node(0, 5, 1, 0, 0, 'A', 4);
        Node n2 = new Node(0, 5, 1, 0, 0, 'C', 4);
        Node n3 = new Node(0, 5, 1, 0, 1, 'A', 4);
        Node n4 = new Node(0, 5, 1, 1, 0, 'A', 4);
        Node n5 = new Node(0, 5, 2, 0, 0, 'A', 4);
        Node n6 = new Node(0, 6, 0, 0, 0, 'A', 4);
        Node n7 = new Node(1, 0, 0, 0, 0, 'A', 4);
        List<Node> nodes = new ArrayList<Node>(Arrays.asList(n7, n3, n6, n1, n5, n2, n4));
        Collections.sort(nodes, new NodeComparator());
        // The expected order is consistent with comparing referenceIndex, then position, type,
        // referenceOffset, insertionOffset and finally base.
        assertEquals(Arrays.asList(n1, n2, n3, n4, n5, n6, n7), nodes);

        assertEquals(1, NodeComparator.compareNode(n2, n1));
        assertEquals(-1, NodeComparator.compareNode(n4, n5));
        assertEquals(0, NodeComparator.compareNode(n1, 0, 5, 1, 0, 0, 'A'));
        // Equality ignores prevBaseNum, which is 4 in one node and 2 in the other.
        assertTrue(new NodeComparator().equals(n1, new Node(0, 5, 1, 0, 0, 'A', 2)));
    }

    @Test
    public void mapsNodeTypesToPileupTypes() {
        Pileup.Type[] expected = {Pileup.Type.REFERENCE_EMPTY, Pileup.Type.REFERENCE, Pileup.Type.INSERTION,
                Pileup.Type.REFERENCE};
        // Types 0 to 2 map one to one, and type 3, outside the documented range, maps to
        // REFERENCE.
        for (int type = 0; type < 4; type++) {
            assertEquals(expected[type], new PileupImp(new Node(0, 5, type, 0, 0, 'A', 4)).getType());
        }
    }
}
