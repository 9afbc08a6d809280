/**
 * One bag row: an equipment id and how many are held; both fields are package-private.
 */
class InventoryEntry
{
  short itemId;
  /**
   * count is a byte, so one row can hold at most 127 of an item.
   */
  byte count;
}
