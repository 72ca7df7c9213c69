package pritenia.comms.sbd;

public class Protocol
{
    /**
     * This is a compile-time constant inlined into callers, so changing it requires recompiling
     * them.
     */
    public static final int PROTOCOL_VERSION = 0;
}
