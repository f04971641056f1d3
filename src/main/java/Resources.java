/*
 * Holds the shared switches and command actions that CommandCanvas reads, and loads whole
 * resources into memory. readResource opens a class resource, copies it through a 1 KB buffer into
 * a byte array and returns it. It returns null when the resource is missing or reading fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class Resources {
    public static boolean enabled = true;
    public static Command firstCommand;
    public static Command secondCommand;
    /**
     * These action numbers become CommandCanvas.state, which DelayRunnable checks for 1 or 2.
     */
    public static int firstAction = 2;
    public static int secondAction = 1;
    public static boolean firstRun = true;

    static {
        new CommandCanvas(null);
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Vector();
    }

    public static final byte[] readResource(Class owner, String resourceName) {
        try {
            byte[] result = null;
            InputStream inputStream;
            if ((inputStream = owner.getResourceAsStream(resourceName)) == null) {
                return null;
            } else {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int numRead;
                // A read of 0 or -1 ends the copy; for example, 2500 bytes may arrive as 1024,
                // 1024 and 452.
                while ((numRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, numRead);
                }

                result = outputStream.toByteArray();
                outputStream.close();
                inputStream.close();
                return result;
            }
        } catch (Exception exception) {
            return null;
        }
    }
}
