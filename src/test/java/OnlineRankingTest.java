/*
 * Plays the game against a score server run as a separate JVM on a free loopback port. It first
 * fetches an empty ranking, then wins a campaign at its last level under a one-letter name and
 * uploads that score from the online menu. The server keeps its table only in memory, so each run
 * starts empty and the uploaded bonus lands at rank 1.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class OnlineRankingTest {
    private Process server;

    static int freePort() throws Exception {
        // Port 0 lets the OS pick an unused port, and the socket closes on return so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    private static void toOnlineMenu() throws Exception {
        Phone.choose(3);
        Phone.waitFor("the high-score menu", () -> Phone.showing(3));
        Phone.choose(1);
        Phone.waitFor("the online menu", () -> Phone.showing(4));
    }

    @Test
    public void theRankingIsFetchedAndTheBestCampaignScoreUploadedForItsRank() throws Exception {
        int port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does once it is listening, so
        // the phone never connects before the port is open.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();

        Phone.start("http://127.0.0.1:" + port + "/");
        Phone.toMainMenu(false);
        toOnlineMenu();
        Phone.choose(1);
        Phone.waitFor("the connect question", () -> Phone.showing(8));
        Phone.choose(0);
        Phone.waitFor("the online table", () -> Phone.state() == Phone.MENU && Phone.phase() == 32);
        // Nothing has been uploaded yet, so the first row of the fetched table has no name.
        assertEquals("", ((String[]) Phone.get(Phone.screens(), "onlineNames"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the online menu", () -> Phone.showing(4));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        // A campaign finished at its last level, with a name for its bonus.
        Phone.continueCampaignAt(5);
        Phone.winLevel();
        int bonus = (Integer) Phone.get(Phone.screens(), "bonusValue");
        Phone.waitFor("the unlock notice", () -> Phone.phase() == 22 && !Phone.busy());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("name entry", () -> Phone.phase() == 23 && !Phone.busy());
        // One press of key 8 writes the name T that the online table shows below.
        Phone.press('8', Phone.SOFT_LEFT);
        Phone.waitFor("the campaign table", () -> Phone.state() == Phone.MENU && Phone.phase() == 31);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.showing(0));

        toOnlineMenu();
        Phone.choose(2);
        Phone.waitFor("the rank", () -> Phone.phase() == 34 && !Phone.busy());
        // With an empty table the upload takes slot 0, so its rank is 0 + 1 = 1.
        assertEquals(1, Phone.get(Phone.screens(), "onlineRank"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the online table", () -> Phone.state() == Phone.MENU && Phone.phase() == 32);
        assertEquals("T", ((String[]) Phone.get(Phone.screens(), "onlineNames"))[0]);
        assertEquals(bonus, ((int[]) Phone.get(Phone.screens(), "onlineScores"))[0]);
    }
}
