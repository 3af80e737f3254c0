/*
 * Wraps a trap.graph.Node so it can be used as a Pileup. Each getter reads the matching public
 * field of the wrapped node on every call, so a later change to the node shows up here. The node's
 * integer type code is mapped to a Pileup.Type.
 */
package variant.types;

import trap.graph.Node;

import variant.main.GraphEngine;

public class PileupImp implements Pileup {

    GraphEngine.GraphIterator graphIterator;
    Node theNode;

    public PileupImp(Node aNode) {

        theNode = aNode;

    }

    public int getPosition() {
        return theNode.position;
    }

    /**
     * A code other than 0, 1 or 2 matches no case and keeps the REFERENCE default, so a node type
     * of 3 is reported as REFERENCE.
     */
    public Type getType() {
        int nodeType = theNode.type;
        Pileup.Type theType = Type.REFERENCE;
        // node type codes: 0 reference empty, 1 reference, 2 insertion
        switch (nodeType) {
            case 0:
                theType = Type.REFERENCE_EMPTY;
                break;
            case 1:
                theType = Type.REFERENCE;
                break;
            case 2:
                theType = Type.INSERTION;
                break;
        }

        return theType;

    }

    public int getReferenceOffset() {
        return theNode.referenceOffset;
    }

    public int getInsertionOffset() {
        return theNode.insertionOffset;
    }

    public char getBase() {
        return theNode.base;
    }

    public int getBaseNum() {
        return theNode.baseNum;
    }

    public int getCoverage() {
        return theNode.coverage;
    }

    public int getPreviousBaseNum() {
        return theNode.prevBaseNum;
    }

    public Pileup nextPileup() {
        return null;
    }

    public Pileup previousPileup() {
        return null;
    }

    /**
     * The rendering comes entirely from the node, and the flag is passed through unchanged.
     */
    public String toString(Boolean printConnectedPileups) {
        return theNode.toString(printConnectedPileups);
    }
}
