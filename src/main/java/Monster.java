import javax.microedition.lcdui.Image;

/**
 * Battle monster, one record of monster.bin. Setting busy to 2 keeps move from scrolling the
 * camera.
 */
public class Monster extends Actor {

    public short spawnX;
    public short spawnY;
    public static short[] routePoints;
    public short[][] modifiers = new short[3][2];
    public static short cameraX;
    public static short cameraY;
    public static Image sheetImage;

    public Monster() {
        busy = 2;
    }
}
