/*
 * Holds a party member's stats, equipment and map sprite. It also owns the camera, which every
 * actor reads when drawing and which the leader moves through scrollCamera. Item and level bonuses
 * are added to the current stats, clamped by clampStats, and then hp and mp are refilled. placeAt
 * and selectTarget read the loaded map through GameState.mapRenderer.tileMap, so that map must
 * exist before they are called.
 */
import javax.microedition.lcdui.Image;

public class PartyMember extends Actor {
    /**
     * Top-left of the view in map pixels, shared by all actors. The constructor resets it to 0
     * each time a member is created.
     */
    public static short cameraX;
    public static short cameraY;
    public static short viewWidth;
    public static short viewHeight;
    public static int gold;
    /**
     * -1 until selectTarget finds an NPC, then 1 or 2 by tier. A later call that finds nothing
     * keeps the old value.
     */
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

    /**
     * Speed 4 is also stored as savedSpeed, and the member starts standing in direction 2.
     */
    public PartyMember() {
        targetKind = -1;
        kind = 0;
        cameraX = 0;
        cameraY = 0;
        setSpeed((byte) 4, true);
        setDirection((byte) 2);
        setMode((byte) 0, true);
    }

    /**
     * A negative index skips that slot. Bonuses add to the current values, so stats must hold
     * their base values before the call. Only the shield slot also sets element, taken from its
     * item's slot value.
     */
    public void applyEquipment(short weaponIndex, short armorIndex, short helmetIndex, short shieldIndex) {
        facing = (byte) (3 - id);
        if (weaponIndex >= 0) {
            maxHp += GameConstants.items[weaponIndex].hpBonus;
            maxMp += GameConstants.items[weaponIndex].mpBonus;
            attack += GameConstants.items[weaponIndex].attackBonus;
            defense += GameConstants.items[weaponIndex].defenseBonus;
            agility += GameConstants.items[weaponIndex].speedBonus;
            strength += GameConstants.items[weaponIndex].magicBonus;
            intellect += GameConstants.items[weaponIndex].luckBonus;
            vitality += GameConstants.items[weaponIndex].dodgeBonus;
        }
        if (armorIndex >= 0) {
            maxHp += GameConstants.items[armorIndex].hpBonus;
            maxMp += GameConstants.items[armorIndex].mpBonus;
            attack += GameConstants.items[armorIndex].attackBonus;
            defense += GameConstants.items[armorIndex].defenseBonus;
            agility += GameConstants.items[armorIndex].speedBonus;
            strength += GameConstants.items[armorIndex].magicBonus;
            intellect += GameConstants.items[armorIndex].luckBonus;
            vitality += GameConstants.items[armorIndex].dodgeBonus;
        }
        if (helmetIndex >= 0) {
            maxHp += GameConstants.items[helmetIndex].hpBonus;
            maxMp += GameConstants.items[helmetIndex].mpBonus;
            attack += GameConstants.items[helmetIndex].attackBonus;
            defense += GameConstants.items[helmetIndex].defenseBonus;
            agility += GameConstants.items[helmetIndex].speedBonus;
            strength += GameConstants.items[helmetIndex].magicBonus;
            intellect += GameConstants.items[helmetIndex].luckBonus;
            vitality += GameConstants.items[helmetIndex].dodgeBonus;
        }
        if (shieldIndex >= 0) {
            maxHp += GameConstants.items[shieldIndex].hpBonus;
            maxMp += GameConstants.items[shieldIndex].mpBonus;
            attack += GameConstants.items[shieldIndex].attackBonus;
            defense += GameConstants.items[shieldIndex].defenseBonus;
            agility += GameConstants.items[shieldIndex].speedBonus;
            strength += GameConstants.items[shieldIndex].magicBonus;
            intellect += GameConstants.items[shieldIndex].luckBonus;
            vitality += GameConstants.items[shieldIndex].dodgeBonus;
            element = GameConstants.items[shieldIndex].slot;
        }
        clampStats();
        hp = maxHp;
        mp = maxMp;
    }

