/*
 * Runs the game on a full-screen canvas. The constructor loads the equipment, skill and text
 * tables from bundled binary resources into static tables, then makes the menu screen current. A
 * thread started from showNotify calls tick about every 40 ms while the canvas is visible. tick
 * passes the buffered key to the current screen, updates it, repaints if the screen left the
 * redraw flag set, and ends the midlet once exit is set. Hiding the canvas stops sound and
 * suspends play; while suspended, paint shows only a continue prompt and only a key that
 * normalizes to -6 resumes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Game extends FullCanvas implements Runnable
{
  GameAppBase midlet;
  final boolean debug = false;
  boolean exit = false;
  /**
   * The screen that tick, paint and key dispatch all act on; it is static, so screens reach it
   * without a reference to this canvas.
   */
  public static GameScreen screen = null;
	Thread thread = null;
	/**
	 * stopThread sets last to now minus elapsed, and startThread and showNotify set elapsed to now
	 * minus last.
	 */
	private long last;
	private long elapsed;
	private long starttime = -1L;
	private long current = 0L;
	private int green = 0;
	public int frameCounter = 0;
	public int scrollX = 0;
  GameState gameState = null;
  BattleScreen battleScreen = null;
  MenuScreen menuScreen = null;
  LoadingScene loadingScreen = null;
  
  boolean suspended = false;
  
  
  private static Random r = new Random();
  private boolean isVisible;
  /**
   * Raw key codes stored by the event callbacks and consumed on the next tick; 0 means nothing is
   * pending, and a second press before that tick replaces the first.
   */
  int pressedKey;
  int releasedKey;
	
  protected Game(GameAppBase app)
  {
    midlet = app;
    
    menuScreen = new MenuScreen();
    loadingScreen = new LoadingScene();
    gameState = new GameState();
    battleScreen = new BattleScreen();
    
    loadEquipment();
    loadSkills();
    // These image arrays are only sized here; nothing in this constructor fills them.
    GameScreen.iconImages = new Image[23];
    GameScreen.buttonImages = new Image[1];
    GameScreen.titleImages = new Image[16];
    GameScreen.menuImages = new Image[8];
    GameScreen.hudImages = new Image[1];
    GameScreen.backgroundImages = new Image[13];
    GameScreen.stringTable = new String[13][];
    
    loadTexts();
    
    menuScreen.handleInput(this);
    menuScreen.onStateChange((byte)-128, (byte)0);
    screen = menuScreen;
  }
  
  /**
   * Takes the absolute value of a random int modulo the range size, so both ends are inclusive:
   * min 0 and max 99 give a size of 100 and a result of 0 to 99.
   */
  public static int randomInt(int min,int max){
  	int r1 =  Math.abs(r.nextInt());
  	int r2 = (max-min)+1;
		return (r1%r2)+min;
	}
  
  /**
   * Returns the values 1 to length, not 0 to length-1. Only the first half of the positions is
   * swapped, each with a random position: for length 4, positions 0 and 1 each trade with an index
   * from 0 to 3. Length 0 gives an empty array.
   */
  public static int[] shuffledIndices(int length)
  {
    int[] indices = new int[length];
    for (int i = 0; i < indices.length; i++)
      indices[i] = (i + 1);
    for (int i = 0; i < indices.length / 2; i++)
    {
      int j = indices[i];
      int k = randomInt(0, indices.length - 1);
      indices[i] = indices[k];
      indices[k] = j;
    }
    return indices;
  }
  
  private void loadEquipment()
  {
    // The layout is a short row count and a skipped short, then for each row a skipped short,
    // three bytes and ten shorts. id comes from the row index, and an IOException leaves the
    // remaining rows null.
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
    try
    {
      short rows = dis.readShort();
      dis.readShort();
      GameConstants.items = new Item[rows];
      for (int i = 0; i < rows; i++)
      {
        GameConstants.items[i] = new Item();
        GameConstants.items[i].id = ((short)i);
        dis.readShort();
        GameConstants.items[i].category = dis.readByte();
        GameConstants.items[i].slot = dis.readByte();
        GameConstants.items[i].rarity = dis.readByte();
        GameConstants.items[i].attackBonus = dis.readShort();
        GameConstants.items[i].defenseBonus = dis.readShort();
        GameConstants.items[i].hpBonus = dis.readShort();
        GameConstants.items[i].mpBonus = dis.readShort();
        GameConstants.items[i].speedBonus = dis.readShort();
        GameConstants.items[i].luckBonus = dis.readShort();
        GameConstants.items[i].magicBonus = dis.readShort();
        GameConstants.items[i].price = dis.readShort();
        GameConstants.items[i].dodgeBonus = dis.readShort();
      }
      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  private void loadSkills()
  {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
    try
    {
      // The header gives a row count and then a record length in bytes. Each record is read whole
      // and parsed on its own, so unread bytes at the end of a record cannot shift the records
      // after it.
      short rows = dis.readShort();
      GameConstants.skills = new SkillInfo[rows];
      short cols = dis.readShort();
      byte[] record = new byte[cols];
      
      for (int i = 0; i < rows; i++)
      {
        dis.readFully(record);
        GameConstants.skills[i] = new SkillInfo();
        GameConstants.skills[i].price = ((short)i);
        parseSkill(record, GameConstants.skills[i]);
      }
      dis.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Fields are read in a fixed order that takes 23 bytes. A shorter record throws EOFException,
   * which loadSkills catches, and that stops the loading of all later skills.
   */
  private void parseSkill(byte[] record, SkillInfo skill)
    throws IOException
  {
    ByteArrayInputStream bytes = new ByteArrayInputStream(record);
    DataInputStream in = new DataInputStream(bytes);
    in.readShort();
    // One byte fills both category and element.
    skill.category = (skill.element = in.readByte());
    skill.targetSide = in.readByte();
    skill.selectMode = in.readByte();
    skill.imageId = in.readShort();
    skill.spriteId = in.readShort();
    skill.damageType = in.readByte();
    skill.power = in.readShort();
    skill.actionCode = in.readByte();
    skill.maxHits = in.readByte();
    skill.iconIndex = in.readShort();
    skill.hitInterval = in.readByte();
    skill.flashStyle = in.readByte();
    skill.mpCost = in.readByte();
    skill.materialCount = in.readByte();
    skill.effectData = new byte[3];
    for (int i = 0; i < skill.effectData.length; i++)
      skill.effectData[i] = in.readByte();
    in.close();
    bytes.close();
  }
  
  private void loadTexts()
  {
    GameScreen.stringTable[0] = readTextTable("/bin/generalName");
    GameScreen.stringTable[1] = readTextTable("/bin/monsterName");
    GameScreen.stringTable[2] = readTextTable("/bin/skillName");
    GameScreen.stringTable[3] = readTextTable("/bin/skillDiscription");
    GameScreen.stringTable[4] = readTextTable("/bin/equipmentName");
    GameScreen.stringTable[5] = readTextTable("/bin/equipmentDiscription");
    GameScreen.stringTable[6] = readTextTable("/bin/tip");
    GameScreen.stringTable[7] = readTextTable("/bin/systemMenu");
    GameScreen.stringTable[8] = readTextTable("/bin/music");
    GameScreen.stringTable[9] = readTextTable("/bin/about");
    GameScreen.stringTable[10] = readTextTable("/bin/help");
    GameScreen.stringTable[11] = readTextTable("/bin/over");
    GameScreen.stringTable[12] = readTextTable("/bin/task");
    System.gc();
  }
  
  /**
   * Reads a short header size and an int body length, then skips headerSize - 4 more bytes, so the
   * size counts the int but not the short. The body holds three skipped bytes, a signed count byte
   * and that many modified-UTF strings. Any failure is swallowed: it returns null if the failure
   * comes before the array is made, or an array with trailing nulls if it comes after.
   */
  private String[] readTextTable(String path)
  {
    String[] strings = null;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    try
    {
      short headerSize = in.readShort();
      int bodyLength = in.readInt();
      byte[] body = new byte[bodyLength];
      // skip the rest of the header
      in.skipBytes(headerSize - 4);
      in.readFully(body, 0, bodyLength);
      in.close();
      DataInputStream tableStream = new DataInputStream(new ByteArrayInputStream(body));
      tableStream.readByte();
      tableStream.readByte();
      tableStream.readByte();
      strings = new String[tableStream.readByte()];
      for (int n = 0; n < strings.length; n++)
        strings[n] = tableStream.readUTF();
      tableStream.close();
    }
    catch (Exception e)
    {
    }
    return strings;
  }
  
  protected void showNotify()
  {
    isVisible = true;
    elapsed = (System.currentTimeMillis() - last);
    if (thread == null)
      startThread();
    // hideNotify always sets suspended, so after the canvas is hidden, music waits for the resume
    // key in keyPressed instead of starting here.
    if ((!suspended) && (GameScreen.soundEnabled))
      screen.playMusic(GameScreen.musicTrack, -1);
  }
  
  protected void hideNotify()
  {
    isVisible = false;
    suspended = true;
    screen.stopAllPlayers();
  }
  
  public void startThread()
  {
    elapsed = (System.currentTimeMillis() - last);
    thread = new Thread(this);
    thread.start();
  }
  
  public void stopThread()
  {
    // Clearing thread makes the run loop exit, because its runner no longer equals thread.
    last = (System.currentTimeMillis() - elapsed);
    thread = null;
  }
  public void tick()
  {
    if (screen == null)
      return;
    
    dispatchKey();
    
    // This is set before update, so a screen can clear it to skip this tick's repaint.
    GameScreen.needsRedraw = true;
    screen.update();
    if (GameScreen.needsRedraw)
    {
      // serviceRepaints blocks until the queued paint finishes, so painting never overlaps the
      // next update.
      repaint();
      serviceRepaints();
    }
    
    if (exit)
    {
      stopThread();
      midlet.notifyDestroyed();
    }
    frameCounter += 1;
    // Wraps to 0 once it passes 10000, so anything using it as a period sees a jump at the wrap.
    if (frameCounter > 10000)
      frameCounter = 0;
  }
  

  protected void keyPressed(int keyCode)
  {
    if (suspended)
    {
      // Normalizes here so that both the soft key and the keypad keys mapped to -6 can resume.
      keyCode = normalizeKey(keyCode);
      if (keyCode == -6)//开始播放音乐
      {
        if (GameScreen.soundEnabled)
          screen.playMusic(GameScreen.musicTrack, -1);
        suspended = false;
      }
    }
    else
    {
      pressedKey = keyCode;
    }
  }
  
  protected void keyReleased(int keyCode)
  {
    releasedKey = keyCode;
  }
  private void dispatchKey()
  {
    // A press takes precedence over a release; if both are pending, the release is handled on the
    // next tick.
    if (pressedKey != 0)
    {
      GameScreen.isActive = true;
      screen.onKeyPressed(normalizeKey(pressedKey));
      pressedKey = 0;
    }
    else if (releasedKey != 0)
    {
      screen.onKeyReleased(normalizeKey(releasedKey));
      releasedKey = 0;
    }
  }
  
  /**
   * Merges several codes into one per action. -5, 42 and 53 become -6; the keypad digits 2, 4, 6
   * and 8 join -1, -3, -4 and -2; 35 joins -7. Any other code is returned unchanged.
   */
  private int normalizeKey(int keyCode)
  {
    switch (keyCode)
    {
    case -6: 
    case -5: 
    case 42: 
    case 53: 
      keyCode = -6;
      break;
    case 50: 
    case -1: 
      keyCode = -1;
      break;
    case -4: 
    case 54: 
      keyCode = -4;
      break;
    case -3: 
    case 52: 
      keyCode = -3;
      break;
    case -2: 
    case 56: 
      keyCode = -2;
      break;
    case -7: 
    case 35: 
      keyCode = -7;
      break;
    case 51: 
      keyCode = 51;
    }
    return keyCode;
  }

  protected void paint(Graphics g)
  {
    // graphics is set only while paint runs and is cleared at the end, so screens can draw only
    // from inside paint.
    GameScreen.graphics = g;
    if (suspended)
    {
      g.setClip(0, 0, 240, GameConstants.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, 240, GameConstants.screenHeight);
      g.setColor(0xFFFFFF);
      g.drawString(GameConstants.continuePrompts[0], 120, (GameConstants.screenHeight - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      screen.paint();
      // Restarts the current track when sound is on and its player has stopped.
      if ((GameScreen.soundEnabled) && (GameScreen.players[GameScreen.musicTrack] != null) && (GameScreen.players[GameScreen.musicTrack].getState() != Player.STARTED))       
      {
        screen.playMusic(GameScreen.musicTrack, -1);
      }
    }
    
    GameScreen.graphics = null;
  }
  
	public void run()
  {
		Thread runner = Thread.currentThread();
		try
    {
	    
	      // The loop ends when stopThread clears thread or startThread replaces it. playTime
	      // counts ticks, not milliseconds.
	      while (runner == thread)
	      {
	          if (isVisible)
	          {
	              GameScreen.playTime += 1L;
	              long l1 = System.currentTimeMillis();
	              tick();
	              long index = System.currentTimeMillis() - l1;
	              
	              // Pads each frame to 40 ms: a 15 ms tick sleeps 25 ms, and a tick of 40 ms or
	              // more still sleeps 10 ms.
	              if (index < 0x28)
	              Thread.sleep(0x28 - index);
	              else
	              Thread.sleep(0xa);
	              
	          }
	      }
    }
    catch (InterruptedException e)
    {
    }
  }
}
