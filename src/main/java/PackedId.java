/**
 * Splits ints into parts: packed into its top 10 or low 22 bits, and any value into its low or
 * high 16 bits.
 */
public final class PackedId {
   
    public int packed;
    public int valueB;
    public int valueC;
    public int valueD;
   
    public final int getHighBits() {
        return packed & 0xFFC00000;
    }    
    public final int getLowBits() {
        return packed & 0x3FFFFF;
    }
   
    public static final int lowWord(int value) {
        return value & 0xFFFF;
    }
   
    public static final int highWord(int value) {
        return value >>> 16;
    }
}
