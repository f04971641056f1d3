/**
 * A plain holder of ten public int and byte fields, all starting at zero.
 */
public final class Track {
    public byte kind;
    public byte frame;
    public int damage;
    public int x;
    public int y;
    public byte ticks;
    public int velocityX;
    public int velocityY;
    public int drawOffsetX;
    public int drawOffsetY;
}
