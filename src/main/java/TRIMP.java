import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.picard.io.IoUtil;
import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

import trap.io.SAMRecordIO;
import trap.util.AlignRecord;
import trap.util.AlignRecordComparator;
import trap.util.ReferenceSequence;

import variant.utils.io.BED.BEDLine;
import variant.utils.io.BED.BEDReader;

/**
 * Program to trim alignments to the amplicon regions given in the provided Bed file, for use in amplicon sequencing
 * experiments, and to report trim statistics.
 * 
 * 
 */
public class TRIMP {
    private long startTime;
    private long endTime;
    /**
     * Defaults used by the four-argument constructor. Both are tested with >=, so an amplicon or
     * overlap of exactly 25 bases qualifies.
     */
    private int MIN_REGION_LENGTH = 25;
    private int MIN_OVERLAP_LENGTH = 25;

    private ReferenceSequence referenceSequence = null;
    private SAMRecordIO io = null;

    private BEDReader br = null;

    public List<File> INPUT = new ArrayList<File>();
    public File REFERENCE = null;
    public List<File> OUTPUT = new ArrayList<File>();
    public File BED = null;

    /**
     * Constructor
     * 
     * @param input
     *            The input bam file
     * @param output
     *            The output bam file
     * @param referenceSequence
     *            The reference fasta file associated with the bam
     * @param BED
     *            A bed file containing regions for each amplicon
     *
     * @throws Exception
     */
    public TRIMP(File input, File output, File referenceSequence, File BED) throws Exception {
        this.INPUT.add(input);
        this.OUTPUT.add(output);
        this.REFERENCE = referenceSequence;
        this.BED = BED;
    }

    /**
     * Constructor
     * 
     * @param input
     *            The input bam file
     * @param output
     *            The output bam file
     * @param referenceSequence
     *            The reference fasta file associated with the bam
     * @param BED
     *            A bed file containing regions for each amplicon
     * @param MIN_REGION_LENGTH
     *            Minimum length of a amplicon to trim from
     * @param MIN_OVERLAP_LENGTH
     *            Minimum length of overlap of aligned sequence and amplicon to be trimmed
     * @throws Exception
     */
    public TRIMP(File input, File output, File referenceSequence, File BED, int MIN_REGION_LENGTH,
            int MIN_OVERLAP_LENGTH) throws Exception {
        this.INPUT.add(input);
        this.OUTPUT.add(output);
        this.REFERENCE = referenceSequence;
        this.BED = BED;
        this.MIN_REGION_LENGTH = MIN_REGION_LENGTH;
        this.MIN_OVERLAP_LENGTH = MIN_OVERLAP_LENGTH;
    }

