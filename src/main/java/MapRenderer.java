/*
 * Renders the current map for the camera each frame. loadMap creates the tile data, and initMap
 * must run next: it allocates the buffer image (none for map id 0) and flags a full redraw.
 * drawView then receives the camera's top-left pixel, compares the visible tile range with the
 * range drawn last time, and asks drawTiles only for the strips that changed. After that it copies
 * the visible 240-pixel-wide window out of the buffer, using one to four drawRegion calls
 * depending on whether the window wraps across the buffer's edges.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map into an off-screen image of 272 by mapHeight used as a ring buffer. Only newly
 * exposed tile rows and columns are redrawn as the view moves.
 */
public class MapRenderer {

    /**
     * loadMap creates this only while it is null, so loading another id keeps the map data already
     * held here.
     */
    public MapData tileMap;
    public MapData previousMap;

    /**
     * These fields hold the inclusive tile range that was last drawn into the buffer; drawView
     * compares them against the new view to find the strips that need drawing.
     */
    public int tileLeft;
    public int tileTop;
    public int tileRight;
    public int tileBottom;

    public boolean needsRebuild;

    public short mapId;
    public Image mapImage;
    Graphics mapGraphics;

    private final GameState owner;

    public MapRenderer(GameState owner) {
        this.owner = owner;
    }

    public void loadMap(short ri) {
        mapId = ri;
        if (tileMap == null) {
            tileMap = new MapData("/map/" + ri + ".ff", "/map/" + ri + ".npc");
        }
    }

    /**
     * Map id 0 leaves mapImage null. A leader still at tile 0 is placed on tile 130 facing
     * direction 2, which also centres the camera.
     */
    public void initMap() {
        needsRebuild = true;
        mapImage = null;
        if (mapId != 0) {
            mapImage = Image.createImage(272, GameConstants.mapHeight);
            mapGraphics = mapImage.getGraphics();
        }
        if (GameScreen.party[0].tileIndex == 0) {
            GameScreen.party[0].placeAt((short) 130, (byte) 2);
        }
        System.gc();
    }

    /**
     * Example: left 100 covers tile columns 6 to 21 (100 / 16 and 340 / 16). That is 16 columns,
     * or 256 pixels, which fits the 272-pixel buffer, so new columns never overwrite columns still
     * on screen.
     */
    public void drawView(int left, int top) {
        // 计算当前视图对应的 tile 范围
        int newTileLeft = left / 16;
        int newTileTop = top / 16;
        int newTileRight = (left + 240) / 16;
        int newTileBottom = (top + GameConstants.screenHeight) / 16;

        // 判断是否需要重新绘制所有视图
        if (needsRebuild) {
            needsRebuild = false;
            drawTiles(newTileLeft, newTileTop, newTileRight, newTileBottom);
            // 更新需要重绘区域
            tileLeft = newTileLeft;
            tileTop = newTileTop;
            tileRight = newTileRight;
            tileBottom = newTileBottom;
        }

        // 判断是否需要重绘局部区域
        if (newTileLeft != tileLeft || newTileRight != tileRight) {
            if (newTileRight > tileRight) {
                drawTiles(tileRight + 1, newTileTop, newTileRight, newTileBottom);
            } else if (newTileLeft < tileLeft) {
                drawTiles(newTileLeft, newTileTop, tileLeft - 1, newTileBottom);
            }
            
            tileLeft = newTileLeft;
            tileRight = newTileRight;
        }

        if (newTileTop != tileTop || newTileBottom != tileBottom) {
            if (newTileBottom > tileBottom) {
                drawTiles(newTileLeft, tileBottom + 1, newTileRight, newTileBottom);
            } else if (newTileTop < tileTop) {
                drawTiles(newTileLeft, newTileTop, newTileRight, tileTop - 1);
            }
            
            tileTop = newTileTop;
            tileBottom = newTileBottom;
        }

        // 从异位图中复制显示缓冲区大小的内容
        int srcLeft = left % 272;
        int srcTop = top % GameConstants.mapHeight;
        int srcRight = (left + 240) % 272;
        int srcBottom = (top + GameConstants.screenHeight) % GameConstants.mapHeight;
        
        if (srcRight > srcLeft) {
            if (srcBottom > srcTop) {
                drawRegion(srcLeft, srcTop, 240, GameConstants.screenHeight, 0, 0);
                
            } else {
                drawRegion(srcLeft, srcTop, 240, GameConstants.screenHeight - srcBottom, 0, 0);
                drawRegion(srcLeft, 0, 240, srcBottom, 0, GameConstants.screenHeight - srcBottom);
            }
            
        } else {
            if (srcBottom > srcTop) {
                drawRegion(srcLeft, srcTop, 240 - srcRight, GameConstants.screenHeight, 0, 0);
                drawRegion(0, srcTop, srcRight, GameConstants.screenHeight, 240 - srcRight, 0);
                
            } else {
                drawRegion(srcLeft, srcTop, 240 - srcRight, GameConstants.screenHeight - srcBottom, 0, 0);
                drawRegion(srcLeft, 0, 240 - srcRight, srcBottom, 0, GameConstants.screenHeight - srcBottom);

                drawRegion(0, srcTop, srcRight, GameConstants.screenHeight - srcBottom, 240 - srcRight, 0);
                drawRegion(0, 0, srcRight, srcBottom, 240 - srcRight, GameConstants.screenHeight - srcBottom);
            }
        }
    }

    /**
     * Both ranges are inclusive and stop at the map's row and column counts. Each tile's buffer
     * position wraps by subtraction. Tile id 255 is skipped, so that buffer cell keeps whatever it
     * held before.
     */
    public void drawTiles(int startX, int startY, int endX, int endY) {
        // 计算起点的像素位置，防止越界
        int currentY = (startY * 16) % GameConstants.mapHeight;
        
        // 遍历 startY 到 endY 的行范围
        for (int y = startY; y <= endY && y < tileMap.tileIds.length; y++) {
            // 初始化当前行的 x 位置
            int currentX = (startX * 16) % 272;
            
            // 遍历 startX 到 endX 的列范围
            for (int x = startX; x <= endX && x < tileMap.tileIds[y].length; x++) {
                // 获取当前 tile 的索引
                short tileIndex = tileMap.tileIds[y][x];
                
                // 如果 tileIndex 不为 255，绘制当前 tile
                if (tileIndex != 255) {
                    mapGraphics.drawImage(TileAnim.composedImages[tileIndex], currentX, currentY, 0);
                }
                
                // 更新 currentX，检查是否需要重置
                currentX += 16;
                if (currentX >= 272) {
                    currentX -= 272;
                }
            }
            
            // 更新 currentY，检查是否需要重置
            currentY += 16;
            if (currentY >= GameConstants.mapHeight) {
                currentY -= GameConstants.mapHeight;
            }
        }
    }
    
    /**
     * Copies a w by h area from the buffer at (x, y) to the screen at (dstX, dstY).
     */
    public void drawRegion(int x, int y, int w, int h, int dstX, int dstY) {
        GameScreen.drawImageClipped(mapImage, dstX, dstY, w, h, x, y);
    }
}
