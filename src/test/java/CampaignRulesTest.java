/*
 * Checks two campaign edge cases: winning the last level with five themes already unlocked leaves
 * the count at five, and losing level 2 after ten wrong rows shows that level's header with a
 * quote from texts 72 to 74, not the won-level texts 54 to 56 that CampaignTest expects for the
 * same opponent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CampaignRulesTest {
    @Test
    public void theLastThemeUnlockedStaysAtFiveAndALostLevelQuotesItsOwnOpponent() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);

        // With all five other themes open, a finished campaign unlocks nothing more.
        Phone.set(Phone.screens(), "unlockedThemes", 5);
        Phone.continueCampaignAt(5);
        Phone.winLevel();
        Phone.waitFor("name entry", () -> Phone.phase() == 23);
        assertEquals(5, Phone.get(Phone.screens(), "unlockedThemes"));
        Phone.press('2', Phone.SOFT_LEFT);
        Phone.waitFor("the campaign table", () -> Phone.state() == Phone.MENU && Phone.phase() == 31);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        // Ten wrong rows lose level 2; its opponent has the last word.
        Phone.continueCampaignAt(1);
        int[] secret = Phone.secret();
        for (int k = 1; k <= 10; k++) {
            int[] code = secret.clone();
            // For k 1 to 6, position 0 moves by k modulo 7, giving six values other than the
            // secret's; for k 7 to 10, position 1 moves by 1 to 4, so all ten codes differ from
            // the secret and from each other.
            code[k <= 6 ? 0 : 1] = (secret[k <= 6 ? 0 : 1] + (k <= 6 ? k : k - 6)) % 7;
            Phone.guess(code);
            final int rows = k;
            Phone.waitFor("row " + k, () -> Phone.board().historyCount == rows);
        }
        Phone.waitFor("the lost bar", () -> Phone.phase() == 11 && (Boolean) Phone.get(Phone.screens(), "barOpen"));
        assertEquals(0, Phone.get(Phone.screens(), "levelIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the opponent's words", () -> Phone.phase() == 21);
        assertEquals(Phone.text(165) + " 2/6 : " + Phone.text(40), Phone.get(Phone.screens(), "headerText"));
        String words = (String) Phone.get(Phone.screens(), "promptText");
        assertTrue(words, Arrays.asList("\"" + Phone.text(72) + "\"", "\"" + Phone.text(73) + "\"",
                "\"" + Phone.text(74) + "\"").contains(words));
    }
}
