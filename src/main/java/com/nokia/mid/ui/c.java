package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for wrapping a {@link Graphics} as {@link d} and for
 * creating mutable images.
 */
public class c
{
    /** Image last decoded by {@link #a(byte[], int, int)}. */
    public static Image a;
    
    /**
     * Each call makes a new e around the given Graphics. Nothing is cached.
     */
    public static d a(Graphics graphics) {
        return new e(graphics);
    }
    
    /**
     * Decodes image data and returns a mutable copy of it.
     */
    public static Image a(byte[] data, int offset, int length) {
        // The decoded image stays in field a until the next call replaces it. Anchor 20 is
        // Graphics.TOP|LEFT, and the returned copy is mutable.
        a = Image.createImage(data, offset, length);
        Image image = Image.createImage(a.getWidth(), a.getHeight());
        image.getGraphics().drawImage(a, 0, 0, 20);
        return image;
    }
    
    /**
     * Creates a mutable image filled with the given color.
     */
    public static Image a(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // The previous color is put back after the fill.
        int previousColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(previousColor);
        return image;
    }
}
