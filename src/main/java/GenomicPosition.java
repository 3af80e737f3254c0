/**
 * A position on one chromosome.
 */
public class GenomicPosition {
    private final String chr;
    private final int pos;

    /**
     * Stores both values exactly as given, with no check on chr or pos; neither can change
     * afterwards.
     */
    public GenomicPosition(String chr, int pos) {
        this.chr = chr;
        this.pos = pos;
    }

    public String getChr() {
        return chr;
    }

    public int getPos() {
        return pos;
    }
}
