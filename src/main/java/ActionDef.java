/**
 * One action a unit can use: its kind (1..11), how long it lasts (damage), its speed (ticks), the
 * ticks before it can be used again (cooldown), its strength (power), its reach or blast radius
 * (radius), the state its spawned object starts in, the area a guard watches before using it, and
 * the sprites of the object it spawns (rows: waiting, moving, spent; columns: facings).
 */
public final class ActionDef {
    public int kind;
    public int damage;
    public int ticks;
    public int cooldown;
    public int power;
    public int radius;
    public int startState;
    /**
     * Zero for every player item; only the entries from 11 on set a watched area.
     */
    public int width;
    public int height;
    /**
     * Null for actions that spawn nothing drawn; in Constants.actionDefs, ids 1 to 3 and 10 pass
     * null.
     */
    public int[][] sprites;

    /**
     * Every field is public and kept as given; nothing here is copied or checked, so changing one
     * changes the action for every unit that uses this def.
     */
    public ActionDef(int kind, int damage, int ticks, int cooldown, int power, int radius, int startState, int width, int height, int[][] sprites) {
        this.kind = kind;
        this.damage = damage;
        this.ticks = ticks;
        this.cooldown = cooldown;
        this.power = power;
        this.radius = radius;
        this.startState = startState;
        this.width = width;
        this.height = height;
        this.sprites = sprites;
    }
}
