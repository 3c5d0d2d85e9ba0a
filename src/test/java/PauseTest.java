/*
 * Checks that the game clock stops both when another Displayable hides the canvas and when the
 * emulator pauses the MIDlet. A key on the pause screen then resumes play, with the stopped time
 * left out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    private static int clock() throws Exception {
        return (Integer) Phone.get(Phone.screens(), "elapsedTime");
    }

    @Test
    public void aHiddenOrPausedGameWaitsForAKeyWithItsClockStopped() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(0);
        // More than 300 ms on the clock shows that the loop is counting before the interruption.
        Phone.waitFor("the clock", () -> Phone.state() == Phone.GAME && clock() > 300);

        // Another screen over the game, like an incoming call, for a second and a half.
        Display display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(new Form("Call"));
        Phone.waitFor("the game hidden", () -> MainCanvas.paused);
        int hidden = clock();
        Thread.sleep(1500);
        display.setCurrent(MainCanvas.instance);
        Phone.waitFor("the pause screen", () -> Phone.state() == Phone.PAUSED);
        // The pause screen is the plain menu background, where the board was.
        assertEquals(-14400100 & 0xFFFFFF, Phone.pixel(66, 20));
        Thread.sleep(500);
        // Half a second on the pause screen leaves the clock where hiding stopped it.
        assertEquals(hidden, clock());
        Phone.press(Phone.FIRE);
        assertEquals(Phone.GAME, Phone.state());
        Thread.sleep(300);
        // Had they counted, the 1.5 s hidden and 0.5 s paused would push the clock well past 1000
        // ms.
        assertTrue(clock() - hidden < 1000);

        // The emulator's own pause does the same.
        int before = clock();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the pause screen", () -> Phone.state() == Phone.PAUSED);
        Thread.sleep(1000);
        Phone.press('2');
        Phone.waitFor("the game again", () -> Phone.state() == Phone.GAME);
        Thread.sleep(200);
        // The 1 s pause is left out, so only the roughly 200 ms since the key may show.
        assertTrue(clock() - before < 800);
    }
}
