/*
 * Draws animated map tiles from static tables that MapData.load fills: tileImages holds the source
 * sheets, tileRects the regions cut from them, and frameParts the frames of each animation as
 * (region, dx, dy) triples. Each instance is one animation placed on the map and remembers which
 * frame it shows. draw paints every part of that frame relative to the camera, then moves to the
 * next frame, wrapping to 0.
 */
import javax.microedition.lcdui.Image;

class TileAnim {
    public static Image[] composedImages;
    public static Image[] tileImages;
    public static short[][] tileRects;
    public static short[][][] frameParts;
    int animId;
    int tileY;
    int tileX;
    int partIndex;
    int partSprite;
    int offsetX;
    int offsetY;
    int imageId;
    int srcX;
    int srcY;
    int regionW;
    int regionH;
    int screenX;
    int screenY;

    TileAnim(short animId, int tileX, int tileY) {
        this.animId = animId;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public void draw() {
        GameScreen.graphics.setClip(0,0,240, GameConstants.screenHeight);
        for(int i = 0; i < frameParts[this.animId][this.partIndex].length / 3; i++) {
            this.partSprite = frameParts[this.animId][this.partIndex][i * 3];
            this.offsetX = frameParts[this.animId][this.partIndex][i * 3 + 1] * 1;
            this.offsetY = frameParts[this.animId][this.partIndex][i * 3 + 2] * 1;
            this.imageId = tileRects[this.partSprite][0];
            this.srcX = tileRects[this.partSprite][1] * 1;
            this.srcY = tileRects[this.partSprite][2] * 1;
            this.regionW = tileRects[this.partSprite][3] * 1;
            this.regionH = tileRects[this.partSprite][4] * 1;
            // Centres the region on its tile: tileY 4, width 32 and dx 0 give 64 - 16 + 0 + 8 =
            // 56.
            this.screenX = this.tileY * 16 - this.regionW / 2 + this.offsetX + 8;
            this.screenY = this.tileX * 16 - this.regionH / 2 + this.offsetY + 8;
            // Parts wholly outside the 240-pixel-wide view are skipped.
            if(this.screenX > PartyMember.cameraX - (this.regionW)&& this.screenX < PartyMember.cameraX + 240 && this.screenY > PartyMember.cameraY - (this.regionH) && this.screenY < PartyMember.cameraY + GameConstants.screenHeight) {
                GameScreen.graphics.drawRegion(tileImages[this.imageId], this.srcX, this.srcY, this.regionW , this.regionH, tileRects[this.partSprite].length < 6 ? 0 : tileRects[this.partSprite][5], this.screenX - PartyMember.cameraX, this.screenY - PartyMember.cameraY, 0);
            }
        }
        this.partIndex = ++this.partIndex % frameParts[this.animId].length;
    }
}
