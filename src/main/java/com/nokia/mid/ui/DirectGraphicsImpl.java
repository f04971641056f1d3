/*
 * Turns direct drawing calls into plain MIDP calls on one Graphics. Shape calls first go through
 * setARGBColor, which keeps the alpha for getAlphaComponent and sets the RGB part on the Graphics,
 * where it stays after the call. Each pixel overload converts its input into a packed 0xAARRGGBB
 * buffer and hands it to draw, which picks drawRGB or a transformed image. The overloads without a
 * transform pass 0, and no overload reads the format argument.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The {@link DirectGraphics} that {@link DirectUtils#getDirectGraphics(Graphics)} returns: every call draws onto the wrapped MIDP 2.0
 * Graphics. Pixel arrays are read row by row from offset, scanLength apart: int pixels are
 * 0xAARRGGBB, short pixels 0xARGB with four bits each, byte pixels one grey level each with an
 * optional mask byte per pixel (0 is transparent). The transform takes the three mask bits of
 * {@link RasterImage#transform(int)}: 4 swaps the axes, 1 flips vertically, 2 flips horizontally.
 */
public class DirectGraphicsImpl implements DirectGraphics {
    /** Pixel format of the int arrays, returned by {@link #getNativePixelFormat()}. */
    public static final int FORMAT_ARGB_8888 = 8888;

    private final Graphics graphics;
    private int alpha = 255;

    public DirectGraphicsImpl(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int color) {
        // The unsigned shift keeps the top byte positive: 0x80FF0000 gives alpha 128 and color
        // 0xFF0000.
        alpha = (color >>> 24) & 255;
        graphics.setColor(color & 0xFFFFFF);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        setARGBColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        setARGBColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int color) {
        setARGBColor(color);
        for (int i = 0; i < count; i++) {
            // The index wraps so the last point joins the first: with count 3 the edges are 0-1,
            // 1-2 and 2-0.
            int j = (i + 1) % count;
            graphics.drawLine(xPoints[xOffset + i], yPoints[yOffset + i], xPoints[xOffset + j], yPoints[yOffset + j]);
        }
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int color) {
        setARGBColor(color);
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        // Even-odd scan lines through pixel centres.
        int[] crossings = new int[count];
        for (int y = top; y <= bottom; y++) {
            int n = 0;
            for (int i = 0; i < count; i++) {
                int j = (i + 1) % count;
                int xa = xPoints[xOffset + i], ya = yPoints[yOffset + i];
                int xb = xPoints[xOffset + j], yb = yPoints[yOffset + j];
                // An edge counts only when y lies in [lower end, upper end). A vertex shared by
                // two edges is then counted once, and a horizontal edge never counts, so the
                // division below never divides by zero.
                if ((ya <= y && yb > y) || (yb <= y && ya > y)) {
                    // This is the integer x where the edge meets row y: edge (0,0)-(10,10) at y=5
                    // gives 0 + 5*10/10 = 5, and the division truncates toward zero.
                    crossings[n++] = xa + (y - ya) * (xb - xa) / (yb - ya);
                }
            }
            // Once sorted, the crossings pair up left to right and each pair bounds one filled
            // span; an odd last crossing stays unpaired.
            java.util.Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                graphics.drawLine(crossings[k], y, crossings[k + 1], y);
            }
        }
    }

    public int getNativePixelFormat() {
        // Always 8888, whatever format the pixel calls were given.
        return FORMAT_ARGB_8888;
    }

    public int getAlphaComponent() {
        return alpha;
    }

    public void drawImage(Image image, int x, int y, int anchor, int transform) {
        // Draws the whole image. The transform goes to drawRegion unchanged, and anchor 0 is
        // passed on as TOP|LEFT.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanLength,
                  int x, int y, int width, int height, int transform, int format) {
        // The buffer is width*height with no gaps, so scanLength only steers the reads from
        // pixels; offset 5, scanLength 10, row 2, col 3 reads element 28.
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanLength + col];
                // Without transparency the top byte is forced to 0xFF, so every pixel is drawn
                // opaque.
                argb[row * width + col] = transparency ? p : p | 0xFF000000;
            }
        }
        draw(argb, x, y, width, height, transform);
    }

    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanLength,
                  int x, int y, int width, int height, int transform, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = offset + row * scanLength + col;
                // Masking makes the signed byte unsigned, so byte -1 becomes grey 255.
                int grey = pixels[index] & 255;
                // The mask is read at the pixel's own index, so it shares offset and scanLength; a
                // null mask leaves every pixel opaque.
                int opaque = mask == null || mask[index] != 0 ? 0xFF000000 : 0;
                argb[row * width + col] = opaque | grey << 16 | grey << 8 | grey;
            }
        }
        draw(argb, x, y, width, height, transform);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanLength,
                  int x, int y, int width, int height, int transform, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanLength + col];
                // Multiplying a 4-bit value by 17 spreads 0..15 over 0..255: 15 gives 255 and 8
                // gives 136. The mask with 15 drops the bits that sign extension of the short
                // adds.
                int a = transparency ? (p >> 12 & 15) * 17 : 255;
                argb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        draw(argb, x, y, width, height, transform);
    }

    public void drawPixels(int[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format) {
        // Transparency true keeps the caller's alpha here, unlike a call to the full overload with
        // false.
        drawPixels(pixels, true, offset, scanLength, x, y, width, height, 0, format);
    }

    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanLength, int x, int y, int width, int height, int format) {
        drawPixels(pixels, mask, offset, scanLength, x, y, width, height, 0, format);
    }

    public void drawPixels(short[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format) {
        drawPixels(pixels, true, offset, scanLength, x, y, width, height, 0, format);
    }

    private void draw(int[] argb, int x, int y, int width, int height, int transform) {
        // Transform 0 draws the buffer directly, with width as the scan length and alpha
        // processed.
        if (transform == 0) {
            graphics.drawRGB(argb, 0, width, x, y, width, height, true);
        } else {
            // Any other transform needs an Image for drawRegion. The result is anchored top-left
            // at (x, y), so with the axes swapped it covers height by width pixels.
            Image image = Image.createRGBImage(argb, width, height, true);
            graphics.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
