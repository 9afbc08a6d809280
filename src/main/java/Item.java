/**
 * One row of equipment.bin as read by Game.loadEquipment; quantity is not set there.
 */
public class Item
{
  short id;
  byte category;
  byte slot;
  public byte rarity;
  short attackBonus;
  short defenseBonus;
  short hpBonus;
  short mpBonus;
  short speedBonus;
  short luckBonus;
  short magicBonus;
  short price;
  short dodgeBonus;
  
  byte quantity;
  
}
