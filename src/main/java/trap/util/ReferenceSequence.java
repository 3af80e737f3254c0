package trap.util;

import java.io.File;

import net.sf.picard.reference.ReferenceSequenceFile;
import net.sf.picard.reference.ReferenceSequenceFileFactory;
import net.sf.samtools.SAMSequenceDictionary;

/**
 * A reference FASTA file.
 */
public class ReferenceSequence {
    private final ReferenceSequenceFile referenceSequenceFile;

    public ReferenceSequence(File fasta) {
        this.referenceSequenceFile = ReferenceSequenceFileFactory.getReferenceSequenceFile(fasta);
    }

    /**
     * @return The sequence dictionary from the .dict file beside the FASTA, or null if it has none
     */
    public SAMSequenceDictionary getDictionary() {
        return referenceSequenceFile.getSequenceDictionary();
    }
}