    /**
     * Perform the trim operation.
     */
    public void run() throws Exception {

        referenceSequence = new ReferenceSequence(REFERENCE);

        try { // attempting to create handlers
            // Failure to open the BAM is rethrown, and nothing is written.
            io = new SAMRecordIO(INPUT, OUTPUT, null, "0.0", false, referenceSequence.getDictionary());
        } catch (Exception e) {
            System.err.println("Failure. Unable to create IO to this bam.");
            throw e;
        }

        br = new BEDReader(BED); // creating BED Reader
        Iterator brIter;
        // Keys that compare equal on chr, start and end collapse, so a later BED line with the
        // same coordinates replaces the earlier one's value.
        TreeMap<GenomicRegion, BEDLine> bedmap = new TreeMap<GenomicRegion, BEDLine>(new GenomicRegionCompare());
        // Records that the comparator treats as equal to one already buffered are not added, as
        // with any TreeSet.
        TreeSet<AlignRecord> recordBuffer = new TreeSet<AlignRecord>(new AlignRecordComparator());

        brIter = br.iterator();

        // Loading the bed regions into a sorted map.
        while (brIter.hasNext()) {
            BEDLine bed = (BEDLine) brIter.next();

            // Null lines from the reader are skipped rather than stored.
            if (bed != null) {
                bedmap.put(new GenomicRegion(bed.getChromosome(), bed.getStart(), bed.getEnd()), bed);
            }
        }

        IoUtil.assertFileIsReadable(REFERENCE);

        AlignRecord rec = null;

        try {
            startTime = System.nanoTime();

            int count = 0;
            long base_count = 0;
            long trimmed_base_count = 0;

            // buffer variables
            int lastStart = 0;
            String lastChr = "";

            io.query(null, 0, 0);

            // Trim statistic variables
            int totalLeftTrim = 0;
            int totalLeftTrimCount = 0;
            // Index is the trim length. Lengths of 149 or more all land in the last bin, which
            // adds their lengths rather than counting reads.
            int[] leftTrimArray = new int[150];
            int totalRightTrim = 0;
            int totalRightTrimCount = 0;
            int[] rightTrimArray = new int[150];

            for (int i = 0; i < leftTrimArray.length; i++) {
                leftTrimArray[i] = 0;
                rightTrimArray[i] = 0;
            }

            while (io.hasNextAlignRecord()) {

                try {
                    // A record whose fetch throws is skipped before any counter changes, so it is
                    // absent from every total.
                    rec = getNextAlignRecord();
                } catch (Exception e) {
                    System.err.println("Caught exception: " + e.getMessage());
                    System.err.println("Skipping read");
                    continue;
                }

                // Reference span before trimming. The same record's span after trimming is added
                // below, and the ratio of the two is reported.
                base_count += rec.record.getCigar().getReferenceLength(); // reference length covered by the alignment

                // Every record, the first included, is trimmed where its amplicon qualifies.
                {

                    GenomicRegion alignmentRegion = new GenomicRegion(rec.record.getReferenceName(),
                            rec.record.getAlignmentStart(), rec.record.getAlignmentEnd());

                    // We trim only to the overlapping amplicon with the highest overlap, and only if it has a
                    // length of at least MIN_REGION_LENGTH and an overlap of at least MIN_OVERLAP_LENGTH.

                    ArrayList<GenomicRegion> overlappingAmplicons = getOverlappingAmplicons(alignmentRegion, bedmap);
                    GenomicRegion bestHitAmplicon = getMostOverlappingAmplicon(alignmentRegion, overlappingAmplicons);
                    int bestHitAmpliconOverlapLength = getMostOverlappingAmpliconLength(alignmentRegion,
                            overlappingAmplicons);

                    // An alignment with no overlapping amplicon gets a null best hit and is passed
                    // through untrimmed.
                    if ((bestHitAmplicon != null) &&
                            (bestHitAmplicon.getLength() >= MIN_REGION_LENGTH) &&
                            (bestHitAmpliconOverlapLength >= MIN_OVERLAP_LENGTH)) {

                        // Trimming left
                        int leftTrimLength = calculateLeftTrimLength(alignmentRegion, bestHitAmplicon);
                        if (leftTrimLength > 0) {
                            totalLeftTrim += leftTrimLength;
                            totalLeftTrimCount++;

                            if (leftTrimLength < leftTrimArray.length) {
                                leftTrimArray[leftTrimLength]++;
                            }
                            else {
                                leftTrimArray[leftTrimArray.length - 1] += leftTrimLength;
                            }
                        }

                        // Trimming right
                        int rightTrimLength = calculateRightTrimLength(alignmentRegion, bestHitAmplicon);
                        if (rightTrimLength > 0) {
                            totalRightTrim += rightTrimLength;
                            totalRightTrimCount++;

                            if (rightTrimLength < rightTrimArray.length) {
                                rightTrimArray[rightTrimLength]++;
                            }
                            else {
                                rightTrimArray[rightTrimArray.length - 1] += rightTrimLength;
                            }
                        }

                        // Both trim lengths come from the untrimmed coordinates. Right trimming
                        // counts from the far end, so applying it after the left trim does not
                        // shift it.
                        Cigar oldCigar = rec.record.getCigar();
                        Cigar newCigar = leftTrimCigar(oldCigar, leftTrimLength);
                        newCigar = rightTrimCigar(newCigar, rightTrimLength);
                        rec.record.setCigar(newCigar);
                        // Leading M and D bases became soft clips or were dropped, so the first
                        // aligned base moves right by the trimmed reference length, e.g. start 100
                        // with a 20-base left trim becomes 120.
                        rec.record.setAlignmentStart(rec.record.getAlignmentStart() + leftTrimLength);

                    }

                    // buffer management code
                    if (!lastChr.equals(rec.record.getReferenceName()) ||
                            (recordBuffer.first().record.getAlignmentStart() < lastStart - 2 * (1000))) {
                        writeBuffer(recordBuffer);
                    }

                    recordBuffer.add(rec);

                    lastChr = rec.record.getReferenceName();
                    lastStart = rec.record.getAlignmentStart();
                }

                trimmed_base_count += rec.record.getCigar().getReferenceLength();

                count++;
            }

            // Flush whatever remains after the last record.
            writeBuffer(recordBuffer);

            System.out.format("Total reads\t%,d%n", count);
            System.out.format("Total reference bases covered\t%,d%n", base_count);

            // Guarded so an input with no covered bases prints no ratio, e.g. 900 of 1000 bases
            // prints 0.90.
            if (0 != base_count) {
                System.out.format("Total reference bases covered after trim\t%,d%s(%.2f)%n", trimmed_base_count, "\t",
                        (double) (trimmed_base_count) / base_count);
            }

            System.out.format("Total reads left trimmed\t%,d%n", totalLeftTrimCount);
            System.out.format("Total reads right trimmed\t%,d%n", totalRightTrimCount);
            System.out.format("Total bases trimmed\t%,d%n", totalLeftTrim + totalRightTrim);

            if (0 != totalLeftTrimCount) {
                System.out.format("Mean left trim\t %.2f%n", ((double) totalLeftTrim) / totalLeftTrimCount);
            }
            if (0 != totalRightTrimCount) {
                System.out.format("Mean right trim\t %.2f%n", ((double) totalRightTrim) / totalRightTrimCount);
            }
            System.out.print("Left trim length distribution\t");
            for (int i = 0; i < leftTrimArray.length - 1; i++) {
                System.out.print(leftTrimArray[i] + ",");
            }
            System.out.print(leftTrimArray[leftTrimArray.length - 1]);
            System.out.println();

            System.out.print("Right trim length distribution\t");
            for (int i = 0; i < rightTrimArray.length - 1; i++) {
                System.out.print(rightTrimArray[i] + ",");
            }
            System.out.print(rightTrimArray[rightTrimArray.length - 1]);
            System.out.println();

            io.closeAll();

            endTime = System.nanoTime();
            // Nanoseconds to whole seconds, then split, e.g. 3725 s gives 1h 2m 5s.
            long seconds = (endTime - startTime) / 1000000000, hours = 0, minutes = 0;
            hours = seconds / 3600;
            seconds = seconds - (hours * 3600);
            minutes = seconds / 60;
            seconds = seconds - (minutes * 60);

            System.err.println("Total execution time: " + hours + "h : " + minutes + "m : " + seconds + "s");

        } catch (Exception e) {
            // Any failure during the pass ends the JVM with status 1, so the caller never regains
            // control.
            e.printStackTrace();
            System.exit(1);
        }

        endTime = System.nanoTime();

    }

