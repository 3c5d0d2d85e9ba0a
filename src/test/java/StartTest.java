/*
 * Walks from the one-option language menu to the main menu and checks its title, item count and
 * muted sound. It then moves the selection and follows the link that a submenu keeps back to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageLoadingSoundAndTitleToTheMainMenu() throws Exception {
        Phone.start(null);
        assertEquals(1, Phone.menu().getOptionCount());
        Phone.toMainMenu(false);

        MenuItem main = Phone.menu();
        assertEquals(Phone.text(19), main.name);
        assertEquals(9, main.getOptionCount());
        assertEquals(false, MainCanvas.soundOn);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, main.selected);
        Phone.press(Phone.UP);
        assertEquals(1, main.selected);

        Phone.choose(6);
        Phone.waitFor("the help menu", () -> Phone.showing(2));
        assertSame(main, Phone.menu().next);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu again", () -> Phone.menu() == main);
        // Going back clears that link, so the main menu has no next menu again.
        assertNull(main.next);
    }
}
