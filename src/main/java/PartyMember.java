import javax.microedition.lcdui.Image;

/**
 * Party member. The static camera fields are the shared view offset read by every actor and
 * renderer.
 */
public class PartyMember extends Actor {
    public static short cameraX;
    public static short cameraY;
    public static short viewWidth;
    public static short viewHeight;
    public static int frameTicks;
    public byte targetKind;
    public boolean enabled;
    public short weaponId;
    public short armorId;
    public short helmetId;
    public short accessoryId;
    public byte weaponSlot;
    public byte armorSlot;
    public byte helmetSlot;
    public byte shieldSlot;
    public short defaultWeaponId;
    public short defaultArmorId;
    public short defaultHelmetId;
    public short defaultAccessoryId;
    public Image portrait;
    public short growthHp;
    public short growthMp;
    public short growthAttack;
    public short growthDefense;
    public short growthAgility;
    public int skillPoints;

    public PartyMember() {
        targetKind = -1;
        busy = 0;
        cameraX = 0;
        cameraY = 0;
        setSpeed((byte) 4, true);
        setDirection((byte) 2);
        setMode((byte) 0, true);
    }

    /**
     * Adds each equipped item's bonuses, skipping negative indices, then clamps the stats and
     * refills hp and mp. The bonuses are never removed, so calling it twice stacks them.
     */
    public void applyEquipment(short weaponIndex, short armorIndex, short helmetIndex, short shieldIndex) {
        facing = (byte) (3 - waitTimer);
        if (weaponIndex >= 0) {
            maxHp += GameConstants.scenes[weaponIndex].hpBonus;
            maxMp += GameConstants.scenes[weaponIndex].mpBonus;
            attack += GameConstants.scenes[weaponIndex].attackBonus;
            defense += GameConstants.scenes[weaponIndex].defenseBonus;
            agility += GameConstants.scenes[weaponIndex].speedBonus;
            strength += GameConstants.scenes[weaponIndex].magicBonus;
            intellect += GameConstants.scenes[weaponIndex].luckBonus;
            vitality += GameConstants.scenes[weaponIndex].dodgeBonus;
        }
        if (armorIndex >= 0) {
            maxHp += GameConstants.scenes[armorIndex].hpBonus;
            maxMp += GameConstants.scenes[armorIndex].mpBonus;
            attack += GameConstants.scenes[armorIndex].attackBonus;
            defense += GameConstants.scenes[armorIndex].defenseBonus;
            agility += GameConstants.scenes[armorIndex].speedBonus;
            strength += GameConstants.scenes[armorIndex].magicBonus;
            intellect += GameConstants.scenes[armorIndex].luckBonus;
            vitality += GameConstants.scenes[armorIndex].dodgeBonus;
        }
        if (helmetIndex >= 0) {
            maxHp += GameConstants.scenes[helmetIndex].hpBonus;
            maxMp += GameConstants.scenes[helmetIndex].mpBonus;
            attack += GameConstants.scenes[helmetIndex].attackBonus;
            defense += GameConstants.scenes[helmetIndex].defenseBonus;
            agility += GameConstants.scenes[helmetIndex].speedBonus;
            strength += GameConstants.scenes[helmetIndex].magicBonus;
            intellect += GameConstants.scenes[helmetIndex].luckBonus;
            vitality += GameConstants.scenes[helmetIndex].dodgeBonus;
        }
        if (shieldIndex >= 0) {
            maxHp += GameConstants.scenes[shieldIndex].hpBonus;
            maxMp += GameConstants.scenes[shieldIndex].mpBonus;
            attack += GameConstants.scenes[shieldIndex].attackBonus;
            defense += GameConstants.scenes[shieldIndex].defenseBonus;
            agility += GameConstants.scenes[shieldIndex].speedBonus;
            strength += GameConstants.scenes[shieldIndex].magicBonus;
            intellect += GameConstants.scenes[shieldIndex].luckBonus;
            vitality += GameConstants.scenes[shieldIndex].dodgeBonus;
            // Only the shield item sets slot.
            slot = GameConstants.scenes[shieldIndex].slot;
        }
        clampStats();
        hp = maxHp;
        mp = maxMp;
    }

    public void syncDirection() {
        selectTarget(GameState.mapHolder.tileMap.npcs);
    }

