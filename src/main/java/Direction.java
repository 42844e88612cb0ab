/**
 * Maps a direction 0-3 to its opposite by adding two, modulo four.
 */
public final class Direction {
   
    public static final byte opposite(int dir) {
        return (byte) (dir + 2 & 3);
    }
}
