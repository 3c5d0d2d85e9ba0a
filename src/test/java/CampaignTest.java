/*
 * Plays a whole campaign in which each of six levels shows its numbered header and opponent quote,
 * is won at the first row, and adds its time and row bonus to a running total that bonusValue must
 * equal. After the sixth win the second theme unlocks, and the name typed with the 6 key and the
 * total land at the top of the campaign table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CampaignTest {
    @Test
    public void sixOpponentsWonInTurnUnlockAThemeAndEnterTheCampaignTable() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(1);
        int bonus = 0;
        for (int level = 0; level < 6; level++) {
            final int l = level;
            Phone.waitFor("the intro of level " + (l + 1), () -> Phone.phase() == 20 && !Phone.busy()
                    && (Integer) Phone.get(Phone.screens(), "levelIndex") == l);
            // Level l's header joins text 165, its number out of 6 and the opponent name, text 39
            // + l; the intro quote is text 45 + l.
            assertEquals(Phone.text(165) + " " + (l + 1) + "/6 : " + Phone.text(39 + l), Phone.get(Phone.screens(), "headerText"));
            assertEquals("\"" + Phone.text(45 + l) + "\"", Phone.get(Phone.screens(), "promptText"));
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());
            assertEquals(Screens.levelColors[l], ((SolverPair) Phone.get(Phone.screens(), "game")).colors);

            Phone.guess(Phone.secret());
            Phone.tally();
            bonus += (Integer) Phone.get(Phone.screens(), "timeBonus") + (Integer) Phone.get(Phone.screens(), "rowBonus");
            assertEquals(bonus, Phone.get(Phone.screens(), "bonusValue"));
            Phone.press(Phone.SOFT_LEFT);

            Phone.waitFor("the opponent's words", () -> Phone.phase() == 21 && !Phone.busy());
            String words = (String) Phone.get(Phone.screens(), "promptText");
            // A won level's reply is one of three texts starting at 51 + 3l, for example 54, 55 or
            // 56 for level index 1.
            assertTrue(words, Arrays.asList("\"" + Phone.text(51 + 3 * l) + "\"", "\"" + Phone.text(52 + 3 * l) + "\"",
                    "\"" + Phone.text(53 + 3 * l) + "\"").contains(words));
            Phone.press(Phone.SOFT_LEFT);
        }

        Phone.waitFor("the unlock notice", () -> Phone.phase() == 22 && !Phone.busy());
        assertEquals(2, Phone.get(Phone.screens(), "unlockedThemes"));
        assertEquals(Phone.text(121), Phone.get(Phone.screens(), "promptText"));
        assertEquals(0x000000, Phone.pixel(1, 53));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("name entry", () -> Phone.phase() == 23 && !Phone.busy());
        // Three presses of 6 cycle the keypad letters M, N, O, so the stored name is "O".
        Phone.press('6', '6', '6');
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the campaign table", () -> Phone.state() == Phone.MENU && Phone.phase() == 31);
        assertEquals("O", ((String[]) Phone.get(Phone.screens(), "bonusNames"))[0]);
        assertEquals(bonus, ((int[]) Phone.get(Phone.screens(), "bonusScores"))[0]);
    }
}