    /**
     * Emits records in comparator order, then empties the buffer so each record is written once.
     */
    public void writeBuffer(TreeSet<AlignRecord> recordBuffer) {

        Iterator<AlignRecord> ir = recordBuffer.iterator();

        while (ir.hasNext()) {
            io.output(ir.next());
        }

        recordBuffer.clear();

    }

    /**
     * Finds the amplicons that overlap the alignment region.
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param bedmap
     *            TreeMap containing the amplicon data
     * @return An ArrayList of GenomicRegions overlapping the alignment region.
     */
    protected static ArrayList<GenomicRegion> getOverlappingAmplicons(GenomicRegion alignmentRegion,
            TreeMap<GenomicRegion, BEDLine> bedmap) {

        // Of the amplicons sorting at or before the alignment, only the nearest is tested. Later
        // ones are walked in order until the first that does not overlap.
        Map.Entry<GenomicRegion, BEDLine> prev_entry = bedmap.floorEntry(alignmentRegion);
        Map.Entry<GenomicRegion, BEDLine> next_entry = bedmap.higherEntry(alignmentRegion);

        ArrayList<GenomicRegion> overlappingAmplicons = new ArrayList<GenomicRegion>();

        if ((null != prev_entry) && alignmentRegion.overlap(prev_entry.getKey())) {
            overlappingAmplicons.add(prev_entry.getKey());
        }

        // Test to see if there are any features within the search region.
        while ((null != next_entry)
                && (alignmentRegion.overlap(next_entry.getKey()))) {

            overlappingAmplicons.add(next_entry.getKey());
            next_entry = bedmap.higherEntry(next_entry.getKey());
        }

        return overlappingAmplicons;

    }

