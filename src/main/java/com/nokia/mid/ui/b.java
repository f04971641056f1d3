package com.nokia.mid.ui;

/**
 * Image held as an int array of width {@code a} by height {@code b},
 * stored row by row in {@code a_2}.
 */
public class b
{
    public int[] a_2;
    public final int a;
    public final int b;
    
    /**
     * Creates an empty off-screen image.
     * @param w width in pixels
     * @param d height in pixels
     */
    public b(int w, int d) {
        a = w;
        b = d;
        // Holds w*d pixels, and pixel (x, y) is at index x + y*a. A 4x3 image has 12 ints.
        a_2 = new int[w * d];
    }
    
    /**
     * Fill the image with the color value.
     * @param col value written to every pixel
     */
    public void a(int col) {
        for (int i = 0; i < a_2.length; i++) {
            a_2[i] = col;
        }
    }
    
    /**
     * Creates a clone of the image.
     * @return clone of the image
     */
    public b a() {
        b image2 = new b(a, b);
        // Copies the pixels, so changing the clone leaves this image untouched.
        System.arraycopy(a_2, 0, image2.a_2, 0, a_2.length);
        return image2;
    }
    
    /**
     * Returns an image whose pixel buffer is constructed from a region
     * of the original raster image object. Coordinate system of the created
     * image origin is upper left corner of the area.
     * @param x the x offset of the area in the original image
     * @param y the y offset of the area in the original image
     * @param width width of the rectangular area
     * @param height height of the rectangular area.
     * @return a sub-rectangle of the original raster image.
     * @exception IllegalArgumentException if area is not valid.
     */ 
    public b a(int x, int y, int width, int height) {
        // The OR of the four values is negative exactly when one is negative. This rejects x < 0,
        // y < 0, x + width > a and y + height > b.
        if ((x|y|(a - x - width)|(b - y - height)) < 0) {
            throw new IllegalArgumentException();
        }
        b newImage;
        newImage = new b(width, height);
        int[] colors = newImage.a_2;
        // The copy starts at row y, column x, and each row moves on by the source width. With x=2,
        // y=1, a=10 the rows start at 12, 22, 32.
        int offset1 = x + y * a;
        int offset2 = 0;
        for (int lines = 0; lines < height; lines++) {
            System.arraycopy(a_2, offset1, colors, offset2, width);
            offset2 += width;
            offset1 += a;
        }
        return newImage;
    }
    
    /**
     * Transform the contents of the image: bit 4 swaps the axes, bit 1 flips
     * vertically and bit 2 flips horizontally.
     * @param transform mask bit sequence of the transformations
     * @return transformed image
     * @exception IllegalArgumentException if transform is not valid
     */    
    public b a_2(int transform) {
        /* Accept only lowest 3 bits as transform mask. */
        if ((transform & ~7) != 0) {
            throw new IllegalArgumentException();
        }
        // The result shares this pixel array, so writing to it changes this image.
        if (transform == 0) {
            /* Optimized to reuse original image for "no transform" case.
             * Pixel buffer is not copied!
             */
            return this;
        }
        int[] colors = a_2;
        int w1 = a;
        int h1 = b;
        int w2;
        int h2;
        // Swapping the axes swaps the dimensions, so 4x3 becomes 3x4.
        if ((transform & 4) != 0) {
            w2 = h1;
            h2 = w1;
        } 
        else {
            w2 = w1;
            h2 = h1;
        }
        b newImage;
        newImage = new b(w2, h2);
        int[] newColors = newImage.a_2;
        int k = 0;
        for (int y2 = 0; y2 < h2; y2++) {
            for (int x2 = 0; x2 < w2; x2++) {
                int x1;
                int y1;
                // Each target pixel is traced back to its source: the axes are swapped first, then
                // the flips use the source sizes. With transform 2 and width 4, x2=0 reads x1=3.
                if ((transform & 4) != 0) {
                    x1 = y2;
                    y1 = x2;
                } else {
                    x1 = x2;
                    y1 = y2;
                    }
                if ((transform & 1) != 0) {
                    y1 = h1 - 1 - y1;
                }
                if ((transform & 2) != 0) {
                    x1 = w1 - 1 - x1;
                }
                newColors[k++] = colors[x1 + y1 * w1];
            }
        }
        return newImage;
     }
}
