/*
 * Runs a three-player game in which the first two players send wrong codes and the third sends the
 * secret, ending with header text 109 and then the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiplayerTest {
    /**
     * Shared with MultiplayerRulesTest: it waits for the turn prompt, text 98 + player, and
     * confirms it with fire to reach the board.
     */
    static void turnOf(int player) throws Exception {
        Phone.waitFor("player " + player + "'s turn", () -> Phone.phase() == 13 && !Phone.busy());
        assertEquals(Phone.text(98 + player), Phone.get(Phone.screens(), "promptText"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());
    }

    @Test
    public void threePlayersTakeTurnsUntilOneCracksTheCode() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(2);
        Phone.waitFor("the player count", () -> Phone.phase() == 24 && !Phone.busy());
        assertEquals(2, Phone.get(Phone.screens(), "playerCount"));
        Phone.press(Phone.UP);
        assertEquals(3, Phone.get(Phone.screens(), "playerCount"));
        Phone.press(Phone.SOFT_LEFT);

        int[] wrong = Phone.secret().clone();
        for (int player = 1; player <= 2; player++) {
            turnOf(player);
            // wrong keeps each change, so player 1 sends position 0 shifted by 1 and player 2
            // sends it shifted by 2, giving two different wrong codes.
            wrong[0] = (wrong[0] + 1) % 8;
            Phone.guess(wrong);
        }
        turnOf(3);
        Phone.guess(Phone.secret());
        Phone.tally();
        assertEquals(Phone.text(109), Phone.get(Phone.screens(), "headerText"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
    }
}
