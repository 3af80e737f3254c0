package variant.utils.io.BED;

/**
 *
 * A class to represent a single line in the BED file.
 */
public class BEDLine {

    private final String chrom;
    private final int chromStart;
    private final int chromEnd;
    private String name;
    private int score = 0;
    private int uniqueID = -1;
    private String finalTag;
    /**
     * Tab is the column separator for both writing and reading BED lines.
     */
    private static final char BEDdelim = '\t';

    /**
     *
     * Static builder class to create bedLines.
     */
    public static class Builder {

        private final String chrom;
        private final int chromStart;
        private final int chromEnd;
        private String name = null;
        /**
         * The builder defaults score to -1 while BEDLine's own field defaults to 0.
         */
        private int score = -1;
        private int uniqueID = -1;
        private String finalTag = null;

        public Builder(String Chrom, int ChromStart, int ChromEnd) {
            chrom = Chrom;
            chromStart = ChromStart;
            chromEnd = ChromEnd;
        }

        public Builder name(String Name) {
            name = Name;
            return this;
        }

        public Builder score(int Score) {
            score = Score;
            return this;
        }

        /**
         * Callers use this exact spelling, so renaming it means changing every builder chain.
         */
        public Builder unqiueID(int id) {
            uniqueID = id;
            return this;
        }

        public Builder additionalInfo(String additionalInfo) {
            finalTag = additionalInfo;
            return this;
        }

        public BEDLine build() {

            return new BEDLine(this);
        }
    }

    private BEDLine(Builder builder) {
        chrom = builder.chrom;
        chromStart = builder.chromStart;
        chromEnd = builder.chromEnd;
        name = builder.name;
        uniqueID = builder.uniqueID;
        finalTag = builder.finalTag;
    }

    /**
     *
     * Adds additional information to the bed line. Note the bed file will have any additional
     * information added in the final tag to the bed file
     * @param additionalData tab delimited addtional data to add to the bedfile
     */
    public void addToExtraneousField(String additionalData) {
        // Replaces any earlier value rather than appending; BEDReader passes the extra columns
        // with a trailing tab.
        finalTag = additionalData;
    }

    /**
     *
     * @return bed line tab delimited of this bed file
     */
    public String getLine() {
        StringBuilder sb = new StringBuilder();

        sb.append(chrom);
        sb.append(BEDdelim);
        // Stored positions are 1-based and BED starts are 0-based, so position 100 writes start 99
        // and end 100, one base.
        sb.append(chromStart - 1);
        sb.append(BEDdelim);
        sb.append(chromEnd);
        sb.append(BEDdelim);
        sb.append(uniqueID);
        sb.append(BEDdelim);
        // A line with no extra data prints the text "null" here, since StringBuilder appends null
        // that way.
        sb.append(finalTag);
        return sb.toString();

    }

    /**
     *
     * @return the chromosme of this bed line
     */
    public String getChromosome() {
        return chrom;
    }

    /**
     *
     * @return the start  index of this bed line
     */
    public int getStart() {
        return chromStart;
    }

    /**
     *
     * @return the end index of this bed line
     */
    public int getEnd() {
        return chromEnd;
    }

    /**
     *
     * @return the unique ID of this bedline
     */
    public int getID() {
        return uniqueID;
    }
}
