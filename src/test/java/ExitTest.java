/*
 * Checks the quit question: its default answer returns to the main menu, and confirming ends the
 * MIDlet and its loop thread after saving the settings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(8);
        Phone.waitFor("the quit question", () -> Phone.showing(9));
        assertEquals(1, Phone.menu().selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        // A known count makes the saved value checkable after the restart.
        MainCanvas.launchCount = 41;
        Phone.choose(8);
        Phone.waitFor("the quit question", () -> Phone.showing(9));
        Phone.choose(0);
        Phone.waitFor("the MIDlet destroyed", () -> !MainCanvas.running
                && MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
        Phone.waitFor("the loop's end", () -> !Phone.looping());

        // The settings written on the way out come back at the next start.
        Phone.restart();
        // The constructor loads section 0 before adding one, so the saved 41 comes back as 42.
        assertEquals(42, MainCanvas.launchCount);
    }
}
