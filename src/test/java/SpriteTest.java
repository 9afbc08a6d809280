import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sprite files that the map, battle and script actors are drawn from, in either part layout. */
public class SpriteTest extends GameDriver {

    /**
     * Writes a sprite file onto the test class path: two one-pixel regions side by side, a part
     * for each, and one frame that plays both parts. With the alternate layout (flag bit 0) each
     * frame part is a pair of ints.
     */
    static String write(String name, boolean alt) throws Exception {
        // The file is written into the root of the test class path, so the returned "/name"
        // resolves as a resource.
        File file = new File(new File(SpriteTest.class.getResource("/").toURI()), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The header the loader checks, then the layout flag.
            out.writeInt(0x53505258);
            out.writeByte(alt ? 1 : 0);
            // The region count, then x, y, width and height of each region: two 1×1 regions at x 0
            // and x 1.
            out.writeInt(2);
            for (int x = 0; x < 2; x++) {
                out.writeInt(x);
                out.writeInt(0);
                out.writeInt(1);
                out.writeInt(1);
            }
            // The part count, then six ints per part. The third int picks the region, so part n
            // draws region n.
            out.writeInt(2);
            for (int region = 0; region < 2; region++) {
                out.writeInt(1);
                out.writeInt(0);
                out.writeInt(region);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
            }
            // One frame listing both parts. In the alternate layout each entry carries a second
            // int.
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(0);
            for (int part = 0; part < 2; part++) {
                out.writeInt(part);
                if (alt) {
                    out.writeInt(0);
                }
            }
        }
        return "/" + name;
    }

    /** Draws one part of frame 0 as drawFrame does, onto a one-pixel screen, and reads the pixel. */
    static int drawnColour(int imageId, int spriteId, int part) {
        Image screen = Image.createImage(1, 1);
        SpriteManager.INSTANCE.setFrame(0);
        SpriteManager.INSTANCE.setPart(spriteId, 0, part);
        SpriteManager.INSTANCE.paintFrame(screen.getGraphics(), imageId, spriteId);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off so only the colour is compared.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void eachFileIsReadInItsOwnLayoutAndEachPartDrawsItsRegion() throws Exception {
        // The left pixel is red and the right one blue, so the drawn colour shows which region a
        // part used.
        Image sheet = Image.createImage(2, 1);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        g.setColor(0x0000ff);
        g.fillRect(1, 0, 1, 1);
        SpriteManager.INSTANCE.setImage(sheet, 250);
        SpriteManager.INSTANCE.loadSprite(null, write("alt.sprite", true), 250, 250);
        SpriteManager.INSTANCE.loadSprite(null, write("plain.sprite", false), 250, 251);
        // Both layouts must give the same drawing.
        for (int sprite = 250; sprite <= 251; sprite++) {
            assertEquals("sprite " + sprite + " part 0", 0xff0000, drawnColour(250, sprite, 0));
            assertEquals("sprite " + sprite + " part 1", 0x0000ff, drawnColour(250, sprite, 1));
        }
    }
}
