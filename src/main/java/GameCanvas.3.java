import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: stage loading, monster spawning and the per-frame update and drawing.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

	public byte screen;
	public byte subState;
	public byte lives;
	public byte menuIndex;
	public byte menuTop;
	public byte menuCount;
	public byte option;
	public byte volume = 50;
	public byte vibration = 1;
	public Monster[] enemies = new Monster[10];
	public Projectile[] projectiles = new Projectile[20];
	public Player player = new Player();
	/** Combat state tracker (spawn waves, wave rows, etc.). */
	public GameState game = new GameState();
	public TrigPoint[] angleTable;
	public int screenWidth;
	public int screenHeight;
	public int offsetX;
	public int offsetY;
	public boolean running;
	public Random random = new Random();
	public boolean loaded = false;
	public boolean redraw = false;
	public byte pauseState = 0;
	public byte pauseIndex = 0;
	/** Draw order of the objects of a frame. */
	public int[] levelXp = new int[91];
	/** Sort key (screen y) of each object of a frame. */
	public int[] heights = new int[91];
	public int timer = 0;
	public int counter = 0;
	public int textX = 0;
	public int textY = 0;
	public int charWidth = font.charWidth('a');
	public int lineHeight = font.getHeight();
	public byte textPage = 0;
	public byte textLines;
	public Image titleImage;
	public byte loadStep;

	/** Width of one map tile in pixels. */
	public static byte tileWidth = 16;
	
	/** Height of one map tile in pixels. */
	public static byte tileHeight = 16;

	/**
	 * Loads {tag}.map, places the stage's monsters and sets the player's start position.
	 */
	private boolean loadStage(String tag) {
		// If the map fails to load, nothing is spawned and the player keeps its old position.
		if (!loadStageData(new StringBuffer(String.valueOf(tag)).append(".map").toString(), 0, 0)) {
			return false;
		}
		player.cooldown = 0;
		if (game.phase % 2 == 0) {
			// There is one layout per even phase, indexed by phase / 2, so even phases must be 0
			// to 6. Each row is {type, tileX, tileY}.
			byte[][][] layouts = {
					{
							{16, 1, 20},
							{11, 3, 2},
							{14, 11, 11},
							{14, 13, 20},
							{16, 20, 3},
							{11, 22, 19}
					},
					{
							{16, 4, 23},
							{12, 5, 2},
							{16, 5, 11},
							{16, 14, 10},
							{12, 15, 23},
							{14, 22, 5},
							{14, 23, 18}
					},
					{
							{16, 1, 4},
							{13, 2, 15},
							{11, 3, 22},
							{14, 10, 3},
							{12, 12, 20},
							{12, 17, 2},
							{16, 21, 16},
							{13, 22, 9},
							{14, 23, 22}
					},
					{
							{12, 2, 4},
							{13, 6, 18},
							{12, 11, 12},
							{14, 13, 5},
							{16, 17, 16},
							{15, 21, 10},
							{14, 21, 21},
							{13, 22, 4}
					}
			};
			// Each monster takes slot rowCount and then advances it. The largest layout has 9
			// entries and enemies holds 10, so rowCount must be at most 1 on entry.
			for (int partIndex = 0; partIndex < layouts[game.phase / 2].length; partIndex++) {
				spawnMonster(layouts[game.phase / 2][partIndex][0], game.rowCount, layouts[game.phase / 2][partIndex][1], layouts[game.phase / 2][partIndex][2]);
				game.rowCount++;
			}
		} else {
			spawnMonster((byte) 20, game.rowCount, 5, 2);
			game.rowCount++;
		}
		if (game.phase % 2 == 0) {
			// Rows are {tileX, tileY, width, height} for the player, using the same phase / 2
			// index. Width and height also place the iris center.
			byte[][] stats = {
					{11, 12, 5, 8},
					{3, 12, 5, 7},
					{3, 5, 5, 7},
					{13, 12, 5, 6}
			};
			player.tileX = stats[game.phase / 2][0];
			player.tileY = stats[game.phase / 2][1];
			player.width = stats[game.phase / 2][2];
			player.height = stats[game.phase / 2][3];
		} else {
			player.tileX = 0;
			player.tileY = 0;
			player.width = 5;
			player.height = 7;
		}
		return true;
	}

	/**
	 * enemies[slot] must already hold a Monster, since the array starts with nulls. An unknown
	 * type keeps whatever stats the slot had before.
	 */
	private void spawnMonster(byte type, int slot, int tileX, int tileY) {
		enemies[slot].tileX = tileX;
		enemies[slot].tileY = tileY;
		enemies[slot].homeX = tileX;
		enemies[slot].homeY = tileY;
		enemies[slot].type = type;
		enemies[slot].fadeTimer = 6;
		enemies[slot].hit = false;
		enemies[slot].offsetX = 0;
		enemies[slot].offsetY = 0;
		enemies[slot].frame = 0;
		enemies[slot].stateTimer = 0;
		enemies[slot].facing = randomUpTo(1);
		enemies[slot].hit = false;
		enemies[slot].attackTimer = 0;
		enemies[slot].speedPercent = 100;
		switch (type) {
			default:
				break;
			case 11:
				enemies[slot].hp = 130;
				enemies[slot].maxHp = 130;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 10;
				enemies[slot].moveCounter = randomUpTo(10);
				enemies[slot].spriteId = 11;
				enemies[slot].idleCounter = randomUpTo(16);
				enemies[slot].idleMax = 16;
				enemies[slot].baseType = 11;
				enemies[slot].aggressive = true;
				enemies[slot].action = 0;
				enemies[slot].range = 8;
				// Speed scales with view width using integer division; viewWidth 240 gives
				// 240*6/100 = 14.
				enemies[slot].speed = game.viewWidth * 6 / 100;
				enemies[slot].reward = 30;
				break;
			case 12:
				enemies[slot].hp = 180;
				enemies[slot].maxHp = 180;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].spriteId = 12;
				enemies[slot].idleCounter = randomUpTo(30);
				enemies[slot].idleMax = 30;
				enemies[slot].baseType = 12;
				enemies[slot].aggressive = false;
				enemies[slot].action = 0;
				enemies[slot].range = 8;
				enemies[slot].speed = game.viewWidth * 6 / 100;
				enemies[slot].reward = 30;
				break;
			case 13:
				enemies[slot].hp = 200;
				enemies[slot].maxHp = 200;
				enemies[slot].power = 180;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].spriteId = 13;
				enemies[slot].idleCounter = randomUpTo(30);
				enemies[slot].idleMax = 30;
				enemies[slot].baseType = 13;
				enemies[slot].aggressive = true;
				enemies[slot].action = 0;
				enemies[slot].range = 0;
				enemies[slot].speed = game.viewWidth * 8 / 100;
				enemies[slot].reward = 50;
				break;
			case 14:
				enemies[slot].hp = 160;
				enemies[slot].maxHp = 160;
				enemies[slot].power = 200;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].spriteId = 14;
				enemies[slot].idleCounter = randomUpTo(4);
				enemies[slot].idleMax = 4;
				enemies[slot].baseType = 14;
				enemies[slot].aggressive = true;
				enemies[slot].action = 0;
				enemies[slot].range = 0;
				enemies[slot].speed = game.viewWidth * 8 / 100;
				enemies[slot].reward = 80;
				break;
			case 15:
				enemies[slot].hp = 220;
				enemies[slot].maxHp = 220;
				enemies[slot].power = 240;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].spriteId = 15;
				enemies[slot].idleCounter = randomUpTo(4);
				enemies[slot].idleMax = 4;
				enemies[slot].baseType = 15;
				enemies[slot].aggressive = true;
				enemies[slot].action = 0;
				enemies[slot].range = 0;
				enemies[slot].speed = game.viewWidth * 8 / 100;
				enemies[slot].reward = 50;
				break;
			case 16:
				enemies[slot].hp = 260;
				enemies[slot].maxHp = 260;
				enemies[slot].power = 240;
				enemies[slot].moveDelay = 12;
				enemies[slot].moveCounter = randomUpTo(12);
				enemies[slot].spriteId = 16;
				enemies[slot].idleCounter = randomUpTo(8);
				enemies[slot].idleMax = 8;
				enemies[slot].baseType = 16;
				enemies[slot].aggressive = true;
				enemies[slot].action = 0;
				enemies[slot].range = 0;
				enemies[slot].speed = game.viewWidth * 8 / 100;
				enemies[slot].reward = 80;
				break;
			case 20:
				enemies[slot].hp = 1500;
				enemies[slot].maxHp = 1500;
				enemies[slot].power = 700;
				enemies[slot].moveDelay = 5;
				enemies[slot].moveCounter = randomUpTo(20);
				enemies[slot].spriteId = 20;
				enemies[slot].idleCounter = 0;
				enemies[slot].idleMax = 20;
				enemies[slot].baseType = 20;
				enemies[slot].aggressive = false;
				enemies[slot].action = 0;
				enemies[slot].range = 0;
				enemies[slot].speed = game.viewWidth * 48 / 100;
				enemies[slot].reward = 5010;
				break;
		}
		// loadMonsterImage stores the type 13 image under index 12, so for type 13 this check
		// looks at a different entry than the one filled.
		if (game.frameImages[type] == null) {
			loadMonsterImage(type);
		}
	}

	/** Loads the monster image MON{id}.png and its sprite data; type 13 shares sheet 12. */
	private boolean loadMonsterImage(int monsterType) {
		int sheetId = monsterType != 13 ? monsterType : 12;
		if (game.frameImages[sheetId] == null) {
			game.frameImages[sheetId] = loadImage(new StringBuffer("MON").append(sheetId).append(".png").toString());
		}
		loadSpriteSheet(sheetId);
		return true;
	}

	private void loadSpriteSheet(int monsterType) {
		// Types 21 and up load no sprite data.
		if (monsterType == 20) {
			loadStageData("/data/BOSS2.spr", 1, monsterType);
		} else if (monsterType < 21) {
			loadStageData("/data/MDATA2.spr", 1, monsterType);
		}
	}

	private void paintFrame(Graphics gfx) {
		// Multipliers 12, 16, 20 and 24 are temporary; once muted is set they fall back to combo.
		if (
			(
				game.multiplier == 20
					|| game.multiplier == 12
					|| game.multiplier == 24
					|| game.multiplier == 16
			) && game.muted
		) {
			game.multiplier = game.combo;
			game.mode = 0;
			game.missCount = 0;
		}
		int tempX = 0;
		int tempY = 0;
		int tempWidth = 0;
		// Key states 7 and 3 act only after flashTimer runs out; until then they just mark
		// monsters as hit on even frames. Both clear the first cursor projectiles. Key state 1 is
		// then reset, so each fires once.
		if (game.flashTimer > 0) {
			if (
				(game.keyStates[1] == 7 || game.keyStates[1] == 3)
					&& game.flashTimer % 2 == 0
			) {
				for (int index = 0; index < game.rowCount; index++) {
					enemies[index].hit = true;
				}
			}
			game.flashTimer--;
		} else {
			if (game.keyStates[1] == 7) {
				for (int index = 0; index < game.rowCount; index++) {
					enemies[index].hp = 0;
				}
				game.bestScores[0] = 0;
				game.bestScores[1] = 0;
				game.frameCounter = 0;
				for (int index = 0; index < game.cursor; index++) {
					projectiles[index].kind = 0;
					projectiles[index].x = 0;
					projectiles[index].y = 0;
					projectiles[index].dx = 0;
					projectiles[index].dy = 0;
					projectiles[index].owner = 0;
					projectiles[index].damage = 0;
					projectiles[index].frame = 0;
					projectiles[index].timer = 0;
					projectiles[index].range = 0;
				}
			} else if (game.keyStates[1] == 3) {
				// Damages every monster inside the visible 8x9 tile area.
				for (int index = 0; index < game.rowCount; index++) {
					if (
						player.tileX * tileWidth <= enemies[index].tileX * tileWidth + enemies[index].offsetX && enemies[index].tileX * tileWidth + enemies[index].offsetX <= (player.tileX + 8) * tileWidth && player.tileY * tileHeight <= enemies[index].tileY * tileHeight + enemies[index].offsetY && enemies[index].tileY * tileHeight + enemies[index].offsetY <= (player.tileY + 9) * tileHeight
					) {
						enemies[index].hp -= 30;
					}
				}
				game.bestScores[0] = 0;
				game.bestScores[1] = 0;
				game.frameCounter = 0;
				for (int index = 0; index < game.cursor; index++) {
					projectiles[index].kind = 0;
					projectiles[index].x = 0;
					projectiles[index].y = 0;
					projectiles[index].dx = 0;
					projectiles[index].dy = 0;
					projectiles[index].owner = 0;
					projectiles[index].damage = 0;
					projectiles[index].frame = 0;
					projectiles[index].timer = 0;
					projectiles[index].range = 0;
				}
			}
			game.keyStates[1] = 0;
		}
		// While key state 7 is flashing, every even flashTimer frame skips updates and drawing and
		// paints the screen white instead.
		if (game.keyStates[1] != 7 || game.flashTimer % 2 == 1) {
			if (game.speedLevel != 3) {
				if (game.multiplier != 34 && game.fadeStep == 0) {
					updateState();
				} else if (game.fadeStep != 0) {
					selectAnimation();
				}
				updateShot();
				if (
					game.fadeStep == 0 && game.keyStates[1] != 3 && game.keyStates[1] != 7 && game.level != 0
				) {
					for (int index = 0; index < game.cursor; index++) {
						if (projectiles[index].kind != 0) {
							updateProjectile(index);
						}
					}
					updateUnits();
				}
				// A type 21 monster with action 0 is left idle.
				for (int index = 0; index < game.rowCount; index++) {
					if (
						enemies[index].hp > 0 && game.multiplier != 34 && (enemies[index].type != 21 || enemies[index].action != 0)
					) {
						updateEnemy(index);
					}
				}
			}
			drawTiles(gfx);
			// The type 20 pointer is drawn under the sorted objects, while the type 10 and
			// baseType 33 pointers further down are drawn over them.
			if (enemies[0].type == 20 && enemies[0].aggressive && enemies[0].hp > 0 && game.speedLevel != 3) {
				drawPointer(gfx);
			}
			if (game.speedLevel == 1) {
				byte[] phase34Threshold = {6, 4, 2, 2, 2, 2, 2};
				// This holds the boss at a fraction of its maxHp, given in tenths. For phase 0
				// with maxHp 1500 the floor is 1500*6/10 = 900. Reaching it sets columnCount to 1,
				// and once rowCount is no larger the iris wipe starts.
				if (enemies[0].hp <= enemies[0].maxHp * phase34Threshold[game.phase / 2] / 10) {
					enemies[0].hp = enemies[0].maxHp * phase34Threshold[game.phase / 2] / 10;
					game.multiplier = 0;
					game.fadeStep = 0;
					game.columnCount = 1;
				}
			} else if (game.speedLevel == 2) {
				if (enemies[0].hp <= 0) {
					game.columnCount = 1;
					game.multiplier = 0;
					game.fadeStep = 0;
				}
			}
			// Slot 0 is the player, then monsters, projectiles, the placement marker and the extra sprites.
			for (int index = 0; index < game.rowCount + 5 + game.cursor; index++) {
				levelXp[index] = index;
				if (index == 0) {
					heights[index] = player.height * tileHeight + tileHeight + player.drawOffsetY + player.drawX + 2;
				} else if (
					index > 0 && index < game.rowCount + 1 && enemies[index - 1].fadeTimer >= 0
				) {
					heights[index] = (enemies[index - 1].tileY - player.tileY) * tileHeight + tileHeight + player.drawX + enemies[index - 1].offsetY + player.drawY;
				} else if (
					index > game.rowCount && index < game.rowCount + 1 + game.cursor && projectiles[index - 1 - game.rowCount].kind != 0
				) {
					heights[index] = projectiles[index - 1 - game.rowCount].y - player.tileY * tileHeight + player.drawX + player.drawY + 1;
				} else if (
					index == game.rowCount + 1 + game.cursor && game.keyStates[0] != 0
				) {
					heights[index] = game.lastTick * tileHeight - player.tileY * tileHeight + player.drawX + player.drawY;
				} else if (
					index > game.rowCount + 1 + game.cursor && index < game.rowCount + 5 + game.cursor
				) {
					heights[index] = (game.sprites[index - game.rowCount - 2 - game.cursor].row - player.tileY) * tileHeight + tileHeight + player.drawX + player.drawY;
				}
			}
			// Sort by screen y so that lower objects are drawn on top.
			for (int outerIndex = 0; outerIndex < game.rowCount + 5 + game.cursor; outerIndex++) {
				for (
					int innerIndex = outerIndex + 1; innerIndex < game.rowCount + 5 + game.cursor; innerIndex++
				) {
					if (heights[levelXp[outerIndex]] > heights[levelXp[innerIndex]]) {
						int swap = levelXp[outerIndex];
						levelXp[outerIndex] = levelXp[innerIndex];
						levelXp[innerIndex] = swap;
					}
				}
			}
			for (int index = 0; index < game.rowCount + 5 + game.cursor; index++) {
				if (levelXp[index] == 0) {
					drawSprites(gfx);
				} else if (
					levelXp[index] > 0 && levelXp[index] < game.rowCount + 1 && enemies[levelXp[index] - 1].hp > 0
				) {
					if (game.speedLevel == 3) {
						drawEnemyBlast(gfx, levelXp[index] - 1);
					} else {
						drawEnemy(gfx, levelXp[index] - 1);
					}
				} else if (
					levelXp[index] > 0 && levelXp[index] < game.rowCount + 1 && enemies[levelXp[index] - 1].hp <= 0
				) {
					// In speedLevel 4, dead monsters switch to action 26 and are still drawn,
					// except type 31.
					if (game.speedLevel == 4) {
						enemies[levelXp[index] - 1].action = 26;
						if (enemies[levelXp[index] - 1].type != 31) {
							drawEnemy(gfx, levelXp[index] - 1);
						}
					}
					if (enemies[levelXp[index] - 1].fadeTimer > 0) {
						drawEnemyEffect(gfx, levelXp[index] - 1);
					}
				} else if (
					levelXp[index] > game.rowCount && levelXp[index] < game.rowCount + 1 + game.cursor && projectiles[levelXp[index] - 1 - game.rowCount].kind != 0
				) {
					drawProjectile(gfx, levelXp[index] - 1 - game.rowCount, projectiles[levelXp[index] - 1 - game.rowCount].kind);
				} else if (
					levelXp[index] == game.rowCount + 1 + game.cursor && game.keyStates[0] != 0
				) {
					drawPlacementPreview(gfx);
				} else if (
					levelXp[index] > game.rowCount + 1 + game.cursor && levelXp[index] < game.rowCount + 5 + game.cursor && game.sprites[levelXp[index] - 2 - game.rowCount - game.cursor].type != 0
				) {
					drawSprite(gfx, levelXp[index] - 2 - game.rowCount - game.cursor);
				}
			}
			if (game.speedLevel != 3) {
				if (enemies[0].type == 10 && enemies[0].aggressive && enemies[0].hp > 0) {
					drawPointer(gfx);
				} else if (enemies[0].baseType == 33 && !enemies[0].aggressive && enemies[0].hp > 0) {
					drawPointer(gfx);
				}
			}
			if (game.keyStates[1] == 3) {
				drawPlayerEffect(gfx);
			}
			if (game.fadeStep != 0) {
				drawSprites(gfx);
			}
			if (game.shakeX > 0) {
				game.shakeX--;
			} else if (game.shakeX == 0 && game.fadeStep != 0) {
				game.muted = true;
				player.cooldown = 0;
				// Each temporary multiplier maps back to a base: 12 to 0, 16 to 3, 20 to 6 and 24
				// to 9. Other combo values are kept.
				game.multiplier = game.combo;
				if (game.multiplier == 12) {
					game.multiplier = 0;
				} else if (game.multiplier == 20) {
					game.multiplier = 6;
				} else if (game.multiplier == 16) {
					game.multiplier = 3;
				} else if (game.multiplier == 24) {
					game.multiplier = 9;
				}
				game.fadeStep = 0;
				game.shakeX = 0;
			}
			drawHud(gfx);
		} else {
			fillScreen(gfx, 16777215);
		}
		if (game.multiplier == 34) {
			paintIrisTransition(gfx);
		} else if (game.rowCount <= game.columnCount) {
			paintIrisTransition(gfx);
		}
		if (game.lastDirection == 1) {
			setupAnimation();
		}
		if (game.lastDirection == 2) {
			resetLevel();
		}
		Engine.endFrame();
	}

	/** Iris-style wipe at the end of a stage; switches the screen state once it has closed. */
	private void paintIrisTransition(Graphics gfx) {
		int argb = 0;
		int holeOuterX = 0;
		int holeInnerY = 0;
		int holeCenterX = 0;
		int holeCenterY = 0;
		int holeBottom = 0;
		if (game.multiplier == 34) {
			game.lives++;
		} else if (game.speedLevel != 3) {
			// Outside the finale, level counts up to 50 before lives starts rising. So from level
			// 0 the wipe waits 50 frames and then closes over 15 more.
			if (game.level < 50) {
				game.level++;
			} else {
				game.lives++;
			}
		}
		if (game.lives != 0) {
			// The hole shrinks by 10 px per frame. Lives 1 gives radius 130 and lives 14 gives 0.
			// On the next frame (lives 15) the check below passes and the screen state changes.
			int maxRadius = 140 - 10 * game.lives;
			int centerX = player.width * tileWidth + tileWidth / 2 + player.drawOffsetX + player.shiftX;
			int centerY = player.height * tileHeight - tileHeight + player.drawOffsetY;
			gfx.setColor(0);
			// These eight rectangles black out everything outside the 2*maxRadius square around
			// the player. The loop below then fills only the corners of that square that lie
			// outside the circle.
			gfx.fillRect(0, 0, centerX - maxRadius, centerY - maxRadius);
			gfx.fillRect(centerX - maxRadius, 0, maxRadius * 2, centerY - maxRadius);
			gfx.fillRect(centerX + maxRadius, 0, screenWidth - (centerX + maxRadius), centerY - maxRadius);
			gfx.fillRect(0, centerY - maxRadius, centerX - maxRadius, maxRadius * 2);
			gfx.fillRect(centerX + maxRadius, centerY - maxRadius, screenWidth - (centerX + maxRadius), maxRadius * 2);
			gfx.fillRect(0, centerY + maxRadius, centerX - maxRadius, screenHeight - (centerY + maxRadius));
			gfx.fillRect(centerX - maxRadius, centerY + maxRadius, maxRadius * 2, screenHeight - (centerY + maxRadius));
			gfx.fillRect(centerX + maxRadius, centerY + maxRadius, screenWidth - (centerX + maxRadius), screenHeight - (centerY + maxRadius));
			// Fills the square around the circle row by row, mirrored above and below the center.
			for (int row = centerY + maxRadius; row > centerY; row--) {
				// This reads tableIndex + 1 up to 45, so angleTable needs at least 46 entries. The
				// first segment whose sin span covers the row is used. If no segment matches by
				// the last one, the whole row of the square is blacked out.
				for (int tableIndex = 0; tableIndex < 45; tableIndex++) {
					if (
						angleTable[tableIndex].sin * maxRadius / 100000 + centerY <= row && angleTable[tableIndex + 1].sin * maxRadius / 100000 + centerY > row
					) {
						int holeRight = angleTable[tableIndex].cos * maxRadius / 100000;
						// angleTable values are scaled by 100000. This digit is the first decimal
						// of the product, and values of 5 or more round away from zero. For
						// example, cos*maxRadius = 4560000 gives 45 with remainder 60000, so the
						// digit is 6 and holeRight becomes 46.
						if (
							angleTable[tableIndex].cos * maxRadius % 100000 / 10000 <= 9 && angleTable[tableIndex].cos * maxRadius % 100000 / 10000 >= 5
						) {
							holeRight++;
						} else if (
							angleTable[tableIndex].cos * maxRadius % 100000 / 10000 >= -9 && angleTable[tableIndex].cos * maxRadius % 100000 / 10000 <= -5
						) {
							holeRight--;
						}
						fillRow(gfx, centerX - maxRadius, row, maxRadius - holeRight);
						fillRow(gfx, centerX + holeRight, row, maxRadius - holeRight);
						fillRow(gfx, centerX - maxRadius, centerY * 2 - row, maxRadius - holeRight);
						fillRow(gfx, centerX + holeRight, centerY * 2 - row, maxRadius - holeRight);
						break;
					}
					if (tableIndex == 44) {
						fillRow(gfx, centerX - maxRadius, row, maxRadius * 2);
						fillRow(gfx, centerX - maxRadius, centerY * 2 - row, maxRadius * 2);
					}
				}
			}
		}
		if (game.lives > 14) {
			if (game.multiplier != 34) {
				subState = 35;
			} else {
				activateData(0);
				// This clears the canvas field lives, not game.lives.
				lives = 0;
				subState = 38;
				game.multiplier = 34;
			}
		}
		if (game.level == 2 && game.lives == 0 && game.multiplier != 34) {
			game.lastDirection = 2;
		}
	}

}