    public void syncDirection() {
        selectTarget(GameState.mapRenderer.tileMap.npcs);
    }

    /**
     * The first NPC in array order that has behavior 0, is spawnable and overlaps this member's
     * next step becomes the selection and is set to stand. A previously selected NPC with a
     * nonzero tier loses its overlay when the selection changes or becomes empty.
     */
    public void selectTarget(Npc[] enemies) {
        Npc previous = GameState.selectedNpc;
        GameState.selectedNpc = null;
        
        if (enemies != null) {
        	for (int i = 0, len = enemies.length; i < len; i++) {
                if (enemies[i].behavior == 0 && Npc.canSpawn[enemies[i].id]
                        && collidesWith(enemies[i])) {
                    GameState.selectedNpc = enemies[i];
                    GameState.selectedNpc.setMode((byte) 0, true);
                    if (enemies[i].tier == 1) {
                        targetKind = 1;
                    } else {
                        targetKind = 2;
                    }
                    break;
                }
            }
        }

        if (previous != null && previous != GameState.selectedNpc && previous.tier != 0) {
            previous.animId = -1;
            previous.animState = 0;
        }

        if (GameState.selectedNpc != null && GameState.selectedNpc.tier != 0
                && GameState.selectedNpc.alertState == 1) {
            GameState.selectedNpc.animId = 0;
        }
    }

    /**
     * spriteIndex remembers the row drawn last, so a row change restarts the frame counter before
     * drawing.
     */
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
                    imageId,
                    spriteId,
                    spriteRow,
                    frameIndex,
                    true
                );
            } else {
                frameIndex = SpriteManager.INSTANCE.drawFrame(
                    posX - cameraX + 8,
                    posY - cameraY + 8,
                    imageId,
                    spriteId,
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
     * Snaps to the tile and centres the camera on it within the map. Example: 30 columns and a
     * 480-pixel width put tile 130 at column 10, row 4, so posX is 160 and cameraX is 40.
     */
    public void placeAt(short tileIndex, byte dir) {
        setDirection(dir);
        setMode((byte) 0, true);
        this.tileIndex = tileIndex;
        posX = (short) (this.tileIndex % GameState.mapRenderer.tileMap.tileCols * 16);
        posY = (short) (this.tileIndex / GameState.mapRenderer.tileMap.tileCols * 16);
        cameraX = (short) (posX - 240 / 2);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + 240 > GameState.mapRenderer.tileMap.pixelWidth) {
            cameraX = (short) (GameState.mapRenderer.tileMap.pixelWidth - 240);
        }
        cameraY = (short) (posY - GameConstants.screenHeight / 2);
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + GameConstants.screenHeight > GameState.mapRenderer.tileMap.pixelHeight) {
            cameraY = (short) (GameState.mapRenderer.tileMap.pixelHeight - GameConstants.screenHeight);
        }
    }

    /**
     * skillCount advances once for each skillTable entry whose level equals the new level, capped
     * at 6. Stat gains come from the row selected by id.
     */
    public void levelUp() {
        // Example: a skillTable row whose second value is 5 adds one skill when the level reaches
        // 5, unless six skills are already known.
        level++;

        for (int i = 0; i < skillTable.length; i++) {
            if (level == skillTable[i][1] && skillCount < 6) {
                skillCount++;
            }
        }

        maxHp += GameConstants.statTable[id][0];
        maxMp += GameConstants.statTable[id][1];
        attack += GameConstants.statTable[id][2];
        defense += GameConstants.statTable[id][3];
        agility += GameConstants.statTable[id][4];
        strength += GameConstants.statTable[id][5];
        intellect += GameConstants.statTable[id][6];
        vitality += GameConstants.statTable[id][7];

        clampStats();

        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Stats are limited to 0..9999, except intellect and vitality, which are limited to 0..100. hp
     * and mp are left alone; callers refill them afterwards.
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
