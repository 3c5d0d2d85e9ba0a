/*
 * Opens the tutorial and checks that the right soft key asks before leaving and that staying keeps
 * page 1. It then reads all 16 pages, checking the key hints of the prompts and paging by four
 * lines with fire. It also checks the scripted peg setting and sending of the row, and ends back
 * at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    private static int tutorialPage() throws Exception {
        return (Integer) Phone.get(Phone.screens(), "tutorialPage");
    }

    @Test
    public void sixteenPagesWithScriptedKeysAndLeavingAsksFirst() throws Exception {
        Phone.start(null);
        Phone.toMainMenu(false);
        Phone.choose(6);
        Phone.waitFor("the help menu", () -> Phone.showing(2));
        Phone.choose(3);
        Phone.waitFor("page 1", () -> Phone.phase() == 0 && !Phone.busy() && tutorialPage() == 0);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the quit question", () -> Phone.showing(10));
        // Item 1 of the quit question stays in the tutorial, on the same page.
        Phone.choose(1);
        Phone.waitFor("the tutorial again", () -> Phone.state() == Phone.GAME && Phone.phase() == 0);
        assertEquals(0, tutorialPage());

        Animator lesson = (Animator) Phone.get(Phone.screens(), "currentGuess");
        for (int page = 0; page < 16; page++) {
            final int p = page;
            // A page is ready when no transition or demo runs; on the first eight pages, when the
            // phase is not 0, the guess replay must also have finished.
            Phone.waitFor("page " + (p + 1), () -> tutorialPage() == p && !Phone.busy()
                    && !(Boolean) Phone.get(Phone.screens(), "demoRunning")
                    && (Phone.phase() == 0 || p < 8 && !((Animator) Phone.get(Phone.screens(), "guessReplay")).isActive()));
            String text = (String) Phone.get(Phone.screens(), "promptText");
            if (p == 3) assertTrue(text, text.startsWith("2 and 8 change"));
            if (p == 4) assertTrue(text, text.startsWith("4 and 6 move"));
            if (p == 5) assertTrue(text, text.contains("press 5 to send"));
            if (p == 13) assertTrue(text, text.startsWith("3 and 9 scroll") && text.contains("0 shows"));
            if (p == 14) assertTrue(text, text.startsWith("The right soft key"));
            int lines = (Integer) Phone.get(Phone.screens(), "pageLineCount");
            // Each fire shows the next four lines: with 6 lines the offsets checked are 0 and 4,
            // and the second fire leaves the page.
            for (int shown = 0; shown < lines; shown += 4) {
                assertEquals(shown, Phone.get(Phone.screens(), "pageOffset"));
                Phone.press(Phone.FIRE);
            }
            // The script of pages 4 to 6 sets peg 1 to colour 1 and sends the row.
            if (p == 4) assertEquals(1, lesson.values[0]);
            if (p == 6) assertEquals(1, Phone.board().historyCount);
        }
        // Fire past the last lines of page 16 returns to the main menu.
        Phone.waitFor("the main menu", () -> Phone.showing(0));
    }
}
