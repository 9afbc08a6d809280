/**
 * A damage number at a point, with its value, digit size, critical flag and frame counter, all set
 * directly by callers.
 */
public class Effect
{
  public int x;
  public int y;
  public int value;
  public int size;
  public boolean critical;
  public int frame;
}
