/*
 * Adds setIterator and isFinished to a standard Iterator of Pileup objects.
 */
package variant.utils;

import java.util.Iterator;

import variant.types.Pileup;

public interface PileupIterator extends Iterator<Pileup> {

    public void setIterator();

    public boolean isFinished();
}
