/**
 * Holds static lookup arrays and single-element buffers used across the program, with no behavior
 * of its own. final fixes only the array references, so any code can still change the elements.
 */
public class Tables {

    public static final int slotCodes[] = {196642, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static final int codeSequence[] = {196630, 196633, 196636, 196639, 196642, 196645, 196648, 196651, 196654};
    public static final int levels[] = {1, 2, 3, 5, 6, 8, 15};
    public static final int speeds[] = {3, 5, 5, 5};
    public static final int prices[] = {0, 0, 0, 0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1800, 800, 0, 0};
    public static final int costs[] = {10, 20, 30, 50};
    /**
     * Each of these single-element arrays and 1x1 grids is just a holder for one int.
     */
    public static final int bufferA[] = new int[1];
    public static final int bufferB[] = new int[1];
    public static final int bufferC[] = new int[1];
    public static final int scratch[] = new int[1];
    public static final int gridA[][] = new int[1][1];
    public static final int gridB[][] = new int[1][1];
    public static final int timeouts[] = {15, 20, 25, 30};
    public static final int delays[] = {5000, 5000, 5000};
    public static final int offsets[] = {5, 11, 17};
    public static final int sentinels[] = {-2, -2, -2};
    public static final int placeholders[] = {-2, -2, -2};
    public static final int gridC[][] = new int[1][1];
    public static final int frameIndices[] = {4, 7, 14, 16, 21};
    /**
     * Computed from codeSequence at class initialization, giving 8 for its nine entries, and it
     * follows the array if entries are added.
     */
    public static final int lastIndex = codeSequence.length - 1;
    public static final int gridD[][] = new int[1][1];
    public static final int buffer2[] = new int[1];

    public Tables() {
    }
}
