/*
 * Opens the theme menu, tries a locked theme and an open one, then starts a classic board to check
 * the chosen theme's bar colour and music.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThemeTest {
    @Test
    public void lockedThemesCannotBeChosenAndAnOpenOneChangesBoardAndMusic() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(4);
        Phone.waitFor("the theme menu", () -> Phone.showing(5));
        MenuItem themes = Phone.menu();
        assertEquals(Phone.text(126), themes.options[1]);
        assertEquals(Phone.text(93), themes.options[2]);

        // Item 3 is refused and currentTheme stays 0, while item 1 changes it to 1.
        Phone.choose(3);
        assertEquals(0, Phone.get(Phone.screens(), "currentTheme"));
        Phone.choose(1);
        assertEquals(1, Phone.get(Phone.screens(), "currentTheme"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        Phone.newClassicGame();
        // Theme 1 draws the top bar in its own colour and plays the classic board game music.
        assertEquals(BoardTheme.palettes[0][2] & 0xFFFFFF, Phone.pixel(1, 1));
        assertEquals(1, MainCanvas.currentTrack);
    }
}
