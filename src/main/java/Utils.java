/*
 * Small helpers for loading resources, drawing arcs and reclaiming memory. openResource prefers a
 * fully loaded in-memory copy and falls back to the platform's own resource stream.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Utils {

    public static final InputStream openResource(Class owner, String filename) {
        ByteArrayStream stream = null;
        byte[] data;
        if ((data = Resources.readResource(owner, filename)) != null) {
            stream = new ByteArrayStream(data);
        }

        if (stream != null) {
            return stream;
        } else {
            // Reached when loading into memory found nothing or failed; this call can also return
            // null.
            return owner.getResourceAsStream(filename);
        }
    }

    public static final void drawArcSafe(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Positive sizes shrink by one and zero or negative sizes pass unchanged. For example, 10
        // by 6 becomes 9 by 5, so an arc that covers width plus one pixels stays inside a 10 by 6
        // box.
        g.drawArc(x, y, width <= 0 ? width : width - 1, height <= 0 ? height : height - 1, startAngle, arcAngle);
    }

    public static final void fillArcSafe(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Applies the same size adjustment as drawArcSafe.
        g.fillArc(x, y, width <= 0 ? width : width - 1, height <= 0 ? height : height - 1, startAngle, arcAngle);
    }

    public static final void collectGarbage() {
        System.gc();

        try {
            // The short pause gives the collector time to run; an interruption just ends it early.
            Thread.sleep(50L);
        } catch (InterruptedException interruptedException) {
        }

    }

    static {
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Vector();
        new Hashtable();
        new Hashtable();
    }
}
