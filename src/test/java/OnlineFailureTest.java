/*
 * Points the score server at a local free port and asks for the online ranking. A failed exchange
 * leaves submitScore's mode at 1 and its table null, and the loop hands this to Screens as the
 * failure screen, phase 69, whose left soft key returns to the online menu.
 */
import org.junit.Test;

public class OnlineFailureTest {
    @Test
    public void aScoreServerThatDoesNotAnswerEndsInTheFailureScreenAndMenu4() throws Exception {
        Phone.start("http://127.0.0.1:" + OnlineRankingTest.freePort() + "/");
        Phone.toMainMenu(false);
        Phone.choose(3);
        Phone.waitFor("the high-score menu", () -> Phone.showing(3));
        Phone.choose(1);
        Phone.waitFor("the online menu", () -> Phone.showing(4));
        Phone.choose(1);
        Phone.waitFor("the connect question", () -> Phone.showing(8));
        Phone.choose(0);
        Phone.waitFor("the failure screen", () -> Phone.phase() == 69);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the online menu", () -> Phone.showing(4));
    }
}
