/**
 * One script event of a chapter, read by GameState.loadEvents; a plain record whose public fields
 * are set directly by callers. levels always starts with three entries.
 */
public class ScriptEvent
{
  public short id;
  public byte kind;
  public byte level;
  public byte rank;
  public byte slot;
  public short power;
  public boolean equipped;
  public byte tier;
  public byte element;
  public byte grade;
  public short value;
  public byte stance;
  public byte status;
  public short range;
  public short cost;
  public byte targetType;
  public byte targetCount;
  public short speed;
  public byte morale;
  /**
   * The initializer gives each event its own array, so writing one event's levels never changes
   * another's.
   */
  public short[] levels = new short[3];
  public short exp;
  public boolean alive;
  public byte job;
  public short hp;
  public short mp;
  public short attack;
  public short defense;
  public byte agility;
  public byte luck;
  public short magic;
  public int gold;
  public byte race;
  public boolean canAttack;
  public boolean canMove;
  public boolean canUseItem;
  public boolean canUseSkill;
}
