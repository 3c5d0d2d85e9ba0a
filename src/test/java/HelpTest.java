/*
 * Walks the help menu through three topics, the paged tips and the about text. Each dialog's
 * lines, joined by spaces, must give back the whole source text, and back returns to the menu the
 * dialog was opened from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpTest {
    private static MenuItem list(String name) throws Exception {
        return (MenuItem) Phone.get(Phone.screens(), name);
    }

    private static void back(int menu) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menu " + menu, () -> Phone.showing(menu));
    }

    @Test
    public void helpTopicsPagedTipsAndAbout() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(6);
        Phone.waitFor("the help menu", () -> Phone.showing(2));
        for (int topic = 0; topic < 3; topic++) {
            Phone.choose(topic);
            MenuItem text = list("dialogMenu");
            Phone.waitFor("help topic " + topic, () -> Phone.menu() == text);
            assertEquals(Phone.text(20 + topic), text.name);
            assertEquals(String.join(" ", text.options), Phone.text(178 + topic));
            // Topic lists page by four lines, so one down press moves the selection from 0 to 4
            // when there are more than four lines.
            if (text.getOptionCount() > 4) {
                Phone.press(Phone.DOWN);
                assertEquals(4, text.selected);
            }
            back(2);
        }

        Phone.choose(4);
        MenuItem tips = list("tipMenu");
        Phone.waitFor("the tips", () -> Phone.menu() == tips);
        for (int tip = 1; tip <= 7; tip++) {
            // Fire moves on through six tips and wraps, so the seventh wait expects tip 1 again,
            // with text 136 + 6 % 6 = 136.
            final String name = Phone.text(33) + " " + (tip == 7 ? 1 : tip) + "/6";
            Phone.waitFor(name, () -> Phone.menu() == tips && name.equals(tips.name));
            assertEquals(String.join(" ", tips.options), Phone.text(136 + (tip - 1) % 6));
            if (tip < 7) Phone.press(Phone.FIRE);
        }
        back(2);
        back(0);

        Phone.choose(7);
        MenuItem about = list("dialogMenu");
        Phone.waitFor("about", () -> Phone.menu() == about && Phone.text(15).equals(about.name));
        // showMenu links a list that is not of kind 0 to the menu it was opened from, here the
        // main menu.
        assertSame(Phone.menus()[0], about.next);
        back(0);
    }
}
