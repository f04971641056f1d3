import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public byte gameMode;
    public byte subState;
    public byte menuIndex;
    public byte lastKey;
    public byte pauseFlag;
    public byte frameDelay = 50;
    public byte speedSetting = 1;
    public Enemy[] enemies = new Enemy[10];
    public Projectile[] projectiles = new Projectile[20];
    public Player player = new Player();
    public GameState state2 = new GameState();
    public Sprite[] sprites;
    public int screenWidth;
    public int screenHeight;
    public byte loadingStep = 0;
    public String[] dialogLines;
    public String[][] dialogLines2;
    public Font gameFont = Font.getDefaultFont();
    public static byte tileWidth = 16;
    public static byte tileHeight = 16;

    private void drawPlayerEffect(Graphics graphics) {
        int x1 = 0;
        int y1 = 0;
        // The sprite is loaded on each call and dropped at the end, so it is not kept between
        // frames.
        if (this.state2.logoImage == null) {
            this.state2.logoImage = loadImage("SPARK.png");
        }
        // flashTimer selects the frame, and source x 0, 47, 94 and 141 pick 47-pixel cells. Values
        // outside 1 to 12 draw nothing.
        switch (this.state2.flashTimer) {
            case 1: // '\001'
            case 3: // '\003'
                // Centers the 47-pixel sprite on the tile (23 = 47 / 2) and lifts it 55 pixels
                // above the tile's bottom. Example: tileX 3 with 16-pixel tiles gives 3 * 16 + 8 -
                // 23 = 33 before offsets.
                x1 = this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23;
                y1 = this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55;
                // Beam strips from column 188 run from the sprite out to each screen edge, drawing
                // one pixel row or column per call.
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 0);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 0);

                // x shifts by one pixel per row, which draws two 45-degree diagonals crossing at
                // the sprite.
                for (int i = y1 + 15; i >= 0; i--) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.state2.logoImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.state2.logoImage, 188, 11);
                }

                for (int i = y1 + 31; i <= screenHeight; i++) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.state2.logoImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.state2.logoImage, 188, 11);
                }

                drawImageClipped(graphics, x1, y1, 47, 47, this.state2.logoImage, 141, 0);
                break;
            case 2: // '\002'
                x1 = this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23;
                y1 = this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55;
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 0);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 0);

                for (int i = y1 + 15; i >= 0; i--) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.state2.logoImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.state2.logoImage, 188, 11);
                }

                for (int i = y1 + 31; i <= screenHeight; i++) {
                    drawImageClipped(graphics, (x1 + 11) + i - y1 - 15, i, 7, 1, this.state2.logoImage, 188, 11);
                    drawImageClipped(graphics, (x1 + 29) - i + y1 + 15, i, 7, 1, this.state2.logoImage, 188, 11);
                }

                drawImageClipped(graphics, x1, y1, 47, 47, this.state2.logoImage, 94, 0);
                break;
            case 4: // '\004'
                x1 = this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23;
                y1 = this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55;
                for (int i = y1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                for (int i = y1 + 43; i <= screenHeight; i++)
                    drawImageClipped(graphics, x1 + 18, i, 11, 1, this.state2.logoImage, 188, 0);

                // Frame 4 takes the horizontal strip from row 1 and draws no diagonals.
                for (int i = x1 + 5; i >= 0; i--)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 1);

                for (int i = x1 + 43; i <= screenWidth; i++)
                    drawImageClipped(graphics, i, y1 + 18, 1, 11, this.state2.logoImage, 188, 1);

                drawImageClipped(graphics, x1, y1, 47, 47, this.state2.logoImage, 94, 0);
                break;
            case 5: // '\005'
            case 7: // '\007'
                drawImageClipped(graphics, this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23, this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55, 47, 47, this.state2.logoImage, 141, 0);
                break;
            case 6: // '\006'
            case 8: // '\b'
                drawImageClipped(graphics, this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23, this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55, 47, 47, this.state2.logoImage, 94, 0);
                break;
            case 9: // '\t'
            case 11: // '\013'
                drawImageClipped(graphics, this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23, this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55, 47, 47, this.state2.logoImage, 47, 0);
                break;
            case 10: // '\n'
            case 12: // '\f'
                drawImageClipped(graphics, this.player.tileX * tileWidth + tileWidth / 2 + this.player.offsetX + this.player.shiftX - 23, this.player.tileY * tileHeight + tileHeight + this.player.offsetY - 55, 47, 47, this.state2.logoImage, 0, 0);
                break;
        }
        this.state2.logoImage = null;
        GameUtils.collectGarbage();
    }

    private void rollAttack(int index) {
        // Nothing happens while keyStates[0] already holds a result. A cycle spans five calls
        // counted in touchY, and touchX marks that this cycle has already rolled.
        if (this.state2.keyStates[0] == 0) {
            this.state2.touchY++;
            // Rolls on a randomly chosen call within the cycle.
            if (this.state2.touchX == 0 && this.state2.touchY == randomUpTo(4) + 1) {
                this.state2.touchX = 1;
                // randomSeed and lastTick are set from this enemy's timeLimit and bonus before
                // every roll.
                this.state2.randomSeed = this.enemies[index].timeLimit;
                this.state2.lastTick = this.enemies[index].bonus;
                int roll = randomUpTo(27);
                // The thresholds give bands of 7, 6, 5, 4, 3 and 2 values, so lower results are
                // more likely. Any roll of 27 or more gives 7.
                if (roll < 7)
                    this.state2.keyStates[0] = 1;
                else if (roll < 13)
                    this.state2.keyStates[0] = 2;
                else if (roll < 18)
                    this.state2.keyStates[0] = 3;
                else if (roll < 22)
                    this.state2.keyStates[0] = 4;
                else if (roll < 25)
                    this.state2.keyStates[0] = 5;
                else if (roll < 27)
                    this.state2.keyStates[0] = 6;
                else
                    this.state2.keyStates[0] = 7;
            }

            // If the fifth call arrives without a roll, one is forced, so every cycle sets
            // keyStates[0]. The counters restart for the next cycle.
            if (this.state2.touchY == 5 && this.state2.touchX == 0) {
                this.state2.touchX = 0;
                this.state2.touchY = 0;
                this.state2.randomSeed = this.enemies[index].timeLimit;
                this.state2.lastTick = this.enemies[index].bonus;
                int roll = randomUpTo(27);
                if (roll < 7) {
                    this.state2.keyStates[0] = 1;
                    return;
                }

                if (roll < 13) {
                    this.state2.keyStates[0] = 2;
                    return;
                }

                if (roll < 18) {
                    this.state2.keyStates[0] = 3;
                    return;
                }

                if (roll < 22) {
                    this.state2.keyStates[0] = 4;
                    return;
                }

                if (roll < 25) {
                    this.state2.keyStates[0] = 5;
                    return;
                }

                if (roll < 27) {
                    this.state2.keyStates[0] = 6;
                    return;
                }

                this.state2.keyStates[0] = 7;
                return;
            }

            // A cycle that already rolled just restarts its counters.
            if (this.state2.touchY == 5 && this.state2.touchX == 1) {
                this.state2.touchX = 0;
                this.state2.touchY = 0;
            }
        }

    }

    private void drawHud(Graphics graphics) {
        int x1 = 0;
        int y1 = 0;
        int dy = 0;
        int width = this.state2.foregroundImage.getWidth();
        drawImageClipped(graphics, (screenWidth - width) / 2, screenHeight - 12, width, 12, this.state2.foregroundImage, 0, 0);
        ++this.state2.score;
        // In subState 34, every 25th frame refills 2% of tileY, capped at tileY. score wraps at
        // 250. Example: tileY 200 adds 4, while a tileY below 50 adds nothing.
        if (this.subState == 34 && this.state2.score % 25 == 0) {
            this.state2.tileX += this.state2.tileY * 2 / 100;
            if (this.state2.tileX > this.state2.tileY)
                this.state2.tileX = this.state2.tileY;

            if (this.state2.score == 250)
                this.state2.score = 0;
        }

        // When offsetY reaches 3, tileY rises by 30%, tileX refills to match, and a 10-frame blink
        // starts. Example: 200 becomes 260.
        if (this.state2.offsetY == 3) {
            this.state2.tileY += this.state2.tileY * 30 / 100;
            this.state2.tileX = this.state2.tileY;
            this.state2.offsetY = 0;
            this.state2.moveDirection = 10;
        }

        if (this.state2.moveDirection > 0) {
            --this.state2.moveDirection;
            Image hpUpImage = loadImage("HPUP.png");
            // HPUP.png holds two frames stacked vertically, and moveDirection % 2 alternates
            // between them each frame. The image is loaded on every blink frame.
            drawImageClipped(graphics, (screenWidth - width) / 2, screenHeight - 12 - hpUpImage.getHeight() / 2, hpUpImage.getWidth(), hpUpImage.getHeight() / 2, hpUpImage, 0, hpUpImage.getHeight() / 2 * (this.state2.moveDirection % 2));
        }

        if (this.state2.tileX != this.state2.tileY) {
            graphics.setColor(0);
            // Black covers the missing share of the 68-pixel bar from its right end, and tileY
            // must be nonzero. Example: tileY 200 and tileX 150 give 50 * 68 / 200 = 17 pixels.
            // The clamp keeps the fill inside the bar when tileX is below 0.
            if ((this.state2.tileY - this.state2.tileX) * 68 / this.state2.tileY > 68)
                graphics.fillRect((screenWidth - width) / 2 + 6, screenHeight - 8, 68, 4);
            else
                graphics.fillRect((screenWidth - width) / 2 + 73 - (this.state2.tileY - this.state2.tileX) * 68 / this.state2.tileY, screenHeight - 8, (this.state2.tileY - this.state2.tileX) * 68 / this.state2.tileY, 4);
        }

        // This is a one-shot flag set in resetLevel. It redraws the full bar from the foreground
        // image, then clears.
        if (this.state2.targetY == 1) {
            this.state2.targetY = 0;
            drawImageClipped(graphics, (screenWidth - width) / 2 + 6, screenHeight - 8, 68, 4, this.state2.foregroundImage, 6, 12);
        }

        if (this.state2.offsetX != this.state2.viewWidth) {
            graphics.setColor(0);
            // The same missing-share rule applies to the second bar, and viewWidth must be
            // nonzero.
            graphics.fillRect((screenWidth - width) / 2 + 102, screenHeight - 8, (this.state2.viewWidth - this.state2.offsetX) * 68 / this.state2.viewWidth, 4);
        }

        if (this.state2.pauseTimer == 1) {
            this.state2.pauseTimer = 0;
            drawImageClipped(graphics, (screenWidth - width) / 2 + 102, screenHeight - 8, 68, 4, this.state2.foregroundImage, 74, 12);
        }

        // Enemy 0's width/height ratio is scaled to screenWidth - 4, so height must be nonzero.
        // Each of the three rows starts one pixel further left, which slants the left edge.
        if ((this.enemies[0].gridType == 10 || this.enemies[0].gridType == 20 || this.enemies[0].gridType == 30 || this.enemies[0].gridType == 31) && this.enemies[0].width > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(3, 0, this.enemies[0].width * (screenWidth - 4) / this.enemies[0].height, 1);
            graphics.fillRect(2, 1, this.enemies[0].width * (screenWidth - 4) / this.enemies[0].height, 1);
            graphics.fillRect(1, 2, this.enemies[0].width * (screenWidth - 4) / this.enemies[0].height, 1);
        }

        if (this.player.showMap) {
            graphics.setColor(0);
            graphics.fillRect(screenWidth - this.player.mapWidth * 2 - 2, 0, this.player.mapWidth * 2 + 2, this.player.mapHeight * 2 + 2);
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - this.player.mapWidth * 2 - 2, 0, this.player.mapWidth * 2 + 2, this.player.mapHeight * 2 + 2);

            // The minimap uses 2 pixels per tile. Each marker is nudged one pixel toward the signs
            // of penalty and maxScore.
            for (x1 = 0; x1 < this.state2.rowCount; ++x1) {
                if (this.enemies[x1].width > 0) {
                    if (this.enemies[x1].penalty > 0)
                        y1 = 1;
                    else if (this.enemies[x1].penalty < 0)
                        y1 = -1;
                    else
                        y1 = 0;

                    if (this.enemies[x1].maxScore > 0)
                        dy = 1;
                    else if (this.enemies[x1].maxScore < 0)
                        dy = -1;
                    else
                        dy = 0;

                    graphics.setColor(16711680);
                    graphics.fillRect(screenWidth - this.player.mapWidth * 2 - 1 + this.enemies[x1].timeLimit * 2 + y1, 1 + this.enemies[x1].bonus * 2 + dy, 2, 2);
                }
            }

            // The player marker's nudge follows the sign of offsetX, or of velX when offsetX is 0.
            if (this.player.offsetX <= 0 && this.player.velX >= 0) {
                if (this.player.offsetX >= 0 && this.player.velX <= 0)
                    y1 = 0;
                else
                    y1 = -1;
            } else {
                y1 = 1;
            }

            if (this.player.offsetY <= 0 && this.player.velY >= 0) {
                if (this.player.offsetY >= 0 && this.player.velY <= 0)
                    dy = 0;
                else
                    dy = -1;
            } else {
                dy = 1;
            }

            graphics.setColor(65535);
            graphics.fillRect(screenWidth - this.player.mapWidth * 2 - 1 + (this.player.cursorX + this.player.tileX) * 2 + y1, 1 + (this.player.cursorY + this.player.tileY) * 2 + dy, 2, 2);
        } else {
            // two-digit counter of remaining rows
            int[] digits = new int[2];
            // Counts above 99 are shown modulo 100, and the tens digit is drawn only when nonzero.
            // Example: 12 - 5 gives 7, a single digit, and the icon then sits 7 pixels further
            // right than it would with two digits.
            digits[1] = (this.state2.rowCount - this.state2.columnCount) % 100 / 10;
            int lastDigit;
            if (digits[1] == 0)
                lastDigit = 0;
            else
                lastDigit = 1;

            digits[0] = (this.state2.rowCount - this.state2.columnCount) % 10;

            for (int i = 1; i > -1; --i) {
                // Digit glyphs are 7 pixels wide, starting at x 14 in gameOverImage.
                if (i <= lastDigit)
                    drawImageClipped(graphics, screenWidth - 9 - 7 * i, 1, 7, 9, this.state2.gameOverImage, 14 + 7 * digits[i], 0);

                digits[i] = 0;
            }

            drawImageClipped(graphics, screenWidth - 23 - 7 * lastDigit, 1, 14, 12, this.state2.gameOverImage, 0, 0);
        }

        if (this.state2.keyStates[1] == 2 || this.state2.keyStates[1] == 5) {
            // A keyStates[1] of 2 or 5 selects entry keyStates[1] - 1 in each cell table. The bar
            // under it reaches full width at flashTimer 80.
            drawImageClipped(graphics, 0, screenHeight - 16 - this.state2.cellStates[this.state2.keyStates[1] - 1], this.state2.cellTypes[this.state2.keyStates[1] - 1], this.state2.cellStates[this.state2.keyStates[1] - 1], this.state2.iconImage, this.state2.cellCounters[this.state2.keyStates[1] - 1], this.state2.cellTimers[this.state2.keyStates[1] - 1]);
            graphics.setColor(255);
            graphics.fillRect(0, screenHeight - 16, this.state2.flashTimer * screenWidth / 80, 3);
        }

    }

    private void setupAnimation() {
        byte len = 32;
        byte[] stageIds = new byte[len];
        byte[] altStageIds = new byte[len];
        byte[] speedLevels = new byte[len];
        this.state2.lastDirection = 0;
        stageIds[0] = (byte) 29;
        altStageIds[0] = (byte) 29;
        stageIds[2] = (byte) 34;
        altStageIds[2] = (byte) 34;
        stageIds[4] = (byte) 38;
        altStageIds[4] = (byte) 38;
        stageIds[6] = (byte) 100;
        altStageIds[6] = (byte) 100;
        speedLevels[1] = (byte) 1;
        stageIds[1] = (byte) 30;
        altStageIds[1] = (byte) 31;
        speedLevels[3] = (byte) 1;
        stageIds[3] = (byte) 35;
        altStageIds[3] = (byte) 36;
        speedLevels[5] = (byte) 1;
        stageIds[5] = (byte) 39;
        altStageIds[5] = (byte) 40;
        speedLevels[7] = (byte) 2;
        stageIds[7] = (byte) 101;
        altStageIds[7] = (byte) 102;
        // Only speedLevels and the zero test on stageIds matter here. Phases 1, 3 and 5 get speed
        // 1, phase 7 gets 2, and the listed even phases get 0. phase must be below 32.
        if (stageIds[this.state2.phase] != 0)
            this.state2.speedLevel = speedLevels[this.state2.phase];
        else
            this.state2.lastDirection = 0;

        GameUtils.collectGarbage();
    }

    private void resetLevel() {
        byte len = 32;
        int[] nextStages = new int[len];
        this.state2.lastDirection = 0;
        this.state2.level = 50;
        nextStages[1] = 32;
        nextStages[3] = 36;
        nextStages[5] = 41;
        nextStages[7] = 103;

        // Clears all 20 projectile slots, so every slot must already hold an object.
        for (int i = 0; i < 20; ++i) {
            this.projectiles[i].state = 0;
            this.projectiles[i].flag = 0;
            this.projectiles[i].endY = 0;
            this.projectiles[i].speed = 0;
            this.projectiles[i].startX = 0;
            this.projectiles[i].kind = 0;
            this.projectiles[i].startY = 0;
            this.projectiles[i].endX = 0;
            this.projectiles[i].timer = 0;
            this.projectiles[i].count = 0;
        }

        // nextStages is nonzero only for phases 1, 3, 5 and 7, and its values are only tested
        // against zero. phase must be below 32.
        if (nextStages[this.state2.phase] != 0) {
            // In both branches, speedLevel 2 becomes 4 and speedLevel 1 becomes 3.
            if (this.state2.speedLevel == 2) {
                this.enemies[0].width = 0;
                this.enemies[0].brightness = 6;
                this.enemies[0].shape = 0;
                this.enemies[0].volume = 0;
                this.enemies[0].spacing = 0;
                this.enemies[0].offsetX = 0;
                this.enemies[0].cellMark = 0;
                this.state2.speedLevel = 4;
                this.state2.playerX += this.enemies[0].pauseDelay;
                this.state2.playerY += this.enemies[0].pauseDelay;
                // offsetX carries into offsetY once it reaches viewWidth. The remainder is kept,
                // tileX refills, and pauseTimer and targetY make drawHud redraw both bars once.
                // Example: viewWidth 100 and offsetX 130 give offsetY + 1 and offsetX 30.
                if (this.state2.offsetX >= this.state2.viewWidth) {
                    this.state2.offsetY++;
                    this.state2.offsetX -= this.state2.viewWidth;
                    this.state2.tileX = this.state2.tileY;
                    this.state2.pauseTimer = 1;
                    this.state2.targetY = 1;
                }

                this.rollAttack(0);
            }

            if (this.state2.speedLevel == 1) {
                this.enemies[0].shape = 0;
                this.enemies[0].volume = 0;
                this.enemies[0].spacing = 0;
                this.enemies[0].offsetX = 0;
                this.state2.speedLevel = 3;
            }

            this.state2.fadeStep = 0;
            this.state2.shakeX = 0;
            // phase / 2 names the stage file, so phase 3 loads "s1" and phase 7 loads "s3".
            this.loadData(new StringBuffer("s").append(this.state2.phase / 2).toString());
            this.activateData(6);
            this.subState = 51;
        } else {
            if (this.state2.speedLevel == 2) {
                this.enemies[0].width = 0;
                this.enemies[0].brightness = 6;
                this.enemies[0].shape = 0;
                this.enemies[0].volume = 0;
                this.enemies[0].spacing = 0;
                this.enemies[0].offsetX = 0;
                this.state2.speedLevel = 4;
                this.state2.playerX += this.enemies[0].pauseDelay;
                this.state2.playerY += this.enemies[0].pauseDelay;
                if (this.state2.offsetX >= this.state2.viewWidth) {
                    this.state2.offsetY++;
                    this.state2.offsetX -= this.state2.viewWidth;
                    this.state2.tileX = this.state2.tileY;
                    this.state2.pauseTimer = 1;
                    this.state2.targetY = 1;
                }

                this.rollAttack(0);
            }

            if (this.state2.speedLevel == 1) {
                this.enemies[0].shape = 0;
                this.enemies[0].volume = 0;
                this.enemies[0].spacing = 0;
                this.enemies[0].offsetX = 0;
                this.state2.speedLevel = 3;
            }

            this.state2.lastDirection = 0;
            this.state2.level = 3;
        }

    }

    private void loadData(String filename) {
        InputStreamReader reader = null;
        // The path is /data/<filename>.dat, so "s1" opens /data/s1.dat.
        InputStream stream = GameUtils.openResource(this.getClass(), new StringBuffer("/data/").append(filename).append(".dat").toString());
        int sectionCount = 0;
        // "intro" holds a single line wrapped into dialogLines. Every other file fills
        // dialogLines2 section by section.
        if ("intro".equals(filename)) {
            String[] assets = new String[50];
            this.dialogLines = null;

            String lines;
            try {
                lines = readLine(stream);
                int linesRead = this.wrapText(lines, assets, 50);
                this.dialogLines = new String[linesRead];

                for (int i = 0; i < linesRead; ++i)
                    this.dialogLines[i] = assets[i];
            } catch (Exception ignored) {
            }

            try {
                if (reader != null)
                    reader.close();
                stream.close();
                GameUtils.collectGarbage();
            } catch (Exception ignored) {
            }
        } else {
            String[][] sectionLines = new String[3][50];
            int[] lineCounts = new int[3];
            String text = new String();
            String line;

            // sections are separated by lines of a single character
            while ((line = readLine(stream)).length() >= 1) {
                try {
                    // A one-character line closes a section. Other lines are joined with a leading
                    // "\n", which wrapText skips. Example: lines "ab", "cd", "#" give the section
                    // text "\nab\ncd".
                    if (line.length() == 1) {
                        // Only three sections fit; a fourth separator throws here and the catch
                        // ends reading. Lines after the last separator are never wrapped.
                        lineCounts[sectionCount] = this.wrapText(text, sectionLines[sectionCount], 50);
                        text = "";
                        ++sectionCount;
                    } else {
                        text = new StringBuffer(String.valueOf(text)).append("\n").append(line).toString();
                    }
                } catch (Exception ignored) {
                    break;
                }
            }

            // Rebuilt with exactly sectionCount rows, each sized to its own wrapped line count.
            this.dialogLines2 = null;
            this.dialogLines2 = new String[sectionCount][];

            for (int section = 0; section < sectionCount; ++section) {
                this.dialogLines2[section] = new String[lineCounts[section]];

                for (int i = 0; i < lineCounts[section]; ++i)
                    this.dialogLines2[section][i] = sectionLines[section][i];
            }

            try {
                if (reader != null)
                    reader.close();
                stream.close();
                GameUtils.collectGarbage();
            } catch (Exception ignored) {
            }
        }

    }

    // Reads one GB2312-encoded line; skips one byte after the line break.
    private static String readLine(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int value;
            while ((value = stream.read()) != -1) {
                if (value == 13 || value == 10) {
                    stream.read();
                    break;
                }

                buffer.write(value);
            }

            // At end of stream the buffer is empty and an empty string is returned, which stops
            // loadData's loop. Returns null if reading or decoding fails.
            return new String(buffer.toByteArray(), "GB2312");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Splits text into lines that fit the screen width; returns the number of lines written.
    private int wrapText(String sourceText, String[] outLines, int maxLines) {
        int lineCount = 0;
        int width = getTextMargin();
        int charIndex = 0;
        int forcedBreakCount = 0;

        // Any exception ends wrapping and keeps the lines already written, including charAt on
        // empty text, which yields 0 lines.
        try {
            while (true) {
                String lineText = "";
                char startChar = sourceText.charAt(charIndex);
                // Drops the space that began the word pushed onto this line, or the '\n' that
                // ended the previous line.
                if (startChar == ' ' || startChar == '\n') {
                    ++charIndex;
                }

                while (true) {
                    String word = "";
                    int wordStartIndex = charIndex;
                    char currentChar = sourceText.charAt(charIndex);

                    // Each word carries the space that came before it. A '\n' at the word start
                    // ends the scan with an empty word, which flushes the current line.
                    do {
                        if (currentChar != '\n') {
                            word = new StringBuffer(String.valueOf(word)).append(String.valueOf(currentChar)).toString();
                            ++charIndex;

                            try {
                                currentChar = sourceText.charAt(charIndex);
                            } catch (IndexOutOfBoundsException ignored) {
                                // Char 0 marks the end of the text, so a NUL inside the text also
                                // ends wrapping.
                                currentChar = 0;
                            }
                        }
                    } while (currentChar != ' ' && currentChar != 0 && currentChar != '\n');

                    int candidateWidth = this.gameFont.stringWidth(lineText) + this.gameFont.stringWidth(word);
                    // Lines must stay narrower than the canvas width minus getTextMargin(), which
                    // is 10 pixels.
                    if (candidateWidth < this.getWidth() - width) {
                        lineText = new StringBuffer(String.valueOf(lineText)).append(word).toString();
                    } else {
                        // The word alone is wider than the line, so a '\n' is put before its last
                        // character and the shorter piece is rescanned from wordStartIndex.
                        // candidateWidth is zeroed so no line is emitted on this pass.
                        if (lineText.equals("")) {
                            // On a repeat attempt the '\n' inserted last time sits at charIndex
                            // and is removed first, so the break moves one character left.
                            // Example: "ABCDE" becomes "ABCD\nE", then "ABC\nDE", until the front
                            // piece fits.
                            if (forcedBreakCount > 0) {
                                String prefix = sourceText.substring(0, charIndex);
                                sourceText = new StringBuffer(String.valueOf(prefix)).append(sourceText.substring(charIndex + 1, sourceText.length())).toString();
                            }

                            String prefix = sourceText.substring(0, charIndex - 1);
                            sourceText = new StringBuffer(String.valueOf(prefix)).append('\n').append(sourceText.substring(charIndex - 1, sourceText.length())).toString();
                            candidateWidth = 0;
                            forcedBreakCount = 1;
                        }

                        // A word that does not fit is rescanned as the first word of the next
                        // line.
                        charIndex = wordStartIndex;
                        currentChar = sourceText.charAt(charIndex);
                    }

                    if (candidateWidth >= this.getWidth() - width || currentChar == 0 || currentChar == '\n') {
                        forcedBreakCount = 0;
                        outLines[lineCount] = lineText;
                        // Stops once maxLines lines are written or the text is used up; any later
                        // text is dropped.
                        if (++lineCount < maxLines && currentChar != 0) {
                            break;
                        }

                        return lineCount;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return lineCount;
    }

    private static int getTextMargin() {
        return 10;
    }
}
