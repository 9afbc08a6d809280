/*
 * Loads SpriteX animation data for each sprite id and draws its frames with Graphics.drawRegion. A
 * file holds image regions (left, top, width, height), then part groups that place regions with a
 * transform, then frames that refer to part groups and carry a flip group from 0 to 7. loadSprite
 * must run for an image id and sprite id before drawFrame uses them. drawFrame picks a frame and
 * part, translates the Graphics and calls paintFrame. For a nonzero flip group, paintFrame remaps
 * each placement's transform through rotationMap and recomputes its position. loaded, flags and
 * the offsets are single fields shared by all sprite ids.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager
{
	/**
	 * Row is a placement's stored transform, column is the frame's flip group, and the value is
	 * the transform passed to drawRegion.
	 */
	public static int rotationMap[][] = { 
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		{ 1, 0, 3, 2, 5, 4, 7, 6 },
		{ 2, 3, 0, 1, 6, 7, 4, 5 },
		{ 3, 2, 1, 0, 7, 6, 5, 4 },
		{ 4, 6, 5, 7, 0, 2, 1, 3 },
		{ 5, 7, 4, 6, 1, 3, 0, 2 },
		{ 6, 4, 7, 5, 2, 0, 3, 1 },
		{ 7, 5, 6, 4, 3, 1, 2, 0 }
	};
	/**
	 * Only column 2 is read, by rotateFrame: it maps 0 to 2, 1 to 3, 4 to 5 and 6 to 7, and back
	 * again. Applying it twice therefore restores the flip group.
	 */
	public static int cornerMap[][] = { { 6, 5, 2, 1 }, { 7, 4, 3, 0 },
	{ 4, 7, 0, 3 }, { 5, 6, 1, 2 }, { 1, 2, 5, 6 }, { 0, 3, 4, 7 },
	{ 3, 0, 7, 4 }, { 2, 1, 6, 5 } };
	
	/**
	 * Capacity of every per-id array; image ids and sprite ids must be below 400.
	 */
	final static int SPRITE_NUM = 400;
	
	/**
	 * Each frame is [length, part count, flip group, then the part entries], with one or two ints
	 * per entry; the first int of an entry is a part group index.
	 */
	int[][][] frameParts;//一个动作可能包含多个部件 
	int frameCount[];//动作的个数
	/**
	 * Each group is [length, box count, second count, box quads of region id, x, y and transform,
	 * then the second list of quads]; paintFrame draws only the box quads.
	 */
	int[][][] partBoxes;
	int partCount[];
	int[][][] regions;
	int regionCount[];
	int[][] visibleCounts;//可见的
	int currentFrame;
	int currentPart;
	Image[] images;
	int offsetX;
	int offsetY;
	/**
	 * Set by any successful load and never cleared by releaseSprite; paintFrame draws nothing
	 * until some sprite has loaded.
	 */
	boolean loaded;
	byte flags;
	/**
	 * Overwritten by each load. Drawing does not read it: partStride works out the entry width
	 * from each frame's length instead.
	 */
	boolean hasAltLayout;
	
	public static SpriteManager INSTANCE = new SpriteManager();
	
  public SpriteManager()
  {
    frameParts = new int[SPRITE_NUM][][];
    frameCount = new int[SPRITE_NUM];
    partBoxes = new int[SPRITE_NUM][][];
    partCount = new int[SPRITE_NUM];
    regions = new int[SPRITE_NUM][][];
    regionCount = new int[SPRITE_NUM];
    visibleCounts = new int[SPRITE_NUM][];
  	images = new Image[SPRITE_NUM];
  }
  
  //加载图片和SpriteX数据
  public void loadSprite(String imgPath,String dataPath,int imageId,int spriteId){
		InputStream is;
		DataInputStream dis;
		
    try
    {      
      // An image is created once per image id, and setImage also refuses to replace one already
      // set.
      if(images[imageId] == null){
	      Image image = Image.createImage(imgPath);
	      setImage(image,imageId);
      }
      
      // Data for a sprite id that is already loaded is never re-read, even if dataPath differs.
      if (regions[spriteId] != null)
        return;
      is = getClass().getResourceAsStream(dataPath);
    	dis = new DataInputStream(is);
      int format = dis.readInt();     
      // A wrong tag throws before anything is stored for this id; the catch only prints the
      // exception.
      if (format != 1397772888)
        throw new Exception("invalid SpriteX format\n");
      flags = dis.readByte();
      // Bit 0 of each file's flags says whether its frame parts take two ints each.
      hasAltLayout = (flags & 1) != 0;
      
      //读取图片区域
      regionCount[spriteId] = dis.readInt();
      regions[spriteId] = new int[regionCount[spriteId]][4];
      for (int i = 0; i < regionCount[spriteId]; i++)
      {
        regions[spriteId][i][0] = dis.readInt();//left
        regions[spriteId][i][1] = dis.readInt();//top 
        regions[spriteId][i][2] = dis.readInt();//width
        regions[spriteId][i][3] = dis.readInt();//height
      }
      
     //读取图片组
      partCount[spriteId] = dis.readInt();
      partBoxes[spriteId] = new int[partCount[spriteId]][];
      for (int i = 0; i < partCount[spriteId]; i++)
      {
        int boxes = dis.readInt();
        int count = dis.readInt();
        // Three header ints plus four per quad: 2 boxes and 1 second entry give 15 ints.
        int length = boxes * 4 + count * 4 + 3;
        partBoxes[spriteId][i] = new int[length];
        partBoxes[spriteId][i][0] = length;
        partBoxes[spriteId][i][1] = boxes;
        partBoxes[spriteId][i][2] = count;
        
        int offset = 3;
        for (int k = 0; k < boxes; k++){
          partBoxes[spriteId][i][0 + offset] = dis.readInt();
          partBoxes[spriteId][i][1 + offset] = dis.readInt();
          partBoxes[spriteId][i][2 + offset] = dis.readInt();
          partBoxes[spriteId][i][3 + offset] = dis.readInt();
          offset += 4;
        }
        for (int k = 0; k < count; k++)
        {
          partBoxes[spriteId][i][0 + offset] = dis.readInt();
          partBoxes[spriteId][i][1 + offset] = dis.readInt();
          partBoxes[spriteId][i][2 + offset] = dis.readInt();
          partBoxes[spriteId][i][3 + offset] = dis.readInt();
          offset += 4;
        }
      }
      
      frameCount[spriteId] = dis.readInt();
      
      
      //读取帧
      frameParts[spriteId] = new int[frameCount[spriteId]][];
      visibleCounts[spriteId] = new int[frameCount[spriteId]];
      if (hasAltLayout)
      {
        for (int i = 0; i < frameCount[spriteId]; i++)
        {
          int count = dis.readInt();
          // Two ints per part here, so 3 parts take 9 ints; only the first int of each pair is
          // used as a group index.
          int length = count * 2 + 3;
          frameParts[spriteId][i] = new int[length];
          visibleCounts[spriteId][i] = 0;
          frameParts[spriteId][i][0] = length;
          frameParts[spriteId][i][1] = count;
          frameParts[spriteId][i][2] = dis.readInt();  
          
          int offset = 3;
          for (int k = 0; k < count; k++)
          {
            frameParts[spriteId][i][0 + offset] = dis.readInt();
            frameParts[spriteId][i][1 + offset] = dis.readInt();
            // A group index outside partBoxes throws, which aborts the rest of this load.
            if (partBoxes[spriteId][frameParts[spriteId][i][0 + offset]][2] > 0)
              visibleCounts[spriteId][i]++;
            offset += 2;
          }
        }
      }
      else
      {
        for (int i = 0; i < frameCount[spriteId]; i++)
        {
          int count = dis.readInt();
          int length = count + 3;
          frameParts[spriteId][i] = new int[length];
          visibleCounts[spriteId][i] = 0;
          frameParts[spriteId][i][0] = length;
          frameParts[spriteId][i][1] = count;
          frameParts[spriteId][i][2] = dis.readInt();
          
          int offset = 3;
          for (int k = 0; k < count; k++)
          {
            frameParts[spriteId][i][0 + offset] = dis.readInt();
            if (partBoxes[spriteId][frameParts[spriteId][i][0 + offset]][2] > 0)
              visibleCounts[spriteId][i]++;
            offset++;
          }
        }
      }
      loaded = true;
      is.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  //释放指定精灵的数据信息
  public void releaseSprite(int imageId,int spriteId)
  {
  	if( imageId >= 0 && imageId < images.length )
  	{
  		images[imageId] = null;
  	}
  	if( spriteId >=0 && spriteId < frameParts.length)
  	{
  		frameParts[spriteId] = null ;
  		frameCount[spriteId] = 0 ;
  		partBoxes[spriteId] = null ;
  		partCount[spriteId] = 0 ;
  		regions[spriteId] = null;
  		regionCount[spriteId] = 0 ;
  	}
  }
  
  public void setImage(Image pImage,int imageId)
  {
    if (images[imageId] == null)
      images[imageId] = pImage;
  }
  
  public void setFrame(int index)
  {
    currentFrame = index;
  }
  
  public void setPart(int spriteId, int frame, int index)
  {
    // A frame with zero parts rejects every index, so the division in partStride is never reached
    // for it.
    if ((index >= 0) && (index < getPartCount(spriteId, frame)))
    {
      currentPart = index;
      return;
    }
    throw new IndexOutOfBoundsException();
  }
  
  /**
   * Changes the shared frame data in place; drawFrame undoes it with a second call.
   */
  void rotateFrame(int spriteId)
  {
    int v = frameParts[spriteId][currentFrame][2];
    frameParts[spriteId][currentFrame][2] = cornerMap[v][2];
  }
  
  public int nextPart(int spriteId, int frame, int frameParId)
  {
    frameParId++;
    // Wraps to the first part: with 4 parts, index 3 gives 0.
    return frameParId % getPartCount(spriteId, frame);
  }
  
  public int getPartCount(int spriteId, int frame)
  {
    return frameParts[spriteId][frame][1];
  }
  
  /**
   * Ints per part in the current frame: one, or two where its file has the alternate layout.
   */
  int partStride(int spriteId)
  {
    // (length - 3) / count: a frame of length 9 with 3 parts gives 2.
    return (frameParts[spriteId][currentFrame][0] - 3) / frameParts[spriteId][currentFrame][1];
  }
  
  /**
   * Returns the next part index, which the caller passes back in to step the animation.
   */
  public int drawFrame(int x, int y,int imageId, int spriteId, int frame, int index , boolean isRight)
  {
    setFrame(frame);
    setPart(spriteId, frame, index);
    Graphics g = GameScreen.graphics;
    g.translate(x, y);
    // The clip is in translated coordinates: 240 pixels either side of x, and screenHeight above
    // and below y.
    g.setClip(-240, -GameConstants.screenHeight, 480, 2 * GameConstants.screenHeight);
    // Swaps the flip group only for this draw, for example 0 to 2 and then back to 0.
    if (isRight)
    {
      rotateFrame(spriteId);
      paintFrame(g,imageId,spriteId);
      rotateFrame(spriteId);
    }
    else
    {
      paintFrame(g,imageId,spriteId);
    }
    g.translate(-x, -y);
    return nextPart(spriteId, frame, index);
  }
  
  public void paintFrame(Graphics g,int imageId, int spriteId)
  {
    if (g == null)
      throw new NullPointerException();
    if (!loaded)
      return;
    int tx = 0;
    int ty = 0;
    int fg = frameParts[spriteId][currentFrame][2];//翻转组ID，范围[0~7]
    // With flip group 0, each box is drawn at its stored offset with its stored transform.
    if (fg == 0)
    {
      int fgi = frameParts[spriteId][currentFrame][currentPart * partStride(spriteId) + 3];
      int partCount = partBoxes[spriteId][fgi][1];
      int offset = 3;
      for (int i = 0; i < partCount; i++)
      {
        int gid = partBoxes[spriteId][fgi][0 + offset];
        tx = partBoxes[spriteId][fgi][1 + offset] + offsetX;
        ty = partBoxes[spriteId][fgi][2 + offset] + offsetY;
        int index = partBoxes[spriteId][fgi][3 + offset];
        int x = regions[spriteId][gid][0];
        int y = regions[spriteId][gid][1];
        int width = regions[spriteId][gid][2];
        int height = regions[spriteId][gid][3];
        drawPart(g, images[imageId], x, y, width, height, index, tx, ty, 0);
        offset += 4;
      }
    }
    else
    {
      int frameGroupIndex = frameParts[spriteId][currentFrame][currentPart * partStride(spriteId) + 3];
      //该帧有几个组
      int partCount = partBoxes[spriteId][frameGroupIndex][1];
      int offset = 3;
      for (int i = 0; i < partCount; i++)
      {
      	//这个帧图片区域ID
        int gid = partBoxes[spriteId][frameGroupIndex][0 + offset];
        tx = partBoxes[spriteId][frameGroupIndex][1 + offset] + offsetX;
        ty = partBoxes[spriteId][frameGroupIndex][2 + offset] + offsetY;
        int index = partBoxes[spriteId][frameGroupIndex][3 + offset];
        int x = regions[spriteId][gid][0];
        int y = regions[spriteId][gid][1];
        int width = regions[spriteId][gid][2];
        int height = regions[spriteId][gid][3];
        
        // dx and dy are the negated box offsets, so each case below mirrors or swaps the box
        // around the origin. In case 1, a box at y 10 with height 20 gets ty = offsetY - 30, so it
        // spans -30 to -10 instead of 10 to 30.
        int dx = offsetX - tx;
        int dy = offsetY - ty;
        
        int newIndex = rotationMap[index][fg];
        switch (fg)
        {
        case 1: 
          ty = offsetY - (height - dy);
          break;
        case 2: 
          // Transforms 4 to 7 turn the region a quarter, so its drawn width is its source height.
          tx = offsetX - (newIndex >= 4 ? height - dx : width - dx);
          break;
        case 3: 
          tx = offsetX - (width - dx);
          ty = offsetY - (height - dy);
          break;
        case 4: 
          // Swaps the axes: the box's y becomes its x offset and its x becomes its y offset.
          tx = offsetX - dy;
          ty = offsetY - dx;
          break;
        case 5: 
          tx = offsetX - (height - dy);
          ty = offsetY - dx;
          break;
        case 6: 
          tx = offsetX - dy;
          ty = offsetY - (width - dx);
          break;
        case 7: 
          tx = offsetX - (height - dy);
          ty = offsetY - (width - dx);
        }
        drawPart(g, images[imageId], x, y, width, height, newIndex, tx, ty, 0);
        offset += 4;
      }
    }
  }
  
  public static void drawPart(Graphics g,Image image, int x, int y, int width, int height, int index, int dest_x, int dest_y, int anchor)
  {
      // Anchor 0 is treated by drawRegion as TOP | LEFT.
      g.drawRegion(image, x, y, width, height, index, dest_x, dest_y, anchor);
  }
}
