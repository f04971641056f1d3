/*
 * Declares Nokia's extended drawing calls on a wrapped Graphics: colors with alpha, outlined and
 * filled triangles and polygons, images drawn with a flip or rotation, and raw pixel arrays in
 * int, short or byte-with-mask form. Each shape call takes its own color argument.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing operations, as returned by {@link DirectUtils#getDirectGraphics(javax.microedition.lcdui.Graphics)}.
 */
public interface DirectGraphics {
    
    /**
     * The color is packed as 0xAARRGGBB, so the top byte holds the alpha.
     */
    public void setARGBColor(int color);
    
    /**
     * drawTriangle and fillTriangle take the same three points and color.
     */
    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color);
    
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color);
    
    /**
     * Point i is taken from xPoints[xOffset + i] and yPoints[yOffset + i], for count points.
     */
    public void drawPolygon(int[] xPoints, int xOffset, 
                  int[] yPoints, int yOffset, int count, int color);
    
    public void fillPolygon(int[] xPoints, int xOffset, 
                  int[] yPoints, int yOffset, int count, int color);
    
    public int getNativePixelFormat();
    
    public int getAlphaComponent();
    
    /**
     * A transform of 0 draws the image unchanged; other values flip or rotate it.
     */
    public void drawImage(Image image, 
                  int x, int y, int anchor, int transform);
    
    /**
     * Pixel (col, row) is read from pixels[offset + row * scanLength + col], so scanLength can be
     * wider than width.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    public void drawPixels(int[] pixels, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
    
    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
    
    public void drawPixels(short[] pixels, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
}
