/**
 * Counts the ticks of play; MapController.update advances it once per tick.
 */
public final class Clock {
    /**
     * One shared static count for the whole game; MapController.update should stay its only
     * writer.
     */
    public static int tick;
}
