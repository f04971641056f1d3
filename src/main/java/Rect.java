/**
 * One hero, monster or boss frame from a .spr file, read in this field order: the anchor on its
 * cell, the drawn width and height, and the source corner in the sheet. The fields are short, so
 * values must fit in -32768..32767.
 */
public final class Rect {
    public short anchorX;
    public short anchorY;
    public short drawWidth;
    public short drawHeight;
    public short sourceX;
    public short sourceY;
}
