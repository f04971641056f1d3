public final class GameCanvas extends BaseCanvas implements Runnable
{
	public byte state;
	
	public byte nextState;
	
	public byte subState;
	
	public byte stage;
	
	public GameSettings enemies[] = new GameSettings[10];
	
	public Player player = new Player();	
	
	public GameState gameState = new GameState();
	
	public static byte tileHeight = 16;

	
	private void updateUnits()
	{
		// Timers run twice as long while keyStates[1] is 5
		int speedFactor = 0;
		// Example: with moveDelay 6 a move waits 6 ticks normally and 12 while keyStates[1] is 5.
		if(gameState.keyStates[1] == 5) speedFactor = 1;
		
		// rowCount must not exceed 10, the length of enemies.
		for(int level = 0; level < gameState.rowCount; level++)
		{			
			// Units with no health also stop their timers and animation.
			if(enemies[level].health <= 0) continue;
			
			// While delayed, only the timers advance
			if(enemies[level].keyCode != 0)
			{
				if(enemies[level].blinkState < enemies[level].gameSpeed + (enemies[level].gameSpeed*speedFactor)) enemies[level].blinkState++;
				if(enemies[level].moveCounter < enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor)) enemies[level].moveCounter++;
				// keyCode counts ticks of delay. With keyCode 3 the unit is frozen for three ticks
				// and moves on the fourth.
				enemies[level].keyCode--;
				continue;
			}
			
			// A step chosen by tryMove on an earlier tick is committed here, one cell per ±8. A
			// pending step waits while keyCode is nonzero.
			if(enemies[level].walkFrame == 8)
			{
				enemies[level].x++;
			}
			else if(enemies[level].walkFrame == -8)
			{
				enemies[level].x--;
			}
			
			if(enemies[level].rotationFrame == 8)
			{
				enemies[level].y++;
			}
			else if(enemies[level].rotationFrame == -8)
			{
				enemies[level].y--;
			}
			
			// Cleared right after the commit so each step is applied once. Values other than ±8
			// are dropped without moving.
			enemies[level].walkFrame = 0;
			enemies[level].rotationFrame = 0;
			
			// Not acting: fall back from the action frames (8-14) to the plain facing (0-6)
			if((enemies[level].acting == 0) &&
			   (enemies[level].enemyType != 21))
			{						
				if(enemies[level].actionState == 8)
				{
					enemies[level].actionState = 0;
				}
				else if(enemies[level].actionState == 12)
				{
					enemies[level].actionState = 4;
				}
				else if(enemies[level].actionState == 10)
				{
					enemies[level].actionState = 2;
				}
				else if(enemies[level].actionState == 14)
				{
					enemies[level].actionState = 6;
				}
			}
			
			// frameState starts each tick at 0. It ends at 1 only for type 2 on an odd moveCounter
			// (read before this tick's increment), or when a move below sets it.
			enemies[level].frameState = 0;			
			
			if(enemies[level].frameState == 0 && enemies[level].enemyType == 2 && enemies[level].moveCounter % 2 != 0)
			{
				enemies[level].frameState = 1;
			}
			
			if(enemies[level].blinkState < enemies[level].gameSpeed + (enemies[level].gameSpeed*speedFactor)) enemies[level].blinkState++;
			if(enemies[level].moveCounter < enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor)) enemies[level].moveCounter++;
			
			// moveCounter is not reset here and stops rising at the limit, so moveUnit runs on
			// every tick until something lowers the counter.
			if(enemies[level].moveCounter >= enemies[level].moveDelay + (enemies[level].moveDelay*speedFactor))
			{
				moveUnit(level, enemies[level].moveType);
			}
			
			// blinkState also stays at its limit once reached, so performAction repeats each tick
			// while acting is 1.
			if(enemies[level].blinkState >= enemies[level].gameSpeed + (enemies[level].gameSpeed*speedFactor) && enemies[level].acting == 1)
			{
				performAction(level, enemies[level].actionType);
			}
			
			// Animation toggle, skipped on every other pause frame while keyStates[1] is 5
			if(enemies[level].enemyType == 16 ||
			   enemies[level].enemyType == 23 ||
			   enemies[level].enemyType == 25 ||
			   enemies[level].enemyType == 26)
			{						
				if((gameState.pauseFrame%2) != 0 || gameState.keyStates[1] != 5)
				{
					if(enemies[level].animationFrame == 0)
					{
						enemies[level].animationFrame = 1;
					}
					else
					{
						enemies[level].animationFrame = 0;
					}
				}
			}
			else if(enemies[level].enemyType == 14 || enemies[level].enemyType == 15)
			{
				// Types 14 and 15 animate while not acting. While acting they animate only near
				// the end of the gameSpeed wait; with gameSpeed 10 that is blinkState 7 and above.
				// The offset of 4 ignores speedFactor.
				if((enemies[level].acting == 0) || (enemies[level].blinkState > (enemies[level].gameSpeed-4)))
				{
					if((gameState.pauseFrame%2) != 0 || gameState.keyStates[1] != 5)
					{
						if(enemies[level].animationFrame == 0)
						{
							enemies[level].animationFrame = 1;
						}
						else
						{
							enemies[level].animationFrame = 0;
						}
					}
				}
			}
			else if(enemies[level].enemyType == 10 || enemies[level].enemyType == 20 || enemies[level].enemyType == 30)
			{
				// Types 10, 20 and 30 animate only in the plain facings 0-6, never in the action
				// frames 8-14.
				if((enemies[level].actionState < 8) &&
				   ((gameState.pauseFrame%2) != 0 || gameState.keyStates[1] != 5))
				{
					if(enemies[level].animationFrame == 0)
					{
						enemies[level].animationFrame = 1;
					}
					else
					{
						enemies[level].animationFrame = 0;
					}
				}
			}
		}
	}
	
	// Tries the free neighbouring cells in an order that depends on the preferred direction.
	// homeSafe == 0 allows the moves that steer toward the target area, preference == 1 also
	// sets the facing, moveAnyway == 1 marks the step in frameState. With no free cell the
	// direction becomes 100.
	private boolean tryMove(int cell, int preferredDirection, int homeSafe, int preference, int moveAnyway)
	{
		// preferredDirection uses the actionState numbering: 4 tries y-1 first, 0 tries y+1, 6
		// tries x-1 and 2 tries x+1. Any other value returns false and leaves direction as it was.
		if(preferredDirection == 4)
		{
			// A cell is passable when its value is below blockLimit. The bounds keep y-1 and y+1
			// within 2..rows-2 and x-1 and x+1 within 0..columns-1, so the neighbour lookups stay
			// inside cells as long as the unit itself is.
			if( (enemies[cell].y > 2) &&
				(player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
				(enemies[cell].direction != 4) )
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 4;
				}

				// direction records the last step: 0 for y-1, 4 for y+1, 6 for x+1 and 2 for x-1.
				// The "direction != ..." checks refuse the step that would undo the last one, so a
				// unit does not turn straight back while another listed cell is free.
				enemies[cell].direction = 0;
				// x and y are not changed here. updateUnits applies the pending ±8 on the unit's
				// next tick without a keyCode delay.
				enemies[cell].rotationFrame = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}
			
			else if((enemies[cell].x < (player.columns - 1) ) &&
					(player.baseX + player.spanX - enemies[cell].x > 0) && 
					(player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) &&
					(homeSafe == 0) && 
					(enemies[cell].direction != 2))
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 2;
				}

				enemies[cell].direction = 6;
				enemies[cell].walkFrame = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}
			
			else if( (enemies[cell].x > 0) && 
					 (player.baseX + player.spanX - enemies[cell].x >= 0) && 
					 (player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) &&
					 (homeSafe == 0) && 
					 (enemies[cell].direction == 2) )
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 6;
				}

				enemies[cell].direction = 2;
				enemies[cell].walkFrame = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}
			
			else if((enemies[cell].x > 0) && 
					(player.baseX + player.spanX - enemies[cell].x < 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) &&
					(homeSafe == 0) && 
					(enemies[cell].direction != 6)) 
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 6;
				}
				
				enemies[cell].direction = 2;

				enemies[cell].walkFrame = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;

			}

			else if( (enemies[cell].x < (player.columns - 1)) &&
					 (player.baseX + player.spanX - enemies[cell].x <= 0) && 
					 (player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
					 (homeSafe == 0) && 
					 (enemies[cell].direction == 6) )
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 2;
				}
				
				enemies[cell].direction = 6;

				enemies[cell].walkFrame = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}

			else if( (enemies[cell].x < (player.columns - 1)) && 
					 (player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
					 (enemies[cell].direction != 2) )
			{	
				if(preference == 1)
				{
					enemies[cell].actionState = 2;
				}

				enemies[cell].direction = 6;

				enemies[cell].walkFrame = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}

			else if((enemies[cell].y < (player.rows - 2)) && 
					(player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) && 
					(enemies[cell].direction != 0) )
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 0;
				}

				enemies[cell].direction = 4;

				enemies[cell].rotationFrame = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}

			else if((enemies[cell].x > 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
					(enemies[cell].direction != 6) )
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 6;
				}

				enemies[cell].direction = 2;

				enemies[cell].walkFrame = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}
			else 
			{
				// 100 matches none of the direction codes, so on the next call every "!=" check
				// passes and every "==" check fails. Any free cell can then be taken, including a
				// reversal.
				enemies[cell].direction = 100;
				return false;
			}
		}

		// Same order as the 4 case with the vertical ends swapped: y+1 is tried first and y-1 only
		// as a late fallback.
		if(preferredDirection == 0)
		{
			if((enemies[cell].y < (player.rows - 2)) && 
			   (player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) && 
			   (enemies[cell].direction != 0))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;

				if(moveAnyway == 1) enemies[cell].frameState = 1;

				return true;
			}

			else if((enemies[cell].x < (player.columns - 1)) && 
					(player.baseX + player.spanX - enemies[cell].x > 0) && 
					(player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction != 2))
			{
				if(preference == 1) enemies[cell].actionState = 2;
				
				enemies[cell].direction = 6;
				
				enemies[cell].walkFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}
			
			else if((enemies[cell].x > 0) && 
					(player.baseX + player.spanX - enemies[cell].x >= 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction == 2))
			{
				if(preference == 1) enemies[cell].actionState = 6;
				
				enemies[cell].direction = 2;
				
				enemies[cell].walkFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}
			
			else if((enemies[cell].x > 0) &&
					(player.baseX + player.spanX - enemies[cell].x < 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction != 6))
			{
				if(preference == 1) enemies[cell].actionState = 6;
				
				enemies[cell].direction = 2;
				
				enemies[cell].walkFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].x < (player.columns - 1)) && 
					(player.baseX + player.spanX - enemies[cell].x <= 0) &&
					(player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction == 6))
			{
				if(preference == 1) enemies[cell].actionState = 2;
				
				enemies[cell].direction = 6;
				
				enemies[cell].walkFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].x < (player.columns - 1)) && 
					(player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
					(enemies[cell].direction != 2))
			{
				if(preference == 1) enemies[cell].actionState = 2;
				
				enemies[cell].direction = 6;
				
				enemies[cell].walkFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
					(player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
					(enemies[cell].direction != 4))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;

				enemies[cell].rotationFrame = -8;

				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].x > 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
					(enemies[cell].direction != 6))
			{
				if(preference == 1) enemies[cell].actionState = 6;
				
				enemies[cell].direction = 2;
				
				enemies[cell].walkFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}
			else 
			{
				enemies[cell].direction = 100;
				return false;
			}
		}

		// x-1 first, then the same steering as above on the y axis toward baseY + spanY.
		if(preferredDirection == 6)
		{
			if((enemies[cell].x > 0) && 
			   (player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
			   (enemies[cell].direction != 6))
			{
				if(preference == 1) enemies[cell].actionState = 6;
				
				enemies[cell].direction = 2;
				
				enemies[cell].walkFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y < (player.rows - 2)) && 
					(player.baseY + player.spanY - enemies[cell].y > 0) && 
					(player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction != 0))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
				    (player.baseY + player.spanY - enemies[cell].y >= 0) && 
				    (player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
				    (homeSafe == 0) && 
				    (enemies[cell].direction == 0))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;
				
				enemies[cell].rotationFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
				    (player.baseY + player.spanY - enemies[cell].y < 0) && 
				    (player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
				    (homeSafe == 0) && 
				    (enemies[cell].direction != 4))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;
				
				enemies[cell].rotationFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
				    (player.baseY + player.spanY - enemies[cell].y <= 0) && 
				    (player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
				    (homeSafe == 0) && 
				    (enemies[cell].direction == 4) && 
					(enemies[cell].y < (player.rows - 2)))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
			  	    (player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
			  	    (enemies[cell].direction != 4))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;
				
				enemies[cell].rotationFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].x < (player.columns - 1)) &&
				     (player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) &&
				     (enemies[cell].direction != 2))
			{
				if(preference == 1) enemies[cell].actionState = 2;
				
				enemies[cell].direction = 6;
				
				enemies[cell].walkFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if( (enemies[cell].y < (player.rows - 2)) &&
				     (player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) &&
				     (enemies[cell].direction != 0))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				enemies[cell].direction = 4;
				enemies[cell].rotationFrame = 8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}
			else
			{
				enemies[cell].direction = 100;
				return false;
			}
		}

		if(preferredDirection == 2)
		{
			if((enemies[cell].x < (player.columns - 1)) && 
			   (player.cells[enemies[cell].x+1][enemies[cell].y] < player.blockLimit) && 
			   (enemies[cell].direction != 2))
			{
				if(preference == 1) enemies[cell].actionState = 2;
				
				enemies[cell].direction = 6;
				
				enemies[cell].walkFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y < (player.rows - 2)) && 
				    (player.baseY + player.spanY - enemies[cell].y > 0) && 
				    (player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) && 
				    (homeSafe == 0) && 
				    (enemies[cell].direction != 0))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
			        (player.baseY + player.spanY - enemies[cell].y >= 0) && 
				    (player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
				    (homeSafe == 0) && 
				    (enemies[cell].direction == 0))
			{
				if(preference == 1)
				{
					enemies[cell].actionState = 4;
				}

				enemies[cell].direction = 0;

				enemies[cell].rotationFrame = -8;

				if(moveAnyway == 1)
				{
					enemies[cell].frameState = 1;
				}

				return true;
			}

			else if((enemies[cell].y > 2) &&
					(player.baseY + player.spanY - enemies[cell].y < 0) && 
					(player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
					(homeSafe == 0) && 
					(enemies[cell].direction != 4))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;
				
				enemies[cell].rotationFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
					(player.baseY + player.spanY - enemies[cell].y <= 0) && 
					(player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
					(homeSafe == 0) && 
				    (enemies[cell].direction == 4) && 
				    (enemies[cell].y < (player.rows - 2)))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
	
				return true;
			}

			else if((enemies[cell].y < (player.rows - 2)) && 
					(player.cells[enemies[cell].x][enemies[cell].y+1] < player.blockLimit) && 
					(enemies[cell].direction != 0))
			{
				if(preference == 1) enemies[cell].actionState = 0;
				
				enemies[cell].direction = 4;
				
				enemies[cell].rotationFrame = 8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].x > 0) && 
					(player.cells[enemies[cell].x-1][enemies[cell].y] < player.blockLimit) && 
					(enemies[cell].direction != 6))
			{
				if(preference == 1) enemies[cell].actionState = 6;
				
				enemies[cell].direction = 2;
				
				enemies[cell].walkFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}

			else if((enemies[cell].y > 2) && 
					(player.cells[enemies[cell].x][enemies[cell].y-1] < player.blockLimit) && 
					(enemies[cell].direction != 4))
			{
				if(preference == 1) enemies[cell].actionState = 4;
				
				enemies[cell].direction = 0;
				
				enemies[cell].rotationFrame = -8;
				
				if(moveAnyway == 1) enemies[cell].frameState = 1;
				
				return true;
			}
			else 
			{
				enemies[cell].direction = 100;
				return false;
			}
		}
		else return false;
	}
}
