/**
 * Draws one animated sprite through SpriteManager while visible. A change of frame since the last
 * draw resets drawState to 0, so the new frame's animation starts from its beginning, and the
 * state drawFrame returns is kept for the next call. Unless absolute, x and y are map coordinates
 * shifted by the camera and by 8 pixels, and flipped equal to 1 mirrors the image. A positive
 * loops drops by one each time drawFrame returns 0; -1 is never changed.
 */
public class SpriteObject {
    public short eventIndex;
    public short x;
    public short y;
    public short imageId;
    public short spriteId;
    public short lastFrame = -1;
    public byte frame;
    public byte flipped;
    public short loops = -1;
    public int drawState;
    public boolean visible;

    public void draw(boolean absolute) {
        if(this.visible) {
            if(this.lastFrame != this.frame) {
                this.lastFrame = (short)this.frame;
                this.drawState = 0;
            }
            if(!absolute) {
                if(this.flipped == 1) {
                    this.drawState = SpriteManager.INSTANCE.drawFrame(this.x - PartyMember.cameraX + 8, this.y - PartyMember.cameraY + 8, this.imageId, this.spriteId, this.frame, this.drawState, true);
                } else {
                    this.drawState = SpriteManager.INSTANCE.drawFrame(this.x - PartyMember.cameraX + 8, this.y - PartyMember.cameraY + 8, this.imageId, this.spriteId, this.frame, this.drawState, false);
                }
            } else if(this.flipped == 1) {
                this.drawState = SpriteManager.INSTANCE.drawFrame(this.x, this.y, this.imageId, this.spriteId, this.frame, this.drawState, true);
            } else {
                this.drawState = SpriteManager.INSTANCE.drawFrame(this.x, this.y, this.imageId, this.spriteId, this.frame, this.drawState, false);
            }
            if(this.loops > 0 && this.drawState == 0) {
                this.loops--;
            }
        }
    }
}
