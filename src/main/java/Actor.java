/**
 * Base for map actors. Pixel position, tile index and the shared camera in PartyMember are kept
 * consistent by move, setTileIndex and placeAt.
 */
public abstract class Actor {
    public short imageId;
    public short spriteId;
    public static byte storyState;
    public byte kind;
    
    public short id;
    public byte mode;
    
    public short[][] skillTable;
    public byte skillCount;
    public byte layer;
    public byte facing;
    public byte animTick;
    public byte level;
    
    public int hp;
    public int maxHp;
    public int gainedExp;
    public int exp;
    public int expNext;
    public short mp;
    public short maxMp;
    public short attack;
    public short defense;
    public short intellect;
    
    public short vitality;
    public short maxLevelExp;
    public short levelExp;
    public short agility;
    public short strength;
    public short battleImageId;
    public short battleSpriteId;
    public short attackSkillId;
    public short headImageId;
    public byte command;
    public short frameOffsetX;
    public short frameOffsetY;
    public short frameCount;
    
    public boolean alive;
    
    public boolean visible;
    public boolean animDone;
    public byte element;
    
    /**
     * Copy of speed taken only when setSpeed is called with bForceSet; Npc puts it back into speed
     * after a chase.
     */
    public byte savedSpeed;
    public byte speed;
    /**
     * velX and velY are the per-tick pixel step, set only by setDirection (or by Npc.chase
     * directly), so a later setSpeed does not change them until setDirection runs again.
     */
    public byte velX;
    public byte velY;
    /**
     * scrollCamera treats 0 as up, 1 as right, 2 as down and 3 as left.
     */
    public byte direction;
    public short offsetX;
    public short offsetY;
    public short rectX;
    public short rectY;
    public short rectW;
    public short rectH;
    public boolean blocked;
    
    public short spriteIndex;
    public byte spriteRow;
    public byte spriteCol;
    public short repeatCount;
    public byte flip;
    public int frameIndex;
    /**
     * A negative animId means no overlay animation, because updateFrame returns at once for
     * negative ids.
     */
    public byte animId;
    public int animState;
    public short loopsLeft;
    
    public short posX; // = (tileIndex % tileCols) * 16
    public short posY; // = (tileIndex / tileCols) * 16
    /**
     * Row-major index of the tile under the actor's top-left pixel, equal to posX / 16 + posY / 16
     * * tileCols. Example: with 20 columns, index 43 is column 3, row 2, so posX 48 and posY 32.
     */
    public short tileIndex;

    /**
     * spriteIndex starts at -1, which never equals a valid spriteRow, so the first render restarts
     * the frame counter; the other -1 values mark "no animation" and "no count".
     */
    public Actor() {
        this.alive = true;
        this.visible = true;
        this.offsetX = 0;
        this.offsetY = 0;
        this.spriteIndex = -1;
        this.spriteRow = 0;
        this.spriteCol = 0;
        this.repeatCount = -1;
        this.frameIndex = 0;
        this.animId = -1;
        this.animState = 0;
        this.loopsLeft = -1;
    }

    /**
     * Only the current speed changes here; velocity keeps its old value until setDirection
     * recomputes it.
     */
    public void setSpeed(byte s, boolean bForceSet) {
        this.speed = s;
        if (bForceSet) {
            this.savedSpeed = this.speed;
        }
    }

    /**
     * Velocity is the unit step for the direction times speed. Example: speed 4 with a unit x step
     * of 1 gives velX 4.
     */
    public void setDirection(byte dir) {
        direction = dir;
        velX = (byte) (GameConstants.dirX[direction] * speed);
        velY = (byte) (GameConstants.dirY[direction] * speed);
    }

