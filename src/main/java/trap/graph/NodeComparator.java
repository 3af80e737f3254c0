package trap.graph;

import java.util.Comparator;

/**
 * Compares two nodes
 * 
 */
public class NodeComparator implements Comparator<Node> {

    /**
     * Compares the given attributes with the first given Node
     * 
     * Comparison is in the following order: <br />
     * 1. reference index <br />
     * 2. position <br />
     * 3. type <br />
     * 4. reference offset <br />
     * 5. insertion offset <br />
     * 6. base <br />
     * 
     * @param node1 A node to compare with the given attributes
     * @param referenceIndex The reference index to compare with
     * @param position The position to compare with
     * @param type The type to compare with
     * @param referenceOffset The reference offset
     * @param insertionOffset The insertion offset
     * @param base The base to compare with
     * @return -1 If node1 is less than the given attributes, 0 if node1 is
     *         equal to the given attributes and 1 if node1 is greater than the
     *         given attributes
     */
    public static int compareNode(Node node1, int referenceIndex,
	    int position, int type, int referenceOffset, int insertionOffset,
	    char base) {
	// Exact match on all six fields is checked first, so the ordering test below only has to tell
	// greater from less.
	if (node1.referenceIndex == referenceIndex && node1.position == position
		&& node1.type == type
		&& node1.referenceOffset == referenceOffset
		&& node1.insertionOffset == insertionOffset
		&& node1.base == base) {
	    return 0;
	}
	// Lexicographic greater-or-equal: each clause requires its field to be >= only when every
	// earlier field is equal. For example, with the same reference index and position 5 against 3,
	// the later clauses hold because the positions differ.
	if (node1.referenceIndex >= referenceIndex
		&& (node1.referenceIndex != referenceIndex || node1.position >= position)
		&& (node1.referenceIndex != referenceIndex
			|| node1.position != position || node1.type >= type)
		&& (node1.referenceIndex != referenceIndex
			|| node1.position != position || node1.type != type || node1.referenceOffset >= referenceOffset)
		&& (node1.referenceIndex != referenceIndex
			|| node1.position != position || node1.type != type
			|| node1.referenceOffset != referenceOffset || node1.insertionOffset >= insertionOffset)
		&& (node1.referenceIndex != referenceIndex
			|| node1.position != position || node1.type != type
			|| node1.referenceOffset != referenceOffset
			|| node1.insertionOffset != insertionOffset || node1.base >= base)) {
	    // Not equal and lexicographically >=, so node1 is strictly greater. Base is compared by
	    // char code.
	    return 1;
	}
	return -1;
    }

    /**
     * Compares the first given Node to the second given Node
     * 
     * @param node1 A node to compare with
     * @param node2 A node to compare to
     * @return -1 If node1 is less than node2, 0 if node1 is equal to node2 and
     *         1 if node1 is greater than node2
     */
    public static int compareNode(Node node1, Node node2) {
	// Delegates so that both overloads share one field order.
	return compareNode(node1, node2.referenceIndex, node2.position,
		node2.type, node2.referenceOffset, node2.insertionOffset,

		node2.base);
    }

    @Override
    public int compare(Node node1, Node node2) {
	if (node1.referenceIndex == node2.referenceIndex
		&& node1.position == node2.position
		&& node1.type == node2.type
		&& node1.referenceOffset == node2.referenceOffset
		&& node1.insertionOffset == node2.insertionOffset
		&& node1.base == node2.base) {
	    return 0;
	}
	// Same lexicographic test as the static compareNode, written against node2's fields. Any
	// change to the field order must be made in both places.
	if (node1.referenceIndex >= node2.referenceIndex
		&& (node1.referenceIndex != node2.referenceIndex || node1.position >= node2.position)
		&& (node1.referenceIndex != node2.referenceIndex
			|| node1.position != node2.position || node1.type >= node2.type)
		&& (node1.referenceIndex != node2.referenceIndex
			|| node1.position != node2.position
			|| node1.type != node2.type || node1.referenceOffset >= node2.referenceOffset)
		&& (node1.referenceIndex != node2.referenceIndex
			|| node1.position != node2.position
			|| node1.type != node2.type
			|| node1.referenceOffset != node2.referenceOffset || node1.insertionOffset >= node2.insertionOffset)
		&& (node1.referenceIndex != node2.referenceIndex
			|| node1.position != node2.position
			|| node1.type != node2.type
			|| node1.referenceOffset != node2.referenceOffset
			|| node1.insertionOffset != node2.insertionOffset || node1.base >= node2.base)) {
	    return 1;
	}
	return -1;
    }

    /**
     * This overloads rather than overrides Object.equals, so hash-based collections never call it.
     * It matches exactly when compare returns 0.
     */
    public boolean equals(Node node1, Node node2) {
	if (compare(node1, node2) == 0) {
	    return true;
	}
	return false;
    }

}
