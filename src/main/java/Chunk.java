/**
 * One resource read whole from the jar by Draw.openChunk: the callers read data[position++]
 * themselves and set data to null to let it go.
 */
public class Chunk {
    public byte[] data;
    /**
     * Index of the next byte in data; openChunk leaves it at 0 and readBytes and skipHeader only
     * add to it.
     */
    public int position;
}
