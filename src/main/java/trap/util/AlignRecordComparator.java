package trap.util;

import java.util.Comparator;

import net.sf.samtools.SAMRecordCoordinateComparator;

/**
 * Orders alignments by coordinate. Picard's comparator breaks ties on the other fields of the
 * records, so distinct records do not compare equal.
 */
public class AlignRecordComparator implements Comparator<AlignRecord> {
    private final SAMRecordCoordinateComparator comparator = new SAMRecordCoordinateComparator();

    @Override
    public int compare(AlignRecord o1, AlignRecord o2) {
        return comparator.compare(o1.record, o2.record);
    }
}