    /**
     * The view is 240 pixels wide, so maxScrollX is the map width minus 240. The camera moves only
     * when the actor has reached the screen centre in the direction of travel and the camera is
     * not already at that edge. The result is then clamped into 0..max.
     */
    public void scrollCamera(byte dir, int x, int y) {
        int maxScrollX = GameState.mapRenderer.tileMap.pixelWidth - 240;
        int maxScrollY = GameState.mapRenderer.tileMap.pixelHeight - GameConstants.screenHeight;

        switch (dir) {
        case 0:
            if (posY - PartyMember.cameraY <= GameConstants.screenHeight / 2 && PartyMember.cameraY > 0) {
                PartyMember.cameraY += y;
                PartyMember.cameraY = (PartyMember.cameraY < 0 ? 0 : PartyMember.cameraY);
            }
            break;
        case 1:
            if (posX - PartyMember.cameraX >= 120 && PartyMember.cameraX < maxScrollX) {
                PartyMember.cameraX += x;
                PartyMember.cameraX = (short) (PartyMember.cameraX <= maxScrollX ? PartyMember.cameraX : maxScrollX);
            }
            break;
        case 2:
            if (posY - PartyMember.cameraY >= GameConstants.screenHeight / 2 && PartyMember.cameraY < maxScrollY) {
                PartyMember.cameraY += y;
                PartyMember.cameraY = (short) (PartyMember.cameraY <= maxScrollY ? PartyMember.cameraY : maxScrollY);
            }
            break;
        case 3:
            if (posX - PartyMember.cameraX <= 120 && PartyMember.cameraX > 0) {
                PartyMember.cameraX += x;
                PartyMember.cameraX = (PartyMember.cameraX < 0 ? 0 : PartyMember.cameraX);
            }
            break;
        }
    }

    /**
     * Camera scrolling runs before the position update and only for the leader (kind 0, id 0), so
     * enemies and NPCs never drag the view.
     */
    public void move() {
        if (kind == 0 && id == 0) {
            scrollCamera(direction, (int) velX, (int) velY);
        }

        // The position is clamped so the 16-pixel actor stays inside the map. Example: on a
        // 320-pixel-wide map, posX can be at most 304.
        posX += velX;
        posY += velY;

        int maxX = GameState.mapRenderer.tileMap.pixelWidth - 16;
        int maxY = GameState.mapRenderer.tileMap.pixelHeight - 16;

        posX = (short) (posX < 0 ? 0 : (posX > maxX ? maxX : posX));
        posY = (short) (posY < 0 ? 0 : (posY > maxY ? maxY : posY));

        // The tile index is recomputed from the clamped pixel position, so tileIndex always
        // matches posX and posY after a move.
        tileIndex = (short) (posX / 16 + posY / 16 * GameState.mapRenderer.tileMap.tileCols);
    }

    /**
     * Only walking actors (mode 1) advance. On screen 1, the step counter wraps every 16 / speed
     * ticks (every 4 ticks at speed 4), and each wrap counts one step off the script event.
     */
    public void tick() {
        if (mode == 1) {
            move();

            if (GameScreen.gameData.gameState.screenId == 1) {
                animTick++;

                if (animTick >= 16 / speed) {
                    animTick = 0;
                    // 移动时按速度定期减少当前槽位事件的 element（剩余步数）
                    GameScreen.gameData.gameState.scriptEvents[GameState.firstEventIndex + GameState.eventGroupSize - 1].element--;
                }
            }
        }
    }

    /**
     * This is the reverse of the tileIndex formula: it snaps the actor to the tile's top-left
     * pixel. Unlike PartyMember.placeAt, it leaves the camera alone.
     */
    public void setTileIndex(short idx) {
        tileIndex = idx;
        posX = (short) (tileIndex % GameState.mapRenderer.tileMap.tileCols * 16);
        posY = (short) (tileIndex / GameState.mapRenderer.tileMap.tileCols * 16);
    }

