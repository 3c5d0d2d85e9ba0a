/*
 * Plays classic games, started fresh before each test. A wrong first guess is checked against
 * Screens.countMatches, the peg colours painted on screen and the info text; then scrolling is
 * tried, the code is solved, and the scored name lands at the top of the classic table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ClassicGameTest {
    private static final int RED = 0xE50000, WHITE = 0xFFFFFF;

    @Before
    public void startClassicGame() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.newClassicGame();
    }

    private static int[] notTheSecret() throws Exception {
        int[] code = Phone.secret().clone();
        // Shifting position 0 by one modulo 8 always changes it, so the code is never the secret.
        code[0] = (code[0] + 1) % 8;
        return code;
    }

    @Test
    public void guessesGetFeedbackAndASolvedCodeEndsInTheTallyNameEntryAndTable() throws Exception {
        int[] first = notTheSecret();
        Phone.guess(first);
        Phone.waitFor("the feedback", () -> Phone.phase() == 0 && !Phone.busy());
        int feedback = Screens.countMatches(first, Phone.secret(), 4);
        assertEquals(feedback, Phone.board().scores[0]);
        // Row 0's feedback pegs, red first, then white, then empty holes.
        int red = 0, white = 0;
        for (int j = 0; j < 4; j++) {
            // The four pegs sit in a 2 by 2 grid: j 0 to 3 give x 109, 117, 109, 117 and y 105,
            // 105, 112, 112.
            int colour = Phone.pixel(109 + (j & 1) * 8, 105 + (j >> 1) * 7);
            if (colour == RED) red++;
            if (colour == WHITE) white++;
        }
        // Feedback packs red pegs in the high nibble and white in the low one, so 0x21 would mean
        // two red and one white.
        assertEquals(feedback >> 4, red);
        assertEquals(feedback & 0xF, white);

        // The info soft key tells the last feedback in words.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the feedback text", () -> Phone.phase() == 14);
        String info = (String) Phone.get(Phone.screens(), "promptText");
        assertTrue(info, info.contains(Phone.text(131).replace("%num%", "" + (feedback >> 4)))
                || info.contains(Phone.text(132).replace("%num%", "" + (feedback & 0xF))));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.phase() == 0);

        // 3 and 9 scroll the guesses, 0 shows them all.
        Phone.press('3');
        Phone.waitFor("the scroll", () -> !Phone.busy());
        assertEquals(109 - 22, Phone.get(Phone.screens(), "scrollPos"));
        Phone.press('9', '0');
        Phone.waitFor("all guesses", () -> Phone.phase() == 15);
        Phone.press('0');

        Phone.guess(Phone.secret());
        Phone.tally();
        int time = (Integer) Phone.get(Phone.screens(), "timeBonus");
        // The time bonus must fall in 501 to 600, and the score must be exactly that plus the row
        // bonus of 160.
        assertTrue(time > 500 && time <= 600);
        assertEquals(8 * 20, Phone.get(Phone.screens(), "rowBonus"));
        int score = (Integer) Phone.get(Phone.screens(), "scoreValue");
        assertEquals(time + 8 * 20, score);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("name entry", () -> Phone.phase() == 23 && !Phone.busy());
        // With multi-tap, 2 twice gives B, 3 three times gives F and 7 starts a P, which the right
        // soft key then deletes, leaving "BF".
        Phone.press('2', '2', '3', '3', '3', '7');
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("BF", Screens.nameEntry.getText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the classic table", () -> Phone.state() == Phone.MENU && Phone.phase() == 30);
        assertEquals("BF", ((String[]) Phone.get(Phone.screens(), "scoreNames"))[0]);
        assertEquals(score, ((int[]) Phone.get(Phone.screens(), "scores"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
    }
}
