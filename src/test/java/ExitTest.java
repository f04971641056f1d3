/*
 * Opens the menu and presses -2 until selection is 6, then expects state 66 after -5; KEY_NUM1
 * (49) must then end the game thread within 3 seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitConfirmOneEndsTheMidlet() throws Exception {
        GameCanvas canvas = Emulator.menu();
        while (canvas.selection != 6) {
            Emulator.press(canvas, -2);
        }
        Emulator.press(canvas, -5);
        assertEquals(66, canvas.state);
        canvas.keyPressed(49);
        Emulator.waitFor("game thread ends", 3000, () -> !canvas.gameThread.isAlive());
    }
}
