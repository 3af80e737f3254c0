package trap.realign;

/**
 * Heap of realignment path steps. Its type tells RealignHeapNodeComparator which way to order
 * them.
 */
public class RealignHeap {
    public enum HeapType {
        MINHEAP,
        MAXHEAP
    }
}
