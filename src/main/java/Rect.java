/**
 * One monster or boss frame from a .spr file, in the same layout as Sprite. The fields are short,
 * so values must fit in -32768..32767.
 */
public final class Rect {
    public short anchorX;
    public short anchorY;
    public short drawWidth;
    public short drawHeight;
    public short sourceX;
    public short sourceY;
}