    /**
     * Finds the amplicon that overlaps the alignment region the most.
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param amplicons
     *            ArrayList containing the amplicon data
     * @return The amplicon that overlaps the alignment region the most.
     */

    protected static GenomicRegion getMostOverlappingAmplicon(GenomicRegion alignmentRegion,
            ArrayList<GenomicRegion> amplicons) {
        GenomicRegion mostOverlappingAmplicon = null;
        int mostOverlapSize = 0;
        for (GenomicRegion amplicon : amplicons) {
            int overlapSize = getOverlapSize(alignmentRegion, amplicon);
            // Strictly greater, so on a tie the earlier amplicon in list order wins. A zero or
            // negative overlap never wins, and an empty list gives null.
            if (mostOverlapSize < overlapSize) {
                mostOverlappingAmplicon = amplicon;
                mostOverlapSize = overlapSize;
            }
        }

        return mostOverlappingAmplicon;

    }

    /**
     * Describes the length of the overlap between the alignment region and the most overlapping amplicon.
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param amplicons
     *            ArrayList containing the amplicon data
     * @return The length of the overlap the alignment region has with the most overlapping amplicon. Equal to zero if
     *         there is no overlap.
     */
    protected static int getMostOverlappingAmpliconLength(GenomicRegion alignmentRegion,
            ArrayList<GenomicRegion> amplicons) {
        int mostOverlapSize = 0;
        for (GenomicRegion amplicon : amplicons) {
            int overlapSize = getOverlapSize(alignmentRegion, amplicon);
            // Same scan as getMostOverlappingAmplicon, so the two always agree. An empty list
            // gives 0.
            if (mostOverlapSize < overlapSize) {
                mostOverlapSize = overlapSize;
            }
        }

        return mostOverlapSize;

    }

    /**
     * Describe how many bases overlap the two genomic regions. Insertions/deletions/mismatches are not considered
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param amplicon
     *            The amplicon data
     * @return The number of bases that overlap the two genomic regions.
     */
    protected static int getOverlapSize(GenomicRegion alignmentRegion, GenomicRegion amplicon) {

        if (alignmentRegion.getChr().equals(amplicon.getChr())) {
            int startDistance = Math.abs(alignmentRegion.getStart() - amplicon.getStart());
            int endDistance = Math.abs(alignmentRegion.getEnd() - amplicon.getEnd());

            int absStart = 0;
            int absEnd = 0;

            if (alignmentRegion.getStart() <= amplicon.getStart()) {
                absStart = alignmentRegion.getStart();
            }
            else {
                absStart = amplicon.getStart();
            }

            if (alignmentRegion.getEnd() >= amplicon.getEnd()) {
                absEnd = alignmentRegion.getEnd();
            }
            else {
                absEnd = amplicon.getEnd();
            }

            int regionAll = absEnd - absStart;

            // Coordinates are inclusive. This equals min(end) - max(start) + 1, e.g. alignment
            // 100-200 and amplicon 150-300 give 200 - 50 - 100 + 1 = 51. Regions that do not
            // overlap give zero or less.
            return regionAll - startDistance - endDistance + 1;

        }
        else {
            return 0;
        }

    }

