/*
 * Opens the classic and campaign tables from the high-score menu and checks each one's title, its
 * first entry of text 166 and paging by four.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTablesTest {
    @Test
    public void classicAndCampaignTablesPageByFour() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(3);
        Phone.waitFor("the high-score menu", () -> Phone.showing(3));
        MenuItem table = (MenuItem) Phone.get(Phone.screens(), "scoreMenu");
        for (int t = 0; t < 2; t++) {
            Phone.choose(t);
            Phone.waitFor("table " + t, () -> Phone.menu() == table);
            assertEquals(30 + t, Phone.phase());
            assertEquals(Phone.text(27 + t), table.name);
            assertEquals(Phone.text(166), ((String[]) Phone.get(Phone.screens(), t == 0 ? "scoreNames" : "bonusNames"))[0]);
            // Kind 2 lists move by four, so down goes 0, 4, 8; the third press leaves it at 8
            // because 8 + 4 is not below the line count, and up from 8 gives 8 - 4 = 4.
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
            assertEquals(8, table.selected);
            Phone.press(Phone.UP);
            assertEquals(4, table.selected);
            // The table offers no selection: fire does nothing.
            Phone.press(Phone.FIRE);
            assertEquals(table, Phone.menu());
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("the high-score menu", () -> Phone.showing(3));
        }
    }
}
