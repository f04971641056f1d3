import javax.microedition.lcdui.Graphics;

/**
 * Screen and loop state. Units live in the fixed array of 10 enemies and shots in projectiles, and
 * slots are reused rather than allocated. A unit slot is free when health and spawnTimer are both
 * 0, a projectile slot when kind is 0.
 */
public final class GameCanvas
extends BaseCanvas implements Runnable {

    public byte state;
    public byte subState;
    public byte lives;
    public byte option;
    public byte page;
    public byte selection;
    public byte actionTimer;
    public byte volume = 50;
    public byte soundOn = 1;
    public GameSettings enemies[] = new GameSettings[10];
    public Track projectiles[] = new Track[20];
    public Player player = new Player();
    public AngleStep angleTable[];
    public GameState state2 = new GameState();
    public int screenWidth;
    public int screenHeight;
    public int frameCount;
    public int frameIndex;
    public Thread gameThread;
    public boolean gameRunning = false;
    public byte blinkPhase = 0;
    public int randomSeed = 0;
    public int previousAction = 0;
    public byte autoPlay = 0;
    public byte difficulty;
    /**
     * Convert grid cells to map pixels everywhere. The 8 and 16 offsets in the kind 12 landing
     * maths are written for a 16-pixel tile.
     */
    public static byte tileWidth = 16;
    public static byte tileHeight = 16;

    /**
     * Advances one projectile by a tick. startY holds the horizontal map pixel position and endX
     * the vertical one, and endY and speed are their per-tick velocities. Moving kinds are freed
     * once they leave the map rectangle of columns * tileWidth by rows * tileHeight.
     */
    private void updateProjectile(int projectileIndex) {
        int myChangeAccount = 0;
        if (projectiles[projectileIndex].kind != 29 && projectiles[projectileIndex].kind != 30) {
            // Kind 24 stays still while state counts 0 to 7 and moves only from state 8. It has no
            // lifetime and ends only by leaving the map.
            if (projectiles[projectileIndex].kind == 24) {
                if (projectiles[projectileIndex].flag == 1) {
                    projectiles[projectileIndex].flag = 0;
                } else {
                    projectiles[projectileIndex].flag = 1;
                }
                if (projectiles[projectileIndex].state < 8) {
                    projectiles[projectileIndex].state++;
                } else if (projectiles[projectileIndex].state == 8) {
                    projectiles[projectileIndex].startY = projectiles[projectileIndex].startY + projectiles[projectileIndex].endY;
                    projectiles[projectileIndex].endX = projectiles[projectileIndex].endX + projectiles[projectileIndex].speed;
                    if (projectiles[projectileIndex].startY < 0 || projectiles[projectileIndex].startY > player.columns * GameCanvas.tileWidth) {
                        resetProjectile(projectileIndex);
                    } else if (projectiles[projectileIndex].endX < 0 || projectiles[projectileIndex].endX > player.rows * GameCanvas.tileHeight) {
                        resetProjectile(projectileIndex);
                    }
                }
            } else if (projectiles[projectileIndex].kind == 26) {
                projectiles[projectileIndex].state++;
                projectiles[projectileIndex].flag = 0;
                if (projectiles[projectileIndex].state >= 50) {
                    resetProjectile(projectileIndex);
                    return;
                }
                for (int myaa = 0; myaa < state2.rowCount; myaa++) {
                    if (enemies[myaa].gridType == 26) {
                        aimUnit(projectileIndex, myaa);
                        break;
                    }
                }
                projectiles[projectileIndex].startY = projectiles[projectileIndex].startY + projectiles[projectileIndex].endY;
                projectiles[projectileIndex].endX = projectiles[projectileIndex].endX + projectiles[projectileIndex].speed;
                if (projectiles[projectileIndex].startY < 0 || projectiles[projectileIndex].startY > player.columns * GameCanvas.tileWidth) {
                    resetProjectile(projectileIndex);
                } else if (projectiles[projectileIndex].endX < 0 || projectiles[projectileIndex].endX > player.rows * GameCanvas.tileHeight) {
                    resetProjectile(projectileIndex);
                }
            } else if (projectiles[projectileIndex].kind == 6) {
                if (projectiles[projectileIndex].flag == 1) {
                    projectiles[projectileIndex].flag = 0;
                } else {
                    projectiles[projectileIndex].flag = 1;
                }
                projectiles[projectileIndex].state++;
                if (projectiles[projectileIndex].state >= 58) {
                    resetProjectile(projectileIndex);
                    return;
                }
            } else if (projectiles[projectileIndex].kind == 12) {
                projectiles[projectileIndex].state++;
                if (projectiles[projectileIndex].state >= 12) {
                    // spawn a new unit in the first free slot where the projectile landed
                    for (myChangeAccount = 0; myChangeAccount < 10; ++myChangeAccount) {
                        // A unit slot is free only when the unit is dead and not counting down a
                        // spawn. If no slot is free, nothing spawns, but the projectile is still
                        // reset.
                        if (enemies[myChangeAccount].health > 0 || enemies[myChangeAccount].spawnTimer != 0) continue;
                        // These undo the launch position set in updateUnit case 12, where the 8
                        // and the tileHeight offsets are added. A shot launched at startY 56 lands
                        // in column (56 - 8) / 16 = 3. The 16 matches only while tileHeight is 16.
                        enemies[myChangeAccount].gridX = (projectiles[projectileIndex].startY - 8) / GameCanvas.tileWidth;
                        enemies[myChangeAccount].gridY = (projectiles[projectileIndex].endX - 16) / GameCanvas.tileHeight;
                        enemies[myChangeAccount].gridType = 13;
                        enemies[myChangeAccount].spawnTimer = 6;
                        enemies[myChangeAccount].hitFlag = false;
                        enemies[myChangeAccount].offsetX = 0;
                        enemies[myChangeAccount].offsetY = 0;
                        enemies[myChangeAccount].frame = 0;
                        enemies[myChangeAccount].moveFlag = 0;
                        enemies[myChangeAccount].variant = randomUpTo(1);
                        enemies[myChangeAccount].actionStep = 0;
                        enemies[myChangeAccount].energy = 100;
                        enemies[myChangeAccount].health = 150;
                        enemies[myChangeAccount].maxHealth = 150;
                        enemies[myChangeAccount].power = 150;
                        enemies[myChangeAccount].moveDelay = 12;
                        enemies[myChangeAccount].moveTimer = randomUpTo(12);
                        enemies[myChangeAccount].baseType = 13;
                        enemies[myChangeAccount].attackTimer = randomUpTo(30);
                        enemies[myChangeAccount].attackDelay = 30;
                        enemies[myChangeAccount].attackType = 13;
                        enemies[myChangeAccount].busy = true;
                        enemies[myChangeAccount].direction = 0;
                        enemies[myChangeAccount].shotSpeed = 0;
                        enemies[myChangeAccount].statusTimer = 0;
                        enemies[myChangeAccount].statusValue = 0;
                        // columnCount is used up before rowCount grows. rowCount bounds scans such
                        // as the kind 26 search and stays at most 10, the size of enemies.
                        if (state2.columnCount != 0) {
                            state2.columnCount--;
                        } else if (state2.rowCount < 10) {
                            state2.rowCount++;
                        }
                        break;
                    }
                    resetProjectile(projectileIndex);
                    return;
                }
            } else {
                // flag selects the animation frame. Most kinds flip between 0 and 1 each tick,
                // kind 23 holds frame 1, and kinds 32 and 11 hold frame 0.
                if (projectiles[projectileIndex].kind != 23 && projectiles[projectileIndex].kind != 32 && projectiles[projectileIndex].kind != 11) {
                    if (projectiles[projectileIndex].flag == 1) {
                        projectiles[projectileIndex].flag = 0;
                    } else {
                        projectiles[projectileIndex].flag = 1;
                    }
                } else if (projectiles[projectileIndex].kind == 23) {
                    projectiles[projectileIndex].flag = 1;
                } else {
                    projectiles[projectileIndex].flag = 0;
                }
                projectiles[projectileIndex].startY = projectiles[projectileIndex].startY + projectiles[projectileIndex].endY;
                projectiles[projectileIndex].endX = projectiles[projectileIndex].endX + projectiles[projectileIndex].speed;
                if (projectiles[projectileIndex].startY < 0 || projectiles[projectileIndex].startY > player.columns * GameCanvas.tileWidth) {
                    resetProjectile(projectileIndex);
                } else if (projectiles[projectileIndex].endX < 0 || projectiles[projectileIndex].endX > player.rows * GameCanvas.tileHeight) {
                    resetProjectile(projectileIndex);
                }
            }
        } else {
            // bouncing projectile: reflect off the screen edges
            projectiles[projectileIndex].flag = 0;
            projectiles[projectileIndex].startY = projectiles[projectileIndex].startY + projectiles[projectileIndex].endY;
            projectiles[projectileIndex].endX = projectiles[projectileIndex].endX + projectiles[projectileIndex].speed;
            // Screen pixels are the map position minus the scrolled origin startCol * tileWidth,
            // plus insetX and marginLeft, the same transform drawProjectile uses. Even slots
            // measure against the sprite in enemies[17], odd slots against enemies[16].
            if (projectiles[projectileIndex].startY - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft - state2.enemies[17 - projectileIndex % 2].width < 0) {
                projectiles[projectileIndex].endY = projectiles[projectileIndex].endY * -1;
                projectiles[projectileIndex].startY = player.startCol * GameCanvas.tileWidth - player.insetX - player.marginLeft + state2.enemies[17 - projectileIndex % 2].width;
                if (projectiles[projectileIndex].speed >= 0) {
                    // Flags 18 to 25 pick a bounce frame from the edge that was hit and the sign
                    // of the other velocity. The flag returns to 0 on any tick without a hit.
                    projectiles[projectileIndex].flag = 18;
                } else {
                    projectiles[projectileIndex].flag = 24;
                }
            } else if (projectiles[projectileIndex].startY - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft + state2.enemies[17 - projectileIndex % 2].width > screenWidth) {
                projectiles[projectileIndex].endY = projectiles[projectileIndex].endY * -1;
                projectiles[projectileIndex].startY = screenWidth + player.startCol * GameCanvas.tileWidth - player.insetX - player.marginLeft - state2.enemies[17 - projectileIndex % 2].width;
                if (projectiles[projectileIndex].speed >= 0) {
                    projectiles[projectileIndex].flag = 19;
                } else {
                    projectiles[projectileIndex].flag = 25;
                }
            }
            if (projectiles[projectileIndex].endX - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop - state2.enemies[17 - projectileIndex % 2].height + projectiles[projectileIndex].count < 0) {
                projectiles[projectileIndex].speed = projectiles[projectileIndex].speed * -1;
                projectiles[projectileIndex].endX = player.startRow * GameCanvas.tileHeight - player.insetY - player.marginTop + state2.enemies[20].height - projectiles[projectileIndex].count;
                if (projectiles[projectileIndex].endY >= 0) {
                    projectiles[projectileIndex].flag = 21;
                } else {
                    projectiles[projectileIndex].flag = 20;
                }
            } else if (projectiles[projectileIndex].endX - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop + state2.enemies[17 - projectileIndex % 2].height + projectiles[projectileIndex].count > screenHeight) {
                projectiles[projectileIndex].speed = projectiles[projectileIndex].speed * -1;
                projectiles[projectileIndex].endX = screenHeight + player.startRow * GameCanvas.tileHeight - player.insetY - player.marginTop - state2.enemies[23].height - projectiles[projectileIndex].count;
                if (projectiles[projectileIndex].endY >= 0) {
                    projectiles[projectileIndex].flag = 23;
                } else {
                    projectiles[projectileIndex].flag = 22;
                }
            }
            // Bouncing kinds expire after 50 ticks whether or not they hit an edge.
            projectiles[projectileIndex].state++;
            if (projectiles[projectileIndex].state >= 50) {
                resetProjectile(projectileIndex);
            }
        }
    }

    /**
     * Kind 0 marks the slot free, and updateUnit looks for kind 0 when firing, so every field is
     * cleared for reuse.
     */
    private void resetProjectile(int projectileIndex) {
        this.projectiles[projectileIndex].state = 0;
        this.projectiles[projectileIndex].flag = 0;
        this.projectiles[projectileIndex].endY = 0;
        this.projectiles[projectileIndex].speed = 0;
        this.projectiles[projectileIndex].startX = 0;
        this.projectiles[projectileIndex].kind = 0;
        this.projectiles[projectileIndex].startY = 0;
        this.projectiles[projectileIndex].endX = 0;
        this.projectiles[projectileIndex].timer = 0;
        this.projectiles[projectileIndex].count = 0;
    }

    /**
     * Draws one projectile at its screen position. imageIndex picks the frame image, except for
     * kind 32, which always uses frameImages[31].
     */
    private void drawProjectile(Graphics myGraphics, int projectileIndex, int imageIndex) {
        int offsetX = 0;
        int offsetY = 0;
        short imageSourceX = 0;
        short imageSourceY = 0;
        short imageWidth = 0;
        short imageHeight = 0;
        // handleInput runs every frame for every slot except kind 12, including empty slots of
        // kind 0, and before the kind check below.
        if (projectiles[projectileIndex].kind != 12) {
            handleInput(projectileIndex, projectiles[projectileIndex].kind);
        }
        if (projectiles[projectileIndex].kind != 0) {
            if (projectiles[projectileIndex].kind == 12) {
                // In flight (state below 8) kind 12 blinks, showing on ticks 1, 2, 4, 5 and 7.
                // Afterwards it alternates between the shot sprite on odd ticks and a landing
                // sprite snapped to the target cell on even ticks.
                if (projectiles[projectileIndex].state < 8 && projectiles[projectileIndex].state % 3 != 0) {
                    offsetX = projectiles[projectileIndex].startY + projectiles[projectileIndex].timer - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft;
                    offsetY = projectiles[projectileIndex].endX + projectiles[projectileIndex].count - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop + projectiles[projectileIndex].flag;
                    imageSourceX = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].srcX;
                    imageSourceY = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].srcY;
                    imageWidth = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].clipWidth;
                    imageHeight = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].clipHeight;
                } else if (projectiles[projectileIndex].state > 7) {
                    if (projectiles[projectileIndex].state % 2 != 0) {
                        offsetX = projectiles[projectileIndex].startY + projectiles[projectileIndex].timer - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft;
                        offsetY = projectiles[projectileIndex].endX + projectiles[projectileIndex].count - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop + projectiles[projectileIndex].flag;
                        imageSourceX = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].srcX;
                        imageSourceY = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].srcY;
                        imageWidth = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].clipWidth;
                        imageHeight = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13].clipHeight;
                    } else {
                        // The cell comes from the same (startY - 8) / tileWidth and (endX - 16) /
                        // tileHeight used at spawn, so the marker appears where the new unit will
                        // stand.
                        offsetX = ((projectiles[projectileIndex].startY - 8) / GameCanvas.tileWidth - player.startCol) * GameCanvas.tileWidth + GameCanvas.tileWidth / 2 - state2.particles[(enemies[projectileIndex].gridType % 10 - 1) * 16].width + player.marginLeft + enemies[projectileIndex].offsetX + player.insetX;
                        offsetY = ((projectiles[projectileIndex].endX - 16) / GameCanvas.tileHeight - player.startRow) * GameCanvas.tileHeight + GameCanvas.tileHeight - state2.particles[(enemies[projectileIndex].gridType % 10 - 1) * 16].height + player.marginTop + enemies[projectileIndex].offsetY + player.insetY;
                        imageSourceX = state2.particles[(projectiles[projectileIndex].kind - 11) * 16].srcX;
                        imageSourceY = state2.particles[(projectiles[projectileIndex].kind - 11) * 16].srcY;
                        imageWidth = state2.particles[(projectiles[projectileIndex].kind - 11) * 16].clipWidth;
                        imageHeight = state2.particles[(projectiles[projectileIndex].kind - 11) * 16].clipHeight;
                    }
                }
                drawImageClipped(myGraphics, offsetX, offsetY, imageSourceX, imageSourceY, state2.frameImages[imageIndex], imageWidth, imageHeight);
                return;
            }
            if (projectiles[projectileIndex].kind != 32) {
                offsetX = projectiles[projectileIndex].startY + projectiles[projectileIndex].timer - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft;
                offsetY = projectiles[projectileIndex].endX + projectiles[projectileIndex].count - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop;
                // The particle index is (kind - 11) * 16 + 13 + 2 * flag, so kind 14 with flag 1
                // uses entry 63. Kinds 21 and above keep a zero source rectangle.
                if (projectiles[projectileIndex].kind < 21) {
                    imageSourceX = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].flag].srcX;
                    imageSourceY = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].flag].srcY;
                    imageWidth = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].flag].clipWidth;
                    imageHeight = state2.particles[(projectiles[projectileIndex].kind - 11) * 16 + 13 + 2 * projectiles[projectileIndex].flag].clipHeight;
                }
                drawImageClipped(myGraphics, offsetX, offsetY, imageSourceX, imageSourceY, state2.frameImages[imageIndex], imageWidth, imageHeight);
                return;
            }
            offsetX = projectiles[projectileIndex].startY - player.startCol * GameCanvas.tileWidth + player.insetX + player.marginLeft - state2.enemies[8].width + projectiles[projectileIndex].timer;
            offsetY = projectiles[projectileIndex].endX - player.startRow * GameCanvas.tileHeight + player.insetY + player.marginTop - state2.enemies[8].height + projectiles[projectileIndex].count;
            imageSourceX = state2.enemies[8].srcX;
            imageSourceY = state2.enemies[8].srcY;
            imageWidth = state2.enemies[8].clipWidth;
            imageHeight = state2.enemies[8].clipHeight;
            drawImageClipped(myGraphics, offsetX, offsetY, imageSourceX, imageSourceY, state2.frameImages[31], imageWidth, imageHeight);
        }
    }

    /**
     * Runs one tick of a unit's action. Each branch clears attackTimer when its action ends, so
     * the unit's attack countdown starts over.
     */
    private void updateUnit(int unitIndex, int action) {
        int tempX = 0;
        int tempY = 0;
        switch (action) {
            case 11: {
                enemies[unitIndex].attackTimer = 0;
                enemies[unitIndex].attackPhase = 0;
                // Only the first 10 of the 20 projectile slots are searched. state2.cursor counts
                // shots and stops rising at 10, but it never blocks a shot.
                for (int myChangeAccount = 0; myChangeAccount < 10; ++myChangeAccount) {
                    if (projectiles[myChangeAccount].kind != 0) continue;
                    projectiles[myChangeAccount].kind = enemies[unitIndex].gridType;
                    this.aimUnit(myChangeAccount, unitIndex);
                    if (state2.cursor >= 10) break;
                    state2.cursor++;
                    break;
                }
                break;
            }
            case 12: {
                enemies[unitIndex].attackTimer = 0;
                enemies[unitIndex].attackPhase = 0;
                for (int myChangeAccount = 0; myChangeAccount < 10; ++myChangeAccount) {
                    // A shot is launched only if some unit slot is free to receive the spawn. That
                    // slot is claimed when the shot lands in updateProjectile, not here.
                    if (enemies[myChangeAccount].health > 0 || enemies[myChangeAccount].spawnTimer != 0) continue;
                    for (int myaa = 0; myaa < 10; ++myaa) {
                        if (projectiles[myaa].kind != 0) continue;
                        projectiles[myaa].kind = enemies[unitIndex].gridType;
                        projectiles[myaa].kind = enemies[unitIndex].gridType;
                        projectiles[myaa].timer = -7;
                        projectiles[myaa].count = -28;
                        projectiles[myaa].startX = enemies[unitIndex].power;
                        projectiles[myaa].endY = 0;
                        projectiles[myaa].speed = 0;
                        // The target is the first passable neighbour in the order below, right,
                        // above, left, where cells under passableMax count as passable. All four
                        // neighbours are indexed, so the unit is expected to be off the grid's
                        // outer edge. If none is passable, startY and endX keep their previous
                        // values.
                        if (player.cells[enemies[unitIndex].gridX][enemies[unitIndex].gridY + 1] < player.passableMax) {
                            projectiles[myaa].startY = enemies[unitIndex].gridX * GameCanvas.tileWidth + 8;
                            projectiles[myaa].endX = enemies[unitIndex].gridY * GameCanvas.tileHeight + GameCanvas.tileHeight + GameCanvas.tileHeight;
                        } else if (player.cells[enemies[unitIndex].gridX + 1][enemies[unitIndex].gridY] < player.passableMax) {
                            projectiles[myaa].startY = enemies[unitIndex].gridX * GameCanvas.tileWidth + 8 + GameCanvas.tileWidth;
                            projectiles[myaa].endX = enemies[unitIndex].gridY * GameCanvas.tileHeight + GameCanvas.tileHeight;
                        } else if (player.cells[enemies[unitIndex].gridX][enemies[unitIndex].gridY - 1] < player.passableMax) {
                            projectiles[myaa].startY = enemies[unitIndex].gridX * GameCanvas.tileWidth + 8;
                            projectiles[myaa].endX = enemies[unitIndex].gridY * GameCanvas.tileHeight;
                        } else if (player.cells[enemies[unitIndex].gridX - 1][enemies[unitIndex].gridY] < player.passableMax) {
                            projectiles[myaa].startY = enemies[unitIndex].gridX * GameCanvas.tileWidth + 8 - GameCanvas.tileWidth;
                            projectiles[myaa].endX = enemies[unitIndex].gridY * GameCanvas.tileHeight + GameCanvas.tileHeight;
                        }
                        if (state2.cursor >= 10) break;
                        state2.cursor++;
                        return;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Step 0 picks a heading toward the player's cell. It moves horizontally unless
                // the unit is already in the same column: 8 moves down, 12 up, 10 right, 14 left.
                // Step 1 waits, and steps 2 to 5 each move one cell, clamped to the grid, so a
                // charge covers at most four cells.
                if (enemies[unitIndex].actionStep == 0) {
                    if (player.startCol + player.shiftCol - enemies[unitIndex].gridX == 0) {
                        if (player.startRow + player.shiftRow - enemies[unitIndex].gridY >= 0) {
                            enemies[unitIndex].direction = 8;
                        } else {
                            enemies[unitIndex].direction = 12;
                        }
                    } else if (player.startCol + player.shiftCol - enemies[unitIndex].gridX >= 0) {
                        enemies[unitIndex].direction = 10;
                    } else {
                        enemies[unitIndex].direction = 14;
                    }
                    enemies[unitIndex].actionStep++;
                } else if (enemies[unitIndex].actionStep == 1) {
                    enemies[unitIndex].actionStep++;
                } else if (enemies[unitIndex].actionStep <= 5) {
                    enemies[unitIndex].moveFlag = 1;
                    if (enemies[unitIndex].direction == 8) {
                        if (enemies[unitIndex].gridY < player.rows - 1) {
                            enemies[unitIndex].gridY++;
                        }
                    } else if (enemies[unitIndex].direction == 12) {
                        if (enemies[unitIndex].gridY > 0) {
                            enemies[unitIndex].gridY--;
                        }
                    } else if (enemies[unitIndex].direction == 10) {
                        if (enemies[unitIndex].gridX < player.columns - 1) {
                            enemies[unitIndex].gridX++;
                        }
                    } else if (enemies[unitIndex].direction == 14 && enemies[unitIndex].gridX > 0) {
                        enemies[unitIndex].gridX--;
                    }
                    enemies[unitIndex].actionStep++;
                } else {
                    enemies[unitIndex].actionStep = 0;
                    enemies[unitIndex].attackTimer = 0;
                    enemies[unitIndex].attackPhase = 0;
                }
                // Contact with the player's cell (startCol + shiftCol, startRow + shiftRow) is
                // checked on every tick, including the set-up steps.
                if (player.startCol + player.shiftCol - enemies[unitIndex].gridX != 0 || player.startRow + player.shiftRow - enemies[unitIndex].gridY != 0) break;
                this.handleInput(unitIndex, enemies[unitIndex].gridType);
                break;
            }
            case 14:
            case 15:
            case 16: {
                enemies[unitIndex].actionStep = 0;
                enemies[unitIndex].attackTimer = 0;
                this.handleInput(unitIndex, enemies[unitIndex].gridType);
                if (action != 16) break;
                enemies[unitIndex].direction = 0;
                break;
            }
            case 20: {
                // direction is raised by 8 at the start and lowered by 8 at the end. The two must
                // stay paired, or the unit keeps the shifted heading.
                if (enemies[unitIndex].actionStep == 0) {
                    enemies[unitIndex].actionStep++;
                    enemies[unitIndex].direction += 8;
                } else if (enemies[unitIndex].actionStep <= 5) {
                    enemies[unitIndex].actionStep++;
                } else if (enemies[unitIndex].actionStep <= 9) {
                    // Steps 6 to 9 flip player.facing between 0 and 3 each tick. The final step
                    // forces it back to 0 either way.
                    if (player.facing == 0) {
                        player.facing = 3;
                    } else {
                        player.facing = 0;
                    }
                    enemies[unitIndex].busy = true;
                    enemies[unitIndex].actionStep++;
                    enemies[unitIndex].moveFlag = 1;
                } else {
                    player.facing = 0;
                    enemies[unitIndex].direction -= 8;
                    enemies[unitIndex].actionStep = 0;
                    enemies[unitIndex].attackTimer = 0;
                    enemies[unitIndex].attackPhase = 0;
                    enemies[unitIndex].busy = false;
                }
                break;
            }
        }
    }

    private void aimUnit(int projectileIndex, int enemyIndex) {
        int dy = 0;
        int dx = 0;
        int spare = 0;
        int step = 0;
        int baseAngle = 0;
        // timer and count are drawing offsets that drawProjectile adds to the position. Only
        // gridTypes 11 and 12 set them here; other types keep whatever the slot holds.
        if (enemies[enemyIndex].gridType == 11) {
            this.projectiles[projectileIndex].timer = -5;
            this.projectiles[projectileIndex].count = -23;
        } else if (enemies[enemyIndex].gridType == 12) {
            this.projectiles[projectileIndex].timer = -7;
            this.projectiles[projectileIndex].count = -28;
        }
        // gridType 24 skips this set-up and leaves dx and dy at 0, so it always takes the first
        // axis case below and fires along index 45.
        if (enemies[enemyIndex].gridType != 24) {
            this.projectiles[projectileIndex].startX = enemies[enemyIndex].power;
            this.projectiles[projectileIndex].startY = enemies[enemyIndex].gridX * GameCanvas.tileWidth + 8;
            this.projectiles[projectileIndex].endX = enemies[enemyIndex].gridY * GameCanvas.tileHeight + GameCanvas.tileHeight;
            // dx and dy are pixel distances from the unit's cell to the player's cell plus the
            // player's sub-cell offset. A positive dy means the player is lower on the map.
            dx = player.startCol * GameCanvas.tileWidth + player.shiftCol * GameCanvas.tileWidth - enemies[enemyIndex].gridX * GameCanvas.tileWidth + player.offsetX;
            dy = player.startRow * GameCanvas.tileHeight + player.shiftRow * GameCanvas.tileHeight - enemies[enemyIndex].gridY * GameCanvas.tileHeight + player.offsetY;
        }
        // Straight-line shots skip the tangent search. A dx and dy of 0 counts as downwards.
        if (dx == 0 && dy >= 0) {
            this.projectiles[projectileIndex].speed = this.angleTable[45].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].endY = 0;
            if (enemies[enemyIndex].gridType == 11) {
                enemies[enemyIndex].direction = 8;
            }
            return;
        }
        if (dx == 0 && dy < 0) {
            this.projectiles[projectileIndex].speed = this.angleTable[135].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].endY = 0;
            if (enemies[enemyIndex].gridType == 11) {
                enemies[enemyIndex].direction = 12;
            }
            return;
        }
        if (dy == 0 && dx > 0) {
            this.projectiles[projectileIndex].endY = this.angleTable[0].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].speed = 0;
            if (enemies[enemyIndex].gridType == 11) {
                enemies[enemyIndex].direction = 10;
            }
            return;
        }
        if (dy == 0 && dx < 0) {
            this.projectiles[projectileIndex].endY = this.angleTable[90].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            this.projectiles[projectileIndex].speed = 0;
            if (enemies[enemyIndex].gridType == 11) {
                enemies[enemyIndex].direction = 14;
            }
            return;
        }
        // look up the angle step whose tangent brackets dy/dx within the quadrant
        int ratio = dy * 100000 / dx;
        // Table indexes run in 2-degree steps over a full turn. Index 0 points along +x, 45 along
        // +y (down the map), 90 along -x and 135 along -y, as the axis cases above use. Each
        // quadrant starts at its base index.
        if (dx > 0 && dy > 0) {
            baseAngle = 0;
        } else if (dx < 0 && dy > 0) {
            baseAngle = 45;
        } else if (dx < 0 && dy < 0) {
            baseAngle = 90;
        } else if (dx > 0 && dy < 0) {
            baseAngle = 135;
        }
        // If no pair of neighbouring tangents brackets ratio, the loop ends without touching speed
        // or endY, and both keep their previous values.
        for (step = 0; step < 45; ++step) {
            if (step == 44 || this.angleTable[step + baseAngle].tanValue > ratio || this.angleTable[step + baseAngle + 1].tanValue < ratio) continue;
            // For gridType 11 the facing follows the 45-step sector around the firing angle. 22 to
            // 66 gives 8, 67 to 111 gives 14, 112 to 156 gives 12, and 157 and up or below 22
            // gives 10, the same codes the axis cases use.
            if (enemies[enemyIndex].gridType == 11) {
                if (step + baseAngle >= 112 && step + baseAngle < 157) {
                    enemies[enemyIndex].direction = 12;
                } else if (step + baseAngle >= 157 || step + baseAngle < 22) {
                    enemies[enemyIndex].direction = 10;
                } else if (step + baseAngle < 22 || step + baseAngle >= 67) {
                    if (step + baseAngle >= 67 && step + baseAngle < 112) {
                        enemies[enemyIndex].direction = 14;
                    }
                } else {
                    enemies[enemyIndex].direction = 8;
                }
            }
            // Velocity components are fixed-point. Table values carry a factor of 100000, so
            // sinValue * shotSpeed / 100000 gives whole pixels per tick, truncated toward zero.
            this.projectiles[projectileIndex].speed = this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed / 100000;
            // The first dropped decimal digit rounds the result away from zero when it is 5 or
            // more. For example, sinValue 70711 with shotSpeed 7 gives 494977, so 4 becomes speed
            // 5, and the product -494977 gives -5.
            if (this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= 9 && this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= 5) {
                this.projectiles[projectileIndex].speed++;
            } else if (this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= -9 && this.angleTable[step + baseAngle].sinValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= -5) {
                this.projectiles[projectileIndex].speed--;
            }
            this.projectiles[projectileIndex].endY = this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed / 100000;
            if (this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= 9 && this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= 5) {
                this.projectiles[projectileIndex].endY++;
            } else if (this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 >= -9 && this.angleTable[step + baseAngle].cosValue * enemies[enemyIndex].shotSpeed % 100000 / 10000 <= -5) {
                this.projectiles[projectileIndex].endY--;
            }
            return;
        }
    }

}
