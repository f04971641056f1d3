import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends BaseCanvas implements Runnable{
	public byte state;						//状态
	public byte saveStep;
	public byte selectIndex;

	//基本
	public byte volume=50;//声音音量
	public byte music=1;//music on/off 
	public Player myroles=new Player();//人物

	public GameState ex = new GameState();						//游戏数据

	public AngleStep[] aMidpCircleTable;//角表
	public int screenWidth;
	public int screenHeight;
	public int px;
	public int py;
	public boolean offMem;
	public Random rnd = new Random();							
	public byte frame=0;
	public byte rot0=0;
	public byte rot1=0;
	public int maxX=0;
	public int maxX2=0;
	public int maxY=0;
	public int maxY2=0;
	public int mx = 0;
	public int my = 0;
	public byte tempb=0;
	public byte ixa;
	public byte iya;

	//music
	public MidiPlayer[] md;	
	public int cMidi;							//当前播放的midi索引	

	public boolean hasTopRecord = true;
	public String s_RecMng = "nsin"; 
	public static byte tilew = 16;
	public static byte tileh = 16;
	public char cheatChar;
	public boolean cheatExp=false;
	public boolean cheatAtkHeight=false;
	public StringBuffer st = new StringBuffer(10);//存所按的键  

	private void drawDialog(Graphics g,int id,int left) {
		fillScreen(g,0);
		int alpha = 0;
		g.setColor(0x00ffffff);
		String but = "确定";
		if(id == 7){//键位帮助
			g.drawString("<", 5, alpha+90, 0);
			g.drawString(">", screenWidth-15+5, alpha+90, 0);
			drawText(g, "键位帮助", 3, 3, 1, 100);
		}
		else if(id == 40){//战报
			drawText(g, "RESULT", 0, 20, 2, 101);
		}
		else if(id == 13){//道具简介
			g.drawString("<", 5, alpha+90, 0);
			g.drawString(">", screenWidth-15+5, alpha+90, 0);
			drawText(g, "道具简介", 3, 3, 1, 100);
		}
		
		// Modes 0 and 2 draw a left label and "返回" on the right; mode 1 draws one centered button.
		if(left == 0){	
			drawText(g, "确定", 5, screenHeight-20, 0, 100);
			but = "返回";
			drawText(g, but, 5, screenHeight-20, 1, 100);
		}else if(left == 1){
			drawText(g, but, 0, screenHeight-20, 2, 100);
		}else if(left == 2){	
			drawText(g, "下一段", 5, screenHeight-20, 0, 100);
			but = "返回";
			drawText(g, but, 5, screenHeight-20, 1, 100);
		}
		g.setColor(0x0000ffff);
		g.drawLine(0, 180, screenWidth, 180);

	}	
	private static Image loadImage(String s){
		Image tmp = null;
		try{
			tmp = Image.createImage("/image/" + s);
		} catch(Exception exception){}
		return tmp;
	}
	private void drawText(Graphics g, String s, int xOff, int y, int alignment, int fontType){
		switch(fontType){
			case 100: //small
				g.setFont(Font.getFont(0, 0, 8));
				break;
			case 101: //bold
				g.setFont(Font.getFont(0, 1, 0));
				break;
			case 102: //large
				g.setFont(Font.getFont(0, 0, 16));
				break;
		}
		// Anchors 20, 24 and 17 are TOP with LEFT, RIGHT and HCENTER. An unknown fontType keeps
		// the current font.
		switch(alignment){
			case 0: //LEFT
				g.drawString(s, xOff, y, 20);
				break;
			case 1: //RIGHT
				g.drawString(s, screenWidth - xOff, y, 24);
				break;
			case 2: //HCENTER
				g.drawString(s, screenWidth / 2 + xOff, y, 17);
				break;
		}
	}
	private void drawImageClipped(Graphics g, int dx, int dy, int w, int h, Image img, int sx, int sy){
		if(img == null)
			return;
		
		int x2;
		int y2;
		int w2;
		int h2;
		if (dx < 0)
			x2 = 0;
		else
			x2 = dx;
		if (dy < 0)
			y2 = 0;
		else
			y2 = dy;
		if (x2 + w > screenWidth)
			w2 = screenWidth - x2;
		else
			w2 = w;
		if (y2 + h > screenHeight)
			h2 = screenHeight - y2;
		else
			h2 = h;

		// Visible width after cutting off the part left of the screen: dx=-10, w=50 gives tw=40.
		int tw = w2 - (x2 - dx);
		int th = h2 - (y2 - dy);
		
		g.setClip(x2, y2, tw, th);
		// Shifting by sx,sy puts the source region at dx,dy; the clip hides the rest of the image.
		g.drawImage(img, dx - sx, dy - sy, 20);
		// Restore the full-screen clip so later drawing is not cut.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	private int randomInt(int i)
	{
		// The unsigned shift makes the value non-negative, so the result is in 0..i inclusive; for
		// i=5 it is 0 to 5.
		return (rnd.nextInt() >>> 1) % (i + 1);
	}
	//little-endian bytes to int
	private static int bytesToInt(byte bytes[])
	{
		// Little-endian: {0x01,0x02,0x03,0x04} gives 0x04030201.
		int i = bytes[0] & 0xFF;
		int j = bytes[1] & 0xFF;
		int k = bytes[2] & 0xFF;
		int l = bytes[3] & 0xFF;
		return l << 24 | (k << 16 | (j << 8 | (i << 0)));
	} 	
	//type 0: map, 1: enemies, 2: angle table, 3: blocks
	private boolean loadData(String s, int type, int count)
	{
		byte d[] = new byte[4];
		boolean flag;
		try
		{
			InputStream in = Utils.openResource(this.getClass(), s);
			DataInputStream dataInputStream = new DataInputStream(in);
			switch(type){
			case 0:
				if(ex.src == null)
					ex.src = loadImage("STAGE01.png");			
				// The tile sheet is 6 tiles across and 15 down, so a 96x240 sheet gives 16x16
				// tiles. Tile sizes must fit in a byte.
				tilew = (byte)(ex.src.getWidth() / 6);
				tileh = (byte)(ex.src.getHeight() / 15);
				// Tiles needed to cover the view, plus one for a partial tile: px=176, tilew=16
				// gives 12; px=170 gives 12 as well.
				mx = 1+px / tilew;  
				my = 1+py / tileh;
				if(px % tilew != 0)
					mx++;
				if(py % tileh != 0)
					my++;
				// Even phases use a 25x25 map, odd phases 15x15.
				if(ex.phase % 2 == 0)
				{
					myroles.cols = 25;
					myroles.rows = 25;
				}
				else
				{
					myroles.cols = 15;
					myroles.rows = 15;
				}
				maxX = myroles.cols - py / tileh;
				maxX2 = py / tileh - 2;
				maxY = myroles.rows - px / tilew;
				maxY2 = px / tilew - 1;
				// One spare column and row are allocated; the file holds rows*cols bytes, row by
				// row, stored as bMap[col][row].
				myroles.bMap = new byte[myroles.cols+1][myroles.rows+1];
				for(int k9 = 0; k9 < myroles.rows; k9++)
				{
					for(int k10 = 0; k10 < myroles.cols; k10++)
					{
						myroles.bMap[k10][k9] = dataInputStream.readByte();
					}
				}
				break;																								//! TERRA

			case 1:
				// count 20 reads 27 alternate enemies; any other count reads 96. Each enemy is 6
				// signed bytes.
				if(count == 20)
				{
					for(int i1 = 0; i1 < 27; i1++)		
					{
						ex.altEnemies[i1].zval = dataInputStream.readByte();
						ex.altEnemies[i1].zstate = dataInputStream.readByte();
						ex.altEnemies[i1].enX = dataInputStream.readByte();
						ex.altEnemies[i1].enY = dataInputStream.readByte();
						ex.altEnemies[i1].reA = dataInputStream.readByte();
						ex.altEnemies[i1].reB = dataInputStream.readByte();
					}													//! ENEMIES
					break;
				}
				for(int l = 0; l < 96; l++)		
				{
					ex.enemies[l].zval = dataInputStream.readByte();
					ex.enemies[l].zstate = dataInputStream.readByte();
					ex.enemies[l].enX = dataInputStream.readByte();
					ex.enemies[l].enY = dataInputStream.readByte();
					ex.enemies[l].reA = dataInputStream.readByte();
					ex.enemies[l].reB = dataInputStream.readByte();
				}													//! ENEMIES
				break;
				
			case 2:
				// 180 entries of 12 bytes each, read as k1, k0, k2 in little-endian order.
				aMidpCircleTable = new AngleStep[180];
				for(int j2 = 0; j2 < 180; j2++)
				{
					aMidpCircleTable[j2] = new AngleStep();
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					aMidpCircleTable[j2].k1 = bytesToInt(d);
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					aMidpCircleTable[j2].k0 = bytesToInt(d);
					d[0] = dataInputStream.readByte();
					d[1] = dataInputStream.readByte();
					d[2] = dataInputStream.readByte();
					d[3] = dataInputStream.readByte();
					aMidpCircleTable[j2].k2 = bytesToInt(d);		
				}
				break;

			case 3:													//! BLOCKS								  
				for(int j1 = 0; j1 < 35; j1++)		
				{
					// Masking with 255 keeps each value in 0..255 instead of the signed byte
					// range.
					ex.blocks[j1].bloX = (short)(dataInputStream.readByte() & 255);
					ex.blocks[j1].bloY = (short)(dataInputStream.readByte() & 255);
					ex.blocks[j1].bloW = (short)(dataInputStream.readByte() & 255);
					ex.blocks[j1].bloH = (short)(dataInputStream.readByte() & 255);
					ex.blocks[j1].srcX = (short)(dataInputStream.readByte() & 255);
					ex.blocks[j1].srcY = (short)(dataInputStream.readByte() & 255);
				}
				break;
			}
			dataInputStream.close();
			flag = true;
		}
		catch(Exception _ex)
		{
			flag = false;
		}
		return flag;
	}
	
	private static void drawHLine(Graphics g, int x1 , int y1 , int len)
	{
		g.drawLine(x1, y1, x1 + len, y1);
	}

	private void loadSounds(){
		md = new MidiPlayer[8];
		cMidi = -1;
		md[0] = loadSound("/data/bad.ott");
		md[1] = loadSound("/data/happy.ott");
		md[2] = loadSound("/data/item.ott");
		md[3] = loadSound("/data/mon_dead.ott");
		md[4] = loadSound("/data/skill_1.ott");
		md[5] = loadSound("/data/skill_2.ott");
		md[6] = loadSound("/data/tell.ott");
		md[7] = loadSound("/data/title.ott");
		Utils.cleanUp();
	}

	private MidiPlayer loadSound(String s){
		InputStream in;
		if((in = Utils.openResource(this.getClass(), s)) == null)
			return null;
		try{
			// The whole resource is read into memory in 1 KB chunks before building the player.
			byte buf[] = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			while((read = in.read(buf)) > 0)
				out.write(buf, 0, read);
			byte data[] = out.toByteArray();
			return new MidiPlayer(data);
		} catch(Exception exception){
			return null;
		}
	}

	private void playSound(int index){
		if(music == 0)
			return;
		// Stops the current tune first so only one plays at a time.
		releaseData();
		if(md[index] != null)
		{
			try{
				md[index].play(1);
			} catch(Exception exception){
				cMidi = -1;
			}
			cMidi = index;
		}
	}

	private void releaseData(){
		try{
			// cMidi -1 means nothing is playing.
			if(cMidi >= 0)
			{
				md[cMidi].stop();
				cMidi = -1;
			}
		} catch(Exception exception){}
	}

	/**
	 * If the store cannot be opened the phase resets to 0. If reading fails midway, fields read so
	 * far keep their new values and the rest keep their old ones.
	 */
	private void loadSaveRecord(){
		RecordStore rs;
		try{
			rs = RecordStore.openRecordStore(s_RecMng,true);
			// The flag is cleared only when the store has no records and less than 40 bytes are
			// free.
			if (rs.getNumRecords() < 1 && rs.getSizeAvailable() < 40)
				hasTopRecord = false;
			else
				hasTopRecord = true;
		} catch(Exception re){
			ex.phase=0;
			return;
		}
		
		byte input[];		
		ByteArrayInputStream bt;
		DataInputStream di;
		
		try{
			//读音乐录 //! SETTING
			input = rs.getRecord(1);
			bt = new ByteArrayInputStream(input, 0, input.length); 
			di = new DataInputStream(bt);
			music = di.readByte();
			volume = di.readByte();
			//读存盘录 //! SAVING
			input = rs.getRecord(2);
			bt = new ByteArrayInputStream(input, 0, input.length); 
			di = new DataInputStream(bt);
			ex.phase = di.readByte();
			ex.x = di.readInt();
			ex.exp = di.readInt();
			ex.atkSize = di.readInt();
			ex.atkHeight = di.readInt();
			ex.attack = di.readInt();
			ex.px1 = di.readInt();
			ex.py1 = di.readInt();
			ex.curRes = di.readInt();
			ex.keyStates[2] = di.readByte();
			ex.keyStates[3] = di.readByte();
			ex.keyStates[4] = di.readByte();
			ex.keyStates[5] = di.readByte();
			rs.closeRecordStore();
		} catch(Exception exception1){
			return;
		}
	} 		
		
	/**
	 * Layout: bytes 0-1 are music and volume (record 1), the rest is the save (record 2).
	 * loadSaveRecord reads fields in this same order, so add or reorder fields in both methods
	 * together.
	 */
	private void saveRecord(){
		ByteArrayOutputStream bt = new ByteArrayOutputStream(); 
		DataOutputStream dt = new DataOutputStream(bt);		
		byte buffer[];					
		
		try{
			// setting
			dt.writeByte(music);
			dt.writeByte(volume);			
			//! SAVING
			dt.writeByte(ex.phase);
			dt.writeInt(ex.x);
			dt.writeInt(ex.exp);
			dt.writeInt(ex.atkSize);
			dt.writeInt(ex.atkHeight);
			dt.writeInt(ex.attack);
			dt.writeInt(ex.px1);
			dt.writeInt(ex.py1);
			dt.writeInt(ex.curRes);
			dt.writeByte(ex.keyStates[2]);
			dt.writeByte(ex.keyStates[3]);
			dt.writeByte(ex.keyStates[4]);
			dt.writeByte(ex.keyStates[5]);
			buffer = bt.toByteArray();
			dt.close();
			bt.close();
			RecordStore rs = RecordStore.openRecordStore(s_RecMng,true);
			// In an empty store the first addRecord gets id 1 and the second id 2, which are the
			// ids loadSaveRecord reads.
			if(rs.getNumRecords() == 0){
				rs.addRecord(buffer, 0, 2); 
				rs.addRecord(buffer, 2, buffer.length-2);
			} else{
				//state 10 only saves the settings record
				if(state==10)
					rs.setRecord(1,buffer, 0, 2);				
				else
				rs.setRecord(2,buffer, 2, buffer.length-2);											
			}
			rs.closeRecordStore();
		} catch(Exception exception1){ 
			return;
		}
		
	}	
	private void deleteSave(){
		try{
			// Deletes the whole store, settings and save alike. The phase resets even if the
			// delete throws.
			RecordStore.deleteRecordStore(s_RecMng);	
		} catch(RecordStoreException recordstoreexception){}
		ex.phase=0;
	}
	//作弊
	private void applyCheats(){
		if(cheatExp)
			ex.exp=2000;			
		if(cheatAtkHeight)
			ex.atkHeight=2000;
	}

	//作弊码输入
	private void checkCheatKey(int key){
		try{
			switch(key){
				// Codes match only when the whole buffer equals them, so stray keys block a code
				// until key -8 or a match clears the buffer.
				case -8:
					st = new StringBuffer(10);
					break;
				// Key codes here are the character codes of '*', '0', '2', '4' and '8'. Six stars
				// turn both cheats off.
				case 42:
					cheatChar = '*';
					st.append(cheatChar);
					if(st.toString().equals("******")){
						cheatAtkHeight = false;
						cheatExp = false;
						st = new StringBuffer(10);
					}
					break;
				case 48:
					cheatChar = '0';
					st.append(cheatChar);
					if(st.toString().equals("**8420")){
						cheatAtkHeight = true;
						st = new StringBuffer(10);
					}
					break;
				case 50:
					cheatChar = '2';
					st.append(cheatChar);
					break;
				case 52:
					cheatChar = '4';
					st.append(cheatChar);
					break;
				case 56:
					cheatChar = '8';
					st.append(cheatChar);
					if(st.toString().equals("**0248")){
						cheatExp = true;
						st = new StringBuffer(10);
					}
					break;
			}
		} catch(Exception exception){
			st = new StringBuffer(10);
		}
	}
    			
	public final void paint(Graphics g){
		// The clip is fixed at 176x208 regardless of screenWidth and screenHeight.
		g.setClip(0, 0, 176, 208);
		paintScene(g);

	}

	public final void keyPressed(int i){
		int j = i;
		int k = i;

		handleKeyPress(i);
	}

	public final void keyReleased(int i){
		clearPlayerInput();
	}

	public final void keyRepeated(int i){
	}

}
