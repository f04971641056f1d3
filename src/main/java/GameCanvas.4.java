import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen holding the player's step movement, the closing blackout circle and the sprite
 * drawing for the board.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

    public byte selection;
    public byte subState;
    public byte difficulty;
    public byte screenMode;
    public byte animation;
    public byte turn;
    public byte volume = 50;         // audio volume    (0-100)
    public byte soundOn = 1;         // sound enabled   (0 or 1)

    public GameSettings[] enemies = new GameSettings[10];
    public Player player = new Player();
    public GameState state2 = new GameState();
    public AngleStep[] angleTable;

    public int screenWidth;   // canvas width
    public int screenHeight;  // canvas height
    public int waitFrames;
    public boolean moving;
    public Image imgTitle;
    public byte flickerTimer = 0;
    public byte blinkTimer = 0;
    public Image flickerImage;
    public int[] sqrtTable = new int[91];

    // Limits for board scrolling and grid movement
    public int scrollLimitY = 0;
    public int gridLimitY = 0;
    /**
     * updateState caps scrolling right at scrollLimitX and then lets the sprite walk on up to
     * gridLimitX; the Y pair does the same moving down.
     */
    public int scrollLimitX = 0;
    public int gridLimitX = 0;

    public int charWidth = font.charWidth('a');
    public int fontH = font.getHeight();
    public Image imgPanel;
    public int boxWidth;

    /**
     * updateState slides by the literal 8 (half of these 16), so changing the cell size also means
     * changing those values.
     */
    public static byte CELL_W = 16;
    public static byte CELL_H = 16;

    /**
     * Blacks out the canvas outside a circle centred on the player piece.
     * The radius grows while the countdown in state2.lives runs down; at zero
     * the next state is started. The circle edge is built row by row from angleTable.
     */
    private void drawVignette(Graphics g) {
        int x = 0, middle = 0, k = 0, i1 = 0, mx = 0, radius = 0;

        state2.lives--;
        // Each call takes one off the countdown, so the radius grows 10 px per frame. A count of
        // 13 after the decrement gives 10 px, and 0 gives 140 px on the frame that loads the next
        // state.
        radius = 140 - 10 * state2.lives;              // radius grows as the countdown drops
        mx = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX;
        // The centre sits at gridY*CELL_H - CELL_H, two cells above the sprite anchor gridY*CELL_H
        // + CELL_H that drawSprites uses.
        middle = player.gridY * CELL_H - CELL_H + player.slideY;

        // These eight rectangles black out everything outside the 2*radius square around (mx,
        // middle); the row scan below then fills the corners inside that square.
        g.setColor(0);
        g.fillRect(0, 0, mx - radius, middle - radius);
        g.fillRect(mx - radius, 0, radius * 2, middle - radius);
        g.fillRect(mx + radius, 0, screenWidth - (mx + radius), middle - radius);
        g.fillRect(0, middle - radius, mx - radius, radius * 2);
        g.fillRect(mx + radius, middle - radius, screenWidth - (mx + radius), radius * 2);
        g.fillRect(0, middle + radius, mx - radius, screenHeight - (middle + radius));
        g.fillRect(mx - radius, middle + radius, radius * 2, screenHeight - (middle + radius));
        g.fillRect(mx + radius, middle + radius, screenWidth - (mx + radius), screenHeight - (middle + radius));
        k = middle + radius;

        while (k > middle) {
            for (x = 0; x < 45; ++x) {
                // angleTable holds one quadrant of the circle edge as fixed-point values scaled by
                // 100000, so dy*radius/100000 is a pixel offset from the centre. This test finds
                // the segment whose vertical span contains row k. x+1 reaches 45, so the table
                // needs at least 46 entries.
                if (angleTable[x].dy * radius / 100000 + middle <= k && angleTable[x + 1].dy * radius / 100000 + middle > k) {
                    i1 = angleTable[x].dx * radius / 100000;
                    // round the scaled value to the nearest pixel
                    if (angleTable[x].dx * radius % 100000 / 10000 > 9 || angleTable[x].dx * radius % 100000 / 10000 < 5) {
                        if (angleTable[x].dx * radius % 100000 / 10000 >= -9 && angleTable[x].dx * radius % 100000 / 10000 <= -5)
                            --i1;
                    } else {
                        ++i1;
                    }
                    // Only the corners between the square and the circle are filled: the left run
                    // ends at mx-i1 and the right run starts at mx+i1. Rows below the centre use
                    // k, and the mirrored rows above use middle*2-k.
                    drawHLine(g, mx - radius, k, radius - i1);
                    drawHLine(g, mx + i1, k, radius - i1);
                    drawHLine(g, mx - radius, middle * 2 - k, radius - i1);
                    drawHLine(g, mx + i1, middle * 2 - k, radius - i1);
                    break;
                }
                // Reached only when no segment matched this row, so the whole width of the square
                // is blacked out. Row k == middle itself is never drawn, because the loop stops
                // above it.
                if (x == 44) {
                    drawHLine(g, mx - radius, k, radius * 2);
                    drawHLine(g, mx - radius, middle * 2 - k, radius * 2);
                }
            }
            --k;
        }
        // Setting level to 1 here matters because updateState lets a stopped player take a queued
        // key only while level is non-zero.
        if (state2.lives == 0) {
            state2.lastDirection = 1;
            state2.level = 1;
            loadData("s" + (state2.phase / 2));
            subState = 51;
            activateData(6);
        }
    }

    /**
     * Advances the player one tick: takes a queued direction, moves in two
     * steps (half-cell offset, then commit) and runs the idle animation.
     */
    private void updateState() {
        // A stopped player takes pendingKey - 1 as its new direction, but only between steps. The
        // direction is stored even when checkTurn then reports the way blocked, so the player
        // still turns to face it.
        if (state2.muted && state2.pendingKey != 0 && state2.hitCount == 0 && state2.level != 0) {
            state2.multiplier = (byte) (state2.pendingKey - 1);
            state2.muted = checkTurn();
        } else if (!state2.muted && state2.hitCount == 0 && state2.multiplier != 20 && state2.multiplier != 12
                && state2.multiplier != 16 && state2.multiplier != 24) {
            if (state2.pendingKey != 0 && state2.hitCount == 0) {
                state2.multiplier = (byte) (state2.pendingKey - 1);
            }
            state2.muted = checkTurn();
        }
        if (!state2.muted) {
            switch (state2.multiplier) {
                case 0:
                    state2.hitCount++;
                    // hitCount is also the walk frame that drawSprites adds to the direction.
                    // stepToggle flips on every step. One step sits at 1 and commits at 2; the
                    // next jumps straight to 2 and commits at 3. So successive steps show frames 1
                    // and 2 in turn. The commit resets hitCount to 0 in the same call, so 3 is
                    // never drawn.
                    if (state2.hitCount == 1) {
                        // First tick: show a half-step offset
                        if (state2.stepToggle) {
                            state2.stepToggle = false;
                        } else {
                            state2.stepToggle = true;
                            state2.hitCount = 2;
                        }
                        // While gridY < 8 the sprite moves on screen by half a cell (8 = CELL_H /
                        // 2). Past that, the board scrolls instead through velocityY until it can
                        // scroll no further, and then the sprite moves again up to row 11.
                        if (player.gridY < 8) {
                            player.slideY = 8;
                            break;
                        }
                        if (player.boardY < player.boardHeight - player.gridY - 5) {
                            player.velocityY = -8;
                            break;
                        }
                        if (player.gridY < 11) {
                            player.slideY = 8;
                        }
                        break;
                    }
                    if (state2.hitCount != 2 && state2.hitCount != 3) {
                        break;
                    }
                    // Second tick: commit the step to the grid or scroll the board
                    if (player.gridY < 8) {
                        player.slideY = 0;
                        player.gridY++;
                    } else if (player.boardY < player.boardWidth - player.gridY - 5 && player.boardY < scrollLimitY) {
                        player.velocityY = 0;
                        player.boardY++;
                    } else if (player.gridY < gridLimitY) {
                        player.slideY = 0;
                        player.gridY++;
                    }
                    // With a key still queued the player keeps walking (muted false); otherwise it
                    // stops here.
                    state2.hitCount = 0;
                    if (state2.pendingKey != 0) {
                        state2.muted = false;
                        break;
                    }
                    state2.muted = true;
                    break;
                case 3:
                    state2.hitCount++;
                    if (state2.hitCount == 1) {
                        if (state2.stepToggle) {
                            state2.stepToggle = false;
                        } else {
                            state2.stepToggle = true;
                            state2.hitCount = 2;
                        }
                        if (player.gridX < 7) {
                            player.slideX = 8;
                            break;
                        }
                        if (player.boardX < player.boardWidth - player.gridX - 4) {
                            player.velocityX = -8;
                            break;
                        }
                        if (player.gridX < 10) {
                            player.slideX = 8;
                        }
                        break;
                    }
                    if (state2.hitCount != 2 && state2.hitCount != 3) {
                        break;
                    }
                    if (player.gridX < 7) {
                        player.slideX = 0;
                        player.gridX++;
                    } else if (player.boardX < player.boardWidth - player.gridX - 4 && player.boardX < scrollLimitX) {
                        player.velocityX = 0;
                        player.boardX++;
                    } else if (player.gridX < gridLimitX) {
                        player.slideX = 0;
                        player.gridX++;
                    }
                    state2.hitCount = 0;
                    if (state2.pendingKey != 0) {
                        state2.muted = false;
                        break;
                    }
                    state2.muted = true;
                    break;
                case 6:
                    state2.hitCount++;
                    if (state2.hitCount == 1) {
                        if (state2.stepToggle) {
                            state2.stepToggle = false;
                        } else {
                            state2.stepToggle = true;
                            state2.hitCount = 2;
                        }
                        // Moving up, the sprite slides while gridY > 3, then the board scrolls
                        // back until boardY reaches 0, then the sprite moves on while gridY > 2.
                        if (player.gridY > 3) {
                            player.slideY = -8;
                            break;
                        }
                        if (player.boardY > 0) {
                            player.velocityY = 8;
                            break;
                        }
                        if (player.gridY > 2) {
                            player.slideY = -8;
                        }
                        break;
                    }
                    if (state2.hitCount != 2 && state2.hitCount != 3) {
                        break;
                    }
                    if (player.gridY > 3) {
                        player.slideY = 0;
                        player.gridY--;
                    } else if (player.boardY > 0) {
                        player.velocityY = 0;
                        player.boardY--;
                    } else if (player.gridY > 2) {
                        player.slideY = 0;
                        player.gridY--;
                    }
                    state2.hitCount = 0;
                    if (state2.pendingKey != 0) {
                        state2.muted = false;
                        break;
                    }
                    state2.muted = true;
                    break;
                case 9:
                    state2.hitCount++;
                    if (state2.hitCount == 1) {
                        if (state2.stepToggle) {
                            state2.stepToggle = false;
                        } else {
                            state2.stepToggle = true;
                            state2.hitCount = 2;
                        }
                        if (player.gridX > 3) {
                            player.slideX = -8;
                            break;
                        }
                        if (player.boardX > 0) {
                            player.velocityX = 8;
                            break;
                        }
                        if (player.gridX > 0) {
                            player.slideX = -8;
                        }
                        break;
                    }
                    if (state2.hitCount != 2 && state2.hitCount != 3) {
                        break;
                    }
                    if (player.gridX > 3) {
                        // A left commit in the sliding zone also drops any pixelShiftX.
                        if (player.pixelShiftX != 0) {
                            player.pixelShiftX = 0;
                        }
                        player.slideX = 0;
                        player.gridX--;
                    } else if (player.boardX > 0) {
                        player.velocityX = 0;
                        player.boardX--;
                    } else if (player.gridX > 0) {
                        player.slideX = 0;
                        player.gridX--;
                    }
                    state2.hitCount = 0;
                    if (state2.pendingKey != 0) {
                        state2.muted = false;
                        break;
                    }
                    state2.muted = true;
                    break;
                case 12:
                case 16:
                case 20:
                case 24:
                    // Idle animation: cycle the frame and set its delay
                    if (state2.idleHold == 4) {
                        state2.idleHold = 0;
                    } else {
                        state2.missCount++;
                    }
                    state2.idleActive = 1;
                    if (state2.missCount == 4 && state2.idleHold == 0) {
                        state2.missCount = 0;
                        state2.idleHold = 4;
                    }
                    if (state2.missCount == 0) {
                        state2.frameDelay = 10;
                    } else if (state2.missCount == 1) {
                        state2.frameDelay = 10;
                    } else if (state2.missCount == 2) {
                        state2.frameDelay = 9;
                    } else if (state2.missCount == 3) {
                        state2.frameDelay = 13;
                    }
                    // Idle always leaves muted true, so input comes back only through the stopped
                    // branch at the top.
                    state2.muted = true;
                    if (state2.bestScores[1] == 25 && state2.bonusCounter != 0) {
                        state2.bonusCounter--;
                    }
                    break;
                default:
                    break;
            }
        }

        // tileX used up: switch to state 34
        if (state2.tileX <= 0 && state2.multiplier != 34) {
            state2.bestScores[0] = 0;
            state2.bestScores[1] = 0;
            state2.bonusCounter = 0;
            // The != 34 guard makes this reset run once. No case handles 34, so the player neither
            // moves nor idles afterwards, and drawSprites shows sprite 34 + hitCount.
            state2.multiplier = 34;
            state2.hitCount = 0;
        }

    }

    /**
     * Checks whether the player can move on in the current direction
     * (0 = down, 3 = right, 6 = up, 9 = left). Where the way ahead is blocked
     * but a side is free, the direction is turned to that side.
     * Returns true when the player has to stop, false when it can move.
     */
    private boolean checkTurn() {
        // These tests return before any -1 index can be read at column 0 or row 0.
        if (player.boardX + player.gridX - 1 < 0 && state2.multiplier == 9)
            return true;
        if (player.boardY + player.gridY - 1 < 0 && state2.multiplier == 6)
            return true;

        // A cell is passable when its value is below blockLevel. When the way ahead is blocked, a
        // turn needs both the diagonal cell ahead and the side cell free. Up tries left before
        // right, down tries right before left, left tries up before down, and right tries down
        // before up. Upward moves need the current row above 2, so row 2 is the highest reachable.
        if (state2.multiplier == 6) {
            // Cell above is free: keep going up
            if (player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.boardY + player.gridY > 2)
                return false;
            // Otherwise turn left if there is room
            if (player.boardX + player.gridX > 0
                    && player.boardY + player.gridY > 2
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel) {
                state2.multiplier = 9;
                return false;
            }

            if (player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.boardY + player.gridY > 2) {
                state2.multiplier = 3;
                return false;
            }
        } else if (state2.multiplier == 0) {
            // Cell below is free: keep going down
            if (player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.boardY + player.gridY < player.boardHeight - 1)
                return false;

            if (player.boardX + player.gridX < player.boardWidth - 1
                    && player.boardY + player.gridY < player.boardHeight - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel) {
                state2.multiplier = 3;
                return false;
            }
            if (player.boardX + player.gridX > 0
                    && player.boardY + player.gridY < player.boardHeight - 1
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel) {
                state2.multiplier = 9;
                return false;
            }
        } else if (state2.multiplier == 9) {
            // Cell to the left is free: keep going left
            if (player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX > 0)
                return false;

            if (player.boardY + player.gridY > 2
                    && player.boardX + player.gridX > 0
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel) {
                state2.multiplier = 6;
                return false;
            }
            if (player.boardY + player.gridY < player.boardHeight - 1
                    && player.boardX + player.gridX > 0
                    && player.cellGrid[player.boardX + player.gridX - 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel) {
                state2.multiplier = 0;
                return false;
            }
        } else if (state2.multiplier == 3) {
            // Cell to the right is free: keep going right
            if (player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY] < player.blockLevel
                    && player.boardX + player.gridX < player.boardWidth - 1)
                return false;

            if (player.boardY + player.gridY < player.boardHeight - 1
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY + 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY + 1] < player.blockLevel) {
                state2.multiplier = 0;
                return false;
            }
            if (player.boardY + player.gridY > 2
                    && player.boardX + player.gridX < player.boardWidth - 1
                    && player.cellGrid[player.boardX + player.gridX + 1][player.boardY + player.gridY - 1] < player.blockLevel
                    && player.cellGrid[player.boardX + player.gridX][player.boardY + player.gridY - 1] < player.blockLevel) {
                state2.multiplier = 6;
                return false;
            }
        }

        return true;
    }

    /**
     * Draws the rising score pop-up, the player sprite and the overlays above it.
     */
    private void drawSprites(Graphics screen) {
        int x = 0, y = 0, tileOffsetX = 0, tileOffsetY = 0;
        int yRightShift = 0, lightindex = 0, luminance = 0, luminance2 = 0;
        int[] digits = new int[3];

        /* ──────────────────────────────────────────────────────────────────
         * 1. Score pop-up rising above the player while scoreTimer counts down.
         *    tileOffsetX doubles as the digit loop index, so after drawing it
         *    stays -1 unless a shake offset is set below.
         * ────────────────────────────────────────────────────────────────── */
        if (state2.scoreTimer > 0) {
            // digitCount is the index of the highest digit shown. For example, scoreDirty 45 gives
            // digits {5,4,0} and digitCount 1, 7 gives 0, and 305 gives 2 (the zero tens digit is
            // still drawn). Only the last three decimal digits of scoreDirty are used.
            digits[2] = state2.scoreDirty % 1000 / 100;
            int digitCount;
            if (digits[2] == 0) {
                digitCount = 1;
            } else {
                digitCount = 2;
            }

            digits[1] = state2.scoreDirty % 100 / 10;
            if (digitCount == 1 && digits[1] == 0) {
                digitCount = 0;
            }
            digits[0] = state2.scoreDirty % 10;
            // The decrement comes before the tests, so an entry value of 4 gives the first frame
            // (36 px up) and 1 gives the last. Larger values draw nothing until they count down.
            state2.scoreTimer--;

            if (state2.scoreTimer == 3) {
                x = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * CELL_H + CELL_H + player.slideY - 36;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        // Glyphs are 7 px cells, with digit d at source x 7*d. For digitCount 1
                        // the base is x + 37/2 = x+18; the digits land at x-17 and x-10, followed
                        // by cells at x-3, x+4 and x+11, a 35 px run roughly centred on x.
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, state2.iconImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                // After the score come two copies of the glyph at source x 0 (the same cell as
                // digit 0) and then the cell at source x 70, just past the ten digits.
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, state2.iconImage, 70, 43);
            } else if (state2.scoreTimer == 2) {
                x = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * CELL_H + CELL_H + player.slideY - 46;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, state2.iconImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, state2.iconImage, 70, 43);
            } else if (state2.scoreTimer == 1) {
                x = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX;
                y = player.gridY * CELL_H + CELL_H + player.slideY - 56;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 10, state2.iconImage, 7 * digits[tileOffsetX], 43);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 10, state2.iconImage, 0, 43);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 10, state2.iconImage, 70, 43);
            } else if (state2.scoreTimer == 0) {
                x = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX;
                // The last frame stays 56 px up but draws the 5 px strip from row 53 instead of
                // the 10 px strip from row 43.
                y = player.gridY * CELL_H + CELL_H + player.slideY - 56;
                for (tileOffsetX = 2; tileOffsetX > -1; tileOffsetX--) {
                    if (tileOffsetX <= digitCount) {
                        drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7 * (tileOffsetX + 4), y, 7, 5, state2.iconImage, 7 * digits[tileOffsetX], 53);
                    }
                    digits[tileOffsetX] = 0;
                }
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 21, y, 7, 5, state2.iconImage, 0, 53);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 14, y, 7, 5, state2.iconImage, 0, 53);
                drawImageClipped(screen, x + (30 + digitCount * 7) / 2 - 7, y, 7, 5, state2.iconImage, 70, 53);
            }
        }

        /* ──────────────────────────────────────────────────────────────────
         * 2. Shake offsets for the player sprite while fadeStep is 1.
         * ────────────────────────────────────────────────────────────────── */
        if (state2.fadeStep == 1) {
            // Only the walking sprite below uses these offsets; the idle branch ignores them. When
            // shakeX is outside 1..6, tileOffsetX keeps its earlier value.
            if (state2.shakeX == 6) {
                tileOffsetX = +4;
                tileOffsetY = -8;
            } else if (state2.shakeX == 5) {
                tileOffsetX = -4;
                tileOffsetY = -4;
            } else if (state2.shakeX == 4) {
                tileOffsetX = 0;
                tileOffsetY = 0;
            } else if (state2.shakeX == 3) {
                tileOffsetX = +4;
                tileOffsetY = -4;
            } else if (state2.shakeX == 2) {
                tileOffsetX = 0;
                tileOffsetY = -8;
            } else if (state2.shakeX == 1) {
                tileOffsetX = -4;
                tileOffsetY = -4;
            }
        }

        /* ──────────────────────────────────────────────────────────────────
         * 3. Main player sprite.
         *    Index = multiplier (direction) + hitCount (animation frame);
         *    the idle states 12/16/20/24 use missCount instead.
         * ────────────────────────────────────────────────────────────────── */
        if (state2.multiplier != 20 && state2.multiplier != 12
                && state2.multiplier != 16 && state2.multiplier != 24) {

            // sprites needs an entry at every direction plus frame in use; hitCount is 0..2 here.
            x = player.gridX * CELL_W + CELL_W / 2
                    - state2.sprites[state2.multiplier + state2.hitCount].offsetX
                    + player.slideX + player.pixelShiftX + tileOffsetX;

            y = player.gridY * CELL_H + CELL_H
                    - state2.sprites[state2.multiplier + state2.hitCount].offsetY
                    + player.slideY + tileOffsetY;

            // The four locals are reused as the drawing arguments, in the same order as the pop-up
            // calls: two size values after the position, then the source offset after the image.
            tileOffsetX = state2.sprites[state2.multiplier + state2.hitCount].srcX;
            yRightShift = state2.sprites[state2.multiplier + state2.hitCount].srcY;

            lightindex = state2.sprites[state2.multiplier + state2.hitCount].width;
            luminance = state2.sprites[state2.multiplier + state2.hitCount].height;
        } else {
            x = player.gridX * CELL_W + CELL_W / 2
                    - state2.sprites[state2.multiplier + state2.missCount].offsetX
                    + player.slideX + player.pixelShiftX;

            y = player.gridY * CELL_H + CELL_H
                    - state2.sprites[state2.multiplier + state2.missCount].offsetY
                    + player.slideY;

            tileOffsetX = state2.sprites[state2.multiplier + state2.missCount].srcX;
            yRightShift = state2.sprites[state2.multiplier + state2.missCount].srcY;

            lightindex = state2.sprites[state2.multiplier + state2.missCount].width;
            luminance = state2.sprites[state2.multiplier + state2.missCount].height;
        }

        // A non-zero fadeStep swaps in bannerImage at the same source coordinates, so both images
        // must share one layout.
        if (state2.fadeStep == 0) {
            drawImageClipped(screen, x, y, tileOffsetX, yRightShift,
                    state2.spriteSheet, lightindex, luminance);
        } else {
            drawImageClipped(screen, x, y, tileOffsetX, yRightShift,
                    state2.bannerImage, lightindex, luminance);
        }

        /* ──────────────────────────────────────────────────────────────────
         * 4. Power effect above the player while keyStates[1] is 6,
         *    alternating between two frames with flashTimer.
         * ────────────────────────────────────────────────────────────────── */
        if (state2.keyStates[1] == 6) {
            // Loaded on first use and kept for later frames.
            if (state2.titleImage == null) {
                state2.titleImage = loadImage("POWER.png");
            }
            // luminance2 and y hold the effect position
            luminance2 = player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX - 26;
            y = player.gridY * CELL_H + CELL_H + player.slideY - 52;
            // flashTimer % 2 alternates between two frames. Even draws 53 px from source x 0; odd
            // draws 51 px from source x 53, shifted 2 px right. The base lies 26 px left of the
            // sprite centre, so the 53 px frame is centred.
            luminance = 53 - state2.flashTimer % 2 * 2;
            lightindex = 0 + state2.flashTimer % 2 * 53;
            drawImageClipped(screen, luminance2 + state2.flashTimer % 2 * 2, y,
                    luminance, 52, state2.titleImage, lightindex, 0);
        }

        /* ──────────────────────────────────────────────────────────────────
         * 5. One-frame overlay requested through bestScores[0]; the flag is
         *    cleared once drawn.
         * ────────────────────────────────────────────────────────────────── */
        if (state2.bestScores[0] == 1) {
            drawImageClipped(screen,
                    player.gridX * CELL_W + CELL_W / 2 + player.slideX + player.pixelShiftX - 11,
                    player.gridY * CELL_H + CELL_H - state2.sprites[state2.multiplier + state2.hitCount].offsetY / 2
                    + player.slideY - 15,
                    23, 30, state2.backgroundImage, 168, 0);
            state2.bestScores[0] = 0;
        }
    }

}
