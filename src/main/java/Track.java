/**
 * Plain record of one track; ranges are not enforced here.
 */
public final class Track {
    public byte kind;
    public byte flag;
    public int startX;
    public int startY;
    public int endX;
    public byte state;
    public int endY;
    public int speed;
    public int timer;
    public int count;
}
