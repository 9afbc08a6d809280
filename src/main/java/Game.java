import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thread calls tick about every 40 ms while visible. Each tick takes one queued key, updates the
 * current screen and repaints.
 */
public class Game extends FullCanvas implements Runnable
{
  GameAppBase helper;
  final boolean debug = false;
  boolean exit = false;
  public static GameScreen screen = null;
	Thread thread = null;
	private long last;
	private long elapsed;
	private long starttime = -1L;
	private long current = 0L;
	private int green = 0;
	public int frameCounter = 0;
	public int scrollX = 0;
  GameState dataStore = null;
  BattleScreen menuScreen = null;
  MenuScreen mainScreen = null;
  LoadingScene secondaryScreen = null;
  
  boolean suspended = false;
  
  
  private static Random r = new Random();
  private boolean isVisible;
  int pressedKey;
  int releasedKey;
	
  /**
   * Data tables and image arrays are set up before the menu screen is initialised and made
   * current.
   */
  protected Game(GameAppBase paramMIDlet)
  {
    helper = paramMIDlet;
    
    mainScreen = new MenuScreen();
    secondaryScreen = new LoadingScene();
    dataStore = new GameState();
    menuScreen = new BattleScreen();
    
    loadEquipment();
    loadSkills();
    GameScreen.iconImages = new Image[23];
    GameScreen.buttonImages = new Image[1];
    GameScreen.titleImages = new Image[16];
    GameScreen.menuImages = new Image[8];
    GameScreen.hudImages = new Image[1];
    GameScreen.backgroundImages = new Image[13];
    GameScreen.stringTable = new String[13][];
    
    loadTexts();
    
    mainScreen.handleInput(this);
    mainScreen.onStateChange((byte)-128, (byte)0);
    screen = mainScreen;
  }
  
  /**
   * Inclusive on both ends: randomInt(0,99) gives 0..99.
   */
  public static int randomInt(int min,int max){
  	int r1 =  Math.abs(r.nextInt());
  	int r2 = (max-min)+1;
		int ret = (r1%r2)+min;
		return ret;
	}
  
  /**
   * Returns 1..length, not 0-based, with only the first half swapped against random positions.
   */
  public static int[] shuffledIndices(int length)
  {
    int[] arrayOfInt = new int[length];
    for (int i = 0; i < arrayOfInt.length; i++)
      arrayOfInt[i] = (i + 1);
    for (int i = 0; i < arrayOfInt.length / 2; i++)
    {
      int j = arrayOfInt[i];
      int k = randomInt(0, arrayOfInt.length - 1);
      arrayOfInt[i] = arrayOfInt[k];
      arrayOfInt[k] = j;
    }
    return arrayOfInt;
  }
  