    /**
     * Describes the length of the left end of the alignment that will be trimmed.
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param amplicon
     *            The amplicon that the alignment will be trimmed to.
     * @return The length that the alignment's left end will be trimmed.
     */
    protected static int calculateLeftTrimLength(GenomicRegion alignmentRegion, GenomicRegion amplicon) {
        if (alignmentRegion.getStart() < amplicon.getStart()) {
            // Bases before the amplicon start, e.g. alignment start 100 and amplicon start 120
            // give 20.
            return -(alignmentRegion.getStart() - amplicon.getStart());
        }
        else {
            return 0;
        }
    }

    /**
     * Describes the length of the right end of the alignment that will be trimmed.
     * 
     * @param alignmentRegion
     *            The alignment to be trimmed.
     * @param amplicon
     *            The amplicon that the alignment will be trimmed to.
     * @return The length that the alignment's right end will be trimmed.
     */
    protected static int calculateRightTrimLength(GenomicRegion alignmentRegion, GenomicRegion amplicon) {
        if (alignmentRegion.getEnd() > amplicon.getEnd()) {
            // Bases past the amplicon end, e.g. alignment end 250 and amplicon end 230 give 20.
            return alignmentRegion.getEnd() - amplicon.getEnd();
        }
        else {
            return 0;
        }
    }

    /**
     * Trims the left end of the CIGAR.
     * 
     * @param oldCigar
     *            The Cigar to be trimmed.
     * @param trimLength
     *            The length that the cigar should be trimmed.
     * @return The trimmed cigar.
     */
    protected static Cigar leftTrimCigar(Cigar oldCigar, int trimLength) {

        Cigar newCigar = new Cigar();
        for (CigarElement ce : oldCigar.getCigarElements()) {
            if (trimLength < 0) {
                System.err.println("WARNING: Something went wrong and we trimmed more than allowed");
                newCigar.add(ce);
            }
            else if (trimLength == 0) {
                // Once the trim is used up, every remaining element is copied unchanged.
                newCigar.add(ce);
            }
            else if (ce.getOperator().equals(CigarOperator.HARD_CLIP)
                    || ce.getOperator().equals(CigarOperator.SOFT_CLIP)) {
                newCigar.add(ce);
            }
            else if (ce.getOperator().equals(CigarOperator.MATCH_OR_MISMATCH)) { // match

                if (trimLength >= ce.getLength()) {

                    CigarElement newCe = new CigarElement(ce.getLength(), CigarOperator.SOFT_CLIP);
                    newCigar.add(newCe);
                    trimLength -= ce.getLength();
                    continue;
                }
                else if (trimLength < ce.getLength()) {

                    CigarElement newCe1 = new CigarElement(trimLength, CigarOperator.SOFT_CLIP);
                    CigarElement newCe2 = new CigarElement(ce.getLength() - trimLength, ce.getOperator());
                    newCigar.add(newCe1);
                    newCigar.add(newCe2);
                    trimLength = 0;
                    continue;
                }
            }
            else if (ce.getOperator().equals(CigarOperator.DELETION) || ce.getOperator().equals(CigarOperator.N)) {

                // A deletion or skip entirely inside the trim is removed, and a partly trimmed one
                // keeps its remainder, e.g. 10M5D20M trimmed by 12 gives 10S3D20M.
                if (trimLength >= ce.getLength()) {
                    trimLength -= ce.getLength();
                    continue;
                }
                else if (trimLength < ce.getLength()) {

                    CigarElement newCe2 = new CigarElement(ce.getLength() - trimLength, ce.getOperator());
                    newCigar.add(newCe2);
                    trimLength = 0;
                    continue;
                }

            }
            else if (ce.getOperator().equals(CigarOperator.INSERTION)) {
                CigarElement newCe = new CigarElement(ce.getLength(), CigarOperator.SOFT_CLIP);
                newCigar.add(newCe);
            }
            else {
                newCigar.add(ce);
                System.err.println("Warning: Unexpected CIGAR Operator: " + oldCigar.toString());
            }

        }

        return mergeSoftClips(newCigar);
    }

