/*
 * Orders positions by chromosome name and breaks ties on position; both arguments are cast to
 * GenomicPosition, so any other type throws ClassCastException.
 */
import java.util.Comparator;

/**
 *
 * Compares GenomicPositions by making comparisons on chr and position.
 * 
 * 
 */
public class GenomicPositionCompare implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        String chr1 = ((GenomicPosition) o1).getChr();
        String chr2 = ((GenomicPosition) o2).getChr();
        Integer pos1 = ((GenomicPosition) o1).getPos();
        Integer pos2 = ((GenomicPosition) o2).getPos();

        // Plain string order, so chr10 sorts before chr2.
        if (0 == chr1.compareTo(chr2)) {
            return pos1.compareTo(pos2);
        }
        else{
            return chr1.compareTo(chr2);
        }

    }
}
