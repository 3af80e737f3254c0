package variant.main;

/**
 * Engine over the alignment graph. PileupImp names its iterator type and calls nothing on it.
 */
public class GraphEngine {

    public class GraphIterator {
    }
}
