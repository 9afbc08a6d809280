/**
 * A plain rectangle with a visibility flag and a counter, all set directly by callers.
 */
public class Effect
{
  public int x;
  public int y;
  public int width;
  public int height;
  public boolean visible;
  public int count;
}
