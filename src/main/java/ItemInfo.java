/**
 * Static item record whose bonus fields are added onto a player's stats by Player2.applyEquipment.
 */
public class ItemInfo {
	public short iconIndex;
	public byte rarity;
	public byte category;
	public byte slot;
	public byte durability;
	public short price;
	public byte[] effectData;
	public byte attackBonus;
	public byte defenseBonus;
	public byte speedBonus;
	public byte magicBonus;
	public byte luckBonus;
	public byte dodgeBonus;
	public short hpBonus;
	public short mpBonus;
	public short weight;
}
