/*
 * Changes the theme, scores a classic win, half-plays a campaign, wins a multiplayer round and
 * turns sound on, then quits and restarts the MIDlet in the same emulator. Each setting, the
 * classic table, the remembered name and the campaign level must come back from storage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PersistenceTest {
    @Test
    public void settingsTablesNameAndCampaignProgressSurviveARestart() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(4);
        Phone.waitFor("the theme menu", () -> Phone.showing(5));
        Phone.choose(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        Phone.newClassicGame();
        Phone.guess(Phone.secret());
        Phone.tally();
        int score = (Integer) Phone.get(Phone.screens(), "scoreValue");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("name entry", () -> Phone.phase() == 23 && !Phone.busy());
        // Three presses of key 5 leave the single letter L, which both the table and the name
        // entry hold after the restart.
        Phone.press('5', '5', '5', Phone.SOFT_LEFT);
        Phone.waitFor("the classic table", () -> Phone.state() == Phone.MENU && Phone.phase() == 30);
        Phone.press(Phone.FIRE);

        // Level 1 of the campaign won, then left from level 2.
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        Phone.choose(1);
        Phone.waitFor("the intro", () -> Phone.phase() == 20 && !Phone.busy());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());
        Phone.winLevel();
        Phone.waitFor("level 2", () -> Phone.phase() == 20 && !Phone.busy());

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the board", () -> Phone.phase() == 0 && !Phone.busy());
        // On the level 2 board the left soft key leaves the campaign for the main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        // A multiplayer game won meanwhile leaves the campaign at level 2.
        Phone.choose(2);
        Phone.waitFor("the question to leave the campaign", () -> Phone.showing(7));
        // Confirming lets the multiplayer game start while a campaign is saved, and the level must
        // still survive it.
        Phone.choose(0);
        Phone.waitFor("the player count", () -> Phone.phase() == 24 && !Phone.busy());
        Phone.press(Phone.SOFT_LEFT);
        MultiplayerTest.turnOf(1);
        Phone.guess(Phone.secret());
        Phone.tally();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));
        Phone.choose(5);
        Phone.waitFor("sound on", () -> MainCanvas.soundOn);
        Phone.choose(8);
        Phone.waitFor("the quit question", () -> Phone.showing(9));
        Phone.choose(0);
        Phone.waitFor("the MIDlet destroyed", () -> !MainCanvas.running);

        Phone.restart();
        // Phone.restart clears soundOn before starting again, so true here can only come from the
        // stored setting.
        assertEquals(true, MainCanvas.soundOn);
        Phone.toMainMenu(false);
        assertEquals(1, Phone.get(Phone.screens(), "currentTheme"));
        assertEquals("L", ((String[]) Phone.get(Phone.screens(), "scoreNames"))[0]);
        assertEquals(score, ((int[]) Phone.get(Phone.screens(), "scores"))[0]);
        // The name entry starts out holding the last name entered.
        assertEquals("L", Screens.nameEntry.getText());

        // The campaign goes on at level 2 through continue or restart.
        Phone.choose(1);
        Phone.waitFor("continue or restart", () -> Phone.showing(1));
        Phone.choose(0);
        Phone.waitFor("level 2", () -> Phone.phase() == 20);
        // levelIndex counts from 0, so 1 is level 2.
        assertEquals(1, Phone.get(Phone.screens(), "levelIndex"));
    }
}
