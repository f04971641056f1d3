/*
 * Drives the game's menus by key presses on one shared GameCanvas, checking its state, subState,
 * selection, page and cheat fields after each step. The canvas is created once by Emulator.menu
 * and Emulator.backToMenu is called on it before each test, so settings, cheats and saved data can
 * carry over between tests. Key codes 48 to 57 and 42 are the MIDP digit and star keys; the
 * negative codes are device keys whose effect is read only from the asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menus, help, settings, about, pause, the in-game menu, cheats and saves. */
public class MenuTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = Emulator.menu();
    }

    @Before
    public void backToMenu() throws Exception {
        Emulator.backToMenu(canvas);
    }

    /**
     * Presses -2 until the selection reaches the entry, then -5 to pick it; if -2 never reached
     * the entry the loop would not end.
     */
    private static void choose(int entry) throws InterruptedException {
        while (canvas.selection != entry) {
            Emulator.press(canvas, -2);
        }
        Emulator.press(canvas, -5);
    }

    @Test
    public void menuCursorWrapsBothWaysAndAnimates() throws Exception {
        // From entry 0, key -1 wraps to the last entry, 6; key 56 then wraps forward to 0 and key
        // 50 back to 6.
        Emulator.press(canvas, -1);
        assertEquals(6, canvas.selection);
        assertTrue(canvas.cursorMoving || canvas.cursorFrame > 0);
        // The animation runs up to cursorFrame 4 and then stops moving.
        Emulator.waitFor("cursor animation ends", 2000, () -> !canvas.cursorMoving && canvas.cursorFrame == 4);
        Emulator.press(canvas, 56);
        assertEquals(0, canvas.selection);
        Emulator.press(canvas, 50);
        assertEquals(6, canvas.selection);
    }

    @Test
    public void continueWithoutSaveShowsTheNotice() throws Exception {
        // Without a save, continuing shows state 45, and key 53 goes back to the menu, state 2.
        choose(1);
        assertEquals(45, canvas.state);
        Emulator.press(canvas, 53);
        assertEquals(2, canvas.state);
    }

    @Test
    public void helpPagesItemsAndKeysThenBack() throws Exception {
        choose(2);
        assertEquals(4, canvas.state);
        Emulator.press(canvas, -5);
        assertEquals(13, canvas.state);
        // Two presses of -4 reach item page 2 and a third wraps to 0, so there are three item
        // pages.
        Emulator.press(canvas, -4);
        Emulator.press(canvas, -4);
        assertEquals(2, canvas.itemHelpPage);
        Emulator.press(canvas, -4);
        assertEquals(0, canvas.itemHelpPage);
        // Each -7 goes up one level: item help to the help menu (4), later help to the main menu
        // (2).
        Emulator.press(canvas, -7);
        assertEquals(4, canvas.state);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        assertEquals(7, canvas.state);
        Emulator.press(canvas, -4);
        assertEquals(1, canvas.controlHelpPage);
        Emulator.press(canvas, -7);
        assertEquals(4, canvas.state);
        Emulator.press(canvas, -7);
        assertEquals(2, canvas.state);
    }

    @Test
    public void settingsAreSavedReadBackAndSetTheFrameDelay() throws Exception {
        // Fixed starting values make the changes predictable: -4 turns sound from 0 to 1, and
        // three presses of -3 take the speed from 50 to 70.
        canvas.soundOn = 0;
        canvas.gameSpeed = 50;
        choose(3);
        assertEquals(10, canvas.state);
        Emulator.press(canvas, -4);
        assertEquals(1, canvas.soundOn);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -3);
        Emulator.press(canvas, -3);
        Emulator.press(canvas, -3);
        assertEquals(70, canvas.gameSpeed);
        Emulator.press(canvas, -5);
        assertEquals(2, canvas.state);
        // A fresh GameCanvas reads the settings back from storage, which shows that -5 saved them.
        GameCanvas restarted = new GameCanvas(canvas.midlet);
        assertEquals(1, restarted.soundOn);
        assertEquals(70, restarted.gameSpeed);
        canvas.soundOn = 0;
        canvas.selection = 0;
        Emulator.play(canvas);
        // Speeds 70 and 40 are each timed for one second; 40 must give more than five quarters of
        // the frames at 70, so 14 frames at 70 needs at least 18 at 40, since 14 * 5 / 4 is 17 in
        // integer division.
        int slow = framesIn(1000);
        canvas.gameSpeed = 40;
        int fast = framesIn(1000);
        assertTrue(fast + " frames at 40 against " + slow + " at 70", fast > slow * 5 / 4);
    }

    /**
     * Polls every 2 ms and counts changes of frameTick, so several ticks inside one poll count as
     * one and the result can only undercount.
     */
    private static int framesIn(long millis) throws InterruptedException {
        int counted = 0;
        int last = canvas.gameState.frameTick;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(2);
            if (canvas.gameState.frameTick != last) {
                counted++;
                last = canvas.gameState.frameTick;
            }
        }
        return counted;
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception {
        choose(5);
        assertEquals(8, canvas.state);
        // The version comes from the MIDlet-Version property of the jad.
        assertEquals("1.0.0", canvas.midlet.getAppProperty("MIDlet-Version"));
        Emulator.press(canvas, -4);
        assertEquals(8, canvas.state);
        Emulator.press(canvas, -5);
        assertEquals(2, canvas.state);
    }

    @Test
    public void exitConfirmGoesBackOnTwo() throws Exception {
        // -8 opens state 66; key 50 leaves it for the menu without setting quitRequested.
        Emulator.press(canvas, -8);
        assertEquals(66, canvas.state);
        Emulator.press(canvas, 50);
        assertEquals(2, canvas.state);
        assertFalse(canvas.quitRequested);
    }

    @Test
    public void pauseResumesAndHidingThePlayPausesIt() throws Exception {
        Emulator.play(canvas);
        Emulator.press(canvas, -7);
        assertEquals(44, canvas.state);
        int frame = canvas.gameState.frameTick;
        // While paused for 300 ms the frame counter must not move.
        Thread.sleep(300);
        assertEquals(frame, canvas.gameState.frameTick);
        Emulator.press(canvas, -7);
        assertEquals(30, canvas.state);
        // Showing another screen hides the canvas; once shown again, the game must have paused by
        // itself into state 44.
        canvas.midlet.display.setCurrent(new Form("elsewhere"));
        Emulator.waitFor("hidden", 2000, () -> !canvas.isShown());
        canvas.midlet.display.setCurrent(canvas);
        Emulator.waitFor("paused on return", 2000, () -> canvas.state == 44);
        Emulator.press(canvas, -7);
        assertEquals(30, canvas.state);
    }

    @Test
    public void inGameMenuHelpSettingsResumeAndQuit() throws Exception {
        Emulator.play(canvas);
        // -6 opens the in-game menu (subState 39); -5 on its first entry opens help (4), and -7
        // returns to play (30).
        Emulator.press(canvas, -6);
        assertEquals(39, canvas.subState);
        Emulator.press(canvas, -5);
        assertEquals(4, canvas.state);
        Emulator.press(canvas, -7);
        assertEquals(30, canvas.state);
        // Key 56 then -5 opens settings (10), and -5 there returns to play.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, -5);
        assertEquals(10, canvas.state);
        Emulator.press(canvas, -5);
        assertEquals(30, canvas.state);
        // The next 56 and -5 lead to subState 34.
        Emulator.press(canvas, 56);
        Emulator.press(canvas, -5);
        assertEquals(34, canvas.subState);
        // -6, -1 and -5 reach subState 47, from which key 50 goes back to subState 39.
        Emulator.press(canvas, -6);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, -5);
        assertEquals(47, canvas.subState);
        Emulator.press(canvas, 50);
        assertEquals(39, canvas.subState);
        // -5 then key 49 leave play for the main menu, state 2.
        Emulator.press(canvas, -5);
        Emulator.press(canvas, 49);
        assertEquals(2, canvas.state);
    }

    private static void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            Emulator.press(canvas, key);
        }
    }

    @Test
    public void cheatCodesSwitchOnAndOffAndPinTheirValues() throws Exception {
        // Typed as star star 0 2 4 8 this turns on cheatHealth, star star 8 4 2 0 turns on
        // cheatExp, and six stars turn both off.
        type(42, 42, 48, 50, 52, 56);
        assertTrue(canvas.cheatHealth);
        type(42, 42, 56, 52, 50, 48);
        assertTrue(canvas.cheatExp);
        type(42, 42, 42, 42, 42, 42);
        assertFalse(canvas.cheatHealth || canvas.cheatExp);
        type(42, 42, 48, 50);
        // -8 clears a half-typed code; as it also opens state 66, the state is put back to 2 by
        // hand.
        Emulator.press(canvas, -8);
        assertEquals(0, canvas.cheatInput.length());
        canvas.state = 2;
        type(42, 42, 48, 50, 52, 56);
        canvas.selection = 0;
        Emulator.play(canvas);
        canvas.gameState.hp = 5;
        // With the health cheat on, hp set to 5 must return to 2000 within two seconds.
        Emulator.waitFor("hp pinned", 2000, () -> canvas.gameState.hp == 2000);
        // Switches the cheat off again so the shared canvas carries it into no other test.
        type(42, 42, 42, 42, 42, 42);
    }

    @Test
    public void statsOkSavesAndContinueRestoresTheGame() throws Exception {
        Emulator.play(canvas);
        // subState 40 with key 53 moves phase 1 to 2 and saves; the fields are then wiped in
        // memory so choose(1) can only get them back from the save.
        canvas.gameState.phase = 1;
        canvas.gameState.itemSlots[3] = 4;
        canvas.gameState.maxHp = 2500;
        canvas.subState = 40;
        Emulator.press(canvas, 53);
        assertEquals(2, canvas.gameState.phase);
        canvas.state = 2;
        canvas.gameState.phase = 0;
        canvas.gameState.maxHp = 0;
        canvas.gameState.itemSlots[3] = 0;
        choose(1);
        // Continuing restores play state 30 with subState 31 and the saved phase, maxHp and item
        // slot.
        assertEquals(30, canvas.state);
        assertEquals(31, canvas.subState);
        assertEquals(2, canvas.gameState.phase);
        assertEquals(2500, canvas.gameState.maxHp);
        assertEquals(4, canvas.gameState.itemSlots[3]);
    }
}
