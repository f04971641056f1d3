/*
 * Drives one canvas, started once for the class, by key presses and direct field writes, then
 * asserts on its fields. Before every test the canvas gets a Random seeded with 7 and goes back to
 * the menu with no save. Helpers give the hero's map cell and pin enemies in place; writeSave
 * builds a save in the store's record layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game from New game on, driven by keys while the game's own thread runs it. */
public class GameplayTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        canvas = Emulator.menu();
    }

    @Before
    public void backToMenu() throws Exception {
        canvas.random = new Random(7);
        Emulator.backToMenu(canvas);
    }

    private static int column() {
        // This is the hero's map column. At the east wall it is boardX 14 plus screen column 9,
        // which gives 23.
        return canvas.player.boardX + canvas.player.gridX;
    }

    private static int row() {
        return canvas.player.boardY + canvas.player.gridY;
    }

    /** Keeps enemy i on one cell next to nothing, unable to move or attack. */
    private static void hold(int i, int column, int row, int hp) {
        // Callers place held enemies in column 1, from row 1 on, well away from the hero's start
        // at column 16, row 20.
        GameSettings enemy = canvas.enemies[i];
        enemy.moveDelay = 100000;
        enemy.attackDelay = 100;
        enemy.tileX = column;
        enemy.tileY = row;
        enemy.hp = hp;
    }

    @Test
    public void introPagesForwardBackAndSkip() throws Exception {
        canvas.state = 1;
        // Setting state 1 returns to the title. After more than 30 paints, two KEY_NUM5 (53)
        // presses must bring up the intro, state 30.
        Emulator.waitFor("title shown for over 30 paints", 10000, () -> canvas.flashTimer > 30);
        Emulator.press(canvas, 53);
        Emulator.press(canvas, 53);
        Emulator.waitFor("intro shown", 2000, () -> canvas.subState == 36 && canvas.lastIntroPage > 0);
        assertEquals(30, canvas.state);
        // -7 turns to page 1 and -1 turns back to 0; -6 skips to the stage intro, subState 31,
        // with hp 1800.
        Emulator.press(canvas, -7);
        assertEquals(1, canvas.pageIndex);
        Emulator.press(canvas, -1);
        assertEquals(0, canvas.pageIndex);
        Emulator.press(canvas, -6);
        assertEquals(31, canvas.subState);
        assertEquals(1800, canvas.gameState.hp);
        Emulator.waitFor("stage intro's 20th paint", 3000, () -> canvas.subState == 31 && canvas.flashTimer == 20);
    }

    @Test
    public void stageOpensThroughIrisAndStoryDialogIntoPlay() throws Exception {
        Emulator.press(canvas, 53);
        Emulator.press(canvas, -6);
        Emulator.waitFor("iris", 5000, () -> canvas.subState == 32);
        // The first stage is 25 cells wide, and the hero starts at map cell (16, 20).
        assertEquals(25, canvas.player.boardWidth);
        assertEquals(16, column());
        assertEquals(20, row());
        Emulator.waitFor("story dialog", 5000, () -> canvas.subState == 51 && canvas.lastStoryLine == 1);
        // The story section has three lines, and two -7 presses page through it into play,
        // subState 34.
        assertEquals(3, canvas.storySections[canvas.storySection].length);
        Emulator.press(canvas, -7);
        assertEquals(1, canvas.pageIndex);
        Emulator.press(canvas, -7);
        assertEquals(34, canvas.subState);
    }

    @Test
    public void walkingScrollsTheCameraAndStopsAtTheWall() throws Exception {
        Emulator.play(canvas);
        for (int i = 0; i < canvas.gameState.enemyCount; i++) {
            hold(i, 1, 1 + i, 100);
        }
        // keyPressed with no release holds the key down, so the hero keeps walking until the wall
        // at column 23 stops it; the 300 ms pause checks that the wall holds.
        canvas.keyPressed(-4);
        Emulator.waitFor("walk to the wall", 10000, () -> column() == 23 && canvas.gameState.walkStep == 0);
        assertEquals(14, canvas.player.boardX);
        Thread.sleep(300);
        assertEquals(23, column());
        canvas.keyReleased(-4);
        assertEquals(0, canvas.gameState.queuedDirection);
        canvas.keyPressed(-3);
        Emulator.waitFor("walk left", 3000, () -> column() < 22);
        canvas.keyReleased(-3);
        Emulator.waitFor("stop", 3000, () -> canvas.gameState.canAct);
        int stopped = column();
        Thread.sleep(300);
        assertEquals(stopped, column());
        canvas.keyPressed(-2);
        // -2 raises the row. At row 23 the vertical slide offset must be back to 0.
        Emulator.waitFor("walk down to the wall", 10000, () -> row() == 23 && canvas.gameState.walkStep == 0);
        Thread.sleep(300);
        assertEquals(23, row());
        assertEquals(0, canvas.player.slideY);
        canvas.keyReleased(-2);
    }

    @Test
    public void attackHurtsAndKillGivesExpScoreAndLevel() throws Exception {
        Emulator.play(canvas);
        for (int i = 1; i < canvas.gameState.enemyCount; i++) {
            hold(i, 1, 1 + i, 100);
        }
        // Enemy 0 stands one column east of the hero with 200 hp, and a -4 press is then expected
        // to leave the hero in pose 3.
        hold(0, column() + 1, row(), 200);
        Emulator.press(canvas, -4);
        assertEquals(3, canvas.gameState.heroPose);
        Emulator.press(canvas, 53);
        Emulator.waitFor("hit", 2000, () -> canvas.enemies[0].hp < 200);
        Emulator.waitFor("attack ends", 2000, () -> canvas.gameState.canAct);
        // With one hp left and exp one short of a level, the next hit kills and crosses the level:
        // expPerLevel 100, exp 99 and reward 20 give 119 - 100 = 19, the reward minus 1.
        canvas.enemies[0].hp = 1;
        canvas.gameState.exp = canvas.gameState.expPerLevel - 1;
        int score = canvas.gameState.totalScore;
        Emulator.press(canvas, 53);
        Emulator.waitFor("kill counted", 3000, () -> canvas.gameState.killCount == 1);
        assertEquals(score + canvas.enemies[0].scoreReward, canvas.gameState.totalScore);
        assertEquals(1, canvas.gameState.levelUps);
        assertEquals(canvas.enemies[0].gaugeReward - 1, canvas.gameState.exp);
    }

    @Test
    public void skillsArePaidFromTheGaugeOrRefused() throws Exception {
        Emulator.play(canvas);
        canvas.gameState.exp = 0;
        // With an empty gauge, KEY_STAR (42) must start no skill and leave the hero free to act.
        Emulator.press(canvas, 42);
        assertEquals(0, canvas.gameState.activeSkill);
        assertTrue(canvas.gameState.canAct);
        canvas.gameState.exp = canvas.gameState.expPerLevel;
        Emulator.press(canvas, 48);
        assertEquals(2, canvas.gameState.activeSkill);
        // KEY_NUM0 (48) on a full gauge starts skill 2 and keeps 30% of it: expPerLevel 1000
        // leaves 300, multiplied before the division.
        assertEquals(canvas.gameState.expPerLevel * 30 / 100, canvas.gameState.exp);
        assertNotNull(canvas.gameState.skillSheet);
        Emulator.waitFor("skill ends", 3000, () -> canvas.gameState.activeSkill == 0);
    }

    @Test
    public void itemIsPickedUpChosenAndUsed() throws Exception {
        Emulator.play(canvas);
        // A drop on the hero's own cell is taken with no key pressed; the test then expects slot 2
        // to hold 1 and slot 0 to be cleared.
        canvas.gameState.dropX = column();
        canvas.gameState.dropY = row();
        canvas.gameState.itemSlots[0] = 1;
        Emulator.waitFor("pick up", 2000, () -> canvas.gameState.itemSlots[2] == 1);
        assertEquals(0, canvas.gameState.itemSlots[0]);
        Emulator.press(canvas, 49);
        assertEquals(41, canvas.subState);
        Emulator.press(canvas, 49);
        assertEquals(34, canvas.subState);
        canvas.gameState.hp = 100;
        // KEY_NUM3 (51) opens the item choice and -4 moves the cursor to slot 2; KEY_NUM5 then
        // uses the item and returns to play.
        Emulator.press(canvas, 51);
        Emulator.press(canvas, -4);
        assertEquals(2, canvas.gameState.itemCursor);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, 53);
        assertEquals(34, canvas.subState);
        assertEquals(0, canvas.gameState.itemSlots[2]);
        // The item must heal about a third of 1800, with 10 of slack, so hp must reach at least
        // 690.
        assertTrue(canvas.gameState.hp >= 100 + 1800 / 3 - 10);
    }

    @Test
    public void keysSevenAndNineToggleTheMiniMap() throws Exception {
        Emulator.play(canvas);
        Emulator.press(canvas, 55);
        assertTrue(canvas.player.showMap);
        Emulator.press(canvas, 57);
        assertFalse(canvas.player.showMap);
    }

    /** Writes the two records of the store "nsin" as saveRecord lays them out. */
    static void writeSave(int phase) throws Exception {
        // Record 2 holds one phase byte, eight ints and four bytes, 37 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(phase);
        for (int value : new int[]{0, 900, 1800, 0, 0, 1800, 0, 500}) {
            out.writeInt(value);
        }
        out.write(new byte[]{1, 0, 0, 0});
        RecordStore store = RecordStore.openRecordStore("nsin", true);
        // backToMenu deletes the store, so these records get ids 1 and 2; the boss test reads the
        // phase from id 2.
        store.addRecord(new byte[]{0, 50}, 0, 2);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        // With a phase 3 save, New game asks first, state 46. KEY_NUM2 (50) backs out to the menu,
        // and KEY_NUM1 (49) confirms, starting the intro at phase 0 with the store deleted.
        writeSave(3);
        Emulator.press(canvas, 53);
        assertEquals(46, canvas.state);
        assertEquals(2, canvas.subState);
        Emulator.press(canvas, 50);
        assertEquals(2, canvas.state);
        Emulator.press(canvas, 53);
        assertEquals(46, canvas.state);
        Emulator.press(canvas, 49);
        assertEquals(36, canvas.subState);
        assertEquals(0, canvas.gameState.phase);
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("nsin"));
    }

    @Test
    public void enemiesChaseAttackAndHurtTheHero() throws Exception {
        Emulator.play(canvas);
        int[] columns = new int[canvas.gameState.enemyCount];
        for (int i = 0; i < columns.length; i++) {
            // Packs each enemy's cell into one int, so (12, 7) becomes 1207; cells stay distinct
            // while rows are below 100.
            columns[i] = canvas.enemies[i].tileX * 100 + canvas.enemies[i].tileY;
        }
        // Waits up to 30 s for a hit, after which at least one enemy must have changed cell.
        Emulator.waitFor("hero hurt", 30000, () -> canvas.gameState.hp < canvas.gameState.maxHp);
        int moved = 0;
        for (int i = 0; i < columns.length; i++) {
            moved += columns[i] != canvas.enemies[i].tileX * 100 + canvas.enemies[i].tileY ? 1 : 0;
        }
        assertTrue(moved > 0);
    }

    @Test
    public void clearedStagesLeadToTheBossStatsSaveAndEnding() throws Exception {
        Emulator.play(canvas);
        for (int i = 0; i < canvas.gameState.enemyCount; i++) {
            // Zero hp for every enemy clears the stage. The next one is phase 1, 15 cells wide,
            // with type 20 as enemy 0.
            canvas.enemies[i].hp = 0;
        }
        Emulator.waitFor("boss stage", 20000, () -> canvas.gameState.phase == 1 && canvas.subState == 32);
        assertEquals(15, canvas.player.boardWidth);
        assertEquals(20, canvas.enemies[0].type);
        Emulator.waitFor("boss dialog", 10000, () -> canvas.subState == 51);
        Emulator.press(canvas, -6);
        canvas.enemies[0].hp = 0;
        Emulator.waitFor("dialog after the boss", 10000, () -> canvas.subState == 51);
        Emulator.press(canvas, -6);
        Emulator.waitFor("stats", 20000, () -> canvas.subState == 40);
        // KEY_NUM5 on the stats screen moves to phase 2 at the stage intro, and the first byte of
        // record 2 must then hold that phase.
        Emulator.press(canvas, 53);
        assertEquals(2, canvas.gameState.phase);
        assertEquals(31, canvas.subState);
        RecordStore store = RecordStore.openRecordStore("nsin", false);
        assertEquals(2, store.getRecord(2)[0]);
        store.closeRecordStore();
        // Jumping to phase 7 on the stats screen must lead to the ending, subState 37, at phase 6;
        // -5 then leaves it for the menu.
        canvas.gameState.phase = 7;
        canvas.subState = 40;
        Emulator.press(canvas, 53);
        assertEquals(37, canvas.subState);
        assertEquals(6, canvas.gameState.phase);
        Emulator.waitFor("ending shown", 2000, () -> canvas.lastStoryLine == 1);
        Emulator.press(canvas, -5);
        assertEquals(2, canvas.state);
    }

    @Test
    public void heroWithoutHpDiesIntoGameOver() throws Exception {
        Emulator.play(canvas);
        // With hp 0 the hero must die into subState 38 in pose 34, and KEY_NUM5 returns to the
        // menu.
        canvas.gameState.hp = 0;
        Emulator.waitFor("game over", 10000, () -> canvas.subState == 38);
        assertEquals(34, canvas.gameState.heroPose);
        Emulator.press(canvas, 53);
        assertEquals(2, canvas.state);
    }

    @Test
    public void soundSettingDecidesWhetherEventsPlayTheirTunes() throws Exception {
        // With sound off, New game leaves playingSound at -1; with sound on it is 2 and a
        // MidiPlayer exists.
        canvas.soundOn = 0;
        Emulator.press(canvas, 53);
        assertEquals(-1, canvas.playingSound);
        canvas.state = 2;
        canvas.soundOn = 1;
        Emulator.press(canvas, 53);
        assertEquals(2, canvas.playingSound);
        assertNotNull(MidiPlayer.player);
        // backToMenu does not reset soundOn, so it is switched off here for the tests that follow.
        canvas.soundOn = 0;
    }
}
