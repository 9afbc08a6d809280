/**
 * One row of equipment.bin as read by Game.loadEquipment; slotKind is not set there.
 */
public class Item
{
  short id;
  byte type;
  byte subtype;
  public byte quality;
  short attack;
  short defense;
  short hp;
  short mp;
  short speed;
  short luck;
  short weight;
  short price;
  short level;
  
  byte slotKind;
  
}
