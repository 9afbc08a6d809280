/**
 * Plain holder of a kind byte and a two-dimensional string array.
 */
public class StringTable {
    public byte kind;
    public String[][] entries;
}