    /**
     * Passing -1 for either argument picks the default frame from direction: walking uses rows 3
     * to 5 and standing uses rows 0 to 2. Left reuses the right-facing row with spriteCol 1, which
     * render passes on as the mirror flag.
     */
    public void setSpriteFrame(byte row, byte col) {
        if (row == -1 || col == -1) {
            if (mode == 1) {
                switch (direction) {
                case 0:
                    spriteRow = 4;
                    spriteCol = 0;
                    break;
                case 1:
                    spriteRow = 3;
                    spriteCol = 0;
                    break;
                case 2:
                    spriteRow = 5;
                    spriteCol = 0;
                    break;
                case 3:
                    spriteRow = 3;
                    spriteCol = 1;
                    break;
                }
            } else {
                switch (direction) {
                case 0:
                    spriteRow = 1;
                    spriteCol = 0;
                    break;
                case 1:
                    spriteRow = 0;
                    spriteCol = 0;
                    break;
                case 2:
                    spriteRow = 2;
                    spriteCol = 0;
                    break;
                case 3:
                    spriteRow = 0;
                    spriteCol = 1;
                    break;
                }
            }
        } else {
            spriteRow = row;
            spriteCol = col;
        }
    }

    /**
     * Tests the 3x3 block of tiles around tileIndex. It reports a block when a non-walkable tile's
     * centre is within 16 pixels, on both axes, of the actor's centre after the next step.
     * Example: posX 32 with velX 4 gives a centre of 44, and a wall in column 3 has its centre at
     * 56; the distance of 12 is blocking.
     */
    public boolean blockedByTile() {
        int[] pos = new int[]{posX + 0 + 8 + velX,
                posY + 0 + 8 + velY};

        for (int j = -1; j < 2; j++) {
            for (int k = -1; k < 2; k++) {
                int index = tileIndex + k;
                index += j * GameState.mapRenderer.tileMap.tileCols;

                if (index >= 0 && index < GameState.mapRenderer.tileMap.walkable.length
                        && !GameState.mapRenderer.tileMap.walkable[index]) {
                    int[] tilePos = new int[]{index % GameState.mapRenderer.tileMap.tileCols * 16 + 8,
                            index / GameState.mapRenderer.tileMap.tileCols * 16 + 8};

                    if (Math.abs(pos[0] - tilePos[0]) < 16 && Math.abs(pos[1] - tilePos[1]) < 16) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Uses the same 16-pixel box test, comparing this actor's next-step centre against the other
     * actor's current centre.
     */
    public boolean collidesWith(Actor other) {
        return Math.abs(other.posX + 0 + 8 - (posX + 0 + 8 + velX)) < 16
                && Math.abs(other.posY + 0 + 8 - (posY + 0 + 8 + velY)) < 16;
    }

    public void setOffset(short x, short y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Setting the frame back to 0 restarts the animation on the new row.
     */
    public void setSpriteIndex(byte idx) {
        spriteRow = idx;
        frameIndex = 0;
    }

    /**
     * When includeTime is true, the default frame is chosen for the new mode, so the sprite
     * switches between standing and walking rows at once.
     */
    public void setMode(byte m, boolean includeTime) {
        mode = m;
        if (includeTime) {
            setSpriteFrame((byte) -1, (byte) -1);
        }
    }

    public void shiftOffset(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }
    
    /**
     * The first call after alive is cleared resets hp and mp to 0 before adding 10 percent of
     * the maximum. Example: maxHp 95 adds 9 per call.
     */
    public void regenerate() {
        if (!alive) {
            alive = true;
            hp = mp = 0;
        }

        hp += maxHp / 10;
        mp += maxMp / 10;

        hp = Math.max(0, Math.min(hp, maxHp));
        mp = (short) Math.max(0, Math.min(mp, maxMp));
    }
    
    /**
     * Draws overlay animation instanceId at the actor's centre and keeps the returned state for
     * the next call. Each time the state returns to 0 (one loop finished), a positive loopsLeft
     * counts down by one.
     */
    public void updateFrame(byte instanceId) {
    	if (instanceId < 0) {
    		return;
    	}
        animState = SpriteManager.INSTANCE.drawFrame(posX - PartyMember.cameraX + 8, posY - PartyMember.cameraY + 8, (short) 399, (short) 399,
                instanceId, animState, false);
        
        if (loopsLeft > 0 && animState == 0) {
            loopsLeft--;
        }
    }
}
