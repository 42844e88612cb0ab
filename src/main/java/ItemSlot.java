/**
 * Plain holder of kind, amount and level; amount also carries flag bits.
 */
public final class ItemSlot {
    public int kind;
    public int amount;
    public int level;
}