    /**
     * Trims the right end of the CIGAR.
     * 
     * @param cigar
     *            The Cigar to be trimmed.
     * @param trimLength
     *            The length that the cigar should be trimmed.
     * @return The trimmed cigar.
     */
    protected static Cigar rightTrimCigar(Cigar cigar, int trimLength) {

        // Reversing lets the right end reuse the left-trim rules, e.g. 30M5S trimmed by 10 gives
        // 5S30M, then 15S20M, then 20M15S.
        Cigar newCigar = reverseCigar(cigar);
        newCigar = leftTrimCigar(newCigar, trimLength);
        return reverseCigar(newCigar);
    }

    /**
     * Changes left CIGAR ends to right CIGAR ends and vise versa.
     * 
     * @param cigar
     *            The Cigar to be reversed.
     * @return The reversed cigar.
     */
    protected static Cigar reverseCigar(Cigar cigar) {
        Cigar newCigar = new Cigar();

        // Only element order is reversed. Each element keeps its length and operator.
        for (int i = cigar.numCigarElements() - 1; i >= 0; i--) {
            newCigar.add(cigar.getCigarElement(i));
        }

        return newCigar;
    }

    /**
     * Merge adjacent soft clips in a CIGAR.
     * 
     * @param c
     *            The Cigar to cleanup.
     * @return A soft clip merged CIGAR.
     */
    protected static Cigar mergeSoftClips(Cigar c) {

        CigarElement lastElement = null;
        Cigar newCigar = new Cigar();

        // Folds each run of adjacent S elements into one, e.g. 5S10S20M becomes 15S20M. Other
        // elements keep their order.
        for (CigarElement ce : c.getCigarElements()) {

            if (lastElement == null) {
                lastElement = ce;
            }
            else {
                if (ce.getOperator().equals(CigarOperator.SOFT_CLIP)
                        && (lastElement.getOperator().equals(CigarOperator.SOFT_CLIP))) {

                    lastElement = new CigarElement(ce.getLength() + lastElement.getLength(), CigarOperator.SOFT_CLIP);
                }
                else {
                    newCigar.add(lastElement);
                    lastElement = ce;
                }
            }
        }

        newCigar.add(lastElement);
        return newCigar;

    }

    /**
     * Shortens a cigar element by the trim length.
     * 
     * @param ce
     *            The cigar element to trim.
     * @param trimLength
     *            The trim length.
     * @param b
     *            Not used.
     * @return The trimmed cigar element, or null if nothing is left.
     */

    protected static CigarElement trimCigar(CigarElement ce, int trimLength, boolean b) {

        int newsize = ce.getLength() - trimLength;
        if (newsize <= 0) {
            return null;
        }
        return new CigarElement(newsize, ce.getOperator());
    }

    /**
     * Starts TRIMP: INPUT OUTPUT REFERENCE BED [MIN_REGION_LENGTH MIN_OVERLAP_LENGTH]
     */
    public static void main(String[] args) throws Exception {
        TRIMP trimp;
        if (4 == args.length) {
            trimp = new TRIMP(new File(args[0]), new File(args[1]), new File(args[2]), new File(args[3]));
        }
        else if (6 == args.length) {
            trimp = new TRIMP(new File(args[0]), new File(args[1]), new File(args[2]), new File(args[3]),
                    Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        }
        else {
            System.err.println("Usage: TRIMP INPUT OUTPUT REFERENCE BED [MIN_REGION_LENGTH MIN_OVERLAP_LENGTH]");
            System.exit(1);
            return;
        }
        trimp.run();
    }

    private AlignRecord getNextAlignRecord() throws Exception {
        if (io.hasNextAlignRecord()) {
            return io.getNextAlignRecord();
        }

        // Null when the reader has no further record.
        return null;
    }

}
