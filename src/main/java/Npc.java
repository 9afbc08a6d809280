import javax.microedition.lcdui.Image;

/**
 * Map NPC. Setting busy to 2 keeps move from scrolling the camera.
 */
public class Npc extends Actor {

    public short spawnX;
    public short spawnY;
    public static short[] routePoints;
    public short[][] modifiers = new short[3][2];
    public static short cameraX;
    public static short cameraY;
    public static Image sheetImage;

    public Npc() {
        busy = 2;
    }
}
