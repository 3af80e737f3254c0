package trap.util;

import net.sf.samtools.SAMRecord;

/**
 * An alignment and the index of the input it was read from, which is also the index of the output
 * it is written to.
 */
public class AlignRecord {
    public SAMRecord record;
    public int fileIndex;

    public AlignRecord(SAMRecord record, int fileIndex) {
        this.record = record;
        this.fileIndex = fileIndex;
    }
}
