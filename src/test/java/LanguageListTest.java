/*
 * Boots the game and checks that the language screen offers EN then FR, and that DOWN then FIRE
 * sets the language code to fr. The wait allows the code to change some frames after the key
 * press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageListTest {

    @Test
    public void theGameOpensOnTheShippedLanguagesAndDownPicksTheSecond() {
        Phone.start();
        Phone.waitForState(52);
        assertArrayEquals(new String[] {"EN", "FR"}, LocaleConfig.languages);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the language to apply", new Phone.Condition() {
            public boolean holds() {
                return "fr".equals(GameScreen.languageCode);
            }
        });
        assertEquals("fr", GameScreen.languageCode);
    }
}
