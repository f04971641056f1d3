package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for wrapping a {@link Graphics} as {@link DirectGraphics} and for
 * creating mutable images.
 */
public class DirectUtils
{
    /** Image last decoded by {@link #createImage(byte[], int, int)}. */
    public static Image lastDecoded;
    
    /**
     * Each call makes a new DirectGraphicsImpl around the given Graphics. Nothing is cached.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphicsImpl(graphics);
    }
    
    /**
     * Decodes image data and returns a mutable copy of it.
     */
    public static Image createImage(byte[] data, int offset, int length) {
        // The decoded image stays in lastDecoded until the next call replaces it, and the returned
        // copy is mutable.
        lastDecoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(lastDecoded.getWidth(), lastDecoded.getHeight());
        image.getGraphics().drawImage(lastDecoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }
    
    /**
     * Creates a mutable image filled with the given color.
     */
    public static Image createImage(int width, int height, int color) {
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
