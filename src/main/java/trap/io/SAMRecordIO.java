package trap.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecordIterator;
import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.util.SequenceUtil;

import trap.util.AlignRecord;

/**
 * Reads alignments from SAM/BAM inputs and writes each to the output of the same index.
 */
public class SAMRecordIO {
    private final List<SAMFileReader> readers = new ArrayList<SAMFileReader>();
    private final List<SAMFileWriter> writers = new ArrayList<SAMFileWriter>();
    private final List<SAMRecordIterator> iterators = new ArrayList<SAMRecordIterator>();
    /** The index of the input whose records are being read */
    private int current = 0;

    /**
     * Opens each input and, for each, an output with the input's header, a @PG line of the given
     * version added.
     * 
     * @throws Exception if an input cannot be opened, or its sequence dictionary differs from
     *             the given one when that is not null
     */
    public SAMRecordIO(List<File> inputs, List<File> outputs, File tmpDir, String programVersion,
            boolean createIndex, SAMSequenceDictionary dictionary) throws Exception {
        SAMFileWriterFactory factory = new SAMFileWriterFactory().setCreateIndex(createIndex);
        if (null != tmpDir) {
            factory.setTempDirectory(tmpDir);
        }
        for (int i = 0; i < inputs.size(); i++) {
            SAMFileReader reader = new SAMFileReader(inputs.get(i));
            readers.add(reader);
            SAMFileHeader header = reader.getFileHeader();
            if (null != dictionary) {
                SequenceUtil.assertSequenceDictionariesEqual(header.getSequenceDictionary(), dictionary);
            }
            header.createProgramRecord().setProgramVersion(programVersion);
            // Not presorted: the writer sorts, since trimming can move a start past a later one's.
            writers.add(factory.makeSAMOrBAMWriter(header, false, outputs.get(i)));
        }
    }

    private void closeIterators() {
        for (SAMRecordIterator iterator : iterators) {
            iterator.close();
        }
        iterators.clear();
        current = 0;
    }

    /**
     * Starts reading the records of the given region from each input, input after input. A null
     * chr reads every record.
     */
    public void query(String chr, int start, int end) {
        closeIterators();
        for (SAMFileReader reader : readers) {
            iterators.add(null == chr ? reader.iterator() : reader.queryOverlapping(chr, start, end));
        }
    }

    public boolean hasNextAlignRecord() {
        while (current < iterators.size() && !iterators.get(current).hasNext()) {
            current++;
        }
        return current < iterators.size();
    }

    /**
     * @return The next record with the index of its input, or null when none is left
     */
    public AlignRecord getNextAlignRecord() {
        if (!hasNextAlignRecord()) {
            return null;
        }
        return new AlignRecord(iterators.get(current).next(), current);
    }

    /**
     * Writes the record to the output of the same index as its input.
     */
    public void output(AlignRecord rec) {
        writers.get(rec.fileIndex).addAlignment(rec.record);
    }

    public void closeAll() {
        closeIterators();
        for (SAMFileReader reader : readers) {
            reader.close();
        }
        for (SAMFileWriter writer : writers) {
            writer.close();
        }
    }
}
