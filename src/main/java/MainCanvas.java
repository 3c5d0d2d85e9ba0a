import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas. Its loop thread runs start-up (language menu, loading, sound question,
 * title), menu mode and game mode, and owns keys, paks, saving and the online score exchange.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    public static boolean running;
    public static boolean paused;
    public static boolean pendingResume;
    public static boolean swapSoftKeys;
    public static int currentTrack = -1;
    public static boolean soundOn;
    // Key names pasted into the tutorial: up, down, left, right, fire, scroll up, scroll down and
    // all guesses.
    public static final String[] keyNames = { "2", "8", "4", "6", "5", "3", "9", "0" };
    // Language i reads the text table "/texts" + i + ".bin".
    public static final String[] languageNames = { "English" };
    public static int launchCount;
    public static MainCanvas instance;

    public boolean exitAllowed;
    public boolean highscoreUpload;

    // The states: 0 loading, 4 paused, 10 menu, 20 game screen, 30 title.
    private static final int LOADING = 0, PAUSED = 4, MENU = 10, GAME = 20, TITLE = 30;
    // Menu items shown at once between the title and the soft keys; kind 2 lists show and page
    // by the four lines of their box.
    private static final int MENU_LINES = 3, PAGE_LINES = 4;
    private static final String RECORD_STORE = "settings";

    private static int pak;
    private static int keys;

    private GameMidlet midlet;
    private Screens screens;
    private int state;
    private int resumeState;
    private MenuItem menu;
    private int first;
    private int softKeys;
    private String scoreUrl;

    // The answer of the last score exchange, handed to Screens on the loop thread.
    private boolean scoresArrived;
    private int scoresMode;
    private String[] scoreNames;
    private int[] scoreValues;
    private int scoreRank;

    public MainCanvas(GameMidlet m) {
        midlet = m;
        instance = this;
        scoreUrl = m.getAppProperty("Score-Server-URL");
        highscoreUpload = scoreUrl != null;

        loadPak(0);
        screens = new Screens(this);
        loadData(0);
        launchCount++;
        screens.openMenu(-1);

        Display.getDisplay(m).setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            // After exit no paint comes to wait for.
            if (running) {
                repaint();
                serviceRepaints();
            }
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    private synchronized void tick() {
        if (pendingResume && !paused) {
            pendingResume = false;
            clearKeys();
            screens.resetTimer();
            screens.onPause();
            audio(2);
        }
        if (paused) {
            return;
        }
        if (scoresArrived) {
            scoresArrived = false;
            screens.scoresReceived(scoresMode, scoreNames, scoreValues, scoreRank);
        }

        switch (state) {
            case LOADING:
                if (screens.loadStep()) {
                    screens.openMenu(6);
                }
                break;
            case PAUSED:
                if (keys != 0) {
                    clearKeys();
                    setState(resumeState);
                }
                break;
            case MENU: {
                MenuItem m = menu;
                int step = m.kind == 2 ? PAGE_LINES : 1;
                if (consumeKey(1)) {
                    m.selected = m.selected > step ? m.selected - step : 0;
                } else if (consumeKey(2)) {
                    if (m.selected + step < m.getOptionCount()) m.selected += step;
                } else if ((consumeKey(16) || consumeKey(64)) && (softKeys & 2) != 0) {
                    screens.menuSelected(m, m.selected);
                } else if (consumeKey(128) && (softKeys & 1) != 0) {
                    screens.menuSelected(m, -1);
                }
                clearKeys();
                break;
            }
            case GAME:
                screens.update();
                break;
            case TITLE:
                if (keys != 0) {
                    screens.freeTitle();
                    screens.openMenu(0);
                    break;
                }
                titleEffect(null, 1);
                break;
        }
    }

    public synchronized void paint(Graphics g) {
        switch (state) {
            case LOADING:
                screens.drawBackground(g, label(117), true);
                break;
            case PAUSED:
                screens.drawBackground(g, label(38), true);
                break;
            case MENU: {
                // Kind 2 lists start at the selected line; other menus scroll to keep it shown.
                int lines = menu.kind == 2 ? PAGE_LINES : MENU_LINES;
                if (menu.kind == 2 || menu.selected < first) {
                    first = menu.selected;
                } else if (menu.selected >= first + lines) {
                    first = menu.selected - lines + 1;
                }
                screens.paintMenu(g, menu, first, Math.min(first + lines, menu.getOptionCount()));
                break;
            }
            case GAME:
                screens.paint(g);
                break;
            case TITLE:
                screens.paintSplash(g, label(35));
                break;
        }
    }

    public synchronized void keyPressed(int keyCode) {
        keys |= mapKeyCode(keyCode);
        if (state == GAME) {
            screens.keyPressed(keyCode);
        }
    }

    public static boolean consumeKey(int mask) {
        boolean pressed = (keys & mask) != 0;
        keys &= ~mask;
        return pressed;
    }

    public static void clearKeys() {
        keys = 0;
    }

    /**
     * 20 runs the game screen, 30 goes on from the sound question to the title, 10 is menu mode and
     * 4 holds everything still until a key is pressed.
     */
    public void setState(int newState) {
        if (newState == PAUSED) {
            if (state == PAUSED) return;
            resumeState = state;
        }
        // Time spent outside the game screen is not counted.
        if (newState == GAME && state != GAME) {
            screens.resetTimer();
        }
        state = newState;
    }

    /**
     * Lists of kind 1 and 2 go back to the list they were opened from. Kind 0 lists (the main
     * menu, the sound question, the tutorial exit and the languages) have nothing to go back to.
     */
    public void showMenu(MenuItem m, boolean root) {
        if (m.kind != 0 && menu != null && menu != m && menu.next != m) {
            m.next = menu;
        }
        menu = m;
        first = 0;
        clearKeys();
        setState(MENU);
    }

    /**
     * Labels the soft keys the screen offers: 2 OK or 4 menu on the left, 1 back, 8 info or 16
     * delete on the right. Only the offered keys are handed to a menu.
     */
    public void drawSoftKeys(Graphics g, int mask) {
        softKeys = mask;
        String left = label((mask & 2) != 0 ? 95 : (mask & 4) != 0 ? 96 : -1);
        String right = label((mask & 1) != 0 ? 94 : (mask & 8) != 0 ? 97 : (mask & 16) != 0 ? 98 : -1);
        if (swapSoftKeys) {
            String swap = left;
            left = right;
            right = swap;
        }
        g.setClip(0, 0, 132, 176);
        int y = 176 - fontHeight - 2;
        if (left != null) Screens.drawOutlinedText(g, left, 2, y, Graphics.TOP | Graphics.LEFT);
        if (right != null) Screens.drawOutlinedText(g, right, 130, y, Graphics.TOP | Graphics.RIGHT);
    }

    // The canvas' own labels; none before a language is chosen.
    private static String label(int textId) {
        return textId < 0 || GameMidlet.texts == null ? null : GameMidlet.texts[textId];
    }

    public void selectLanguage(int idx) {
        GameMidlet.loadTexts("/texts" + idx + ".bin");
        setState(LOADING);
    }

    /**
     * Screens calls this in its last loading step, once the objects the progress record (section
     * 1) is read into exist.
     */
    public void finishLoading(int section) {
        loadData(section);
    }

    public static void loadPak(int n) {
        pak = n;
    }

    /**
     * Reads an entry of the current pak, the resource folder named by its number. Null when it is
     * missing.
     */
    public static byte[] readPakEntry(String name) {
        try {
            InputStream is = MainCanvas.class.getResourceAsStream("/" + pak + "/" + name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
            is.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    // Frees memory before Screens reloads the opponents' faces.
    public static void releaseImages() {
        System.gc();
    }

    /**
     * Section 0 holds the settings, section 1 the score tables and campaign progress, each in a
     * record of its own. Failures are swallowed.
     */
    public synchronized void saveData(int section) {
        if (screens == null) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            screens.save(new DataOutputStream(bos), section);
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            while (rs.getNumRecords() < 2) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(section + 1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void loadData(int section) {
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, false);
            byte[] data = rs.getRecord(section + 1);
            rs.closeRecordStore();
            screens.load(new DataInputStream(new ByteArrayInputStream(data)), section);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends the name and score (a null name only asks) to the score server and reads back its table
     * and the rank of the score: the count, then a name and a score each, then the rank, 1-based or
     * -1. Runs on a thread of its own; Screens gets the answer, or a failure, on the loop thread.
     */
    public void submitScore(final String name, final int score) {
        new Thread() {
            public void run() {
                String[] names = null;
                int[] values = null;
                int rank = -1;
                int mode = 1;
                HttpConnection c = null;
                try {
                    c = (HttpConnection) Connector.open(scoreUrl);
                    c.setRequestMethod(HttpConnection.POST);
                    DataOutputStream dos = c.openDataOutputStream();
                    dos.writeBoolean(name != null);
                    if (name != null) {
                        dos.writeUTF(name);
                        dos.writeInt(score);
                    }
                    dos.close();

                    DataInputStream dis = c.openDataInputStream();
                    int count = dis.readInt();
                    if (count < 0 || count > 10) throw new IOException();
                    names = new String[count];
                    values = new int[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = dis.readUTF();
                        values[i] = dis.readInt();
                    }
                    rank = dis.readInt();
                    dis.close();
                    if (rank == 0 || rank < -1 || rank > count) throw new IOException();
                    mode = 0;
                } catch (Exception ex) {
                } finally {
                    try {
                        if (c != null) c.close();
                    } catch (IOException ex) {
                    }
                }
                synchronized (MainCanvas.this) {
                    scoresMode = mode;
                    scoreNames = names;
                    scoreValues = values;
                    scoreRank = rank;
                    scoresArrived = true;
                }
            }
        }.start();
    }

    public void stop() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