    /**
     * Selects the first enemy with behavior 0 that can spawn and is touched on the next step.
     * Targeting an enemy stops its walking frames, and tier 1 sets targetKind to 1 and any other
     * tier to 2.
     */
    public void selectTarget(Npc[] enemies) {
        Npc previous = GameState.pendingChapter;
        GameState.pendingChapter = null;
        
        if (enemies != null) {
        	for (int i = 0, len = enemies.length; i < len; i++) {
                if (enemies[i].behavior == 0 && Npc.canSpawn[enemies[i].waitTimer]
                        && collidesWith(enemies[i])) {
                    GameState.pendingChapter = enemies[i];
                    GameState.pendingChapter.setMode((byte) 0, true);
                    if (enemies[i].tier == 1) {
                        targetKind = 1;
                    } else {
                        targetKind = 2;
                    }
                    break;
                }
            }
        }

        // A deselected enemy above tier 0 has its overlay animation cleared. An alerted new target
        // gets overlay 0.
        if (previous != null && previous != GameState.pendingChapter && previous.tier != 0) {
            previous.animId = -1;
            previous.animState = 0;
        }

        if (GameState.pendingChapter != null && GameState.pendingChapter.tier != 0
                && GameState.pendingChapter.alertState == 1) {
            GameState.pendingChapter.animId = 0;
        }
    }

    public void render() {
        if (enabled) {
            if (spriteIndex != spriteRow) {
                spriteIndex = spriteRow;
                frameIndex = 0;
            }

            if (spriteCol == 1) {
                frameIndex = SpriteManager.INSTANCE.drawFrame(
                    posX - cameraX + 8,
                    posY - cameraY + 8,
                    frameWidth,
                    frameHeight,
                    spriteRow,
                    frameIndex,
                    true
                );
            } else {
                frameIndex = SpriteManager.INSTANCE.drawFrame(
                    posX - cameraX + 8,
                    posY - cameraY + 8,
                    frameWidth,
                    frameHeight,
                    spriteRow,
                    frameIndex,
                    false
                );
            }

            if (repeatCount > 0 && frameIndex == 0) {
                repeatCount--;
            }

            updateFrame(animId);
        }
    }

    /**
     * Centres the camera on the tile and clamps it to the map. Example: posX 64 gives cameraX -56,
     * which is clamped to 0.
     */
    public void placeAt(short tileIndex, byte dir) {
        setDirection(dir);
        setMode((byte) 0, true);
        this.tileIndex = tileIndex;
        posX = (short) (this.tileIndex % GameState.mapHolder.tileMap.tileCols * 16);
        posY = (short) (this.tileIndex / GameState.mapHolder.tileMap.tileCols * 16);
        cameraX = (short) (posX - 240 / 2);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + 240 > GameState.mapHolder.tileMap.pixelWidth) {
            cameraX = (short) (GameState.mapHolder.tileMap.pixelWidth - 240);
        }
        cameraY = (short) (posY - GameConstants.screenWidth / 2);
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + GameConstants.screenWidth > GameState.mapHolder.tileMap.pixelHeight) {
            cameraY = (short) (GameState.mapHolder.tileMap.pixelHeight - GameConstants.screenWidth);
        }
    }

    /**
     * Stage advances once for each animTable entry whose level equals the new level, capped at 6.
     * Stat gains come from the row selected by waitTimer.
     */
    public void levelUp() {
        level++;

        for (int i = 0; i < animTable.length; i++) {
            if (level == animTable[i][1] && stage < 6) {
                stage++;
            }
        }

        maxHp += GameConstants.statTable[waitTimer][0];
        maxMp += GameConstants.statTable[waitTimer][1];
        attack += GameConstants.statTable[waitTimer][2];
        defense += GameConstants.statTable[waitTimer][3];
        agility += GameConstants.statTable[waitTimer][4];
        strength += GameConstants.statTable[waitTimer][5];
        intellect += GameConstants.statTable[waitTimer][6];
        vitality += GameConstants.statTable[waitTimer][7];

        clampStats();

        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Caps most stats at 9999 and intellect and vitality at 100, and raises negative values to 0.
     */
    public void clampStats() {
    	maxHp = Math.max(0, Math.min(maxHp, 9999));
    	maxMp = (short) Math.max(0, Math.min(maxMp, 9999));
    	attack = (short) Math.max(0, Math.min(attack, 9999));
    	defense = (short) Math.max(0, Math.min(defense, 9999));
    	agility = (short) Math.max(0, Math.min(agility, 9999));
    	strength = (short) Math.max(0, Math.min(strength, 9999));
    	intellect = (short) Math.max(0, Math.min(intellect, 100));
    	vitality = (short) Math.max(0, Math.min(vitality, 100));
    }
}
