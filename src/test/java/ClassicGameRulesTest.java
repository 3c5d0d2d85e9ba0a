/*
 * Covers two classic-game rules: sending the same code twice is refused with text 159 and adds no
 * row, and starting a new game from the main menu while one runs first asks whether to abandon it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClassicGameRulesTest {
    @Test
    public void aRepeatedCodeIsRefusedAndANewGameWhileOneRunsAsksFirst() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.newClassicGame();
        int[] code = Phone.secret().clone();
        code[0] = (code[0] + 1) % 8;
        Phone.guess(code);
        Phone.waitFor("the feedback", () -> Phone.phase() == 0 && !Phone.busy());

        // The two fire presses send the last code a second time, and historyCount staying at 1
        // shows the row was not added.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the refusal", () -> Phone.phase() == 13);
        assertEquals(Phone.text(159), Phone.get(Phone.screens(), "promptText"));
        assertEquals(1, Phone.board().historyCount);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());

        // The menu key leaves the game running; "No" to abandoning it and back resume it.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        Phone.choose(0);
        Phone.waitFor("the abandon question", () -> Phone.showing(7));
        // The abandon question opens with option 1 selected, so a bare fire answers no.
        assertEquals(1, Phone.menu().selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        // The right soft key is back, which MainCanvas hands to the menu as selection -1; the game
        // resumes with its row intact.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game again", () -> Phone.state() == Phone.GAME && Phone.phase() == 0);
        assertEquals(1, Phone.board().historyCount);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        Phone.choose(0);
        Phone.waitFor("the abandon question", () -> Phone.showing(7));
        Phone.choose(0);
        Phone.waitFor("a new game", () -> Phone.state() == Phone.GAME && Phone.board().historyCount == 0);
    }
}
