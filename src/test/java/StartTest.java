/*
 * Starts the midlet and follows its canvas from state -3 to the title, state 1, then to the menu,
 * state 2, after key 53.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsSplashThenTitleThenMenu() throws Exception {
        long started = System.currentTimeMillis();
        Nsin midlet = Emulator.start();
        GameCanvas canvas = midlet.gameCanvas;
        Emulator.waitFor("game canvas shown", 3000, () -> Emulator.current(midlet) == canvas);
        assertEquals(-3, canvas.state);
        Emulator.waitFor("title screen", 12000, () -> canvas.state == 1);
        // The splash lasts 6.5 s from the canvas's creation.
        long shown = System.currentTimeMillis() - started;
        // The clock starts before the midlet, so 6400 allows 100 ms slack under 6.5 s.
        assertEquals(true, shown >= 6400);
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        Emulator.waitFor("main menu", 2000, () -> canvas.state == 2);
    }
}
