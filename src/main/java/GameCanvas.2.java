import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    public static final byte STATE_BOOT = -3;
    public static final byte STATE_TITLE = 1;
    public static final byte STATE_MENU = 2;
    public static final byte STATE_HELP = 4;
    public static final byte STATE_CONTROLHELP = 7;
    public static final byte STATE_RANKING = 8;
    public static final byte STATE_SETTINGS = 10;
    public static final byte STATE_ITEMHELP = 13;
    public static final byte STATE_STORYGAME = 30;
    public static final byte STATE_CONFIRM_NEW = 45;
    public static final byte STATE_CONFIRM_OVERWRITE = 46;
    public static final byte STATE_EXIT = 66;
    public static final byte STATE_PAUSED = 44;
    public static final byte STATE_TRANSITION3 = 47;

    public static final byte SUB_STORY_INTRO = 31;
    public static final byte SUB_STORY_VIEW = 32;
    public static final byte STORY_GAMEPLAY = 34;
    public static final byte STORY_END = 35;
    public static final byte STORY_LOAD = 36;
    public static final byte STORY_TITLE = 37;
    public static final byte STORY_GAMEOVER = 38;
    public static final byte SUB_MAIN_MENU = 39;
    public static final byte SUB_STATS = 40;
    public static final byte SUB_BATTLE = 41;
    public static final byte SUB_UPGRADE = 51;

    public byte state;
    public byte subState;
    public byte lives;
    public byte selection;
    public byte actionTimer;
    public byte dropOffsetY;
    public byte difficulty;

    public byte volume = 50, soundOn = 1;

    public GameSettings[] enemies = new GameSettings[10];
    public Player player = new Player();
    public GameState state2 = new GameState();
    public AngleStep[] angleTable;

    public int screenWidth;
    public int screenHeight;
    public boolean helpShown = false;

    public Image animation;
    public Image titleImage;
    public Image iconImage;

    public Image barImage;
    public Image cursorImage;
    public byte flashTimer = 0;
    public byte blinkPhase = 0;
    public byte dirY = 0;
    public Image bulletImage;
    public byte dirZ = 0;
    public Image panelImage;
    public String[] dialogLines;
    public Font font = Font.getDefaultFont();
    public int charWidth = font.charWidth('a');
    public int fontHeight = font.getHeight();
    public byte autoPlay = 0;
    public byte maxScroll;
    public byte blinkToggle;

    public static byte tileWidth = 16, tileHeight = 16;

    /**
     * Canvas paint — dispatches to state-specific drawing.
     */
    private void paintScene(Graphics g) {
        // Cheats are applied before drawing so their effect shows in the same frame.
        if (state == STATE_STORYGAME) {
            applyCheats();
        }
        switch (state) {
            case STATE_BOOT ->
                drawLogo(g);
            case STATE_TITLE ->
                drawStartMenu(g);
            case STATE_MENU ->
                drawMainMenu2(g);
            case STATE_HELP ->
                drawHelpMenu(g);
            case STATE_CONTROLHELP ->
                drawControlHelp(g);
            case STATE_RANKING ->
                drawAbout(g);
            case STATE_SETTINGS ->
                drawSettings(g);
            case STATE_ITEMHELP ->
                drawItemHelp(g);
            case STATE_STORYGAME ->
                drawStoryScreen(g);
            // The pause label is drawn over the live story frame, so the game still shows behind
            // it.
            case STATE_PAUSED -> {
                drawStoryScreen(g);
                g.setColor(0xFFFFFF);
                drawText(g, "暂停", 0, screenHeight - 30, 2, 101);
            }
            // Each confirm dialog is drawn after the main menu so that it sits on top.
            case STATE_CONFIRM_NEW -> {
                drawMainMenu2(g);
                drawNoSaveDialog(g);
            }
            case STATE_CONFIRM_OVERWRITE -> {
                drawMainMenu2(g);
                drawSaveDialog(g);
            }
            case STATE_EXIT -> {
                drawMainMenu2(g);
                drawQuitDialog(g);
            }
            default -> {
            }
        }
        // This flag is cleared after every paint, so a value set before paintScene lasts for one
        // frame only.
        helpShown = false;
    }

    private void drawSaveDialog(Graphics g) {

        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        String[][] saveConfirm = {
            {"无足够的空间", "存储游戏。继续？", "1.是  2.否"},
            {"先前的数据将", "被删除？", "1.确定  2.取消"}
        };
        g.setColor(0xFFFFFF);

        // The box's left edge is screenWidth / charWidth - 10. With width 176 and charWidth 8 that
        // is 12, and the box is 152 px wide. Its height of h * 4 holds the three lines.
        g.fillRect(-10 + screenWidth / charWidth, screenHeight / 2 - h, 20 + screenWidth * 3 / 4, h * 4);
        g.setColor(0x000000);
        g.drawRect(-10 + screenWidth / charWidth, screenHeight / 2 - h, 20 + screenWidth * 3 / 4, h * 4);

        // subState must be 1 or 2 here, because it picks the row as subState - 1. Any other value
        // throws ArrayIndexOutOfBoundsException before the text is drawn.
        g.drawString(saveConfirm[subState - 1][0], screenWidth / 2, screenHeight / 2 - h + 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString(saveConfirm[subState - 1][1], screenWidth / 2, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString(saveConfirm[subState - 1][2], screenWidth / 2, screenHeight / 2 + h + 5, Graphics.HCENTER | Graphics.TOP);

    }

    private void drawNoSaveDialog(Graphics g) {

        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        g.setColor(0xFFFFFF);

        g.fillRect(screenWidth / charWidth, screenHeight / 2 - (h + 3), screenWidth * 3 / 4, h + 5);
        g.setColor(0x000000);
        g.drawRect(screenWidth / charWidth, screenHeight / 2 - (h + 3), screenWidth * 3 / 4, h + 5);

        g.drawString("无存档数据", screenWidth / 2, screenHeight / 2 - h, Graphics.HCENTER | Graphics.TOP);

    }

    private void drawQuitDialog(Graphics g) {
        // The small font is set on g first so the drawn text matches the measured h.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        g.setColor(0xFFFFFF);

        // This dialog measures the canvas with getWidth()/getHeight() rather than
        // screenWidth/screenHeight. The box is centred vertically. With h 12 and height 208, the
        // box top is 80 and the lines sit at 89, 101 and 113.
        g.fillRect(getWidth() / 8, (getHeight() - h * 4) / 2, getWidth() * 3 / 4, h * 4 + 5);
        g.setColor(0x000000);
        g.drawRect(getWidth() / 8, (getHeight() - h * 4) / 2, getWidth() * 3 / 4, h * 4 + 5);

        g.drawString("你确定", getWidth() / 2, (getHeight() - h * 4) / 2 + h / 2 + 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString("想退出游戏？", getWidth() / 2, (getHeight() - h * 4) / 2 + h * 3 / 2 + 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString("1.是  2.否", getWidth() / 2, (getHeight() - h * 4) / 2 + h * 5 / 2 + 3, Graphics.HCENTER | Graphics.TOP);
    }

    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public long sTime = System.currentTimeMillis();


    /**
     * Splash logo; switches to the title screen once it has been shown long enough.
     */
    private void drawLogo(Graphics g) {
        fillScreen(g, 0xFFFFFF);

        if (animation == null) {
            animation = loadImage("logo1.png");
        }
        // sTime is taken when the canvas object is created, so these thresholds count from
        // construction, not from the first paint. After 4 s the second logo is shown, and after
        // 6.5 s the title follows.
        if (System.currentTimeMillis() - sTime >= 4000) {
            animation = loadImage("logo2.png");
        }

        g.drawImage(animation, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (System.currentTimeMillis() - sTime >= 6500) {
            titleImage = loadImage("TITLE01.png");
            state = STATE_TITLE;
            // Dropping the logo image lets it be reclaimed once the title takes over.
            animation = null;
        }

    }

    private void drawTitle2(Graphics g) {
        fillScreen(g, 0);
        if (iconImage == null) {
            iconImage = loadImage("TITEL02.png");
        }
        if (titleImage == null) {
            titleImage = loadImage("TITLE01.png");
        }

        // An anchor of 0 draws from the top-left, so the icon starts at the title image's right
        // edge. The title is drawn after it and wins any overlap.
        g.drawImage(iconImage, titleImage.getWidth(), 29, 0);
        drawImageClipped(g, 0, 0, titleImage.getWidth(), titleImage.getHeight(), titleImage, 0, 0);

    }

    private void drawStartMenu(Graphics g) {

        drawTitle2(g);

        if (cursorImage == null) {
            cursorImage = loadImage("sin.png");
        }
        drawImageClipped(g, 75, 111, 101, 70, cursorImage, 0, 0);
        // The toggle runs on every paint, switching the cursor between source rows 79 and 90.
        blinkPhase = (byte) (blinkPhase != 0 ? 0 : 1);
        drawImageClipped(g, 112, 119, 62, 11, cursorImage, 62, 79 + 11 * blinkPhase);
        g.setColor(0xFFFFFF);
        // flashTimer is a byte, so it wraps after 127. The prompt is hidden on every fifth paint.
        if (++flashTimer % 5 != 0) {
            drawText(g, "按任意键", 0, screenHeight - 18, 2, 100);
        }
        // activateData(7) runs when flashTimer reaches 1, which happens again each time the byte
        // wraps (every 256 paints).
        if (flashTimer == 1) {
            activateData(7);
        }

    }

    private void drawMainMenu2(Graphics g) {
        drawTitle2(g);
        if (barImage == null) {
            barImage = loadImage("menu.png");
        }
        drawImageClipped(g, screenWidth - 4 - 31, 83, 31, 9, barImage, 0, 0);
        drawImageClipped(g, screenWidth - 4 - 26, 96, 26, 9, barImage, 0, 9);
        drawImageClipped(g, screenWidth - 4 - 23, 109, 23, 9, barImage, 0, 18);
        drawImageClipped(g, screenWidth - 4 - 43, 122, 43, 9, barImage, 0, 27);
        drawImageClipped(g, screenWidth - 4 - 28, 135, 28, 9, barImage, 0, 56);
        drawImageClipped(g, screenWidth - 4 - 33, 147, 33, 9, barImage, 0, 36);
        drawImageClipped(g, screenWidth - 4 - 20, 161, 20, 9, barImage, 0, 45);

        // Each highlighted label sits directly to the right of its plain version in barImage, so
        // its source x equals the label width. A selection outside 0 to 6 highlights nothing.
        switch (selection) {
            case 0 ->
                drawImageClipped(g, screenWidth - 4 - 31, 83, 31, 9, barImage, 31, 0);
            case 1 ->
                drawImageClipped(g, screenWidth - 4 - 26, 96, 26, 9, barImage, 26, 9);
            case 2 ->
                drawImageClipped(g, screenWidth - 4 - 23, 109, 23, 9, barImage, 23, 18);
            case 3 ->
                drawImageClipped(g, screenWidth - 4 - 43, 122, 43, 9, barImage, 43, 27);
            case 4 ->
                drawImageClipped(g, screenWidth - 4 - 28, 135, 28, 9, barImage, 28, 56);
            case 5 ->
                drawImageClipped(g, screenWidth - 4 - 33, 147, 33, 9, barImage, 33, 36);
            case 6 ->
                drawImageClipped(g, screenWidth - 4 - 20, 161, 20, 9, barImage, 20, 45);
            default -> {
            }
        }

        if (actionTimer == 2) {
            // The cursor moves 13 px per item from y 90.
            drawImageClipped(g, screenWidth - 42, 90 + selection * 13, 42, 5, barImage, 40, 62);
        } else if (actionTimer == 3) {
            drawImageClipped(g, screenWidth - 8, 78 + selection * 13, 7, 11, barImage, 82, 45);
        } else if (actionTimer != 2) {
            drawImageClipped(g, screenWidth - 42, 90 + selection * 13, 42, 5, barImage, 40, 46);
        }
        // While gameRunning is set, actionTimer steps once per paint and the flag clears when it
        // reaches 4. Values 2 and 3 pick the alternate cursor frames drawn above.
        if (gameRunning) {
            actionTimer++;
            gameRunning = actionTimer < 4;
        }

        int width = font.stringWidth(" 选择 ");
        int height = fontHeight + 2;
        g.setColor(0x000000);
        // The soft-key box is sized from the label text, so changing the label resizes it.
        g.fillRect(0, screenHeight - height, width - 2, height);

        g.setColor(0xFFFFFF);
        g.drawRect(0, screenHeight - height, width - 2, height - 1);
        drawText(g, " 选择 ", 5, screenHeight - fontHeight + 1, 0, 100);

    }
    public boolean gameRunning = false;

    private void drawHelpMenu(Graphics g) {

        drawDialog(g, 0, 0);
        g.setColor(146, 146, 255);
        drawText(g, "帮助", 3, 3, 1, 101);

        g.setColor(146, 146, 170);
        String[] items = {"道具", "键位帮助",};
        int[] itemsPos = {82, 110};

        for (int i = 0; i < 2; ++i) {
            // Only dropOffsetY 0 or 1 highlights an item. Any other value leaves both grey.
            if (i == dropOffsetY) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(146, 146, 170);
            }
            drawText(g, items[i], 0, itemsPos[i], 2, 101);
        }
    }

    private void drawItemHelp(Graphics g) {
        if (bulletImage == null) {
            bulletImage = loadImage("ITEM.png");
        }

        drawDialog(g, 13, 2);
        g.setColor(0xFFFFFF);

        // dirY selects one of three item pages. Other values draw only the dialog frame.
        if (dirY == 0) {
            g.setColor(160, 160, 164);
            g.fillRect(32, 46, 22, 22);
            drawImageClipped(g, 38, 49, 10, 17, bulletImage, 1, 1);
            g.setColor(65535);
            drawText(g, "血包:", 57, 46, 0, 100);

            drawText(g, "兴奋剂:", 57, 86, 0, 100);
            drawText(g, "眩晕之盾:", 57, 126, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "恢复30%生命值 ", 57, 68, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 86, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 38, 89, 10, 17, bulletImage, 13, 1);
            drawText(g, "恢复50%魔法值", 57, 104, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 126, 22, 22);

            g.setColor(0xFFFFFF);
            drawImageClipped(g, 34, 130, 19, 15, bulletImage, 25, 1);
            drawText(g, "缓慢药剂", 57, 144, 0, 100);

        } else if (dirY == 1) {
            g.setColor(160, 160, 164);
            g.fillRect(32, 47, 22, 22);
            drawImageClipped(g, 34, 48, 18, 18, bulletImage, 46, 1);
            g.setColor(65535);
            drawText(g, "强力之盾:", 57, 46, 0, 100);
            drawText(g, "破坏之盾:", 57, 86, 0, 100);
            drawText(g, "双刃刀:", 57, 127, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "攻击力提升", 57, 64, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 86, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 34, 88, 18, 19, bulletImage, 66, 1);
            drawText(g, "攻击/防御 上升", 57, 104, 0, 100);

            g.setColor(160, 160, 164);
            g.fillRect(32, 127, 22, 22);
            g.setColor(0xFFFFFF);
            drawImageClipped(g, 35, 129, 16, 16, bulletImage, 86, 1);
            drawText(g, "敌全体生命值-30%", 57, 144, 0, 100);
        } else if (dirY == 2) {
            g.setColor(160, 160, 164);
            g.fillRect(22, 47, 22, 22);
            drawImageClipped(g, 24, 48, 20, 20, bulletImage, 104, 1);
            g.setColor(65535);
            drawText(g, "核能炸弹:", 47, 46, 0, 100);
            g.setColor(0xFFFFFF);
            drawText(g, "消灭所有的敌人", 47, 64, 0, 100);
        }

    }

    private void drawControlHelp(Graphics g) {
        drawDialog(g, 7, 2);
        // blinkToggle selects one of two control pages. Rows step by the font height plus 2 from y
        // 62.
        switch (blinkToggle) {
            case 0 -> {
                g.setColor(65535);
                drawText(g, "上/下/左/右移动:", 15, 62, 0, 100);
                drawText(g, "项目栏:", 15, 62 + 2 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "选择项目:", 15, 62 + 3 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "小型地图:", 15, 62 + 4 * (g.getFont().getHeight() + 2), 0, 100);
                g.setColor(0xFFFFFF);
                drawText(g, "导航键,", 15, 62, 1, 100);
                drawText(g, "4,6,2,8", 15, 62 + (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "1,3", 15, 62 + 2 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "导航键,确定键", 15, 62 + 3 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "7,9", 15, 62 + 4 * (g.getFont().getHeight() + 2), 1, 100);
            }
            case 1 -> {
                g.setColor(65535);
                drawText(g, "普通技:", 15, 62, 0, 100);
                drawText(g, "必杀技:", 15, 62 + (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "攻击:", 15, 62 + 2 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "暂停:", 15, 62 + 3 * (g.getFont().getHeight() + 2), 0, 100);
                drawText(g, "游戏菜单:", 15, 62 + 4 * (g.getFont().getHeight() + 2), 0, 100);
                g.setColor(0xFFFFFF);
                drawText(g, "*(生命值-40%)", 15, 62, 1, 100);
                drawText(g, "0(生命值-70%)", 15, 62 + (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "5,确定键", 15, 62 + 2 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "右软键", 15, 62 + 3 * (g.getFont().getHeight() + 2), 1, 100);
                drawText(g, "左软键", 15, 62 + 4 * (g.getFont().getHeight() + 2), 1, 100);
            }
            default -> {
            }
        }

    }

    private void drawStoryScreen(Graphics g) {

        switch (subState) {
            case SUB_MAIN_MENU ->
                drawMainMenu(g);
            case SUB_BATTLE ->
                drawBattle(g);
            case SUB_STATS ->
                drawStats(g);
            case SUB_STORY_INTRO ->
                drawStageIntro(g);
            case SUB_STORY_VIEW ->
                drawGameWithHud(g);
            case STORY_END ->
                drawLevelEnd(g);
            case STORY_LOAD ->
                drawSkipMenu(g);
            case STORY_TITLE ->
                drawTitle(g);
            case STORY_GAMEOVER ->
                drawGameOver(g);
            case SUB_UPGRADE ->
                drawBottomBar(g);
            case STORY_GAMEPLAY ->
                paintFrame(g);
            // subState also takes this outer state value. It shows the quit dialog over the
            // in-game menu.
            case STATE_TRANSITION3 -> {
                drawMainMenu(g);
                drawQuitDialog(g);
            }
            default -> {
            }
        }
    }

    private void drawSkipMenu(Graphics g) {
        fillScreen(g, 0x000000);

        // The number of visible story lines depends on screen height: 5 from 208 px, 4 from 128
        // px, otherwise 3.
        int h = screenHeight >= 208
            ? 5 : (screenHeight >= 128 ? 4 : 3);

        // dirZ is the largest allowed start line, so the last h lines can still fill the window.
        // For example, 9 lines with h = 5 gives 4. Fewer lines than h make it negative.
        dirZ = (byte) (dialogLines.length - h);
        // lives is reused as the first visible line. It must stay between 0 and dirZ so that lives
        // + h never runs past dialogLines.
        for (int i = lives; i < h + lives; i++) {
            if (i -  lives == 0) {
                g.setColor(200, 200, 200);
            } else if (i -  lives == 1
                ) {
                g.setColor(150, 150, 150);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Lines stack upward from the separator with one empty row below them. With fontHeight
            // 12, screenHeight 208 and h 5, the separator sits at 186 and the lines start at 108,
            // 121, 134, 147 and 160.
            g.drawString(dialogLines[i], screenWidth >> 1, screenHeight - (fontHeight - 1) * 2 - (h + 1) * (fontHeight + 1) + (i -  lives) * (fontHeight + 1), Graphics.HCENTER | Graphics.TOP);
        }
        drawText(g, "跳过", 5, screenHeight - (fontHeight + 5), 0, 100);
        drawText(g, "下一段", 5, screenHeight - (fontHeight + 5), 1, 100);

        g.setColor(65535);
        g.drawLine(0, screenHeight - (fontHeight - 1) * 2, screenWidth, screenHeight - (fontHeight - 1) * 2);
    }

    private void startNewGame() {
        // tileX, tileY and viewWidth start equal, so the cap in loadStage keeps tileX at 1800
        // until tileY changes.
        state2.tileX = 1800;
        state2.tileY = 1800;
        state2.viewWidth = 1800;
        // keyStates 2 to 5 are cleared here. Entries 0 and 1 are cleared by the stage intro.
        for (int i = 0; i < 4; i++) {
            state2.keyStates[(2 + i)] = 0;
        }
        state2.multiplier = 0;
        state2.playerX = 0;
        state2.score = 0;
        state2.offsetX = 0;
        state2.offsetY = 0;

        state2.lives = 15;
        state2.level = 0;

        actionTimer = 0;
        subState = SUB_STORY_INTRO;
        state = STATE_STORYGAME;
    }

    // ════════════════════════════════════════
    //  DRAW — GAME
    // ════════════════════════════════════════
    private void drawGame(Graphics g) {
        drawTiles(g);
        // Enemy 0 is drawn only in odd phases. Drawing order is tiles, enemy, sprites, then HUD,
        // so the HUD stays on top.
        if (state2.phase % 2 == 1) {
            drawEnemy(g, 0);
        }
        drawSprites(g);
        drawHud(g);
    }

    private void drawGameWithHud(Graphics g) {

        drawGame(g);
        drawVignette(g);
    }

    private void drawStageIntro(Graphics g) {

        // These per-stage values are cleared on every intro frame, not just once, until the intro
        // hands over.
        state2.keyStates[0] = 0;
        state2.randomSeed = 0;
        state2.lastTick = 0;
        state2.level = 0;
        state2.speedLevel = 0;
        state2.keyStates[1] = 0;
        state2.flashTimer = 0;
        state2.touchY = 0;
        state2.touchX = 0;
        // Only even phases clear playerY and targetX. Odd phases keep the values carried over from
        // the phase before.
        if (state2.phase % 2 == 0) {
            state2.playerY = 0;
            state2.targetX = 0;
        }

        drawStageBackground(g);

    }
    private void drawStageBackground(Graphics g) {
        fillScreen(g, 0x000000);
        if (panelImage == null) {
            panelImage = loadImage("STAGE.png");
        }
        if (state2.phase % 2 == 0) {
            drawImageClipped(g, 45, 25, 86, 24, panelImage, 0, 17);
            // Stage digits are 12 px wide cells in row 0 of panelImage, picked by phase / 2. Phase
            // 4 reads from x 24.
            drawImageClipped(g, 106, 29, 12, 17, panelImage, state2.phase / 2 * ( 12), 0);

        }
        if (state2.spriteSheet == null) {
            state2.spriteSheet = loadImage("JH.png");
        }
        if (state2.buttonImage == null) {
            state2.buttonImage = loadImage("STAGE01.png");
            // baseY is set only on the paint that first loads buttonImage.
            player.baseY = 57;
        }

        // flashTimer is shared with the title screen. The intro lasts 31 paints before the stage
        // is loaded and the view starts.
        if (++flashTimer > 30) {
            flashTimer = 0;
            resetGame();
            loadStage();
        }
    }
    private void loadStage() {
        markRedraw();
        
        player.step = 0;
        player.action = 0;
        // action is always 1 after this, so each call flips state2.paused. When paused turns on,
        // action becomes 2.
        player.action++;

        if (player.action == 1) {
            if (state2.paused) {
                state2.paused = false;
            } else {
                state2.paused = true;
                player.action = 2;
            }
            if (player.step >= 11) {
            }

        } else {
            if (player.action == 2 || player.action == 3) {
                if (player.step < 11) {
                    player.step++;
                }
                player.action = 0;
            }

        }

        if (state2.phase % 2 == 0) {
            // Even phases grow tileX by a third of tileY and odd phases by a tenth, then tileX is
            // capped at tileY. With tileY 1800 that is +600 or +180.
            state2.tileX += state2.tileY / 3;
        } else {
            state2.tileX += state2.tileY / 10;
        }
        if (state2.tileX > state2.tileY) {
            state2.tileX = state2.tileY;
        }

        // Odd phases share one level file. Even phase n loads "/data/" + (n + 1), so phase 2 loads
        // /data/3.
        if (state2.phase % 2 == 1) {
            loadLevel("/data/small");
        } else {
            loadLevel("/data/" + (state2.phase + 1));
        }
        // These images are only loaded while null, so they are kept across stages and loaded once.
        if (state2.backgroundImage == null) {
            state2.backgroundImage = loadImage("EFFECT.png");
        }
        if (state2.foregroundImage == null) {
            state2.foregroundImage = loadImage("GAUGE.png");
        }
        if (state2.iconImage == null) {
            state2.iconImage = loadImage("ITEM.png");
        }
        if (state2.gameOverImage == null) {
            state2.gameOverImage = loadImage("M_NUM.png");
        }

        // Lives are reset to 14 at every stage load, whatever was left from the stage before.
        state2.lives = 15 - 1;
        subState = SUB_STORY_VIEW;
    }

    /**
     * This always returns true.
     */
    private boolean markRedraw() {
        state2.muted = true;
        return true;
    }
}
