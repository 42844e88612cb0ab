import org.junit.Test;
public class PlayProbe {
    @Test
    public void probe() {
        Phone.toLevel(3);
        Fighter hero = WorldState.solidObject;
        Phone.digit(3);
        Phone.press(Phone.FIRE);
        Phone.sleep(1500);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 40; i++) {
            Fighter d = WorldState.get(4);
            Fighter s = WorldState.get(5);
            System.out.println("PROBE door fi " + d.frameIndex + " switch fi " + s.frameIndex + " state " + GameScreen.gameState + " darts " + hero.slotCounts[3] + " shot " + GameScreen.shotState);
            Phone.sleep(100);
        }
    }
}
