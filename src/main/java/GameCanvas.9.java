import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

	/**
	 * Screen positions are the tile index minus the camera tile, times this size, plus the camera
	 * pixel offset and shake. X anchors at the tile centre and y at its bottom.
	 */
	public static byte tileWidth = 16;
	public static byte tileHeight = 16;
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
	public Track[] projectiles = new Track[20];
  public Player player = new Player();
  public GameState state2 = new GameState();
  public AngleStep[] angleTable;
  public int screenWidth;
  public int screenHeight;
  public int frameCount;
  public int frameIndex;
  public Thread gameThread;
  public Image titleImage;
  public Image iconImage;
  public boolean gameRunning = false;
  public Image barImage;
  public Image cursorImage;
  public byte blinkPhase = 0;
  public byte dirY = 0;
	public Image bulletImage;
  public int colStart = 0;
  public int comboCount = 0;
  public int charWidth = font.charWidth('a');
  public Image gameOverImage;
  public byte blinkToggle;
  
  private void drawEnemy(Graphics g, int enemyIndex) {
		int posX = 0, posY = 0;
		short width = 0, height = 0;
		short regionX = 0, regionY = 0;
		int offset2X;

		// One-pixel horizontal jitter while the counter is between 1 and 9
		if (this.enemies[enemyIndex].contrast != 0 && this.enemies[enemyIndex].contrast < 10) {
			offset2X = enemies[enemyIndex].contrast % 2;
		} else {
			offset2X = 0;
		}
		if (enemies[enemyIndex].gridType != 10
			&& enemies[enemyIndex].gridType != 20
			&& enemies[enemyIndex].gridType != 30) {
			
			if (enemies[enemyIndex].gridType == 14
				|| enemies[enemyIndex].gridType == 15
				|| enemies[enemyIndex].gridType == 16) {
				// For types 14 to 16 the two block bases agree, e.g. type 15 gives (5-1)*16 = 64
				// and (15-11)*16 = 64. The pivot frame adds cellMark but ignores offsetX, while
				// size and source add both.
				posX = ((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth + tileWidth / 2)
					- state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16 + enemies[enemyIndex].shape) + enemies[enemyIndex].cellMark].pivotX
					+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX;
					
				posY = ((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight + tileHeight)
					- state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16 + enemies[enemyIndex].shape) + enemies[enemyIndex].cellMark].pivotY
					+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
					
				width = state2.particles[((enemies[enemyIndex].gridType - 11) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX + enemies[enemyIndex].cellMark].width;
				height = state2.particles[((enemies[enemyIndex].gridType - 11) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX + enemies[enemyIndex].cellMark].height;
				
				regionX = state2.particles[((enemies[enemyIndex].gridType - 11) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX + enemies[enemyIndex].cellMark].srcX;
				regionY = state2.particles[((enemies[enemyIndex].gridType - 11) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX + enemies[enemyIndex].cellMark].srcY;
				
			} else if (enemies[enemyIndex].gridType < 20) {
			
				posX = ((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth + tileWidth / 2)
					- state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16 + enemies[enemyIndex].shape) + enemies[enemyIndex].offsetX].pivotX
					+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX;
					
				posY = ((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight + tileHeight)
					- state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16 + enemies[enemyIndex].shape) + enemies[enemyIndex].offsetX].pivotY
					+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;

				width = state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].width;
				height = state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].height;
				
				regionX = state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcX; 
				regionY = state2.particles[((enemies[enemyIndex].gridType % 10 - 1) * 16) + enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcY; 
			}
			
		} else {
			// Types 10, 20 and 30 take frames from state2.enemies. Here cellMark shifts the sprite
			// down by that many pixels instead of choosing a frame.
			posX = ((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth + tileWidth / 2)
				- state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotX
				+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX;
				
			posY = (((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight + tileHeight)
				- state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotY
				+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY)
				+ enemies[enemyIndex].cellMark;
				
			width = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].width;
			height = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].height;
			
			regionX = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcX;
			regionY = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcY;
		}
		
		// Type 13 shares the image of type 12
		if (enemies[enemyIndex].gridType == 13) {
			drawImageClipped(g, posX + offset2X, posY,
							width, height,
							state2.frameImages[enemies[enemyIndex].gridType - 1],
							regionX, regionY);
		} else {
			drawImageClipped(g, posX + offset2X, posY,
							width, height,
							state2.frameImages[enemies[enemyIndex].gridType],
							regionX, regionY);
		}
		
		// Type 13 with shape 8 or above also draws the first frame of its block, offset 2 px, from
		// source corner 0,0.
		if (enemies[enemyIndex].gridType == 13
			&& enemies[enemyIndex].shape >= 8) {
			drawImageClipped(g, posX + offset2X + 2, posY + 2,
							state2.particles[((enemies[enemyIndex].gridType - 11) * 16)].width, state2.particles[((enemies[enemyIndex].gridType - 11) * 16)].height,
							state2.frameImages[enemies[enemyIndex].gridType - 1],
							0, 0);
		}
		
		// Type 21 in shape 0 draws no status.
		if (!(enemies[enemyIndex].gridType == 21
			&& enemies[enemyIndex].shape == 0)) {
			drawEnemyStatus(g, enemyIndex, posY);
		}
	}

	private void drawEnemyBlast(Graphics g, int enemyIndex) {
		int posX = 0;
		int posY = 0;
		short offset2W = 0;
		int height = 0;
		int offset2X = 0;
		int offset2Y = 0;
		int offset2H = 0;
		short regionX = 0;
		short regionY = 0;
		
		// The column height in soundVolume rises by 2 per frame while musicVolume is 0. Once it
		// reaches the sprite's pivotY + 3, musicVolume flips to 1 and the height falls by 2 per
		// frame.
		if (state2.soundVolume >= (state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotY + 3)) {
			state2.musicVolume = 1;
		}
		
		if (state2.musicVolume == 0) {
			state2.soundVolume += 2;
		} else {
			state2.soundVolume -= 2;
		}

		g.setColor(0x000000);
		
		offset2X = (((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2))
			+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX;
			
		offset2Y = (((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight)
			+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
			
		// The ellipses are 4 px wider than the sprite on each side, e.g. sprite width 20 gives
		// half-width 12 and a 24 px span.
		height = (state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].width / 2) + 2;
		
		Utils.fillArcSafe(g, offset2X - height,
						offset2Y - 4,
						height * 2, 8, 0, 360);
		for (int i = 0; i < state2.soundVolume; i++) {
			drawHLine(g, ((offset2X - height)), ((offset2Y - 4) + 4) - i, ((offset2X + height) - (offset2X - height)));
		}
		Utils.fillArcSafe(g, offset2X - height,
						(((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight) + player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY - state2.soundVolume - 4,
						height * 2, 8, 0, 360);

		if (state2.musicVolume == 0
			&& state2.soundVolume < state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotY) {
			if (enemies[enemyIndex].gridType == 10
				|| enemies[enemyIndex].gridType == 20
				|| enemies[enemyIndex].gridType == 30) {
				posX = ((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth + tileWidth / 2)
					- state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotX
					+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX;
					
				posY = ((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight + tileHeight)
					- state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].pivotY
					+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
					
				offset2W = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].width;		
				offset2H = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].height - state2.soundVolume;
				regionX = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcX; 
				regionY = state2.enemies[enemies[enemyIndex].shape + enemies[enemyIndex].offsetX].srcY;
			}
			
			// While rising, only the sprite's top height minus soundVolume rows are shown. Types
			// other than 10, 20 and 30 draw with zero size.
			drawImageClipped(g, posX, posY,
							offset2W, offset2H,
							state2.frameImages[enemies[enemyIndex].gridType],
							regionX, regionY);
		}
		
		// The reset fires only when the falling height lands exactly on 0. That holds only if
		// soundVolume starts even, since an odd value would step from 1 to -1. Score goes through
		// slot 0's pauseDelay whatever enemyIndex is.
		if (state2.soundVolume == 0) {
			enemies[enemyIndex].brightness = 0;
			state2.speedLevel = 0;
			enemies[0].width = 0;
			
			state2.playerX += enemies[0].pauseDelay;
			state2.playerY += enemies[0].pauseDelay;
			
			// This subtracts viewWidth only once per call. With viewWidth 100 and offsetX 130,
			// offsetY goes up by 1 and offsetX becomes 30, but 230 would leave 130.
			if (state2.offsetX >= state2.viewWidth) {
				state2.offsetY++;
				
				state2.offsetX -= state2.viewWidth;
				state2.tileX = state2.tileY;
				state2.pauseTimer = 1;
				state2.targetY = 1;
			}
		}
	}
	
	private void drawEnemyStatus(Graphics g, int enemyIndex, int offset2Y) {
		int offset2 = 0;
		
		if (enemies[enemyIndex].contrast != 0 && enemies[enemyIndex].contrast < 10) {
			offset2 = enemies[enemyIndex].contrast % 2;
		} else {
			offset2 = 0;
		}
		if (enemies[enemyIndex].debugMode) {
			enemies[enemyIndex].flip = 100;
			// The 23x30 mark is centred on the enemy's x. Vertically it is centred halfway between
			// the sprite top and the tile bottom, e.g. top 40 and bottom 80 put it at 45 to 75.
			drawImageClipped(g, (((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2))
				+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX - 11 + offset2,
				
				offset2Y + ((((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight)
				+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY + enemies[enemyIndex].cellMark
				- offset2Y) / 2 - 15, 23, 30, state2.backgroundImage,
				168, 0);

			// Type 6 jumps to a random enemy's position after a random number of hits
			if (enemies[enemyIndex].gridType == 6) {
				enemies[enemyIndex].boardType++;
				// The threshold is drawn again on every check, not fixed when the counter starts.
				if (enemies[enemyIndex].boardType >= ((randomUpTo(4)) + 2)) {
					enemies[enemyIndex].boardType = 0;
					
					// The target may be this same enemy, and it is then left in place.
					int targetIndex = randomUpTo(state2.rowCount - 1);
					enemies[enemyIndex].timeLimit = enemies[targetIndex].startTime;
					enemies[enemyIndex].bonus = enemies[targetIndex].endTime;
				}
			}
			// debugMode is cleared after one draw, so each set shows the mark for one frame and
			// advances type 6's counter once.
			enemies[enemyIndex].debugMode = false;
		}

		if (enemies[enemyIndex].gridType != 10
			&& enemies[enemyIndex].gridType != 20
			&& enemies[enemyIndex].gridType != 30
			&& enemies[enemyIndex].gridType != 31) {
			g.setColor(255, 0, 0);
			// The bar is 20 px at full health, and width 5 of height 10 gives 10 px. height must
			// not be zero or the division throws.
			g.fillRect(((((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) - 2) + player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX) + offset2,
				offset2Y - 8, (enemies[enemyIndex].width * 20) / enemies[enemyIndex].height, 2);
		}
	}
	
	private void drawEnemyEffect(Graphics g, int enemyIndex) {
		int posX = 0;
		int posY = 0;
		int width = 0;
		int height = 0;
		int regionX = 0;
		
		if (enemies[enemyIndex].gridType == 20) {
			switch(enemies[enemyIndex].brightness) {
				case 1:
				case 2:
				case 3:
				case 4:
					posX = (((((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2)) - 19)
						+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX);
						
					posY = ((((((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight))) - 9)
						+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
						
					width = 38;
					height = 11;
					regionX = 90;
					break;
				case 5:
				case 6:
					posX = (((((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2)) - 20)
						+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX);
						
					posY = (((((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight))
						- state2.enemies[0].pivotY)
						+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
						
					width = 40;
					height = 36;
					regionX = 50;
					break;
				default:
					break;
			}
		} else if (enemies[enemyIndex].gridType < 21) {
			switch(enemies[enemyIndex].brightness) {
				case 1:
				case 2:
				case 3:
				case 4:
					posX = (((((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2)) - 19)
						+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX);
						
					posY = ((((((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight))) - 9)
						+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
						
					width = 38;
					height = 11;
					regionX = 90;
					break;
				case 5:
				case 6:
					posX = (((((enemies[enemyIndex].timeLimit - player.cameraTileX) * tileWidth) + (tileWidth / 2)) - 20)
						+ player.cameraOffsetX + enemies[enemyIndex].penalty + player.shakeX);
						
					posY = (((((enemies[enemyIndex].bonus - player.cameraTileY) * tileHeight) + tileHeight))
						- state2.particles[((enemies[enemyIndex].gridType - 11) * 16)].pivotY)
						+ player.cameraOffsetY + enemies[enemyIndex].maxScore + player.shakeY;
					
					width = 40;
					height = 36;
					regionX = 50;
					break;
				default:
					break;
			}
		}
		drawImageClipped(g, posX, posY,
			width, height,
			state2.backgroundImage,
			regionX, 0);
		// brightness counts down one per frame. Values 1 to 4 show the small 38x11 region and 5 to
		// 6 the 40x36 one. activateData(3) fires once, on the step from 6 to 5.
		enemies[enemyIndex].brightness--;
		if (enemies[enemyIndex].brightness == 5) {
			activateData(3);
		}
		
		if (enemies[enemyIndex].brightness == 0) {
			// Points and columnCount are credited only while columnCount is below rowCount, so
			// each row counts at most once.
			if (state2.rowCount > state2.columnCount) {
				state2.playerX += enemies[enemyIndex].pauseDelay;
				state2.playerY += enemies[enemyIndex].pauseDelay;
				state2.columnCount++;
				
				// Type 4 adds no retryCount unless showHints is set.
				if (!(enemies[enemyIndex].gridType == 4 && !enemies[enemyIndex].showHints)) {
					state2.offsetX += enemies[enemyIndex].retryCount;
				}
				
			}
			if (state2.offsetX >= state2.viewWidth) {
				state2.offsetY++;
				state2.offsetX -= state2.viewWidth;
				state2.tileX = state2.tileY;
				state2.pauseTimer = 1;
				state2.targetY = 1;
			}
			rollAttack(enemyIndex);
		}
	}
	
	private void handleInput(int i, int ibonus) {
		// i indexes projectiles for case 11 but enemies for the other cases. While multiplier is
		// 34, nothing is handled.
		if (state2.multiplier != 34) {
			switch(ibonus) {
				case 11:
					// Projectile within 4 pixels of the player in both directions
					if (((player.cameraTileX + player.tileOffsetX) * tileWidth) + player.pixelOffsetX + (tileWidth / 2) - projectiles[i].startY <= 4
					&& ((player.cameraTileX + player.tileOffsetX) * tileWidth) + player.pixelOffsetX + (tileWidth / 2) - projectiles[i].startY >= -4
					&& ((player.cameraTileY + player.tileOffsetY) * tileHeight) + player.pixelOffsetY + tileHeight - projectiles[i].endX <= 4
					&& ((player.cameraTileY + player.tileOffsetY) * tileHeight) + player.pixelOffsetY + tileHeight - projectiles[i].endX >= -4) {
						// playSound must run before the fields are cleared, because it reads
						// startX as the amount to take from tileX.
						playSound(1, 0, 0, projectiles[i].startX);
						projectiles[i].kind = 0; projectiles[i].startY = 0;
						projectiles[i].endX = 0; projectiles[i].startX = 0;
						projectiles[i].state = 0; projectiles[i].ready = 0; projectiles[i].leftX = 0;
						projectiles[i].velX = 0; projectiles[i].velY = 0; projectiles[i].count = 0;
					}
					break;

				case 13:
				case 14:
				case 15:
				case 16:
					enemies[i].flip = 100;
					playSound(1, 0, 0, enemies[i].gridSize);
					break;
				case 20:
					// Integer division means a gridSize below 4 passes 0, which leaves tileX
					// unchanged.
					playSound(1, 0, 0, enemies[i].gridSize / 4);
					break;
				default:
					break;
			}
		}
	}

	private void playSound(int i, int j, int k, int i2) {
		// While keyStates[1] is 6, every effect of this call is skipped.
		if (state2.keyStates[1] != 6) {
			// A zero argument leaves the matching bestScores entry untouched. k is stored only
			// together with a nonzero j.
			if (i != 0) {
				state2.bestScores[0] = i;
			}

			if (j != 0) {
				state2.bestScores[1] = j;
				state2.frameCounter = k;
			}
			// tileX is only reduced while positive, but one step can take it below zero, e.g. 3
			// minus 5 gives -2. On odd phases with keyStates[1] of 2, 3 or 5, only frames where
			// flashTimer is a multiple of 6 reduce it.
			if (i2 != 0 && state2.tileX > 0) {
				if (state2.phase % 2 == 1) {
					if (state2.keyStates[1] != 2
						&& state2.keyStates[1] != 3
						&& state2.keyStates[1] != 5) {
						state2.tileX -= i2;
					} else if (state2.flashTimer % 6 == 0) {
						state2.tileX -= i2;
					}
				} else {
					state2.tileX -= i2;
				}
			}
		}
	}
	
	private void drawPlacementPreview(Graphics g) {
		int n;
		int offsetX = 0; int offsetY = 0;
		
		if (state2.randomSeed == player.cameraTileX + player.tileOffsetX
			&& state2.lastTick == player.cameraTileY + player.tileOffsetY) {
			
			// Store in the first free slot; with all four slots taken, convert to points
			for (n = 0; n < 4; n++) {
				// keyStates[2] to [5] are the four pickup slots, where 0 means empty. keyStates[0]
				// holds the 1-based item kind.
				if (state2.keyStates[2 + n] == 0) {
					state2.keyStates[2 + n] = state2.keyStates[0];
					break;
					
				} else if (n == 3) {
					state2.scrollX = 4;
					// With all slots full the item becomes points, e.g. a cellScores entry of 3
					// adds 300 to targetX and to playerX.
					state2.scrollY = state2.cellScores[state2.keyStates[0] - 1];
					state2.targetX += state2.scrollY * 100;
					state2.playerX += state2.scrollY * 100;
					break;
				}
			}

				// The pickup is consumed by clearing the item and its tile, and nothing is drawn
				// this frame.
				state2.keyStates[0] = 0;
				state2.randomSeed = 0;
				state2.lastTick = 0;
				return;
		}

		// keyStates[0] must be at least 1 here, since every table is read at kind - 1. The icon is
		// centred on the tile and its bottom sits on the tile's lower edge.
		offsetX = (((state2.randomSeed - player.cameraTileX) * tileWidth) + (tileWidth / 2))
			+ player.cameraOffsetX + player.shakeX - state2.cellTypes[state2.keyStates[0] - 1] / 2;
			
		offsetY = (((state2.lastTick - player.cameraTileY) * tileHeight) + tileHeight)
			+ player.cameraOffsetY + player.shakeY - state2.cellStates[state2.keyStates[0] - 1];
			
		drawImageClipped(g, offsetX, offsetY,
			state2.cellTypes[state2.keyStates[0] - 1], state2.cellStates[state2.keyStates[0] - 1],
			state2.iconImage,
			state2.cellCounters[state2.keyStates[0] - 1], state2.cellTimers[state2.keyStates[0] - 1]);
	
		// On even score values a frame region 2 px larger is drawn 1 px up and left, taken from 20
		// rows lower in the source.
		if (state2.score % 2 == 0) {
			drawImageClipped(g, offsetX - 1, offsetY - 1,
				state2.cellTypes[state2.keyStates[0] - 1] + 2, state2.cellStates[state2.keyStates[0] - 1] + 2,
				state2.iconImage,
				state2.cellCounters[state2.keyStates[0] - 1] - 1, state2.cellTimers[state2.keyStates[0] - 1] + 20);
		}
	}
}