  private void loadEquipment()
  {
    // The file holds a short row count, a skipped short, then per row a skipped short and the
    // fields below in this exact order.
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/equipment.bin"));
    try
    {
      short rows = dis.readShort();
      dis.readShort();
      GameConstants.scenes = new Item[rows];
      for (int i = 0; i < rows; i++)
      {
        GameConstants.scenes[i] = new Item();
        GameConstants.scenes[i].id = ((short)i);
        dis.readShort();
        GameConstants.scenes[i].category = dis.readByte();
        GameConstants.scenes[i].slot = dis.readByte();
        GameConstants.scenes[i].rarity = dis.readByte();
        GameConstants.scenes[i].attackBonus = dis.readShort();
        GameConstants.scenes[i].defenseBonus = dis.readShort();
        GameConstants.scenes[i].hpBonus = dis.readShort();
        GameConstants.scenes[i].mpBonus = dis.readShort();
        GameConstants.scenes[i].speedBonus = dis.readShort();
        GameConstants.scenes[i].luckBonus = dis.readShort();
        GameConstants.scenes[i].magicBonus = dis.readShort();
        GameConstants.scenes[i].price = dis.readShort();
        GameConstants.scenes[i].dodgeBonus = dis.readShort();
      }
      dis.close();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
  
  private void loadSkills()
  {
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/skill.bin"));
    try
    {
      // The file holds a short row count and a short record size, then fixed-size records parsed
      // one by one. A record shorter than parseSkill reads makes it throw.
      short rows = dis.readShort();
      GameConstants.actors = new SkillInfo[rows];
      short cols = dis.readShort();
      byte[] record = new byte[cols];
      
      for (int i = 0; i < rows; i++)
      {
        dis.readFully(record);
        GameConstants.actors[i] = new SkillInfo();
        // price holds the row index here.
        GameConstants.actors[i].price = ((short)i);
        parseSkill(record, GameConstants.actors[i]);
      }
      dis.close();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  private void parseSkill(byte[] arrayOfByte, SkillInfo paramItemInfo)
    throws IOException
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    localDataInputStream.readShort();
    // One byte fills both category and rarity.
    paramItemInfo.category = (paramItemInfo.rarity = localDataInputStream.readByte());
    paramItemInfo.targetSide = localDataInputStream.readByte();
    paramItemInfo.selectMode = localDataInputStream.readByte();
    paramItemInfo.imageId = localDataInputStream.readShort();
    paramItemInfo.spriteId = localDataInputStream.readShort();
    paramItemInfo.damageType = localDataInputStream.readByte();
    paramItemInfo.weight = localDataInputStream.readShort();
    paramItemInfo.actionCode = localDataInputStream.readByte();
    paramItemInfo.maxHits = localDataInputStream.readByte();
    paramItemInfo.iconIndex = localDataInputStream.readShort();
    paramItemInfo.hitInterval = localDataInputStream.readByte();
    paramItemInfo.spawnCount = localDataInputStream.readByte();
    paramItemInfo.mpCost = localDataInputStream.readByte();
    paramItemInfo.materialCount = localDataInputStream.readByte();
    paramItemInfo.effectData = new byte[3];
    for (int i = 0; i < paramItemInfo.effectData.length; i++)
      paramItemInfo.effectData[i] = localDataInputStream.readByte();
    localDataInputStream.close();
    localByteArrayInputStream.close();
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
   * The format is a short header size counting the 4-byte length field, an int body length, the
   * rest of the header, then a body of three ignored bytes, a signed count byte and that many UTF
   * strings. It returns null on any error or a count above 127.
   */
  private String[] readTextTable(String paramString)
  {
    String[] arrayOfString = null;
    DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(paramString));
    try
    {
      short s1 = localDataInputStream.readShort();
      int k = localDataInputStream.readInt();
      byte[] arrayOfByte = new byte[k];
      // skip the rest of the header
      localDataInputStream.skipBytes(s1 - 4);
      localDataInputStream.readFully(arrayOfByte, 0, k);
      localDataInputStream.close();
      DataInputStream tableStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
      tableStream.readByte();
      tableStream.readByte();
      tableStream.readByte();
      arrayOfString = new String[tableStream.readByte()];
      for (int n = 0; n < arrayOfString.length; n++)
        arrayOfString[n] = tableStream.readUTF();
      tableStream.close();
    }
    catch (Exception localException)
    {
    }
    return arrayOfString;
  }
  
  protected void showNotify()
  {
    isVisible = true;
    elapsed = (System.currentTimeMillis() - last);
    if (thread == null)
      startThread();
    if ((!suspended) && (GameScreen.soundEnabled))
      screen.playMusic(GameScreen.musicTrack, -1);
  }
  
  /**
   * Hiding always suspends play, so on return the pause prompt shows until a confirm key is
   * pressed.
   */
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
  
  /**
   * Clearing thread ends run's loop at its next check; the thread is not joined.
   */
  public void stopThread()
  {
    last = (System.currentTimeMillis() - elapsed);
    thread = null;
  }
  public void tick()
  {
    if (screen == null)
      return;
    
    dispatchKey();
    
    // This is set before onLeave, so a screen can clear it to skip this tick's repaint.
    GameScreen.needsRedraw = true;
    screen.onLeave();
    if (GameScreen.needsRedraw)
    {
      repaint();
      serviceRepaints();
    }
    
    if (exit)
    {
      stopThread();
      helper.notifyDestroyed();
    }
    frameCounter += 1;
    if (frameCounter > 10000)
      frameCounter = 0;
  }
  

  /**
   * While suspended, only a key that normalizes to -6 is acted on, and it resumes play. Other keys
   * are dropped.
   */
  protected void keyPressed(int paramInt)
  {
    if (suspended)
    {
      paramInt = normalizeKey(paramInt);
      if (paramInt == -6)//开始播放音乐
      {
        if (GameScreen.soundEnabled)
          screen.playMusic(GameScreen.musicTrack, -1);
        suspended = false;
      }
    }
    else
    {
      pressedKey = paramInt;
    }
  }
  
  protected void keyReleased(int paramInt)
  {
    releasedKey = paramInt;
  }
  /**
   * At most one event is handled per tick, and a press wins, so a release waits for a later tick.
   * A newer press overwrites an unread one.
   */
  private void dispatchKey()
  {
    if (pressedKey != 0)
    {
      GameScreen.isActive = true;
      screen.onMenuSelect(normalizeKey(pressedKey));
      pressedKey = 0;
    }
    else if (releasedKey != 0)
    {
      screen.onKeyPressed(normalizeKey(releasedKey));
      releasedKey = 0;
    }
  }
  
  /**
   * Folds keypad digits onto the negative codes so screens test one code per action. 5 and * join
   * -6, # joins -7, and 2, 8, 4, 6 join -1, -2, -3, -4. Other codes pass through.
   */
  private int normalizeKey(int paramInt)
  {
    switch (paramInt)
    {
    case -6: 
    case -5: 
    case 42: 
    case 53: 
      paramInt = -6;
      break;
    case 50: 
    case -1: 
      paramInt = -1;
      break;
    case -4: 
    case 54: 
      paramInt = -4;
      break;
    case -3: 
    case 52: 
      paramInt = -3;
      break;
    case -2: 
    case 56: 
      paramInt = -2;
      break;
    case -7: 
    case 35: 
      paramInt = -7;
      break;
    case 51: 
      paramInt = 51;
    }
    return paramInt;
  }

  protected void paint(Graphics g)
  {
    // Valid only during paint and cleared afterwards, so nothing may keep it.
    GameScreen.graphics = g;
    if (suspended)
    {
      g.setClip(0, 0, 240, GameConstants.screenWidth);
      g.setColor(0);
      g.fillRect(0, 0, 240, GameConstants.screenWidth);
      g.setColor(0xFFFFFF);
      g.drawString(GameConstants.continuePrompts[0], 120, (GameConstants.screenWidth - GameConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      screen.onEnter();
      if ((GameScreen.soundEnabled) && (GameScreen.players[GameScreen.musicTrack] != null) && (GameScreen.players[GameScreen.musicTrack].getState() != 400))       
      {
        screen.playMusic(GameScreen.musicTrack, -1);
      }
    }
    
    GameScreen.graphics = null;
  }
  
	public void run()
  {
		Thread localThread = Thread.currentThread();
		try
    {
	    
	      while (localThread == thread)
	      {
	          if (isVisible)
	          {
	              // Counts ticks, not milliseconds.
	              GameScreen.playTime += 1L;
	              long l1 = System.currentTimeMillis();
	              tick();
	              long index = System.currentTimeMillis() - l1;
	              
	              // Sleeps the rest of a 40 ms slot, or 10 ms if the tick overran. For example, a
	              // 15 ms tick sleeps 25 ms.
	              if (index < 0x28)
	              Thread.sleep(0x28 - index);
	              else
	              Thread.sleep(0xa);
	              
	          }
	      }
    }
    catch (InterruptedException localInterruptedException)
    {
    }
  }
}
