package com.nokia.mid.ui;

/**
 * Image held as an int array of width by height,
 * stored row by row in pixels.
 */
public class RasterImage
{
    public int[] pixels;
    public final int width;
    public final int height;
    
    /**
     * Creates an empty off-screen image.
     * @param w width in pixels
     * @param h height in pixels
     */
    public RasterImage(int w, int h) {
        width = w;
        height = h;
        // Holds w*h pixels, and pixel (x, y) is at index x + y*width. A 4x3 image has 12 ints.
        pixels = new int[w * h];
    }
    
    /**
     * Fill the image with the color value.
     * @param col value written to every pixel
     */
    public void fill(int col) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = col;
        }
    }
    
    /**
     * Creates a clone of the image.
     * @return clone of the image
     */
    public RasterImage copy() {
        RasterImage image2 = new RasterImage(width, height);
        // Copies the pixels, so changing the clone leaves this image untouched.
        System.arraycopy(pixels, 0, image2.pixels, 0, pixels.length);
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
    public RasterImage region(int x, int y, int width, int height) {
        // The OR of the four values is negative exactly when one is negative. This rejects x < 0,
        // y < 0, x + width > this.width and y + height > this.height.
        if ((x|y|(this.width - x - width)|(this.height - y - height)) < 0) {
            throw new IllegalArgumentException();
        }
        RasterImage newImage;
        newImage = new RasterImage(width, height);
        int[] colors = newImage.pixels;
        // The copy starts at row y, column x, and each row moves on by the source width. With x=2,
        // y=1, this.width=10 the rows start at 12, 22, 32.
        int offset1 = x + y * this.width;
        int offset2 = 0;
        for (int lines = 0; lines < height; lines++) {
            System.arraycopy(pixels, offset1, colors, offset2, width);
            offset2 += width;
            offset1 += this.width;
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
    public RasterImage transform(int transform) {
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
        int[] colors = pixels;
        int w1 = width;
        int h1 = height;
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
        RasterImage newImage;
        newImage = new RasterImage(w2, h2);
        int[] newColors = newImage.pixels;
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
