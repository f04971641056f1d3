import javax.microedition.lcdui.Canvas;

/**
 * Common base of the game canvas: a full-screen Canvas, as the game draws its own soft-key labels
 * and takes the raw soft-key codes. GameCanvas uses only the Canvas API through it.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
