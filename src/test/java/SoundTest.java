/*
 * Follows MainCanvas.currentTrack and the label of the sound item through the start question, two
 * toggles, the tutorial and a classic board, checking which music each screen picks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundIsAskedAtStartToggledInTheMainMenuAndEachScreenPicksItsMusic() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(true);
        assertEquals(true, MainCanvas.soundOn);
        MenuItem main = Phone.menu();
        // With sound on, item 5 of the main menu shows text 25; turning sound off switches it to
        // text 26.
        assertEquals(Phone.text(25), main.options[5]);
        // Track 1 is the menus' music.
        assertEquals(1, MainCanvas.currentTrack);

        Phone.choose(5);
        Phone.waitFor("sound off", () -> !MainCanvas.soundOn && Phone.showing(0));
        assertEquals(Phone.text(26), main.options[5]);
        // The menus' track stays remembered while nothing plays.
        assertEquals(null, Phone.get(null, Navigation.class, "current"));
        Phone.choose(5);
        Phone.waitFor("sound on", () -> MainCanvas.soundOn && Phone.showing(0));
        assertEquals(1, MainCanvas.currentTrack);

        Phone.choose(6);
        Phone.waitFor("the help menu", () -> Phone.showing(2));
        Phone.choose(3);
        Phone.waitFor("the tutorial", () -> Phone.state() == Phone.GAME && Phone.phase() == 0);
        // The tutorial picks track 2, and leaving it through its quit question brings back track
        // 1.
        assertEquals(2, MainCanvas.currentTrack);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the quit question", () -> Phone.showing(10));
        Phone.choose(0);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        assertEquals(1, MainCanvas.currentTrack);

        // The board of theme 0 plays track 4; a won round's jingle plays once.
        Phone.newClassicGame();
        assertEquals(4, MainCanvas.currentTrack);
        Phone.guess(Phone.secret());
        Phone.waitFor("the won bar", () -> Phone.phase() == 10);
        // Once the round is won, currentTrack drops to -1.
        assertEquals(-1, MainCanvas.currentTrack);
    }
}
