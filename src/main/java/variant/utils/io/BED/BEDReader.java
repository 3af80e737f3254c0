/*
 * Reads a BED file lazily through an inner iterator that parses one line per next() call. Track
 * lines, end of file and errors all make next() return null, so callers must null-check every
 * result. hasNext only reports a flag, and that flag turns false inside next() after it reads past
 * the end or fails. A loop therefore always receives one final null before hasNext turns false.
 * Each data line becomes a BEDLine: the first three tab fields give the chromosome, start and end,
 * and any further fields are kept together as extra text.
 */
package variant.utils.io.BED;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * A class to read a BED file.
 * 
 */
public class BEDReader {

    File bedFile;

    /**
     *
     * An iterator for bedLines.  Returns null for BED track lines.
     */
    public class iterator implements Iterator {

        BufferedReader reader;
        boolean isGood;
        BEDLine bedLine = null;

        /**
         * If the file cannot be opened, isGood starts false and hasNext reports no lines at all.
         */
        private iterator(File file) {
            try {
                reader = new BufferedReader(new FileReader(file));
                isGood = true;
            } catch (Exception e) {
                Logger.getLogger(BEDReader.class.getName()).log(Level.SEVERE, "Could not open BED file", e);
                isGood = false;

            }

        }

        public boolean hasNext() {
            return isGood;
        }

        /**
         * A NumberFormatException from a bad coordinate is caught by the generic handler. Any
         * failure ends iteration instead of propagating.
         */
        public BEDLine next() {
            try {
                String line = reader.readLine();
                if (line != null) {
                    if (line.startsWith("track")) {
                        isGood = true;
                        return null;
                    }
                    return makeBedLine(line);

                }
                // At end of file the reader is closed here, so the iterator cannot be reused.
                isGood = false;
                reader.close();
                return null;
            } catch (IOException ex) {
                Logger.getLogger(BEDReader.class.getName()).log(Level.SEVERE, "EOF in iterator1", ex);
                isGood = false;
                return null;
            }catch (NullPointerException ex) {
                Logger.getLogger(BEDReader.class.getName()).log(Level.SEVERE, "EOF in iterator2", ex);
                isGood = false;
                return null;
            }catch(Exception ex){
                Logger.getLogger(BEDReader.class.getName()).log(Level.SEVERE, "Malformatted BED File", ex);
                isGood = false;
                return null;
            }

            

        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        private BEDLine makeBedLine(String line)  throws Exception{
            String[] tokens = line.split("\t");
            if (tokens.length < 3) {
                throw new Exception("bed file isn't formatted properly.");
            }
            // The 0-based BED start is held 1-based, as BEDLine keeps it; the end is the same in both.
            BEDLine aBedLine = new BEDLine.Builder(tokens[0], Integer.parseInt(tokens[1]) + 1, Integer.parseInt(tokens[2])).build();
            if (tokens.length > 3) {
                StringBuilder sb = new StringBuilder();
                // Each extra field is followed by a tab. For "chr1\t99\t200\tfoo\tbar" the start
                // is 100, the end is 200 and the extra text is "foo\tbar\t".
                for (int i = 3; i < tokens.length; i++) {
                    sb.append(tokens[i]);
                    sb.append("\t");
                }
                aBedLine.addToExtraneousField(sb.toString());
                return aBedLine;

            }

            return aBedLine;

        }
    }

    /**
     * Contructor to construct reader from a java File
     * @param file
     */
    public BEDReader(File file) {
        bedFile = file;
    }

    /**
     * Constructor to constuct reader from a fileName
     * @param fileName
     */
    public BEDReader(String fileName) {
        this(new File(fileName));
    }

    /**
     * 
     * @return a line iterator for this bedfile
     */
    public Iterator iterator() {
        // Each call opens the file again and starts reading from its first line.
        return new iterator(bedFile);
    }
}
