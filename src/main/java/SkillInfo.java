/**
 * Static skill record, one row of skill.bin as read by Game.parseSkill.
 */
public class SkillInfo {
	public short iconIndex;
	public byte element;
	public byte category;
	public byte targetSide;
	/**
	 * mpCost is a signed byte, so costs range from -128 to 127.
	 */
	public byte mpCost;
	public short price;
	public byte[] effectData;
	public byte selectMode;
	public byte damageType;
	public byte actionCode;
	public byte maxHits;
	public byte hitInterval;
	public byte flashStyle;
	public short imageId;
	public short spriteId;
	public short power;
	public byte materialCount;
}
