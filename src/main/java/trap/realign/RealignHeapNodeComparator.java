package trap.realign;

import java.util.Comparator;

/**
 * The Comparator class to compare RealignHeapNode objects for the heap. 
 * 
 */
public class RealignHeapNodeComparator<T> implements Comparator<T> {
	private RealignHeap.HeapType type;

	public RealignHeapNodeComparator(RealignHeap.HeapType type) {
		this.type = type;
	}

	/**
	 * The cast is unchecked, so any T that is not a RealignHeapNode throws ClassCastException
	 * here.
	 */
	public int compare(T o1, T o2) {
		return compare((RealignHeapNode)o1, (RealignHeapNode)o2);
	}

	/**
	 * Reference index and then position follow the heap type, reversed for a max-heap. Flow
	 * offset, node type, base and score are always compared ascending, whatever the type. Zero is
	 * returned only when all of these keys match.
	 */
	public int compare(RealignHeapNode t1, RealignHeapNode t2) {

		if(t1.node.referenceIndex < t2.node.referenceIndex) {
			return (RealignHeap.HeapType.MINHEAP == this.type ? -1 : 1);
		}
		else if(t1.node.referenceIndex > t2.node.referenceIndex) {
			return (RealignHeap.HeapType.MINHEAP == this.type ? 1 : -1);
		}
		else {
			// Compare positions in the reference
			if(t1.node.position < t2.node.position) {
				return (RealignHeap.HeapType.MINHEAP == this.type ? -1 : 1);
			}
			else if(t1.node.position > t2.node.position) {
				return (RealignHeap.HeapType.MINHEAP == this.type ? 1 : -1);
			}
			else {
				// Compare flow offsets
				if(t1.flowOffset < t2.flowOffset) {
					return -1;
				}
				else if(t1.flowOffset > t2.flowOffset) {
					return 1;
				}
		
				// Compare the node's type
				if(t1.node.type < t2.node.type) {
					return -1;
				}
				else if(t1.node.type > t2.node.type) {
					return 1;
				} 
		
				// Compare the node's base
				if(t1.node.base < t2.node.base) {
					return -1;
				}
				else if(t1.node.base > t2.node.base) {
					return 1;
				}
		
				// Compare scores
				if(t1.score < t2.score) {
					return -1;
				}
				else if(t1.score > t2.score) {
					return 1;
				}

				// they are equal
				return 0;
			}
		}
	}
}
