import javax.microedition.lcdui.Image;

/**
 * Battle monster, one record of monster.bin. Setting kind to 2 keeps move from scrolling the
 * camera.
 */
public class Monster extends Actor {

    public short expReward;
    public short goldReward;
    /**
     * These four statics are shared by every Monster, so all monsters in a battle see one set.
     */
    public static short[] droppedItems;
    public short[][] drops = new short[3][2];
    public static short battleGold;
    public static short battleExp;
    public static Image headImage;

    public Monster() {
        kind = 2;
    }
}
