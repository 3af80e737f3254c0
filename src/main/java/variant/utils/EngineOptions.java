/*
 * Holds engine settings as public mutable fields with defaults, which callers read and overwrite
 * directly; FLOW_ORDER and KEY_SEQUENCE stay null until assigned.
 */
package variant.utils;

import java.util.List;

/**
 *
 * Options for engine processing
 */
public class EngineOptions {

    public boolean GRAPH_PRUNING = false;
    public boolean QUIET_STDERR = true;
    public int OFFSET = 20;
    public int MIN_MAPQ = 0;
    public int TRAP_OFFSET_PROCESS = 100;
    public int MAX_QUEUE_SIZE = 64 * 1024;
    public int WINDOW_SIZE = 1000;
    public int NUM_THREADS = 1;
    public int PHASE_PENALTY = -1;
    public List<String> FLOW_ORDER;
    public List<String> KEY_SEQUENCE;
}
