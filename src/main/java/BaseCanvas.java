import javax.microedition.lcdui.Canvas;

/**
 * Common base of the game canvas. GameCanvas uses only the Canvas API through it.
 */
public abstract class BaseCanvas extends Canvas {
}
