/**
 * A region of one chromosome, with inclusive start and end.
 */
public class GenomicRegion {
    private final String chr;
    private final int start;
    private final int end;

    public GenomicRegion(String chr, int start, int end) {
        this.chr = chr;
        this.start = start;
        this.end = end;
    }

    public String getChr() {
        return chr;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * @return The number of bases in the region, both ends included
     */
    public int getLength() {
        return end - start + 1;
    }

    /**
     * @return true if both regions are on the same chromosome and share at least one base
     */
    public boolean overlap(GenomicRegion other) {
        return chr.equals(other.getChr()) && start <= other.getEnd() && other.getStart() <= end;
    }
}
