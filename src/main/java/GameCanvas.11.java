import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public byte state;
    public byte subState;
    public byte textLine;
    public byte mode;
    public byte lives;
    public byte choice;
    public byte optionIndex;
    public byte volume = 50;
    public byte soundOn = 1;
    public GameSettings[] enemies = new GameSettings[10];
    public Track[] projectiles = new Track[20];
    public Player player = new Player();
    public GameState state2 = new GameState();
    public int screenWidth;
    public int screenHeight;
    public int frameCount;
    public int frameIndex;
    public Random random = new Random();
    public Nsin midlet;
    public boolean paused = false;
    public boolean ready = false;
    public byte dirY = 0;
    public int frameTimer = 0;
    public int animTick = 0;
    public int delayCounter = 0;
    public String[][] dialogLines2;
    public Font font = Font.getDefaultFont();
    public int fontHeight = font.getHeight();
    public byte autoPlay = 0;
    public byte maxScroll;
    public Image gameOverImage;
    public Image spriteSheet;
    public byte blinkToggle;
    /**
     * This is static, so every instance shares the same tile height used for depth keys.
     */
    public static byte tileHeight = 16;
    public boolean hardMode = false;

    private void drawTextPage(Graphics graphics) {
        Font pageFont = Font.getFont(0, 0, 0);
        graphics.setFont(pageFont);
        int lineHeight = graphics.getFont().getHeight();
        int lineCount;
        // Screens at least 128 pixels tall show two lines per page; smaller ones show one.
        if (this.screenHeight >= 128) {
            lineCount = 2;
        } else {
            lineCount = 1;
        }

        // textLine must stay between 0 and maxScroll, or the loops below index past the end of the
        // page. A page shorter than lineCount makes maxScroll negative.
        this.maxScroll = (byte)(this.dialogLines2[this.autoPlay].length - lineCount);
        graphics.setColor(16777215);
        int line;
        // Sub-state 37 uses the drawText helper with 5 pixels of line spacing. Every other case
        // uses centred drawString with 1 pixel of spacing. Anchor 17 is HCENTER | TOP.
        if (this.subState == 37) {
            for(line = this.textLine; line < this.textLine + lineCount; ++line) {
                this.drawText(graphics, this.dialogLines2[this.autoPlay][line], 10, this.screenHeight - 2 * (lineHeight + 5) - 10 + (line - this.textLine) * (lineHeight + 5), 0, 100);
            }
        } else {
            for(line = this.textLine; line < this.textLine + lineCount; ++line) {
                graphics.drawString(this.dialogLines2[this.autoPlay][line], this.screenWidth >> 1, this.screenHeight - (2 * lineHeight + 10) + (line - this.textLine) * (lineHeight + 1), 17);
            }
        }

    }

    private void drawBottomBar(Graphics graphics) {
        // The labels are measured with extra spaces so each box is wider than its text.
        int skipWidth = this.font.stringWidth(" 1: 跳过");
        int nextWidth = this.font.stringWidth(" 3: 下一段 ");
        int padding = this.fontHeight + 2;
        // The game scene is painted first and the bar is drawn over it. The page text is drawn
        // last so it stays on top.
        this.drawGame(graphics);
        graphics.setColor(0);
        // For example, with fontHeight 12 the padding is 14, so this box spans the bottom 38
        // pixels and the two label boxes sit 12 pixels above it.
        graphics.fillRect(0, this.screenHeight - this.fontHeight * 2 - padding, this.screenWidth, this.fontHeight * 2 + padding);
        graphics.fillRect(0, this.screenHeight - this.fontHeight * 2 - this.fontHeight - padding, skipWidth, this.fontHeight);
        graphics.fillRect(this.screenWidth - nextWidth, this.screenHeight - this.fontHeight * 2 - this.fontHeight - padding, nextWidth, this.fontHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, this.screenHeight - this.fontHeight * 3 - padding, skipWidth, this.fontHeight);
        graphics.drawRect(this.screenWidth - nextWidth, this.screenHeight - this.fontHeight * 3 - padding, nextWidth - 1, this.fontHeight);
        graphics.drawRect(0, this.screenHeight - this.fontHeight * 2 - padding, this.screenWidth - 1, this.fontHeight * 2 + padding - 1);
        this.drawText(graphics, "1: 跳过", 5, this.screenHeight - this.fontHeight * 4, 0, 100);
        this.drawText(graphics, "3: 下一段", 5, this.screenHeight - this.fontHeight * 4, 1, 100);
        this.drawTextPage(graphics);
    }

    private void drawGameOver(Graphics graphics) {
        this.drawDialog(graphics, -10, 1);
        graphics.setColor(16777215);
        this.drawText(graphics, "游戏结束", 0, 70, 2, 101);
        graphics.setColor(16777215);
        // The second line sits at y 140 and the first sits one font height plus 2 pixels above it.
        graphics.drawString("力量还是", this.screenWidth >> 1, 140 - this.fontHeight - 2, 17);
        graphics.drawString("不够啊", this.screenWidth >> 1, 140, 17);
    }

    private void drawMainMenu(Graphics graphics) {
        this.drawDialog(graphics, 39, 0);
        int[] itemY = new int[]{54, 82, 110, 138};
        String[] items = new String[]{"帮助", "选项", "继续", "主菜单"};

        for(int item = 0; item < 4; ++item) {
            // The entry whose index equals state2.shakeY is drawn in white and the rest in grey.
            // The four items are spaced 28 pixels apart.
            if (this.state2.shakeY == item) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(146, 146, 170);
            }

            this.drawText(graphics, items[item], 55, itemY[item], 0, 101);
        }

    }

    private void drawTitle(Graphics graphics) {
        this.fillScreen(graphics, 0);
        graphics.drawImage(this.gameOverImage, this.screenWidth >> 1, 20, 17);
        this.drawTextPage(graphics);
    }

    /**
     * Despite being a draw method, this only advances the game state. Odd phases 1 to 7 switch the
     * sub-state to 40 and leave state unchanged. Every other phase, including 0 and anything above
     * 7, moves to the next phase and to state 30.
     */
    private void drawLevelEnd(Graphics graphics) {
        this.fillScreen(graphics, 0);
        switch(this.state2.phase) {
            case 1:
            case 3:
            case 5:
            case 7:
                this.lives = 0;
                this.subState = 40;
                break;
            case 2:
            case 4:
            case 6:
            default:
                ++this.state2.phase;
                this.lives = 0;
                this.subState = 31;
                this.state = 30;
        }

    }

    private void drawStats(Graphics graphics) {
        int lineHeight = graphics.getFont().getHeight();
        this.drawDialog(graphics, 40, 1);
        graphics.setColor(65535);
        // Each row's y is offset by half a line height so the text is vertically centred on 65,
        // 105 or 145.
        this.drawText(graphics, "MONSTER", 20, 65 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.state2.playerY + "", 20, 65 - lineHeight / 2, 1, 100);
        graphics.setColor(16776960);
        this.drawText(graphics, "道具", 20, 105 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.state2.targetX + "", 20, 105 - lineHeight / 2, 1, 100);
        graphics.setColor(16711680);
        this.drawText(graphics, "TOTAL", 20, 145 - lineHeight / 2, 0, 100);
        this.drawText(graphics, this.state2.playerX + "", 20, 145 - lineHeight / 2, 1, 100);
    }

    private void drawBattle(Graphics graphics) {
        // Each call builds a fresh key array, so slots that fail every depth condition below keep
        // depth 0 and sort to the front. The slot count rowCount + 5 + cursor must stay within 91.
        int[] order = new int[91];
        int[] depth = new int[91];
        int iconX = 0;
        int iconY = 0;
        this.drawTiles(graphics);
        // For these grid types the pointer is drawn before the sorted sprites, so they cover it.
        // The gridType 10 case further down is drawn after them.
        if ((this.enemies[0].gridType == 20 || this.enemies[0].gridType == 30 || this.enemies[0].vibration == 31 || this.enemies[0].vibration == 32 || this.enemies[0].vibration == 33) && this.enemies[0].showHints && this.enemies[0].width > 0 && this.state2.speedLevel != 3) {
            this.drawPointer(graphics);
        }

        // This runs before the depth pass and adjusts enemies[0] in the draw path. At speed level
        // 1 its width is raised to at least a third of its height; for example, height 30 gives a
        // minimum width of 10.
        if (this.state2.speedLevel == 1 && this.enemies[0].width <= this.enemies[0].height / 3) {
            this.enemies[0].width = this.enemies[0].height / 3;
            this.state2.columnCount = 1;
        } else if (this.state2.speedLevel == 2 && this.enemies[0].width <= 0) {
            this.state2.columnCount = 1;
        }

        // Compute a depth key for every drawable so they can be painted back to front
        int index;
        // Slot layout: 0 is the player, 1..rowCount are enemies[slot-1], the next cursor slots are
        // projectiles, then one placement-preview slot, then three slots for state2.tracks. That
        // gives 1 + rowCount + cursor + 1 + 3 entries, so rowCount may not exceed the 10 enemies
        // and cursor may not exceed the 20 projectiles.
        for(index = 0; index < this.state2.rowCount + 5 + this.state2.cursor; ++index) {
            order[index] = index;
            if (index == 0) {
                depth[index] = this.player.col * tileHeight + tileHeight + this.player.shiftX + this.player.offsetX + 2;
            } else if (index > 0 && index < this.state2.rowCount + 1 && this.enemies[index - 1].brightness >= 0) {
                depth[index] = (this.enemies[index - 1].bonus - this.player.scrollRow) * tileHeight + tileHeight + this.player.offsetX + this.enemies[index - 1].maxScore + this.player.offsetY;
            } else if (index > this.state2.rowCount && index < this.state2.rowCount + 1 + this.state2.cursor && this.projectiles[index - 1 - this.state2.rowCount].kind != 0) {
                depth[index] = this.projectiles[index - 1 - this.state2.rowCount].endX - this.player.scrollRow * tileHeight + this.player.offsetX + this.player.offsetY + 1;
            } else if (index == this.state2.rowCount + 1 + this.state2.cursor && this.state2.keyStates[0] != 0) {
                depth[index] = this.state2.lastTick * tileHeight - this.player.scrollRow * tileHeight + this.player.offsetX + this.player.offsetY;
            } else if (index > this.state2.rowCount + 1 + this.state2.cursor && index < this.state2.rowCount + 5 + this.state2.cursor) {
                depth[index] = (this.state2.tracks[index - this.state2.rowCount - 2 - this.state2.cursor].endX - this.player.scrollRow) * tileHeight + tileHeight + this.player.offsetX + this.player.offsetY;
            }
        }

        // Exchange sort into ascending depth, so larger keys are painted later and end up on top.
        // With at most a few dozen entries the quadratic cost is small.
        for(index = 0; index < this.state2.rowCount + 5 + this.state2.cursor; ++index) {
            for(int other = index + 1; other < this.state2.rowCount + 5 + this.state2.cursor; ++other) {
                if (depth[order[index]] > depth[order[other]]) {
                    int swap = order[index];
                    order[index] = order[other];
                    order[other] = swap;
                }
            }
        }

        // The branch tests here must mirror the slot ranges used for the depth keys, or an index
        // would be drawn as the wrong kind of object.
        for(index = 0; index < this.state2.rowCount + 5 + this.state2.cursor; ++index) {
            if (order[index] == 0) {
                this.drawSprites(graphics);
            } else if (order[index] > 0 && order[index] < this.state2.rowCount + 1 && this.enemies[order[index] - 1].width > 0) {
                if (this.state2.speedLevel == 3) {
                    this.drawEnemyBlast(graphics, order[index] - 1);
                } else {
                    this.drawEnemy(graphics, order[index] - 1);
                }
            } else if (order[index] > 0 && order[index] < this.state2.rowCount + 1 && this.enemies[order[index] - 1].width <= 0) {
                // At speed level 4, enemies with width at or below zero are given shape 26 and
                // drawn anyway. This changes their state while drawing.
                if (this.state2.speedLevel == 4) {
                    this.enemies[order[index] - 1].shape = 26;
                    this.drawEnemy(graphics, order[index] - 1);
                }

                if (this.enemies[order[index] - 1].brightness > 0) {
                    this.drawEnemyEffect(graphics, order[index] - 1);
                }
            } else if (order[index] > this.state2.rowCount && order[index] < this.state2.rowCount + 1 + this.state2.cursor && this.projectiles[order[index] - 1 - this.state2.rowCount].kind != 0) {
                this.drawProjectile(graphics, order[index] - 1 - this.state2.rowCount, this.projectiles[order[index] - 1 - this.state2.rowCount].kind);
            } else if (order[index] == this.state2.rowCount + 1 + this.state2.cursor && this.state2.keyStates[0] != 0) {
                this.drawPlacementPreview(graphics);
            } else if (order[index] > this.state2.rowCount + 1 + this.state2.cursor && order[index] < this.state2.rowCount + 5 + this.state2.cursor && this.state2.tracks[order[index] - 2 - this.state2.rowCount - this.state2.cursor].kind != 0) {
                this.drawSprite(graphics, order[index] - 2 - this.state2.rowCount - this.state2.cursor);
            }
        }

        if (this.enemies[0].gridType == 10 && this.enemies[0].showHints && this.enemies[0].width > 0) {
            this.drawPointer(graphics);
        } else if (this.enemies[0].vibration == 33 && !this.enemies[0].showHints && this.enemies[0].width > 0) {
            this.drawPointer(graphics);
        }

        this.drawHud(graphics);
        // This 62x62 panel starts at (59,42), so its centre is (59+31, 42+31) = (90,73). The four
        // icon positions below sit around that centre: above, left, right and below.
        this.drawImageClipped(graphics, 59, 42, 62, 62, this.spriteSheet, 0, 0);

        for(index = 0; index < 4; ++index) {
            if (this.state2.keyStates[2 + index] != 0) {
                if (index == 0) {
                    iconX = 90;
                    iconY = 55;
                } else if (index == 1) {
                    iconX = 72;
                    iconY = 73;
                } else if (index == 2) {
                    iconX = 108;
                    iconY = 73;
                } else if (index == 3) {
                    iconX = 90;
                    iconY = 91;
                }

                // Each nonzero keyStates entry is a 1-based index into the cell tables filled by
                // resetGame: cellTypes gives the width, cellStates the height, cellCounters the
                // source x and cellTimers the source y. A value of 0 means the slot is empty, and
                // valid values are 1..7.
                byte iconWidth = this.state2.cellTypes[this.state2.keyStates[2 + index] - 1];
                byte iconHeight = this.state2.cellStates[this.state2.keyStates[2 + index] - 1];
                byte iconSrcX = this.state2.cellCounters[this.state2.keyStates[2 + index] - 1];
                byte iconSrcY = this.state2.cellTimers[this.state2.keyStates[2 + index] - 1];
                // Subtracting half the width and height centres the icon on (iconX, iconY). For
                // example, kind 2 has width 18 and is drawn from 90-9 = 81.
                this.drawImageClipped(graphics, iconX - this.state2.cellTypes[this.state2.keyStates[2 + index] - 1] / 2, iconY - this.state2.cellStates[this.state2.keyStates[2 + index] - 1] / 2, iconWidth, iconHeight, this.state2.iconImage, iconSrcX, iconSrcY);
                if (index == this.state2.difficulty) {
                    // The highlighted slot gets a frame one pixel larger on every side, taken from
                    // 20 rows lower in the same image.
                    this.drawImageClipped(graphics, iconX - this.state2.cellTypes[this.state2.keyStates[2 + index] - 1] / 2 - 1, iconY - this.state2.cellStates[this.state2.keyStates[2 + index] - 1] / 2 - 1, iconWidth + 2, iconHeight + 2, this.state2.iconImage, iconSrcX - 1, iconSrcY + 20);
                }
            }
        }

        if (this.state2.difficulty == 0) {
            this.drawImageClipped(graphics, 64, 47, 9, 9, this.spriteSheet, 63, 0);
            this.drawImageClipped(graphics, 107, 47, 9, 9, this.spriteSheet, 72, 0);
            this.drawImageClipped(graphics, 88, 69, 4, 3, this.spriteSheet, 65, 18);
        } else if (this.state2.difficulty != 1) {
            if (this.state2.difficulty == 2) {
                this.drawImageClipped(graphics, 107, 47, 9, 9, this.spriteSheet, 72, 0);
                this.drawImageClipped(graphics, 107, 90, 9, 9, this.spriteSheet, 72, 9);
                this.drawImageClipped(graphics, 91, 71, 3, 4, this.spriteSheet, 68, 20);
            } else if (this.state2.difficulty == 3) {
                this.drawImageClipped(graphics, 64, 90, 9, 9, this.spriteSheet, 63, 9);
                this.drawImageClipped(graphics, 107, 90, 9, 9, this.spriteSheet, 72, 9);
                this.drawImageClipped(graphics, 88, 74, 4, 3, this.spriteSheet, 65, 23);
            }
        } else {
            this.drawImageClipped(graphics, 64, 47, 9, 9, this.spriteSheet, 63, 0);
            this.drawImageClipped(graphics, 64, 90, 9, 9, this.spriteSheet, 63, 9);
            this.drawImageClipped(graphics, 86, 71, 3, 4, this.spriteSheet, 63, 20);
        }

    }

    private void handleSoftKey(int keyCode) {
        switch(keyCode) {
            case -8:
            case -7:
                // Back keys return to state 30 in hard mode and to state 2 otherwise.
                this.state = (byte)(this.hardMode ? 30 : 2);
                return;
            case -6:
            case -5:
            case 53:
                switch(this.choice) {
                    case 0:
                        this.state = 13;
                        return;
                    case 1:
                        this.state = 7;
                        break;
                    default:
                        break;
                }
                return;
            case -2:
            case -1:
            case 50:
            case 56:
                // Any nonzero choice becomes 0 and 0 becomes 1, so choice only ever toggles
                // between the two entries.
                this.choice = (byte)(this.choice != 0 ? 0 : 1);
                break;
            default:
                break;
        }

    }

    /**
     * dirY cycles through 0..2. Stepping up from 2 wraps to 0, and stepping down from 0 wraps to
     * 2. The pre-increment writes the field before the range check, so the conditional then stores
     * the wrapped value.
     */
    private void handleDirectionKey(int keyCode) {
        switch(keyCode) {
            case -7:
                this.dirY = 0;
                this.state = (byte)(this.hardMode ? 30 : 4);
                break;
            case -6:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case -5:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case -4:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case -3:
                this.dirY = (byte)(--this.dirY >= 0 ? this.dirY : 2);
                break;
            case -2:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case -1:
                this.dirY = (byte)(--this.dirY >= 0 ? this.dirY : 2);
                break;
            case 50:
                this.dirY = (byte)(--this.dirY >= 0 ? this.dirY : 2);
                break;
            case 52:
                // Case 52 falls through into the empty default, which only leaves the switch.
                this.dirY = (byte)(--this.dirY >= 0 ? this.dirY : 2);
            case 51:
            case 55:
            default:
                break;
            case 53:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case 54:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
                break;
            case 56:
                this.dirY = (byte)(++this.dirY <= 2 ? this.dirY : 0);
        }

    }

    private void handleFireKey(int keyCode) {
        switch(keyCode) {
            case -7:
                // The toggle is cleared before leaving so the next visit starts from 0.
                this.blinkToggle = 0;
                this.state = 4;
                break;
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 53:
            case 54:
            case 56:
                // Every movement or confirm key flips blinkToggle between 0 and 1. Keys 51 and 55
                // do nothing.
                this.blinkToggle = (byte)(this.blinkToggle != 0 ? 0 : 1);
            case 51:
            case 55:
            default:
        }

    }

    /**
     * The field initializers only allocate the enemies and projectiles arrays, so every entry must
     * already hold an object or this throws NullPointerException. This method must run before
     * drawBattle reads the cell tables.
     */
    private void resetGame() {
        this.state2.soundVolume = 0;
        this.state2.musicVolume = 0;
        this.state2.bestScores[0] = 0;
        this.state2.bestScores[1] = 0;
        this.state2.frameCounter = 0;
        this.state2.fadeStep = 0;
        this.state2.shakeX = 0;
        this.state2.rowCount = 0;
        this.state2.columnCount = 0;
        this.state2.cursor = 0;
        // Each kind index fills five tables: width, height, source x, source y and score.
        this.state2.cellTypes[0] = 10;
        this.state2.cellStates[0] = 17;
        this.state2.cellCounters[0] = 1;
        this.state2.cellTimers[0] = 1;
        this.state2.cellScores[0] = 3;
        this.state2.cellTypes[1] = 18;
        this.state2.cellStates[1] = 18;
        this.state2.cellCounters[1] = 46;
        this.state2.cellTimers[1] = 1;
        this.state2.cellScores[1] = 10;
        this.state2.cellTypes[2] = 16;
        this.state2.cellStates[2] = 16;
        this.state2.cellCounters[2] = 86;
        this.state2.cellTimers[2] = 1;
        this.state2.cellScores[2] = 20;
        this.state2.cellTypes[3] = 10;
        this.state2.cellStates[3] = 17;
        this.state2.cellCounters[3] = 13;
        this.state2.cellTimers[3] = 1;
        this.state2.cellScores[3] = 5;
        this.state2.cellTypes[4] = 19;
        this.state2.cellStates[4] = 15;
        this.state2.cellCounters[4] = 25;
        this.state2.cellTimers[4] = 1;
        this.state2.cellScores[4] = 10;
        this.state2.cellTypes[5] = 18;
        this.state2.cellStates[5] = 19;
        this.state2.cellCounters[5] = 66;
        this.state2.cellTimers[5] = 1;
        this.state2.cellScores[5] = 10;
        this.state2.cellTypes[6] = 20;
        this.state2.cellStates[6] = 20;
        this.state2.cellCounters[6] = 104;
        this.state2.cellTimers[6] = 1;
        this.state2.cellScores[6] = 150;

        int index;
        for(index = 0; index < 10; ++index) {
            this.enemies[index].startTime = 0;
            this.enemies[index].endTime = 0;
            this.enemies[index].width = 0;
            this.enemies[index].height = 0;
            this.enemies[index].gridSize = 0;
            this.enemies[index].offsetY = 0;
            this.enemies[index].spacing = 0;
            this.enemies[index].colorIndex = 0;
            this.enemies[index].volume = 0;
            this.enemies[index].music = 0;
            this.enemies[index].sound = 0;
            this.enemies[index].vibration = 0;
            this.enemies[index].showHints = false;
            this.enemies[index].cellType = 0;
            this.enemies[index].cellMark = 0;
            this.enemies[index].penalty = 0;
            this.enemies[index].maxScore = 0;
            this.enemies[index].timeLimit = 0;
            this.enemies[index].bonus = 0;
            this.enemies[index].offsetX = 0;
            this.enemies[index].shape = 0;
            // flip is the only per-enemy field reset to a nonzero value.
            this.enemies[index].flip = 100;
            this.enemies[index].gridType = 0;
            this.enemies[index].debugMode = false;
            this.enemies[index].resumeDelay = 0;
            this.enemies[index].brightness = 0;
            this.enemies[index].contrast = 0;
            this.enemies[index].retryCount = 0;
            this.enemies[index].boardType = 0;
        }

        for(index = 0; index < 20; ++index) {
            this.projectiles[index].state = 0;
            this.projectiles[index].flag = 0;
            this.projectiles[index].endY = 0;
            this.projectiles[index].speed = 0;
            this.projectiles[index].startX = 0;
            this.projectiles[index].kind = 0;
            this.projectiles[index].startY = 0;
            this.projectiles[index].endX = 0;
            this.projectiles[index].timer = 0;
            this.projectiles[index].count = 0;
        }

        this.state2.hitCount = 0;
        this.state2.combo = 0;
        this.state2.missCount = 0;
        this.state2.mode = 0;

        for(index = 0; index < 3; ++index) {
            this.state2.tracks[index].kind = 0;
            this.state2.tracks[index].startY = 0;
            this.state2.tracks[index].endX = 0;
            this.state2.tracks[index].timer = 0;
            this.state2.tracks[index].count = 0;
            this.state2.tracks[index].endY = 0;
            this.state2.tracks[index].speed = 0;
            this.state2.tracks[index].startX = 0;
            this.state2.tracks[index].state = 0;
        }

        this.player.prevCol = 0;
        this.player.scrollRow = 0;
        this.player.prevRow = 0;
        this.player.offsetX = 0;
        this.player.frameX = 0;
        this.player.col = 0;
        this.player.pixelCol = 0;
        this.player.shiftX = 0;
        this.player.rowPos = 0;
        this.player.offsetY = 0;
        this.player.direction = 0;
        this.player.moving = false;
    }

    private void drawSettings(Graphics graphics) {
        Font settingsFont = Font.getFont(0, 0, 8);
        graphics.setFont(settingsFont);
        this.drawDialog(graphics, 0, 1);
        graphics.setColor(146, 146, 255);
        this.drawText(graphics, "选项", 3, 3, 1, 101);
        graphics.setColor(146, 146, 170);
        if (this.optionIndex == 0) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "声音:", 33, 80, 0, 100);
        if (this.soundOn == 1) {
            this.drawText(graphics, "开", 28, 80, 2, 100);
        } else {
            this.drawText(graphics, "关", 28, 80, 2, 100);
        }

        graphics.setColor(146, 146, 170);
        if (this.optionIndex == 1) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "速度:", 33, 128, 0, 100);
        graphics.setColor(0, 146, 146);
        if (this.optionIndex == 1) {
            graphics.setColor(65535);
        }

        graphics.drawLine(72, 150, 114, 150);
        graphics.setColor(0);
        // Slider knob position derived from the speed setting
        int step = (70 - this.volume) / 10;
        Utils.fillArcSafe(graphics, 114 + 14 * step - 44, 148, 4, 4, 0, 360);
        if (this.optionIndex == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(146, 0, 0);
        }

        Utils.fillArcSafe(graphics, 114 + 14 * step - 44, 148, 4, 4, 0, 360);
        graphics.setColor(146, 146, 170);
        if (this.optionIndex == 1) {
            graphics.setColor(16777215);
        }

        this.drawText(graphics, "慢", 43, 142, 0, 100);
        this.drawText(graphics, "快", 33, 142, 1, 100);
    }

    private void drawAbout(Graphics graphics) {
        this.drawDialog(graphics, 0, 1);
        graphics.setColor(146, 146, 255);
        this.drawText(graphics, "关于", 3, 3, 1, 101);
        graphics.setColor(16711680);
        this.drawText(graphics, "罪孽", 0, 40, 2, 101);
        graphics.setColor(16777215);
        // getAppProperty returns null when the attribute is absent, and string concatenation then
        // shows the text "null".
        this.drawText(graphics, "版本 " + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version"), 0, 64, 2, 100);
        this.drawText(graphics, "由ExamplePublisher发售", 0, 80, 2, 100);
        this.drawText(graphics, "由ExampleStudio开发", 0, 96, 2, 100);
        this.drawText(graphics, "版权 (c) 2005, ExampleStudio", 0, 112, 2, 100);
        this.drawText(graphics, "保留所以权利", 0, 128, 2, 100);
        this.drawText(graphics, "示例翻译团队", 0, 144, 2, 100);
        this.drawText(graphics, "ExampleUser汉化", 0, 160, 2, 100);
    }
}
