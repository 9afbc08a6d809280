/**
 * NPC on the map, a talker or a wandering enemy, confined to a zone around its spawn tile. The
 * static tables are indexed by the NPC id.
 */
public class Npc extends Actor {
    /**
     * These tables are all indexed by NPC id. spawnEnabled gates drawing, canSpawn gates selection
     * in PartyMember.selectTarget, and the spawnTable row is passed to startBattle.
     */
    public static boolean[] spawnEnabled = new boolean[300];
    public static boolean[] canSpawn = new boolean[300];
    public static short[][] spawnTable = new short[300][3];
    /**
     * For the selected NPC, tier 1 sets the leader's targetKind to 1 and any other tier sets it to
     * 2; a nonzero tier also enables the alert overlay.
     */
    public byte tier;
    public byte alertState;
    public byte zoneWidth;
    public byte zoneHeight;
    /**
     * Only behavior 1 runs the chase check in updateAi, and only behavior 0 can be picked by
     * PartyMember.selectTarget.
     */
    public byte behavior;
    /**
     * Cleared when a chase reaches the leader; from then on a behavior-1 NPC is no longer drawn.
     */
    public boolean active = true;
    public short spawnIndex;

    public short zoneLeft; // = (x - zoneWidth / 2) * 16
    public short zoneTop; // = (y - zoneHeight / 2) * 16
    public short zoneRight; // = zoneLeft + zoneWidth * 16
    public short zoneBottom; // = zoneTop + zoneHeight * 16

    /**
     * aiState selects the handler in updateAi: 0 idle, 1 wander, 2 chase, 3 reset.
     */
    public byte aiState;
    public short wanderRange;
    public short wanderCount;
    public short idleLimit;
    public short idleCount;

    public Npc() {
        kind = 1;
        setSpeed((byte) 2, true);
    }

    /**
     * Centres the zone on the spawn tile. Example: grid width 20, spawnIndex 45 and zoneWidth 5
     * give x 5, zoneLeft 48 and zoneRight 128, which is columns 3 to 7. Speed must already be set,
     * because it divides the wander range.
     */
    public void setZone(byte gridWidth) {
        int x = spawnIndex % gridWidth;
        int y = spawnIndex / gridWidth;

        zoneLeft = (short) ((x - zoneWidth / 2) * 16);
        zoneTop = (short) ((y - zoneHeight / 2) * 16);
        zoneRight = (short) (zoneLeft + zoneWidth * 16);
        zoneBottom = (short) (zoneTop + zoneHeight * 16);
        wanderRange = (short) Game.randomInt(1, Math.min(zoneWidth, zoneHeight) * 16 / speed);
        idleLimit = (short) Game.randomInt(10, 40);
        aiState = 1;
    }

    /**
     * For chasers, the leader's centre inside the zone widened by half a tile switches to chase.
     * Leaving that area moves chase to reset once, and reset then hands back to idle or wander.
     */
    public void updateAi() {
        if (behavior == 1) {
            int[] playerPos = new int[]{
                GameScreen.party[0].posX + 0 + 8,
                GameScreen.party[0].posY + 0 + 8
            };
            int[] zoneCenter = new int[]{
                zoneLeft + zoneWidth * 16 / 2,
                zoneTop + zoneHeight * 16 / 2
            };

            // Example: zoneWidth 5 lets the leader's centre be up to 47 pixels from the zone
            // centre horizontally, because the test is strictly less than (16 + 80) / 2 = 48.
            if (Math.abs(playerPos[0] - zoneCenter[0]) < (16 + zoneWidth * 16) / 2 &&
                Math.abs(playerPos[1] - zoneCenter[1]) < (16 + zoneHeight * 16) / 2) {
                aiState = 2;
            } else if (aiState == 2) {
                aiState = 3;
            }
        }

        switch (aiState) {
            case 0:
                idle();
                break;
            case 1:
                wander();
                break;
            case 2:
                chase();
                break;
            case 3:
                resetAi();
                break;
        }
    }

