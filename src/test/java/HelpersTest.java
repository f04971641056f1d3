/*
 * Exercises the program's helper classes through their public calls inside an emulator started
 * once before all tests: the drawing surface and image factory, the raster pixel buffer, resource
 * loading, the arc helpers, the MIDI player and command handling. Each test builds its own images,
 * rasters or recorders and checks results through pixels, arrays or static fields such as
 * DirectUtils.lastDecoded, MidiPlayer.player and CommandCanvas.state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.RasterImage;

/** The helper classes' public calls, inside the running emulator that serves MIDP. */
public class HelpersTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    /**
     * Reads one pixel through getRGB and masks off the alpha byte, so every comparison is on plain
     * RGB whatever alpha the image stores.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void drawingSurfaceDrawsShapesImagesAndPixels() {
        Image image = DirectUtils.createImage(8, 8, 0xFFFFFF);
        DirectGraphics surface = DirectUtils.getDirectGraphics(image.getGraphics());
        // The triangle is bounded by the line x + y = 7: (1,1) sums to 2 and is filled, while
        // (6,6) sums to 12 and keeps the white fill.
        surface.fillTriangle(0, 0, 7, 0, 0, 7, 0xFF0000);
        assertEquals(0xFF0000, pixel(image, 1, 1));
        assertEquals(0xFFFFFF, pixel(image, 6, 6));
        // With both offsets at 1 the leading 9s are skipped, and the four points (4,4), (4,6),
        // (6,6), (6,4) make a square whose inside holds (5,5).
        surface.fillPolygon(new int[]{9, 4, 4, 6, 6}, 1, new int[]{9, 4, 6, 6, 4}, 1, 4, 0x0000FF);
        assertEquals(0x0000FF, pixel(image, 5, 5));
        Image pair = Image.createRGBImage(new int[]{0xFF00FF00, 0xFF000000}, 2, 1, false);
        // The source pair is green then black; the asserts show that manipulation 2 mirrors it
        // left to right when drawn at (0,7).
        surface.drawImage(pair, 0, 7, Graphics.TOP | Graphics.LEFT, 2);
        assertEquals(0x000000, pixel(image, 0, 7));
        assertEquals(0x00FF00, pixel(image, 1, 7));
        // Reading starts at array index 1, so the leading 0 is never drawn and the two colours
        // land at (6,0) and (7,0).
        surface.drawPixels(new int[]{0, 0xFF123456, 0xFFABCDEF}, 1, 2, 6, 0, 2, 1, 0);
        assertEquals(0x123456, pixel(image, 6, 0));
        assertEquals(0xABCDEF, pixel(image, 7, 0));
        // Only the top byte of the ARGB value comes back as the alpha component.
        surface.setARGBColor(0x80FFFFFF);
        assertEquals(0x80, surface.getAlphaComponent());
    }

    @Test
    public void decodedAndFilledImagesAreMutable() throws Exception {
        byte[] png = Resources.readResource(HelpersTest.class, "/image/logo1.png");
        // The copy must be mutable, yet match the image DirectUtils last decoded in width and in
        // the pixel at (5,5).
        Image copy = DirectUtils.createImage(png, 0, png.length);
        assertTrue(copy.isMutable());
        assertEquals(DirectUtils.lastDecoded.getWidth(), copy.getWidth());
        assertEquals(pixel(DirectUtils.lastDecoded, 5, 5), pixel(copy, 5, 5));
        // A filled image must hold the colour at both opposite corners, (0,0) and (3,2) of a 4 by
        // 3 image.
        Image filled = DirectUtils.createImage(4, 3, 0x336699);
        assertTrue(filled.isMutable());
        assertEquals(0x336699, pixel(filled, 0, 0));
        assertEquals(0x336699, pixel(filled, 3, 2));
    }

    @Test
    public void rasterFillsClonesCutsAndTransforms() {
        // Pixels are stored row by row, so after the loop below the 3 by 2 raster reads 0 1 2 over
        // 3 4 5.
        RasterImage raster = new RasterImage(3, 2);
        raster.fill(7);
        // Writing into the copy leaves the source at 7, so copy gives a separate pixel array.
        RasterImage clone = raster.copy();
        clone.pixels[0] = 1;
        assertEquals(7, raster.pixels[0]);
        for (int i = 0; i < 6; i++) {
            raster.pixels[i] = i;
        }
        // The region at x 1, y 0, two wide and two high takes columns 1 and 2 of both rows: 1, 2,
        // 4, 5.
        RasterImage cut = raster.region(1, 0, 2, 2);
        assertArrayEquals(new int[]{1, 2, 4, 5}, cut.pixels);
        try {
            // Starting at x 2 with width 2 would need column 3 of a three-wide raster, so it must
            // throw.
            raster.region(2, 1, 2, 1);
            fail("region past the right edge");
        } catch (IllegalArgumentException expected) {
        }
        // Mask 0 hands back the very same object, not a copy.
        assertSame(raster, raster.transform(0));
        // Bit 2 mirrors each row, and bit 1 below swaps the two rows.
        assertArrayEquals(new int[]{2, 1, 0, 5, 4, 3}, raster.transform(2).pixels);
        assertArrayEquals(new int[]{3, 4, 5, 0, 1, 2}, raster.transform(1).pixels);
        // Bit 4 transposes: the 3 by 2 raster becomes 2 wide, each old column becoming a new row.
        RasterImage swapped = raster.transform(4);
        assertEquals(2, swapped.width);
        assertArrayEquals(new int[]{0, 3, 1, 4, 2, 5}, swapped.pixels);
        try {
            // Mask 8 lies outside bits 1, 2 and 4 and must be rejected.
            raster.transform(8);
            fail("mask bit past the three transform bits");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void resourceIsReadWholeThroughTheStreamAndAMissingOneIsNull() throws Exception {
        // 2160 bytes is the whole resource as read in one call.
        byte[] whole = Resources.readResource(GameCanvas.class, "/data/ANGLE.spr");
        assertEquals(2160, whole.length);
        InputStream stream = Utils.openResource(GameCanvas.class, "/data/ANGLE.spr");
        byte[] read = new byte[whole.length];
        // The first read must return exactly the 100 bytes asked for; the loop then gathers the
        // rest until read gives no more, and the result must equal the one-shot read.
        assertEquals(100, stream.read(read, 0, 100));
        int total = 100;
        for (int n; (n = stream.read(read, total, read.length - total)) > 0; ) {
            total += n;
        }
        assertEquals(whole.length, total);
        assertArrayEquals(whole, read);
        // Past the end the single-byte read gives -1, and a missing resource gives null from both
        // loaders rather than an exception.
        assertEquals(-1, stream.read());
        assertNull(Resources.readResource(GameCanvas.class, "/data/none.spr"));
        assertNull(Utils.openResource(GameCanvas.class, "/data/none.spr"));
    }

    @Test
    public void arcHelpersShrinkOnlyPositiveSizes() {
        final int[] seen = new int[4];
        // The anonymous Graphics only records the sizes it receives, so the asserts see exactly
        // what the helpers pass on.
        Graphics recorder = new Graphics() {
            public void drawArc(int x, int y, int width, int height, int start, int arc) {
                seen[0] = width;
                seen[1] = height;
            }

            public void fillArc(int x, int y, int width, int height, int start, int arc) {
                seen[2] = width;
                seen[3] = height;
            }
        };
        // Sizes above zero come through one smaller and others unchanged: width 10 becomes 9,
        // height 0 stays 0, width -3 stays -3, height 4 becomes 3.
        Utils.drawArcSafe(recorder, 0, 0, 10, 0, 0, 360);
        Utils.fillArcSafe(recorder, 0, 0, -3, 4, 0, 360);
        assertArrayEquals(new int[]{9, 0, -3, 3}, seen);
    }

    @Test
    public void midiPlayerPlaysStopsAndIgnoresAFailingPlayer() throws Exception {
        byte[] tune = Resources.readResource(GameCanvas.class, "/data/title.ott");
        MidiPlayer midi = new MidiPlayer(tune);
        // play keeps the caller's own array as lastData and creates the shared static player.
        midi.play(1);
        assertSame(tune, MidiPlayer.lastData);
        assertNotNull(MidiPlayer.player);
        javax.microedition.media.Player first = MidiPlayer.player;
        midi.stop();
        // Playing again after stop must reuse the same Player object.
        midi.play(1);
        assertSame(first, MidiPlayer.player);
        // The test expects play on a three-byte array, and stop with no player set, to return
        // without throwing.
        new MidiPlayer(new byte[]{1, 2, 3}).play(1);
        MidiPlayer.player = null;
        midi.stop();
    }

    @Test
    public void commandsSetTheStateUnlessThePlatformDisablesThem() {
        Resources.firstCommand = new Command("first", Command.SCREEN, 1);
        Resources.secondCommand = new Command("second", Command.SCREEN, 1);
        final boolean[] ran = new boolean[1];
        WorkerTimerTask task = new WorkerTimerTask();
        // The flag must be set by the time run returns, so run carries out the worker's work
        // before returning.
        task.worker = new Thread(() -> ran[0] = true);
        task.run();
        assertTrue(ran[0]);
        CommandCanvas canvas = new CommandCanvas(task);
        // Each command moves the static state to its matching action.
        canvas.commandAction(Resources.firstCommand, canvas);
        assertEquals(Resources.firstAction, CommandCanvas.state);
        canvas.commandAction(Resources.secondCommand, canvas);
        assertEquals(Resources.secondAction, CommandCanvas.state);
        // With the platform property GX25 and firstRun set, the first command leaves the state at
        // secondAction; the property is cleared afterwards so later tests do not see it.
        System.setProperty("microedition.platform", "GX25");
        Resources.firstRun = true;
        canvas.commandAction(Resources.firstCommand, canvas);
        assertEquals(Resources.secondAction, CommandCanvas.state);
        System.clearProperty("microedition.platform");
    }
}
