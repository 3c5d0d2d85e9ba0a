/*
 * Checks multiplayer limits: the player count wraps between 2 and 5, a code another player already
 * sent is refused with text 160, and ten rows without the secret end with text 113 before the main
 * menu returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiplayerRulesTest {
    @Test
    public void thePlayerCountWrapsARepeatIsRefusedAndTenRowsWithoutTheCodeLoseForAll() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(2);
        Phone.waitFor("the player count", () -> Phone.phase() == 24 && !Phone.busy());
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.get(Phone.screens(), "playerCount"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.get(Phone.screens(), "playerCount"));
        Phone.press(Phone.SOFT_LEFT);

        MultiplayerTest.turnOf(1);
        int[] secret = Phone.secret();
        for (int k = 1; k <= 10; k++) {
            int[] code = secret.clone();
            // Position 0 shifts by 1 to 7 modulo 8 for the first seven codes and position 1 by 1
            // to 3 for the last three, so all ten differ from the secret and from each other.
            code[k <= 7 ? 0 : 1] = (secret[k <= 7 ? 0 : 1] + (k <= 7 ? k : k - 7)) % 8;
            Phone.guess(code);
            // With two players, turns alternate: after guess k the next player is k % 2 + 1, and
            // no prompt follows the tenth guess.
            if (k < 10) MultiplayerTest.turnOf(k % 2 + 1);
            if (k == 1) {
                // Player 2 sends player 1's code again: refused with the multiplayer message.
                Phone.press(Phone.FIRE, Phone.FIRE);
                Phone.waitFor("the refusal", () -> Phone.phase() == 13 && !Phone.busy());
                assertEquals(Phone.text(160), Phone.get(Phone.screens(), "promptText"));
                Phone.press(Phone.FIRE);
                Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());
            }
        }
        Phone.waitFor("the lost bar", () -> Phone.phase() == 11 && (Boolean) Phone.get(Phone.screens(), "barOpen"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("nobody wins", () -> Phone.phase() == 21 && !Phone.busy());
        assertEquals(Phone.text(113), Phone.get(Phone.screens(), "promptText"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
    }
}
