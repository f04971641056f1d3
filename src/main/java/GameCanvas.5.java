import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
implements Runnable
{
    public byte state;
    public byte subState;
    public byte lives;
    public byte selection;
    public byte actionTimer;
    public byte dropOffsetY;
    public byte difficulty;
    public byte volume = 50;
    public byte soundOn = 1;
    public GameSettings[]  enemies           = new GameSettings[10];
    public Track[]         projectiles       = new Track[20];
    public Player          player          = new Player();
    public GameState       state2            = new GameState();
    public int screenHeight;
    public int frameCount;
    public Random  random            = new Random();
    public boolean paused = false;
    public byte dirZ = 0;
    public Image panelImage;
    public int animTick = 0;
    public int comboCount = 0;
    public int charWidth = font.charWidth('a');
    public byte blinkToggle;
    public int animating;
    /**
     * These are static, so every canvas shares them. drawSprite and the range checks in
     * updateEnemy scale map cells by them.
     */
    public static byte tileWidth = 16;
    public static byte tileHeight = 16;

    // screen position, size and sprite-sheet region depend on the shot's kind
    private void drawSprite(Graphics g, int kind)
    {
        // kind is an index into state2.tracks. That track's own kind field picks the frame size
        // and the sheet offset tx2, ty2.
        int tx = 0, ty = 0, tw = 0, th = 0, ty2 = 0, tx2 = 0;
        if (state2.tracks[kind].kind == 1)
        {
            // startY is the map column and endX the map row. With tileWidth 16, startY 5 and mapX
            // 3 give 2*16+8 = 40 pixels, plus the screen origin, minus 9, which is half the
            // 18-pixel frame width.
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 9 ;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 28;
            tw = 18;
            th = 23;
            tx2 = 177;
            ty2 = 38;
        }
        else if (state2.tracks[kind].kind == 2)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 18;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 26;
            tw = 29;
            th = 13;
            tx2 = 195;
            ty2 = 32;
        }
        else if (state2.tracks[kind].kind == 3)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 10;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 28;
            tw = 19;
            th = 22;
            tx2 = 224;
            ty2 = 32;
        }
        else if (state2.tracks[kind].kind == 4)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 11;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 26;
            tw = 28;
            th = 13;
            tx2 = 195;
            ty2 = 45;
        }
        else if (state2.tracks[kind].kind == 5)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 12;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 34;
            tw = 25;
            th = 29;
            tx2 = 246;
            ty2 = 0;
        }
        else if (state2.tracks[kind].kind == 6)
        {
            ty2 = 30;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 16;
            ty = (( state2.tracks[kind].endX - player.mapY ) * 16)+(tileHeight) + ( player.screenY + player.originY ) - 29;
            tw = 29;
            th = 19;
            tx2 = 243;
        }
		else if (state2.tracks[kind].kind == 7)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 12;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 30;
            tw = 25;
            th = 29;
            tx2 = 224;
            ty2 = 54;
        }
        else if (state2.tracks[kind].kind == 8)
        {
            ty2 = 0x3A;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 13;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 29;
            tw = 29;
            th = 19;
            tx2 = 195;
        }
		else if (state2.tracks[kind].kind == 9)
        {
            th = 34;
            tw = 24;
            tx2 = 172;
            ty2 = 0x4e;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 11;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 27;
        }
        else if (state2.tracks[kind].kind == 10)
        {
            th = 24;
            tw = 34;
            tx2 = 0xDD;
            ty2 = 0x57;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 12;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 20;
        }
        else if (state2.tracks[kind].kind == 11)
        {
            th = 34;
            tw = 24;
            tx2 = 0xC4;
            ty2 = 0x4e;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 13;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 31;
        }
        else if (state2.tracks[kind].kind == 12)
        {
            th = 24;
            tw = 34;
            tx2 = 0xF7;
            ty2 = 0x42;
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 22;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 20;
        }
		else if(state2.tracks[kind].kind == 13)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 24;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 46;
            tw = 47;
            th = 40;
            tx2 = 289;
            ty2 = 70;
        }
        else if(state2.tracks[kind].kind == 14)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 17;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 46;
            tw = 30;
            th = 42;
            tx2 = 259;
            ty2 = 63;
        }
        else if(state2.tracks[kind].kind == 15)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 21;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 45;
            tw = 41;
            th = 45;
            tx2 = 218;
            ty2 = 63;
        }
        else if(state2.tracks[kind].kind == 16)
        {
            tx = (( state2.tracks[kind].startY - player.mapX ) * tileWidth)+(tileWidth/2) + ( player.screenX + player.originX ) - 13;
            ty = (( state2.tracks[kind].endX - player.mapY ) * tileHeight)+(tileHeight) + ( player.screenY + player.originY ) - 46;
            tw = 30;
            th = 42;
            tx2 = 307;
            ty2 = 1;
        }
        
        // A track kind outside 1..16 leaves every value at 0, so a zero-sized region at 0,0 is
        // passed.
        drawImageClipped(g, tx, ty, tw, th, state2.spriteSheet, tx2, ty2);
    }

    private void updateEnemy(int enemyIdx)
    {
        int b = 0;
        // b is extra damage added only to the directional hits and the shot hit below.
        if (state2.keyStates[1] == 2)
            b = 5;
        if (state2.keyStates[1] == 6)
            if ((player.mapY + player.hotY - enemies[enemyIdx].bonus <= 1) && (player.mapY + player.hotY - enemies[enemyIdx].bonus >= -1) && (player.mapX + player.hotX - enemies[enemyIdx].timeLimit <= 1) && (player.mapX + player.hotX - enemies[enemyIdx].timeLimit >= -1) && (state2.flashTimer % 4 == 0))
            {
                enemies[enemyIdx].width -= 5;
                enemies[enemyIdx].debugMode = true;
            }
        if( state2.multiplier == 12 )
        {
			     // The enemy must share the player's column, with bonus from the player's row up
			     // to elapsedTime rows beyond it. gridType 31 is exempt here and in the 20 branch,
			     // but not in 16 or 24.
			     if( player.mapX + player.hotX - enemies[enemyIdx].timeLimit == 0 && enemies[enemyIdx].gridType != 31 && player.mapY + player.hotY - enemies[enemyIdx].bonus <= 0 && player.mapY + player.hotY - enemies[enemyIdx].bonus >= -state2.elapsedTime )
            {
                enemies[enemyIdx].width -= state2.viewHeight + b;
                enemies[enemyIdx].debugMode = true;
                // contrast is set to 15 only while it is 0 and missCount is 0, and never for
                // gridTypes 10, 20 and 30.
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
				{
					if(enemies[enemyIdx].gridType != 10 && enemies[enemyIdx].gridType != 20 && enemies[enemyIdx].gridType != 30 )
						enemies[enemyIdx].contrast = 15;
				}
            }
        }
        else if( state2.multiplier == 16 )
        {
           // The enemy must share the player's row, with timeLimit from the player's column up to
           // elapsedTime columns beyond it.
           if( player.mapY + player.hotY - enemies[enemyIdx].bonus == 0 && player.mapX + player.hotX - enemies[enemyIdx].timeLimit <= 0 && player.mapX + player.hotX - enemies[enemyIdx].timeLimit >= -state2.elapsedTime )
            {
                enemies[enemyIdx].width -= state2.viewHeight + b;
                enemies[enemyIdx].debugMode = true;
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
				{
					if(enemies[enemyIdx].gridType != 10 && enemies[enemyIdx].gridType != 20 && enemies[enemyIdx].gridType != 30 )
						enemies[enemyIdx].contrast = 15;
				}
            }
        }
        else if( state2.multiplier == 20 )
        {
			// This mirrors the 12 branch: bonus runs from elapsedTime rows before the player's row
			// up to that row.
			if( player.mapX + player.hotX - enemies[enemyIdx].timeLimit == 0 && enemies[enemyIdx].gridType != 31 && player.mapY + player.hotY - enemies[enemyIdx].bonus >= 0 && player.mapY + player.hotY - enemies[enemyIdx].bonus <= state2.elapsedTime )
			{
                enemies[enemyIdx].width -= state2.viewHeight + b;
                enemies[enemyIdx].debugMode = true;
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
				{
					if(enemies[enemyIdx].gridType != 10 && enemies[enemyIdx].gridType != 20 && enemies[enemyIdx].gridType != 30 )
						enemies[enemyIdx].contrast = 15;
				}
			}
        }
        else if( state2.multiplier == 24 )
        {
            // This mirrors the 16 branch: timeLimit runs from elapsedTime columns before the
            // player's column up to that column.
            if( player.mapY + player.hotY - enemies[enemyIdx].bonus == 0 && player.mapX + player.hotX - enemies[enemyIdx].timeLimit >= 0 && player.mapX + player.hotX - enemies[enemyIdx].timeLimit <= state2.elapsedTime )
			{
                enemies[enemyIdx].width -= state2.viewHeight + b;
                enemies[enemyIdx].debugMode = true;
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
				{
					if(enemies[enemyIdx].gridType != 10 && enemies[enemyIdx].gridType != 20 && enemies[enemyIdx].gridType != 30 )
						enemies[enemyIdx].contrast = 15;
				}
			}
        }
        // The shot hits when its tile (startY column, endX row) equals the enemy's tile. The
        // damage is startX plus b.
        if (state2.tracks[0].kind != 0 && state2.tracks[0].startY == enemies[enemyIdx].timeLimit && state2.tracks[0].endX == enemies[enemyIdx].bonus)
        {
            enemies[enemyIdx].width -= state2.tracks[0].startX + b;
            enemies[enemyIdx].debugMode = true;
            // Only shot kinds above 8 can set contrast, and type 31 is excluded here as well.
            if(state2.tracks[0].kind > 8 && state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
			{
					if(enemies[enemyIdx].gridType != 10 && enemies[enemyIdx].gridType != 20 && enemies[enemyIdx].gridType != 30 && enemies[enemyIdx].gridType != 31 )
						enemies[enemyIdx].contrast = 15;
			}
         }
         if (state2.fadeStep == 1)
         {
             // This hits when the enemy is within one tile of the player's hotspot on both axes,
             // diagonals included.
             if ((player.mapY + player.hotY - enemies[enemyIdx].bonus >= -1) && (player.mapY + player.hotY - enemies[enemyIdx].bonus <= 1) && (player.mapX + player.hotX - enemies[enemyIdx].timeLimit >= -1) && (player.mapX + player.hotX - enemies[enemyIdx].timeLimit <= 1))
             {
				// Types 10 and 20 lose a flat 30. Every other type loses height/9, so height 90
				// loses 10.
				if( enemies[enemyIdx].gridType == 10 || enemies[enemyIdx].gridType == 20  )
					enemies[enemyIdx].width -= 30;
				else
					enemies[enemyIdx].width -= enemies[enemyIdx].height / 9;
				
                enemies[enemyIdx].debugMode = true;
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
					enemies[enemyIdx].contrast = 15;
             }
             
             // This runs on every call, so under fadeStep 1 the first cursor projectiles are
             // cleared once per enemy updated. cursor must not exceed 20, the length of
             // projectiles.
             for (int i = 0; i < state2.cursor; i++)
			 {
                 projectiles[i].kind = 0;
                 projectiles[i].startY = 0;
                 projectiles[i].endX = 0;
                 projectiles[i].startX = 0;
                 projectiles[i].state = 0;
                 projectiles[i].flag = 0;
                 projectiles[i].endY = 0;
                 projectiles[i].speed = 0;
                 projectiles[i].timer = 0;
                 projectiles[i].count = 0;
             }
         }
         if (state2.fadeStep == 2 && state2.shakeX == 0)
         {
            // The bounds are inclusive pixel positions. The enemy must lie in the 10-tile-wide,
            // 11-tile-high window starting at the player's map tile, and cellMark and penalty add
            // a pixel offset inside the enemy's tile.
            if ((player.mapX * tileWidth <= enemies[enemyIdx].timeLimit * tileWidth + enemies[enemyIdx].cellMark) && (enemies[enemyIdx].timeLimit * tileWidth + enemies[enemyIdx].cellMark <= (player.mapX + 10) * tileWidth) && (player.mapY * tileHeight <= enemies[enemyIdx].bonus * tileHeight + enemies[enemyIdx].penalty) && (enemies[enemyIdx].bonus * tileHeight + enemies[enemyIdx].penalty <= (player.mapY + 11) * tileHeight))
            {
				if( enemies[enemyIdx].gridType == 10 || enemies[enemyIdx].gridType == 20  )
					enemies[enemyIdx].width -= 200;
				else if( enemies[enemyIdx].gridType == 30  )
					enemies[enemyIdx].width -= enemies[enemyIdx].height * 15/100;
				else if( enemies[enemyIdx].gridType == 31 )
					enemies[enemyIdx].width -= enemies[enemyIdx].height * 10/100;
				else
					enemies[enemyIdx].width = 0;
					
                enemies[enemyIdx].debugMode = true;
                if(state2.missCount == 0 && enemies[enemyIdx].contrast == 0)
					enemies[enemyIdx].contrast = 15;
             }
             
             for (int i =0; i < state2.cursor; i++)
             {
                 projectiles[i].kind = 0;
                 projectiles[i].startY = 0;
                 projectiles[i].endX = 0;
                 projectiles[i].startX = 0;
                 projectiles[i].state = 0;
                 projectiles[i].flag = 0;
                 projectiles[i].endY = 0;
                 projectiles[i].speed = 0;
                 projectiles[i].timer = 0;
                 projectiles[i].count = 0;
             }
         }
         // showHints is raised the first time width differs from height, for gridTypes 1, 12 and
         // 23 only. Nothing here clears it.
         if (enemies[enemyIdx].gridType == 1 && enemies[enemyIdx].width != enemies[enemyIdx].height && !enemies[enemyIdx].showHints)
         {
             enemies[enemyIdx].showHints = true;
         }
         else if (enemies[enemyIdx].gridType == 12 && enemies[enemyIdx].width != enemies[enemyIdx].height && !enemies[enemyIdx].showHints)
         {
             enemies[enemyIdx].showHints = true;
         }
         else if (enemies[enemyIdx].gridType == 23 && enemies[enemyIdx].width != enemies[enemyIdx].height && !enemies[enemyIdx].showHints)
         {
             enemies[enemyIdx].showHints = true;
         }
     }


    private boolean trySkill(int i)
    {
        // Levels 0 and 50 allow no skill at all.
        if (state2.level == 0 || state2.level == 50)
            return false;
        if (i == 1)
        {
            // The cost is 40% of viewWidth, truncated: viewWidth 150 costs 60 and 99 costs 39. The
            // current multiplier is kept in combo.
            if (state2.offsetX >= state2.viewWidth * 40 / 100)
            {
                state2.combo = state2.multiplier;
                state2.offsetX -= state2.viewWidth * 40 / 100;
                state2.fadeStep = 1;
                // selectAnimation maps shakeX 6 to multiplier 31 under fadeStep 2. updateEnemy
                // applies the fadeStep 2 area effect only once shakeX reaches 0.
                state2.shakeX = 6;
                return true;
            }
            return false;
        }
        if (i == 2)
        {
            // The cost is 70% of viewWidth, so viewWidth 150 costs 105.
            if (state2.offsetX >= state2.viewWidth * 70 / 100)
            {
                state2.combo = state2.multiplier;
                state2.offsetX -= state2.viewWidth * 70 / 100;
                state2.fadeStep = 2;
                state2.shakeX = 6;
                return true;
            }
            return false;
        }
        return false;
    }

    private void selectAnimation()
    {
        // These two are reset on every call, whatever fadeStep is.
        state2.bestScores[1] = 0;
        state2.frameCounter = 0;
        if (state2.fadeStep == 1)
        {
            // Java's % keeps the sign, so a negative odd shakeX gives -1 and takes the 28 branch.
            if (state2.shakeX % 2 == 1)
            {
                state2.multiplier = 29;
                state2.hitCount = 0;
            }
            else
            {
                state2.multiplier = 28;
                state2.hitCount = 0;
            }
        }
        else if (state2.fadeStep == 2)
            switch (state2.shakeX)
            {
            // A shakeX above 6 or below 0 leaves multiplier and hitCount unchanged.
            default:
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                state2.multiplier = 33;
                state2.hitCount = 0;
                // facing is 0 for an even shakeX and 3 for an odd one.
                player.facing = (byte)((state2.shakeX % 2) * 3);
                break;

            case 5:
                state2.multiplier = 32;
                state2.hitCount = 0;
                break;

            case 6:
                state2.multiplier = 31;
                state2.hitCount = 0;
                break;
            }
    }

    private void updateShot()
    {
        if (state2.tracks[0].state != 0)
        {
            state2.tracks[0].state--;
            // the last steps of kinds 9..12 leave copies in slots 1 and 2
            if (state2.tracks[0].state <= 1 && (state2.tracks[0].kind >= 9 && state2.tracks[0].kind <= 12))
            {
                // The slot is 2 minus the just-decremented state, so state 1 copies into slot 1
                // and state 0 into slot 2. The copy is taken before the move below, so each copy
                // keeps the shot's position from before this step.
                state2.tracks[2 - state2.tracks[0].state].kind = state2.tracks[0].kind;
                state2.tracks[2 - state2.tracks[0].state].startY = state2.tracks[0].startY;
                state2.tracks[2 - state2.tracks[0].state].endX = state2.tracks[0].endX;
                state2.tracks[2 - state2.tracks[0].state].timer = state2.tracks[0].timer;
                state2.tracks[2 - state2.tracks[0].state].count = state2.tracks[0].count;
                state2.tracks[2 - state2.tracks[0].state].endY = state2.tracks[0].endY;
                state2.tracks[2 - state2.tracks[0].state].speed = state2.tracks[0].speed;
                state2.tracks[2 - state2.tracks[0].state].startX = state2.tracks[0].startX;
                state2.tracks[2 - state2.tracks[0].state].state = state2.tracks[0].state;
            }
            // endY and speed are per-step deltas for the column (startY) and the row (endX), not
            // end points.
            state2.tracks[0].startY += state2.tracks[0].endY;
            state2.tracks[0].endX += state2.tracks[0].speed;
        }
        else
        {
            // This runs only when state was already 0 on entry, so a shot is cleared one call
            // after its last step. state2.tracks must hold at least three slots.
            for (int i = 0; i < 3; i++)
            {
                state2.tracks[i].kind = 0;
                state2.tracks[i].startY = 0;
                state2.tracks[i].endX = 0;
                state2.tracks[i].timer = 0;
                state2.tracks[i].count = 0;
                state2.tracks[i].endY = 0;
                state2.tracks[i].speed = 0;
                state2.tracks[i].startX = 0;
                state2.tracks[i].state = 0;
            }

        }
    }

 
 
}
