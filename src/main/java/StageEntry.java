/**
 * Pairs an id with a kind; both fields are package-private.
 */
class StageEntry
{
  short itemId;
  byte count;
}
