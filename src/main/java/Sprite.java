/**
 * One hero frame from HERODATA.spr, read in this field order: the anchor on its cell, the drawn
 * width and height, and the source corner in the sheet.
 */
public final class Sprite {
    public short anchorX;
    public short anchorY;
    public short drawWidth;
    public short drawHeight;
    public short sourceX;
    public short sourceY;
}
