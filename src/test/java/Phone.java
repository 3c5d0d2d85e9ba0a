import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode at 132x176 and plays it the way a player does:
 * keys into the display, then the canvas' state and screen read back.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    // The game's soft keys are the MIDP codes -1 (left: OK, menu) and -4 (right: back, info).
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4;
    static final int LOADING = 0, PAUSED = 4, MENU = 10, GAME = 20, TITLE = 30;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet; a score server URL goes into the JAD's application properties. */
    static void start(String scoreUrl) throws Exception {
        File jad = File.createTempFile("codebreaker", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Codebreaker,,GameMidlet\nMIDlet-Name: Codebreaker\n");
        if (scoreUrl != null) w.write("Score-Server-URL: " + scoreUrl + "\n");
        w.close();
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "132", "176",
                "GameMidlet", "--propertiesjad", jad.getPath()});
        waitFor("the language menu drawn", () -> MainCanvas.instance != null && state() == MENU
                && (Integer) get(MainCanvas.instance, "softKeys") != 0);
    }

    /**
     * Starts the MIDlet again in the same emulator, with the record stores it left and the static
     * fields of the canvas as a new VM has them.
     */
    static void restart() throws Exception {
        MainCanvas old = MainCanvas.instance;
        waitFor("the old game loop to end", () -> !looping());
        MainCanvas.paused = MainCanvas.pendingResume = MainCanvas.soundOn = false;
        MainCanvas.launchCount = 0;
        MainCanvas.currentTrack = -1;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the language menu drawn", () -> MainCanvas.instance != old && state() == MENU
                && (Integer) get(MainCanvas.instance, "softKeys") != 0);
    }

    /** Whether a game loop thread runs. */
    static boolean looping() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : trace) {
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /** Language, loading, the sound question answered, the title: up to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        press(FIRE);
        waitFor("the sound question", () -> showing(6));
        if (!sound) press(DOWN);
        press(FIRE);
        waitFor("the title", () -> state() == TITLE);
        press(FIRE);
        waitFor("the main menu", () -> showing(0));
    }

    /** From the main menu, a new classic game to its board. */
    static void newClassicGame() throws Exception {
        choose(0);
        waitFor("the board", () -> state() == GAME && phase() == 0);
    }

    /** Presses a key on the canvas once the screen takes keys, and waits until the loop took it. */
    static void press(int keyCode) throws Exception {
        waitFor("a screen that takes keys", () -> {
            if (state() == GAME && busy()) return false;
            MainCanvas.instance.keyPressed(keyCode);
            return true;
        });
        waitFor("the key to be taken", () -> (Integer) get(null, MainCanvas.class, "keys") == 0);
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) press(keyCode);
    }

    /** Selects item i of the menu shown, from the top, with down and fire. */
    static void choose(int i) throws Exception {
        MenuItem m = menu();
        while (m.selected > i) press(UP);
        while (m.selected < i) press(DOWN);
        press(FIRE);
    }

    /** Sets the four pegs of the guess row with the cursor keys and sends it with fire. */
    static void guess(int... code) throws Exception {
        int[] pegs = ((Animator) get(screens(), "currentGuess")).values;
        int colors = ((SolverPair) get(screens(), "game")).colors;
        for (int j = 0; j < 4; j++) {
            while ((Integer) get(screens(), "cursor") != j) press(RIGHT);
            while (pegs[j] != code[j]) press((code[j] - pegs[j] + colors) % colors <= colors / 2 ? DOWN : UP);
        }
        // Fire first moves the cursor to the button, then sends the row.
        press(FIRE, FIRE);
    }

    /** From the main menu, a campaign saved at the given level continued to its board. */
    static void continueCampaignAt(int level) throws Exception {
        set(screens(), "levelIndex", level);
        choose(1);
        waitFor("continue or restart", () -> showing(1));
        choose(0);
        waitFor("the intro", () -> phase() == 20 && !busy());
        press(SOFT_LEFT);
        waitFor("the board", () -> phase() == 0 && !busy());
    }

    /** Cracks the code of a campaign level, through its tally to the opponent's words and past them. */
    static void winLevel() throws Exception {
        guess(secret());
        tally();
        press(SOFT_LEFT);
        waitFor("the opponent's words", () -> phase() == 21 && !busy());
        press(SOFT_LEFT);
    }

    /** From a solved round's result bar through the bonus tally, counted at once. */
    static void tally() throws Exception {
        waitFor("the result bar", () -> phase() == 10 && (Boolean) get(screens(), "barOpen"));
        press(SOFT_LEFT);
        waitFor("the tally", () -> phase() == 12);
        press(SOFT_LEFT);
        waitFor("the tally's end", () -> (Integer) get(screens(), "tallyStep") == 3);
    }

    static Guesser board() throws Exception {
        return (Guesser) get(screens(), "board");
    }

    /** The hidden code of the round in play. */
    static int[] secret() throws Exception {
        return board().partner.guess;
    }

    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Checked between two ticks of the game loop, never inside one.
        while (!holds(c)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + state() + ", phase " + phase());
            }
            Thread.sleep(20);
        }
    }

    private static boolean holds(Condition c) throws Exception {
        Object loop = MainCanvas.instance != null ? MainCanvas.instance : Phone.class;
        synchronized (loop) {
            return c.holds();
        }
    }

    static boolean busy() throws Exception {
        return (Boolean) get(screens(), "transitioning") || (Boolean) get(screens(), "scrolling")
                || (Integer) get(screens(), "pauseTimer") > 0;
    }

    static int state() throws Exception {
        return (Integer) get(MainCanvas.instance, "state");
    }

    static MenuItem menu() throws Exception {
        return state() == MENU ? (MenuItem) get(MainCanvas.instance, "menu") : null;
    }

    /** Whether menu n of Screens is the one shown. */
    static boolean showing(int n) throws Exception {
        return menu() != null && menus() != null && menu() == menus()[n];
    }

    static Screens screens() throws Exception {
        return (Screens) get(MainCanvas.instance, "screens");
    }

    static MenuItem[] menus() throws Exception {
        return (MenuItem[]) get(screens(), "menus");
    }

    static int phase() throws Exception {
        return screens().phase;
    }

    static Object get(Object target, String name) throws Exception {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** The colour at x, y of the screen the canvas paints now. */
    static int pixel(int x, int y) {
        Image screen = Image.createImage(132, 176);
        MainCanvas.instance.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static String text(int id) {
        return GameMidlet.texts[id];
    }
}
