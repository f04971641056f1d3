import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas implements Runnable {

    public byte state;
    public byte subState;
    public byte lives;
    public byte selection;
    public byte actionTimer;
    public byte dropOffsetY;
    public byte difficulty;

    public byte volume = 50;

    public byte soundOn = 1;

    public GameSettings[] enemies = new GameSettings[10];

    /**
     * updateMonster scans only slots 0 to 9 of this array.
     */
    public Track[] projectiles = new Track[20];

    public Player player = new Player();

    public GameState state2 = new GameState();

    public AngleStep[] angleTable;

    public int screenHeight;

    public int frameCount;

    public int frameIndex;

    public boolean paused = false;
    public boolean gameRunning = false;

    // number of tile columns and rows drawn on screen
    public int visibleCols = 0;
    public int visibleRows = 0;

    /**
     * Field initialisers run after BaseCanvas's constructor, so font must already be set by then.
     */
    public int fontHeight = font.getHeight();

    public byte autoPlay = 0;

    /**
     * These are not final. Arithmetic promotes them to int, so pixel products do not wrap at byte
     * range.
     */
    public static byte TILE_WIDTH = 16;   // tile width in pixels
    public static byte TILE_HEIGHT = 16;  // tile height in pixels

    // Runs one AI step for enemy `id`; `action` selects its behaviour
    private void updateMonster(int id, int action) {
        // id must index a filled slot of enemies. Action values outside 11 to 16 and 20 do nothing
        // beyond clearing spacing.
        int dx = 0, dy = 0;
        // Only cases 11 and 13 read rand; 0 picks horizontal first, any other value vertical
        // first.
        int rand = randomUpTo(1);
        // spacing is cleared on every step. Only outcomes where the counter has reached music copy
        // offsetY into it, so all other outcomes leave it at 0.
        enemies[id].spacing = 0;

        switch (action) {
            case 11:
                if (enemies[id].cellType != 0) {
                    break;
                }
                if (enemies[id].volume >= enemies[id].music) {
                    enemies[id].spacing = enemies[id].offsetY;
                    // The player's tile is posX + centerX by posY + centerY. The enemy's tile is
                    // timeLimit by bonus. The ±3 test on both axes is a 7 by 7 square.
                    if (player.posX + player.centerX - enemies[id].timeLimit >= -3 && player.posX + player.centerX - enemies[id].timeLimit <= 3 && player.posY + player.centerY - enemies[id].bonus >= -3 && player.posY + player.centerY - enemies[id].bonus <= 3) {
                        // --- Start attacking if a projectile slot is free ---
                        for (int i = 0; i < 10; i++) {
                            // Only the first 10 of the 20 projectile slots are scanned. The slot
                            // is not claimed here; only cellType changes.
                            if (projectiles[i].kind == 0) {
                                enemies[id].cellType = 1;
                                return;
                            }
                        }
                        // With no free slot, cellType and volume stay as they are, so the same
                        // check repeats on the next step.
                        break;
                    } else {
                        // --- Reset counter if player out of range ---
                        enemies[id].volume = 0;
                        return;
                    }
                }
                // --- Approach player: move horizontally or vertically first based on rand ---
                if (rand == 0) {
                    // Direction codes as the chase tests use them: 6 toward a lower column, 2
                    // toward a higher column, 4 toward a lower row, 0 toward a higher row.
                    if (player.posX + player.centerX - enemies[id].timeLimit < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.posY + player.centerY - enemies[id].bonus < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].cellType = 0;
                return;

            // Unlike cases 11 and 13, this case does not skip when cellType is already nonzero. A
            // failed slot search returns without resetting cellType.
            case 12: {
                int ran = randomUpTo(3);
                if (enemies[id].volume >= enemies[id].music) {
                    enemies[id].spacing = enemies[id].offsetY;
                    if (player.posX + player.centerX - enemies[id].timeLimit >= -3 && player.posX + player.centerX - enemies[id].timeLimit <= 3 && player.posY + player.centerY - enemies[id].bonus >= -3 && player.posY + player.centerY - enemies[id].bonus <= 3) {
                        // --- Start attacking if a projectile slot is free ---
                        for (int i = 0; i < 10; i++) {
                            if (projectiles[i].kind == 0) {
                                enemies[id].cellType = 1;
                                return;
                            }
                        }
                        return;
                    } else {
                        enemies[id].volume = 0;
                        return;
                    }
                }
                // When showHints is true, the axis order comes from ran, not rand: 0 goes
                // horizontal first and any other value goes vertical first. The stop zone there is
                // ±4.
                if (!enemies[id].showHints) { // simple patrol branch
                    // --- Random patrol: move in one of 4 directions with bound checking ---
                    if (ran == 0) {
                        // Upward moves happen only from row 3 or lower, so this branch never takes
                        // the enemy above row 2. The other three checks stop at the map edges.
                        if (enemies[id].bonus > 2) {
                            tryMove(id, 4, 0, 1, 0);   // up
                        } else {
                            tryMove(id, 0, 0, 1, 0);
                        }
                    } else if (ran == 1) {
                        if (enemies[id].bonus < player.mapHeight - 1) {
                            tryMove(id, 0, 0, 1, 0);
                        } else {
                            tryMove(id, 4, 0, 1, 0);
                        }
                    } else if (ran == 2) {
                        if (enemies[id].timeLimit > 0) {
                            tryMove(id, 6, 0, 1, 0);
                        } else {
                            tryMove(id, 2, 0, 1, 0);
                        }
                    } else if (ran == 3) {
                        if (enemies[id].timeLimit < player.mapWidth - 1) {
                            tryMove(id, 2, 0, 1, 0);
                        } else {
                            tryMove(id, 6, 0, 1, 0);
                        }
                    }
                } else if (ran == 0) { // showHints==true: chase using rand axis priority
                    // --- Chase player with slightly wider deadzone, random horizontal vs vertical priority ---
                    if (player.posX + player.centerX - enemies[id].timeLimit < -4) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 4) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus < -4) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 4) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.posY + player.centerY - enemies[id].bonus < -4) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 4) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -4) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 4) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].cellType = 0;
                return;
            }

            // --- Case 13: approach, then attack when in line with the player ---
            case 13:
                if (enemies[id].cellType != 0) {
                    break;
                }
                // The row test comes first, so a player on the enemy's own tile gets shape 2.
                if (player.posY + player.centerY - enemies[id].bonus == 0) {
                    // --- Player on same row: attack when close, else move horizontally ---
                    if (player.posX + player.centerX - enemies[id].timeLimit >= -3 && player.posX + player.centerX - enemies[id].timeLimit <= 3) {
                        // Shape values mirror the direction codes: 2 right, 6 left, 0 down, 4 up.
                        if (player.posX + player.centerX - enemies[id].timeLimit >= 0) {
                            enemies[id].shape = 2;
                        } else {
                            enemies[id].shape = 6;
                        }
                        // Here an attack needs neither a full counter nor a free projectile slot,
                        // unlike cases 11 and 12.
                        enemies[id].spacing = enemies[id].offsetY;
                        enemies[id].cellType = 1;
                        return;
                    }
                    if (player.posX + player.centerX - enemies[id].timeLimit < -3) {
                        tryMove(id, 6, 0, 1, 0);
                        enemies[id].cellType = 0;
                        return;
                    }
                    if (player.posX + player.centerX - enemies[id].timeLimit > 3) {
                        tryMove(id, 2, 0, 1, 0);
                        enemies[id].cellType = 0;
                        return;
                    }
                    break;
                }
                if (player.posX + player.centerX - enemies[id].timeLimit == 0) {
                    // --- Player on same column: attack when close, else move vertically ---
                    if (player.posY + player.centerY - enemies[id].bonus >= -3 && player.posY + player.centerY - enemies[id].bonus <= 3) {
                        if (player.posY + player.centerY - enemies[id].bonus >= 0) {
                            enemies[id].shape = 0;
                        } else {
                            enemies[id].shape = 4;
                        }
                        enemies[id].spacing = enemies[id].offsetY;
                        enemies[id].cellType = 1;
                        return;
                    }
                    if (player.posY + player.centerY - enemies[id].bonus < -3) {
                        tryMove(id, 4, 0, 1, 0);
                        enemies[id].cellType = 0;
                        return;
                    }
                    if (player.posY + player.centerY - enemies[id].bonus > 3) {
                        tryMove(id, 0, 0, 1, 0);
                        enemies[id].cellType = 0;
                        return;
                    }
                    break;
                }
                // --- Approach player: random axis priority ---
                if (rand == 0) {
                    if (player.posX + player.centerX - enemies[id].timeLimit < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    }
                } else {
                    if (player.posY + player.centerY - enemies[id].bonus < -3) {
                        tryMove(id, 4, 0, 1, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 3) {
                        tryMove(id, 0, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -3) {
                        tryMove(id, 6, 0, 1, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 3) {
                        tryMove(id, 2, 0, 1, 0);
                    }
                }
                enemies[id].cellType = 0;
                return;

            // --- Case 14, 15, 16: close-range attacker ---
            case 14:
            case 15:
            case 16:
                // An attack needs the same column within one row, or the same row within one
                // column. The shape is 2 whichever side the player is on.
                if (player.posX + player.centerX - enemies[id].timeLimit == 0 && player.posY + player.centerY - enemies[id].bonus >= -1 && player.posY + player.centerY - enemies[id].bonus <= 1) {
                    enemies[id].shape = 2;
                    enemies[id].spacing = enemies[id].offsetY;
                    enemies[id].cellType = 1;
                } else if (player.posY + player.centerY - enemies[id].bonus == 0 && player.posX + player.centerX - enemies[id].timeLimit >= -1 && player.posX + player.centerX - enemies[id].timeLimit <= 1) {
                    enemies[id].shape = 2;
                    enemies[id].spacing = enemies[id].offsetY;
                    enemies[id].cellType = 1;
                } else if (enemies[id].rotation == 0) {
                    enemies[id].shape = 0;
                    enemies[id].cellType = 0;
                    if (player.posX + player.centerX - enemies[id].timeLimit > 1) {
                        tryMove(id, 2, 0, 0, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -1) {
                        tryMove(id, 6, 0, 0, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 1) {
                        tryMove(id, 0, 0, 0, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus < -1) {
                        tryMove(id, 4, 0, 0, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus != 0 && player.posX + player.centerX - enemies[id].timeLimit != 0) {
                        if (player.posX + player.centerX - enemies[id].timeLimit > 0) {
                            tryMove(id, 2, 0, 0, 0);
                        } else if (player.posX + player.centerX - enemies[id].timeLimit < 0) {
                            tryMove(id, 6, 0, 0, 0);
                        }
                    }
                } else {
                    enemies[id].shape = 0;
                    enemies[id].cellType = 0;
                    if (player.posY + player.centerY - enemies[id].bonus < -1) {
                        tryMove(id, 4, 0, 0, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus > 1) {
                        tryMove(id, 0, 0, 0, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -1) {
                        tryMove(id, 6, 0, 0, 0);
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 1) {
                        tryMove(id, 2, 0, 0, 0);
                    } else if (player.posY + player.centerY - enemies[id].bonus != 0 && player.posX + player.centerX - enemies[id].timeLimit != 0) {
                        if (player.posY + player.centerY - enemies[id].bonus > 0) {
                            tryMove(id, 0, 0, 0, 0);
                        } else if (player.posY + player.centerY - enemies[id].bonus < 0) {
                            tryMove(id, 4, 0, 0, 0);
                        }
                    }
                }
                // This final test overrides the shape set above. Shape 2 survives only with both
                // offsets within ±2, cellType 1 and volume above music - 4. With music 10, volume
                // must be at least 7. Every movement branch set cellType to 0, so a moving enemy
                // always ends with shape 0.
                if (player.posY + player.centerY - enemies[id].bonus < -2 || player.posY + player.centerY - enemies[id].bonus > 2 || player.posX + player.centerX - enemies[id].timeLimit < -2 || player.posX + player.centerX - enemies[id].timeLimit > 2 || enemies[id].cellType != 1 || enemies[id].volume <= enemies[id].music - 4) {
                    enemies[id].shape = 0;
                    return;
                }
                enemies[id].shape = 2;
                return;

            // --- Case 20: chase the player until the counter runs out ---
            case 20:
                // A full counter switches to attack with no range or slot check. spacing keeps the
                // 0 set above.
                if (enemies[id].volume >= enemies[id].music) {
                    enemies[id].cellType = 1;
                    return;
                }
                if (enemies[id].rotation == 0) {
                    // --- Chase player, horizontal axis first ---
                    if (player.posX + player.centerX - enemies[id].timeLimit > 1) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -1) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus > 1) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus < -1) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus == 0 || player.posX + player.centerX - enemies[id].timeLimit == 0) {
                        break;
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 0) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < 0) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    }
                } else {
                    // --- Chase player, vertical axis first ---
                    if (player.posY + player.centerY - enemies[id].bonus < -1) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus > 1) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.posX + player.centerX - enemies[id].timeLimit < -1) {
                        tryMove(id, 6, 0, 0, 0);
                        return;
                    } else if (player.posX + player.centerX - enemies[id].timeLimit > 1) {
                        tryMove(id, 2, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus == 0 || player.posX + player.centerX - enemies[id].timeLimit == 0) {
                        break;
                    } else if (player.posY + player.centerY - enemies[id].bonus > 0) {
                        tryMove(id, 0, 0, 0, 0);
                        return;
                    } else if (player.posY + player.centerY - enemies[id].bonus < 0) {
                        tryMove(id, 4, 0, 0, 0);
                        return;
                    }
                }

                break;
            default:
                break;
        }

    }

    // render the visible tile grid
    private void drawTiles(Graphics g) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;

        for (int col = player.posX; col < player.posX + visibleCols; col++) {
            for (int row = player.posY; row < player.posY + visibleRows; row++) {
                int tileX;
                // Indices shift back by one, so drawing covers posX-1 up to posX+visibleCols-2. At
                // index 0 no shift is possible, so the first two passes both draw tile 0 at the
                // same spot.
                if (col != 0) {
                    tileX = col - 1;
                } else {
                    tileX = col;
                }
                int tileY;
                if (row != 0) {
                    tileY = row - 1;
                } else {
                    tileY = row;
                }
                // Tiles take shiftX and scrollX horizontally, but scrollY is not added vertically.
                int drawX = (tileX - player.posX) * TILE_WIDTH + player.originX + player.shiftX + player.scrollX;
                int drawY = (tileY - player.posY) * TILE_HEIGHT + player.originY;
                // tile sheet holds 6 tiles per row; tile ids start at 1
                int srcX = (player.tileMap[tileX][tileY] - 1) % 6 * TILE_WIDTH;
                int srcY = (player.tileMap[tileX][tileY] - 1) / 6 * TILE_HEIGHT;
                // Id 0 is an empty cell and is never drawn.
                if (player.tileMap[tileX][tileY] != 0 && tileX < player.mapWidth && tileY < player.mapHeight) {
                    drawClipped(g, drawX, drawY, TILE_WIDTH, TILE_HEIGHT, state2.tileImage, srcX, srcY);
                }
            }
        }
    }

    // draw the rings around the first enemy and trigger it once the player is inside them
    private void drawPointer(Graphics g) {
        // Only vibration 20 does anything. While fadeStep is 0 each call draws the rings and tests
        // the player; otherwise enemy 0 is reset.
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int angle = 0;
        int quadrantBase = 0;
        int step = 0;
        switch (enemies[0].vibration) {
            case 20:
                if (state2.fadeStep == 0) {
                    int maxIdx;
                    if (state2.phase == 1) {
                        maxIdx = 14;
                    } else
                    if (state2.phase == 3) {
                        maxIdx = 14;
                    } else {
                        maxIdx = 20;
                    }
                    g.setColor(102, 153, 204);
                    int cx = (enemies[0].timeLimit - player.posX) * TILE_WIDTH + player.originX + player.shiftX + 6;
                    int cy = (enemies[0].bonus - player.posY) * TILE_HEIGHT + player.originY + player.scrollY + 32;
                    for (int ringIndex = 0; ringIndex < maxIdx; ringIndex++) {
                        // The radius is 3 * ringIndex, so 14 rings span 0 to 39 pixels and 20
                        // rings span 0 to 57. Ring 0 has radius 0.
                        int r = ringIndex * 2 + ringIndex;
                        GraphicsUtil.drawArc(g, cx - r, cy - r, r * 2, r * 2, 0, 360);
                    }
                    // These are the pixel offsets of the player's pivot from the enemy's tile,
                    // with 6 and 24 subtracted. The ring centre uses +6 and +32 plus scrollY.
                    int dx = player.posX * TILE_WIDTH + player.centerX * TILE_WIDTH - enemies[0].timeLimit * TILE_WIDTH + player.pivotX - 6;
                    int dy = player.posY * TILE_HEIGHT + player.centerY * TILE_HEIGHT - enemies[0].bonus * TILE_HEIGHT + player.pivotY - 24;
                    // distance from the ring centre, looked up in the angle table
                    if (dx == 0 && dy >= 0) {
                        angle = dy * 100000 / angleTable[45].stepY;
                    } else
                    if (dx == 0 && dy < 0) {
                        angle = dy * 100000 / angleTable[135].stepY;
                    } else
                    if (dy == 0 && dx > 0) {
                        angle = dx * 100000 / angleTable[0].stepX;
                    } else
                    if (dy == 0 && dx < 0) {
                        angle = dx * 100000 / angleTable[90].stepX;
                    } else {
                        // The slope is scaled by 100000, so dx 20 and dy 10 give 50000. dy must
                        // stay within about ±2147 pixels, because the rounding test multiplies it
                        // by 1000000 in int.
                        int angleStepIndex = dy * 100000 / dx;
                        // Each sign pair selects its own 45-entry block of angleTable: 0, 45, 90
                        // or 135.
                        if (dx > 0 && dy > 0) {
                            quadrantBase = 0;
                        } else
                        if (dx < 0 && dy > 0) {
                            quadrantBase = 45;
                        } else
                        if (dx < 0 && dy < 0) {
                            quadrantBase = 90;
                        } else {
                            quadrantBase = dx > 0 && dy < 0 ? 135 : quadrantBase;
                        }
                        // i stops at 43 because entry i+1 is also read. If no pair of thresholds
                        // brackets the slope, angle stays 0, and 0 always passes the trigger check
                        // below.
                        for (int i = 0; i < 45; i++) {
                            if ((i == 44 || angleTable[i + quadrantBase].threshold > angleStepIndex || angleTable[i + quadrantBase + 1].threshold < angleStepIndex)) continue;
                            angle = dy * 100000 / angleTable[i + quadrantBase].stepY;
                            // The digit after the last kept place decides rounding. Java's % keeps
                            // the dividend's sign, so 1237 gives 123 and digit 7, rounded to 124,
                            // while -1237 gives -123 and digit -7, rounded to -124.
                            if (dy * 1000000 / angleTable[i + quadrantBase].stepY % 10 <= 9 && dy * 1000000 / angleTable[i + quadrantBase].stepY % 10 >= 5) {
                                angle++;
                                break;
                            }
                            // Positive digits 0 to 4 and negative digits 0 to -4 all stop here
                            // with the value unchanged.
                            if (dy * 1000000 / angleTable[i + quadrantBase].stepY % 10 < -9 || dy * 1000000 / angleTable[i + quadrantBase].stepY % 10 > -5) break;
                            angle--;
                            break;
                        }
                    }
                    // The limit is (maxIdx+1)*3, so 45 pixels for 14 rings and 63 for 20. That is
                    // two ring steps past the outermost drawn ring. handleInput runs on every call
                    // while the player is inside and the game is not paused.
                    if (!paused && angle < (maxIdx + 1) * 2 + (maxIdx + 1)) {
                        handleInput(0, enemies[0].vibration);
                    }
                    // Resets the colour to black after the ring colour.
                    g.setColor(0);
                    return;
                }
                // This repeats on every call while fadeStep is nonzero and vibration is still 20,
                // so shape drops by 8 each time.
                player.scrollX = 0;
                enemies[0].shape -= 8;
                enemies[0].stepCount = 0;
                enemies[0].volume = 0;
                enemies[0].cellType = 0;
                enemies[0].showHints = false;
                break;
            default:
                break;
        }
    }

}