    /**
     * After idleLimit ticks, a random value mod 4 has 2 folded into 0 and 3 into 1, so only idle
     * or wander can follow.
     */
    private void idle() {
        setMode((byte) 0, true);
        idleCount++;
        if (idleCount >= idleLimit) {
            idleCount = 0;
            idleLimit = (short) Game.randomInt(10, 40);
            byte nextState = (byte) (Game.randomInt(0, 100) % 4);
            if (nextState == 2) {
                nextState = 0;
            }
            if (nextState == 3) {
                nextState = 1;
            }
            aiState = nextState;
        }
    }

    /**
     * The NPC stays put while the leader is in reach and facing it. Otherwise, if the next step is
     * blocked, leaves the zone or touches the leader, it tries three directions rotated from the
     * current one by shuffled offsets.
     */
    private void wander() {
        if (!playerInReach() || (GameScreen.party[0].direction + 2) % 4 != direction) {
            if (playerInReach() || blockedByTile() || outsideZone(posX, posY)) {
                int[] directions = Game.shuffledIndices(3);
                int i;
                for (i = 0; i < 3; i++) {
                    setDirection((byte) ((direction + directions[i]) % 4));
                    if (playerInReach() && (GameScreen.party[0].direction + 2) % 4 == direction) {
                        return;
                    }
                    if (!playerInReach() && !blockedByTile() && !outsideZone(posX, posY)) {
                        break;
                    }
                }
                // All three attempts failed, so the NPC skips this tick without moving.
                if (i == 3) {
                    return;
                }
            }

            setMode((byte) 1, true);
            move();
            // Each step counts toward wanderRange. When the count is reached, a new range,
            // direction and state are drawn, as resetAi does.
            wanderCount++;

            if (wanderCount >= wanderRange) {
                wanderCount = 0;
                wanderRange = (short) Game.randomInt(1, Math.min(zoneWidth, zoneHeight) * 16 / speed);
                setDirection((byte) (Game.randomInt(0, 100) % 4));
                byte nextState = (byte) (Game.randomInt(0, 100) % 4);
                if (nextState == 2) {
                    nextState = 0;
                }
                if (nextState == 3) {
                    nextState = 1;
                }
                aiState = nextState;
            }
        }
    }

