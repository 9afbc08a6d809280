/*
 * Parses a map resource and an event resource into one map. Tile sheets, regions and animation
 * frames go into the static TileAnim tables, while the tile grid, placed animations, walkability
 * and NPCs are stored on the instance. The constructor loads at once, reading the map sections
 * strictly in order. The event file then marks blocked tiles and lists NPCs, whose details come
 * from fixed-size records in /bin/eventNPC.bin. layerIndex stays static so LoadingScene can
 * rebuild the same composed images later.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class MapData {
    public short pixelWidth;
    public short pixelHeight;
    public byte tileCols;
    public byte tileRows;
    /**
     * Indexed [row][col], with one unsigned byte per tile, so ids run from 0 to 255.
     */
    public short[][] tileIds;
    /**
     * Row-major, at index row * tileCols + col. Every tile is walkable unless the event file lists
     * it.
     */
    public boolean[] walkable;
    public Npc[] npcs;
    /**
     * Two layers, in slot layerId - 1 for layer ids 1 and 2. A layer absent from the file stays
     * null.
     */
    public TileAnim[][] tileAnims;
    /**
     * Index of the tile sheet whose regions are pre-cut into composedImages; that sheet is
     * released afterwards.
     */
    public static byte layerIndex;
    /**
     * Record of the NPC being read. loadEventData sets it, and it is cleared after each NPC.
     */
    byte[] eventData = null;

    public MapData(String mapPath, String eventPath) {
        this.load(mapPath, eventPath);
    }

    public void load(String mapPath, String eventPath) {
        DataInputStream mapIn = new DataInputStream(this.getClass().getResourceAsStream(mapPath));
        DataInputStream eventIn = new DataInputStream(this.getClass().getResourceAsStream(eventPath));
        try {
            mapIn.readByte();
            mapIn.readByte();
            // The two bytes before it are read and ignored.
            layerIndex = (byte)mapIn.readShort();
            short count = mapIn.readShort();
            TileAnim.tileImages = new Image[count];
            short value;
            for(int i = 0; i < count; ++i) {
                value = mapIn.readShort();
                TileAnim.tileImages[i] = GameScreen.loadImage("/mapImg/" + value + ".png");
            }
            count = mapIn.readShort();
            TileAnim.tileRects = new short[count][];
            TileAnim.composedImages = new Image[count];
            int index;
            for(index = 0; index < count; ++index) {
                // Each region is a byte count followed by that many shorts: sheet index, x, y,
                // width, height and an optional drawRegion transform.
                value = (short)mapIn.readByte();
                TileAnim.tileRects[index] = new short[value];
                for(int j = 0; j < value; ++j) {
                    TileAnim.tileRects[index][j] = mapIn.readShort();
                }
                if(TileAnim.tileRects[index][0] == layerIndex) {
                    TileAnim.composedImages[index] = Image.createImage(TileAnim.tileRects[index][3], TileAnim.tileRects[index][4]);
                    TileAnim.composedImages[index].getGraphics().drawRegion(TileAnim.tileImages[TileAnim.tileRects[index][0]], TileAnim.tileRects[index][1], TileAnim.tileRects[index][2], TileAnim.tileRects[index][3], TileAnim.tileRects[index][4], value < 6 ? 0 : TileAnim.tileRects[index][5], 0, 0, 0);
                }
            }
            TileAnim.tileImages[layerIndex] = null;
            count = mapIn.readShort();
            // For each animation, a list of frames, each a flat run of shorts that TileAnim.draw
            // reads as triples.
            TileAnim.frameParts = new short[count][][];
            for(index = 0; index < count; ++index) {
                value = mapIn.readShort();
                TileAnim.frameParts[index] = new short[value][];
                for(int j = 0; j < value; ++j) {
                    short partLength = mapIn.readShort();
                    TileAnim.frameParts[index][j] = new short[partLength];
                    for(int k = 0; k < partLength; ++k) {
                        TileAnim.frameParts[index][j][k] = mapIn.readShort();
                    }
                }
            }
            // Rows are stored before columns. With 16-pixel tiles, 15 rows and 20 columns give 320
            // by 240 pixels.
            this.tileRows = mapIn.readByte();
            this.tileCols = mapIn.readByte();
            this.pixelWidth = (short)(this.tileCols * 16);
            this.pixelHeight = (short)(this.tileRows * 16);
            this.tileIds = new short[this.tileRows][this.tileCols];
            for(index = 0; index < this.tileRows; ++index) {
                for(value = 0; value < this.tileCols; ++value) {
                    int tile = mapIn.readUnsignedByte();
                    this.tileIds[index][value] = (short)tile;
                }
            }
            // The old animation lists are dropped and a collection is requested before the new
            // ones are allocated.
            this.tileAnims = null;
            Runtime.getRuntime().gc();
            this.tileAnims = new TileAnim[2][];
            byte layerCount = mapIn.readByte();
            for(int layer = 0; layer < layerCount; ++layer) {
                byte layerId = mapIn.readByte();
                value = mapIn.readShort();
                this.tileAnims[layerId - 1] = new TileAnim[value];
                for(index = 0; index < value; ++index) {
                    // Read in file order: the animation id, then two bytes that TileAnim.draw uses
                    // as the vertical and then the horizontal tile position.
                    this.tileAnims[layerId - 1][index] = new TileAnim(mapIn.readShort(), mapIn.readByte(), mapIn.readByte());
                }
            }
            mapIn.close();
            this.walkable = new boolean[this.tileRows * this.tileCols];
            for(index = 0; index < this.walkable.length; ++index) {
                this.walkable[index] = true;
            }
            // The event file starts with a short count of blocked tiles, each given as a row byte
            // then a column byte.
            value = eventIn.readShort();
            for(index = 0; index < value; ++index) {
                byte row = eventIn.readByte();
                byte col = eventIn.readByte();
                this.walkable[row * this.tileCols + col] = false;
            }
            this.npcs = new Npc[eventIn.readShort()];
            for(index = 0; index < this.npcs.length; ++index) {
                this.npcs[index] = new Npc();
                this.npcs[index].id = eventIn.readShort();
                byte row = eventIn.readByte();
                byte col = eventIn.readByte();
                // Example: with 20 columns, row 3 col 5 gives tile index 65 and pixel position
                // (80, 48), the tile's top-left corner.
                this.npcs[index].tileIndex = this.npcs[index].spawnIndex = (short)(col + row * this.tileCols);
                this.npcs[index].posX = (short)(col * 16);
                this.npcs[index].posY = (short)(row * 16);
                this.loadEventData(this.npcs[index].id);
                DataInputStream eventStream = new DataInputStream(new ByteArrayInputStream(eventData));
                try {
                    eventStream.readShort();
                    this.npcs[index].direction = eventStream.readByte();
                    this.npcs[index].tier = eventStream.readByte();
                    this.npcs[index].imageId = eventStream.readShort();
                    this.npcs[index].spriteId = eventStream.readShort();
                    this.npcs[index].spriteRow = eventStream.readByte();
                    this.npcs[index].spriteCol = eventStream.readByte();
                    this.npcs[index].alertState = eventStream.readByte();
                    this.npcs[index].zoneWidth = eventStream.readByte();
                    this.npcs[index].zoneHeight = eventStream.readByte();
                    this.npcs[index].behavior = eventStream.readByte();
                    // Each NPC record ends with one short per spawnTable slot of its id. Only
                    // slots still holding -2 take the value; the rest are read and discarded to
                    // keep the record aligned, so the first map to fill a slot keeps it.
                    for(int j = 0; j < Npc.spawnTable[this.npcs[index].id].length; ++j) {
                        if(Npc.spawnTable[this.npcs[index].id][j] == -2) {
                            Npc.spawnTable[this.npcs[index].id][j] = eventStream.readShort();
                        } else {
                            eventStream.readShort();
                        }
                    }
                    if(this.npcs[index].zoneWidth > 0 && this.npcs[index].zoneHeight > 0) {
                        this.npcs[index].setZone(this.tileCols);
                    }
                    this.placeNpc(this.npcs[index], this.npcs[index].spriteRow, this.npcs[index].spriteCol);
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so the next NPC never parses a stale record, even if this
                    // one failed.
                    eventData = null;
                }
            }
            eventIn.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens the NPC table on every call and reads record npcId, found at npcId * recordSize
     * after a two-short header. A failed read is swallowed, leaving eventData null or partly
     * filled.
     */
    private void loadEventData(short npcId) {
        DataInputStream eventIn = new DataInputStream(this.getClass().getResourceAsStream("/bin/eventNPC.bin"));
        try {
            eventIn.readShort();
            short recordSize = eventIn.readShort();
            eventIn.skipBytes(npcId * recordSize);
            eventData = new byte[recordSize];
            eventIn.readFully(this.eventData, 0, this.eventData.length);
            eventIn.close();
        } catch(Exception e) {
            // read errors are ignored
        }
    }

    private void placeNpc(Npc enemy, byte row, byte col) {
        enemy.setDirection(enemy.direction);
        enemy.setMode((byte)0,false);
        enemy.setSpriteFrame(row, col);
    }

}
