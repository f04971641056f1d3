/**
 * One hero frame from HERODATA.spr, read in this field order. offsetX/offsetY anchor the frame on
 * its cell, srcX/srcY are the drawn width and height, width/height the source corner in the sheet.
 */
public final class Sprite {
    public short offsetX;
    public short offsetY;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
}
