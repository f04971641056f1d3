package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing operations, as returned by {@link c#a(javax.microedition.lcdui.Graphics)}.
 */
public interface d {
    
    public void a(int color);
    
    /**
     * a and b take the same three points and color.
     */
    public void a(int x1, int y1, int x2, int y2, int x3, int y3, int color);
    
    public void b(int x1, int y1, int x2, int y2, int x3, int y3, int color);
    
    public void a(int[] xPoints, int xOffset, 
                  int[] yPoints, int yOffset, int count, int color);
    
    public void b(int[] xPoints, int xOffset, 
                  int[] yPoints, int yOffset, int count, int color);
    
    public int a();
    
    public int b();
    
    public void a(Image image, 
                  int x, int y, int anchor, int transform);
    
    /**
     * The three pixel overloads differ in element type. The byte[] version takes a mask array
     * where the others take a transparency flag.
     */
    public void a(int[] pixels, boolean transparency, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    public void a(byte[] pixels, byte[] mask, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    public void a(short[] pixels, boolean transparency, int offset, int scanLength, 
                  int x, int y, int width, int height, int transform, int format);
    
    /**
     * These overloads repeat the ones above without the transform argument.
     */
    public void a(int[] pixels, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
    
    public void a(byte[] pixels, byte[] mask, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
    
    public void a(short[] pixels, int offset, int scanLength, 
                  int x, int y, int width, int height, int format);
}
