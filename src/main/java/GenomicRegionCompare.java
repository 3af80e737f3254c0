/*
 * Orders regions by chromosome name, then start, then end, which fixes the key order of a sorted
 * map of regions; both arguments are cast to GenomicRegion.
 */
import java.util.Comparator;

/**
 *
 * Compares GenomicRegions lexicographically by making comparisons on chr, start, end
 * 
 * 
 */
public class GenomicRegionCompare implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        String chr1 = ((GenomicRegion) o1).getChr();
        String chr2 = ((GenomicRegion) o2).getChr();
        Integer start1 = ((GenomicRegion) o1).getStart();
        Integer start2 = ((GenomicRegion) o2).getStart();
        Integer end1 = ((GenomicRegion) o1).getEnd();
        Integer end2 = ((GenomicRegion) o2).getEnd();

        int comp1 = chr1.compareTo(chr2);
        if(0 == comp1){
            // For chr1:100-500 against chr1:200-300 the starts decide, so 100 comes first whatever
            // the ends; only equal starts reach the end comparison.
            int comp2 = start1.compareTo(start2);
            if(0 == comp2){
                return end1.compareTo(end2);
            }
            else{
                return comp2;
            }
        }
        else{
            return comp1;
        }
    }
}
