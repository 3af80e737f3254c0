package variant.types;

/**
 *
 * General interface for Pileup nodes in the variant caller.
 * 
 */
public interface Pileup {

    public enum Type {    //agianst the reference.  referenceEmpty is more like a spacer node
        /**
         * PileupImp maps node codes 0, 1, 2 to REFERENCE_EMPTY, REFERENCE, INSERTION, which is not
         * the ordinal order here, so never convert between code and enum by ordinal.
         */
        REFERENCE,
        REFERENCE_EMPTY,
        INSERTION
    };

    /**
     * 
     * @return the position in the genome that this pileup represents on the reference
     */
    int getPosition();

    /**
     * 
     * @return The type of the node.  SEE Type enum above for types
     */
    Pileup.Type getType();

    /**
     * 
     * @return offset from from the start of the reference position that this pileup node represents.
     */
    int getReferenceOffset();

    /**
     * 
     * @return Number of insertions from the start of the reference that this pileup represents.
     */
    int getInsertionOffset();

    /**
     * 
     * @return The base represneted in this pileup
     */
    char getBase();

    /**
     * 
     * @return The numerical base form of the pileup.
     */
    int getBaseNum();

    /**
     * 
     * @return The command read depth (coverage) of this pileup
     */
    int getCoverage();

    /**
     * 
     * @return The numerical base identifier of the prceeding node in the genome (or flowspace) at this location
     */
    int getPreviousBaseNum();

    /**
     * 
     * @return the next pileup position in this pileup.  Pointer may be null
     */
    Pileup nextPileup();

    /**
     * 
     * @return	 the previous pileup in the genome (or flowspace) at this location. Pointer may be null
     */
    Pileup previousPileup();

    /**
     * When true, connected pileups are printed too; BEDWriter passes true, so every BED line it
     * writes carries them.
     */
    public String toString(Boolean printConnectedPileups);
}