    /**
     * The chase runs at speed 4 without overwriting savedSpeed, so the walking speed can be
     * restored on contact or on reset. Contact marks the NPC inactive and starts a battle with its
     * spawnTable row.
     */
    private void chase() {
        setSpeed((byte) 4, false);

        int diffX = posX + 0 + 8 - (GameScreen.party[0].posX + 0 + 8);
        int diffY = posY + 0 + 8 - (GameScreen.party[0].posY + 0 + 8);

        if (diffX == 0 && diffY == 0 || playerInReach()) {
            if (playerInReach()) {
                setSpeed(savedSpeed, false);
                active = false;
                GameScreen.gameData.gameState.startBattle(false, -1, spawnTable[id]);
            }
            return;
        }

        int dirX = diffX < 0 ? 1 : -1;
        int dirY = diffY < 0 ? 1 : -1;

        // The squared signs cancel, so the magnitude is diffX² * speed / (diffX² + diffY²) * 2,
        // with integer division. Example: diffX -30, diffY -40 at speed 4 gives 3600 / 2500 = 1
        // and 6400 / 2500 = 2, so velX is 2 and velY is 4.
        velX = (byte) (dirX * (-dirX * diffX * -dirX * diffX * speed / (diffX * diffX + diffY * diffY)) * 2);
        velY = (byte) (dirY * (-dirY * diffY * -dirY * diffY * speed / (diffX * diffX + diffY * diffY)) * 2);

        if (Math.abs(velX) >= Math.abs(velY)) {
            if (velX >= 0) {
                setSpriteFrame((byte) 3, (byte) 0);
            } else {
                setSpriteFrame((byte) 3, (byte) 1);
            }
        } else {
            if (velY >= 0) {
                setSpriteFrame((byte) 5, (byte) 0);
            } else {
                setSpriteFrame((byte) 4, (byte) 0);
            }
        }

        // When blocked, the NPC slides along the axis with the smaller gap, moving at least 1
        // pixel toward the leader, and only if that single-axis step is clear. A gap of zero on
        // either axis leaves it still.
        if (blockedByTile()) {
            if (diffX != 0 && diffY != 0) {
                if (Math.abs(diffX) >= Math.abs(diffY)) {
                    velX = 0;
                    velY = (byte) (Math.abs(velY) < 1 ? dirY : velY);
                    if (!blockedByTile()) {
                        posY += velY;
                    }
                } else {
                    velX = (byte) (Math.abs(velX) < 1 ? dirX : velX);
                    velY = 0;
                    if (!blockedByTile()) {
                        posX += velX;
                    }
                }
            }
        } else {
            posX += velX;
            posY += velY;
        }

        // The position is clamped to the map and then to the zone, so a chaser never leaves its
        // zone.
        int maxMapX = GameState.mapRenderer.tileMap.pixelWidth - 16;
        int maxMapY = GameState.mapRenderer.tileMap.pixelHeight - 16;

        posX = (short) (posX < 0 ? 0 : (posX > maxMapX ? maxMapX : posX));
        posY = (short) (posY < 0 ? 0 : (posY > maxMapY ? maxMapY : posY));

        int maxZoneX = zoneRight - 16;
        int maxZoneY = zoneBottom - 16;

        posX = (short) (posX < zoneLeft ? zoneLeft : (posX > maxZoneX ? maxZoneX : posX));
        posY = (short) (posY < zoneTop ? zoneTop : (posY > maxZoneY ? maxZoneY : posY));

        tileIndex = (short) (posX / 16 + posY / 16 * GameState.mapRenderer.tileMap.tileCols);
    }

    private void resetAi() {
        setSpeed(savedSpeed, false);
        idleCount = 0;
        idleLimit = (short) Game.randomInt(10, 40);
        wanderCount = 0;
        wanderRange = (short) Game.randomInt(1, Math.min(zoneWidth, zoneHeight) * 16 / speed);
        setDirection((byte) (Game.randomInt(0, 100) % 4));
        byte nextState = (byte) (Game.randomInt(0, 100) % 4);
        if (nextState == 2) {
            nextState = 0;
        }
        if (nextState == 3) {
            nextState = 1;
        }
        aiState = nextState;
    }

    /**
     * The test uses the position after the pending velocity step, not the current one.
     */
    private boolean outsideZone(int x, int y) {
        int nextX = x + 0 + velX;
        int nextY = y + 0 + velY;

        return nextX > zoneRight - 16 || nextX < zoneLeft || nextY > zoneBottom - 16 || nextY < zoneTop;
    }

    /**
     * A disabled leader can never be reached, which blocks both battles and the facing checks.
     */
    private boolean playerInReach() {
        return GameScreen.party[0].enabled && collidesWith(GameScreen.party[0]);
    }

    /**
     * Talkers draw whenever their id is spawn-enabled; chasers must also still be active.
     * spriteCol 1 is passed as the mirror flag.
     */
    public void render() {
        if (behavior == 0 && spawnEnabled[id] || behavior == 1 && spawnEnabled[id] && active) {
            if (spriteIndex != spriteRow) {
                spriteIndex = spriteRow;
                frameIndex = 0;
            }
            
            if (spriteCol == 1) {
            	frameIndex = SpriteManager.INSTANCE.drawFrame(posX - PartyMember.cameraX + 8, posY - PartyMember.cameraY + 8, imageId, spriteId, spriteRow, frameIndex, true);
            } else {
    	        frameIndex = SpriteManager.INSTANCE.drawFrame(posX - PartyMember.cameraX + 8, posY - PartyMember.cameraY + 8, imageId, spriteId, spriteRow, frameIndex, false);
            }
            
            if (repeatCount > 0 && frameIndex == 0) {
                repeatCount--;
            }
            updateFrame(animId);
        }
    }
}
