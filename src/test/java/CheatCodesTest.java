/*
 * Types both five-key cheat codes during a classic game: the first unlocks all six themes without
 * sending a row, and the second sends the solution but scores nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatCodesTest {
    @Test
    public void oneSevenSevenOneOneOpensAllThemesAndOneOneSevenSevenOneSolvesWithoutBonus() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.newClassicGame();

        Phone.press('1', '7', '7', '1', '1');
        assertEquals(6, Phone.get(Phone.screens(), "unlockedThemes"));
        assertEquals(0, Phone.board().historyCount);

        // '*' breaks the run: the last '1' above would otherwise begin the next code.
        Phone.press('*', '1', '1', '7', '7', '1');
        Phone.waitFor("the code sent", () -> Phone.board().historyCount == 1);
        // 64 is 0x40, meaning four red pegs in the high nibble and none white, so the row solved
        // the code.
        assertEquals(64, Phone.board().scores[0]);
        Phone.tally();
        assertEquals(0, Phone.get(Phone.screens(), "scoreValue"));
    }
}
