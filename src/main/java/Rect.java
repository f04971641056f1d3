/**
 * Plain rectangle with short fields, so values must fit in -32768..32767.
 */
public final class Rect {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short width;
    public short height;
}
