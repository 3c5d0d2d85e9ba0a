import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen for a code-breaking board: four pegs per guess and ten guesses. It also runs the
 * menus, scoring, the scripted tutorial, the six-opponent campaign and the saved record.
 */
public final class GameScreen implements Layout {
    // Enables the cheat key sequences.
    private static boolean hintsEnabled = true;
    // Colour count and setup flag for each campaign opponent.
    public static final int[] levelSizes = { 6, 7, 8, 8, 9, 10 };
    public static final boolean[] levelFlags = { false, false, true, true, true, true };
    // Frames of numbers.png shown as the timer; 10 and 11 are the non-digit frames.
    private static final int[] timeDigits = { 10, 0, 0, 11, 0, 0 };

    // Width of the timer glyphs.
    private static final int pegSpacing = Layout.digitWidths[0] * 4 + Layout.digitWidths[11] + Layout.digitWidths[10];
    // Left edge of the centred timer.
    private static final int boardX = 104 - (pegSpacing >> 1);
    // X of two-digit row numbers.
    private static final int rowLabelY = (48 - (8 + Layout.digitWidths[1])) >> 1;

    // Fixed row colours of the popup menu.
    private static final int pegBaseA = PegSprite.colors[8][0];
    private static final int pegBaseB = PegSprite.colors[3][0];
    private static final int pegBaseC = PegSprite.colors[5][0];
    private static final int pegHighA = PegSprite.colors[7][0];
    private static final int pegHighB = PegSprite.colors[2][0];
    private static final int pegHighC = PegSprite.colors[5][0];
    private static final int pegHighD = PegSprite.colors[6][0];

    // Peg colours used for the selector arrows (ARGB).
    private static final int[] boardColors = { -16735977, -13931572, -1769472, -5054, -13551266, -6974059, -1973791, -62323, -551908, -6396628 };
    // Menu types, title text ids and option text ids of the eleven menus.
    private static final int[] menuKinds = { 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0 };
    private static final int[] menuTextIds = { 19, 7, 9, 12, 13, 14, 2, 5, 32, 17, 18 };
    private static final int[] roundTextIds = { 125, 126, 127, 128, 129, 130 };
    private static final int[][] menuOptions = { { 6, 7, 8, 12, 14, 25, 9, 15, 16 }, { 23, 24 }, { 20, 21, 22, 10, 11 }, { 27, 28 }, { 29, 30, 31 }, roundTextIds, { 0, 1 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 4 } };
    // Icon frame for each theme entry.
    private static final int[] pageOrder = { 0, 2, 1, 3, 4, 5 };
    // Sample code used by the tutorial.
    private static final int[] scrollOrder = { 2, 1, 0, 2 };
    // Simulated key presses and their delays for each tutorial step.
    private static final int[][] revealSteps = {
            null, null, null,
            { 2, 2, 2, 1, 1 },
            { 8, 8, 4 }, { 8, 8, 8, 16}, null, null, null, null,
            null, null, null,
            { 512, 512, 2048, 2048 }, null, null
    };
    /**
     * Each stage's delays pair with its key steps by index; an entry past the last step is never
     * read. Stage 3 presses down three times and up twice, 800 ms apart.
     */
    private static final int[][] revealDelays = {
            null, null, null,
            { 800, 800, 800, 800, 800, 250 },
            { 800, 800, 250 }, { 250, 250, 1000, 250 }, null, null, null, null,
            null, null, null,
            { 800, 800, 800, 250 }, null, null
    };
    // Starting score for each campaign opponent.
    public static final int[] bestScores = { 0, 0, 0, 0, 0, 0 };
    public static final int[] zeroScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] scoreTextIds = { 166, 167, 168, 169, 170, 171, 172, 173, 174, 175 };
    private static final int[] keyCodesB = { 99, 100, 101, 102, 103 };
    private static final int[] optionTextIds = { 107, 108, 109, 110, 111 };
    // Opponent names, intros, win and loss lines, and repeat-guess remarks.
    private static final int[][] replyTextIds = { { 39, 40, 41, 42, 43, 44 }, { 45, 46, 47, 48, 49, 50 }, { 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 }, { 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 }, { 87, 88, 89, 90, 91, 92 } };
    private static final int[] pageTextIds = { 121, 122, 123, 124 };
    private static final int[] promptIds = { 136, 137, 138, 139, 140, 141 };
    private static final int[] hintTextIds = { 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
    // Character sets for name entry, one per key.
    private static final int[] pageIndex = { 187, 188, 189, 190, 191, 192, 193, 194 };
    private static char[][] scrollText = new char[8][];
    private static final int[] scrollChars = { 50, 51, 52, 53, 54, 55, 56, 57 };
    // Music track for each theme.
    private static final int[] keyCombos = { 4, 1, 0, 2, 5, 3 };
    // Key sequences of the cheat codes.
    private static final int[][] detailPages = GameDisplay.cheatCodes;
    private GameMain host;
    /**
     * Screen states: 0 playing, 1 feedback animating, 10 solved popup, 11 unsolved popup, 12 score
     * tally, 13 message, 14 hint, 15 history, 20 opponent intro, 21 opponent reply, 22 unlock
     * message. Further states: 23 name entry, 24 question count, 30 to 32 score tables, 33 waiting
     * for scores, 34 received rank, 60 text page, 69 received result other than 0.
     */
    public int state;
    // State to return to after the pause menu.
    private int previousState;
    private static Random random;
    private long previousTime;
    private int deltaTime;
    private int pauseTime;
    private StringBuffer timeBuffer = new StringBuffer();
    public int step = 0;
    private PegSprite[] pegPanels = new PegSprite[6];
    private int levelNumber;
    private int helpPage;
    private boolean scoresReceived;
    private int bestTimeBonus;
    private boolean newBest = false;
    private boolean unlockedLevels;
    private MenuState currentMenu;
    private MenuState mainMenu;
    private MenuState helpMenu;
    private Round currentRound;
    private PegRow pegRow;
    private PegRow savedRow;
    private PegRow scrollRow;
    private int selector;
    private int roundPegCount;
    /**
     * -1 means none, 0 a new score table after name entry, 4 a table of received scores.
     */
    private int pendingMenuItem = -1;
    private int savedIndex;
    private int chosenIndex;
    private int attemptScore;
    private int bonusCount;
    private int elapsedMs;
    private boolean hintPending;
    private int unusedPegs;
    private int timeLeft;
    private int timeBonus;
    private int rowBonus;
    private int timeBonusShown;
    private int rowBonusShown;
    private int campaignTarget;
    /**
     * Pixels scrolled, from 0 to 179; 179 shows rows 0 to 4 at the bottom of the board.
     */
    private int scrollPos;
    private int scrollFrom;
    private int scrollTarget;
    private int scrollTimer;
    private int scrollDuration;
    private boolean scrolling;
    /**
     * Per feedback peg: a countdown in ms and a state (-1 hidden, 0 to 2 frames, 3 not lit).
     */
    private int[] hintTimers = new int[4];
    private int[] hintStates = new int[4];
    private int playerIndex;
    /**
     * Themes 0 through unlockedCount are open, so the initial 1 opens the first two.
     */
    private int unlockedCount = 1;
    private int choiceIndex;
    private boolean revealing;
    private int revealStage;
    private int revealPos;
    private int revealCount;
    private int keysPressed;
    private boolean revealActive;
    private int revealIndex;
    private int revealTimer;
    /**
     * Position reached in each of the two cheat sequences.
     */
    private int[] comboProgress = new int[2];
    private boolean transitionPending;
    private int cooldown;
    private int blinkTimer;
    private String menuText;
    private String menuTitle;
    private String[] menuLines;
    private MenuItem[] menuItems;
    private MenuItem blankItem;
    private MenuItem solutionMenu;
    private MenuItem popupMenu;
    private MenuItem pageMenu;
    private MenuItem activeMenu;
    private boolean menuReplaced;
    private int revealCredit;
    private int revealPhase;
    private int hintCountdown;
    private int hintLeft;
    private int hintCol;
    private int hintRow;
    private int popupHeight;
    private TextScroller textScroller;
    private int cursorX;
    private int cursorY;
    private int lastX;
    private int lastY;
    private int targetX;
    private int targetY;
    private boolean moving;
    private int moveTime;
    private int menuY;
    private int questionIndex;
    private int questionCount = 2;
    private boolean popupOpen;
    private boolean fastFill;
    private boolean blinkOn;
    private boolean assistUsed;
    private int popupSpeed;
    private int popupY;
    private int[] attemptScores = new int[10];
    private int[] bonusScores = new int[10];
    private int[] timeScores = new int[10];
    private String[] attemptNames = new String[10];
    private String[] bonusNames = new String[10];
    private String[] timeNames = new String[10];
    private String lastName = "";
    private int newRank = -1;
    public static SpriteImage[] menuArrows;
    private SpriteImage titleScreen;
    private SpriteImage titleFore;
    private SpriteImage menuScreen;
    private SpriteImage[] pegSprites;
    private SpriteImage[] miniPegs;
    private SpriteImage[] facialSprites = new SpriteImage[6];
    private SpriteImage[] sliderArrows;
    private SpriteImage[] numberImages;
    private SpriteImage[] menuIcons;
    private SpriteImage[] tutorialIcons;

    public GameScreen(GameMain host) {
        this.host = host;
        menuArrows = new SpriteImage("menuarrows.png").split(2);
    }

    private void scrollToRow(int row) {
        // Puts the given row at the top edge of the view. Row r sits at y = 16 - scrollPos + (9 -
        // r) * 32, so row 6 needs 96, and rows 0 to 4 all clamp to 179.
        setScroll((10 - (row + 1)) * 32);
    }

    private void scrollBy(int amount) {
        setScroll(scrollPos + amount);
    }

    /**
     * The range is 0 to 179: the 320-pixel board (ten 32-pixel rows) minus the 141-pixel view. A
     * zero distance leaves scrolling untouched.
     */
    private void setScroll(int target) {
        if (target < 0) {
            target = 0;
        } else if (target > 179) {
            target = 179;
        }
        scrollFrom = scrollPos;
        scrollTarget = target;
        int distance = target - scrollPos;
        if (distance == 0) {
            return;
        }
        if (distance < 0) {
            distance = -distance;
        }
        // 250 ms per 32-pixel row, at most 500 ms.
        scrollDuration = distance * 250 / 32;
        if (scrollDuration > 500) {
            scrollDuration = 500;
        }
        scrollTimer = scrollDuration;
        scrolling = true;
    }

    /**
     * Call with step counting up from 0 until it returns true. Step 0 loads the shared and title
     * images, 1 to 6 the six theme panels, 7 to 10 the sprite sheets and 11 the menus and tables.
     */
    public final boolean loadStep() {
        boolean done = false;

        switch (step) {
            case 0:
                GameMain.setLoadMode(0);
                PegSprite.loadShared();
                for (int i = 6; --i >= 0; ) {
                    pegPanels[i] = new PegSprite(i);
                }
                menuScreen = new SpriteImage("menuScreen.png");
                titleFore = new SpriteImage("titlefore.png");

                ((GameDisplay) host).titleEffect(null, 0);

                titleScreen = new SpriteImage("titleScreen.png");

                break;
            case 7:
                GameMain.setLoadMode(1);
                for (int i = 0; i < 6; i++) {
                    facialSprites[i] = new SpriteImage("facials" + i + ".png");
                }
                break;
            case 8:
                menuIcons = new SpriteImage("menuIcons.png").split(7);
                numberImages = new SpriteImage("numbers.png").split(12);
                break;
            case 9:
                miniPegs = new SpriteImage("miniScorePegs.png").split(3);
                pegSprites = new SpriteImage("preroundPegs.png").split(11);
                sliderArrows = new SpriteImage("sliderArrows.png").split(2);
                break;
            case 10:
                tutorialIcons = new SpriteImage("tutorialIcons.png").split(2);
                break;
            case 11:
                menuItems = new MenuItem[11];
                for (int i = 11; --i >= 0; ) {
                    String title = null;
                    if (menuTextIds[i] >= 0) {
                        title = TextTable.strings[menuTextIds[i]];
                    }

                    String[] texts = new String[menuOptions[i].length];
                    for (int j = texts.length; --j >= 0; )
                        texts[j] = TextTable.strings[menuOptions[i][j]];

                    if (i == 5)
                        menuItems[i] = new MenuItem(title, texts, menuKinds[i]);
                    else
                        menuItems[i] = new MenuItem(title, texts, menuKinds[i]);
                }

                blankItem = new MenuItem(null, new String[0], 2);

                pageMenu = new MenuItem(null, new String[0], 2);

                mainMenu = new MenuState(this);
                helpMenu = new MenuState(this);
                pegRow = new PegRow(4);
                savedRow = new PegRow(4);
                scrollRow = new PegRow(4);

                // Score tables start at zero with the default names from scoreTextIds; the time
                // table starts empty.
                for (int i = 10; --i >= 0; ) {
                    attemptScores[i] = zeroScores[i];
                    bonusScores[i] = zeroScores[i];
                    timeScores[i] = 0;

                    attemptNames[i] = TextTable.strings[scoreTextIds[i]];
                    bonusNames[i] = TextTable.strings[scoreTextIds[i]];
                    timeNames[i] = "";
                }
                solutionMenu = new MenuItem(null, new String[10], 2);

                textScroller = new TextScroller(scrollText, scrollChars, 1000, 10);
                host.setPhase(1);

                for (int i = 8; --i >= 0; )
                    scrollText[i] = TextTable.strings[pageIndex[i]].toCharArray();

                done = true;
                break;
            default:
                GameMain.setLoadMode(0);
                // Step 1 loads pegPanels[0]; a step past 11 would index past the six panels.
                pegPanels[step - 1].load();
                break;
        }
        step++;
        return done;
    }

    private void loadFacials() {
        GameMain.releaseImages();
        GameMain.setLoadMode(1);

        for (int i = 0; i < 6; i++) {
            facialSprites[i] = new SpriteImage("facials" + i + ".png");
        }
    }

    private void showScreen(int screen) {
        enterScreen(screen, true);
    }

    /**
     * intro true starts the campaign from the first opponent with no total. false continues with
     * playerIndex and bonusCount as they are.
     */
    private void enterScreen(int screen, boolean intro) {
        lastX = 1;
        lastY = 1;
        switch (screen) {
            case 0:
                revealActive = false;
                revealing = false;
                currentMenu = mainMenu;
                currentMenu.setup(screen, 2, 4, 8, 10);
                setupScreen(true);
                setState(0);
                break;
            case 1:
                // The campaign loads the six opponent faces first, releasing other images.
                loadFacials();
                revealActive = false;
                revealing = false;
                if (intro) {
                    playerIndex = 0;
                    bonusCount = 0;
                }
                currentMenu = mainMenu;
                currentMenu.setup(screen, 2, 4, GameScreen.levelSizes[playerIndex], 10);
                setupScreen(GameScreen.levelFlags[playerIndex]);
                setTarget(188, 108, 3);
                setState(20);
                break;
            case 2:
                revealActive = false;
                revealing = false;
                currentMenu = mainMenu;
                currentMenu.setup(screen, 2, 4, 8, 10);
                questionIndex = 0;
                setupScreen(true);
                setTarget(184, 51, 3);
                setState(24);
                break;
            case 3:
                currentMenu = helpMenu;
                currentMenu.setup(screen, 2, 4, 8, 10);
                setupScreen(true);
                revealStage = -1;
                nextPuzzle();
                setState(0);
                break;
            default:
                break;
        }
        if (screen == 3)
            GameScreen.saveSetting(2);
    }

    private void setupScreen(boolean save) {
        currentMenu.reset(save);
        currentRound = currentMenu.round();
        selector = 0;
        pegRow.clear();
        scrollRow.clear();
        // A new game's pegs start over in the copy too; the tutorial leaves the copy alone.
        if (currentMenu.mode != 3)
            savedRow.clear();
        // The first peg flash comes 3 to 6 seconds in.
        hintCountdown = 3000 + GameScreen.randomInt(3000);
        // Starts scrolled to the bottom, showing rows 0 to 4.
        scrollPos = 179;
        attemptScore = 0;
        if (currentMenu.mode == 1) {
            attemptScore = bestScores[playerIndex];
        }
        // The tutorial plays against the fixed sample code in scrollOrder.
        if (currentMenu.mode == 3) {
            currentRound.secret.setPegs(scrollOrder);
        }
        elapsedMs = 0;
    }

    private void dealRound() {
        scrollRow.clear();
        // scrollRow animates the submitted pegs into the board row; the guess is stored before
        // scrolling to it.
        scrollRow.copyFrom(pegRow.pegs, 600);
        int[] solution = currentRound.secret.pegs;
        int attempts = countMatches(pegRow.pegs, solution, 4);
        currentRound.addGuess(pegRow.pegs, attempts);
        scrollToRow(currentRound.guessCount - 1);
        // Exact plus colour-only count, so 0x12 lights 1 + 2 = 3 feedback pegs.
        roundPegCount = (attempts & 0xF) + (attempts >> 4);
        // Feedback pegs light one after another; with three pegs the timers are 200, 400 and 600
        // ms. Slots past the count start in state 3, so they are never stepped.
        int clock = 200;
        for (int i = 0; i < 4; i++) {
            hintTimers[i] = i < roundPegCount ? clock : 0;
            hintStates[i] = i < roundPegCount ? -1 : 3;
            clock += 200;
        }
        setState(1);
    }

    /**
     * A solved code (64) goes to state 10, otherwise state 11. A campaign loss keeps the opponent
     * in savedIndex for the reply, then saves the record with the index reset to 0.
     */
    private void finishRound() {
        currentMenu.finish();
        int next;
        int attempts = currentRound.lastResult();
        if (attempts == 64) {
            next = 10;
        } else {
            if (currentMenu.mode == 1) {
                savedIndex = playerIndex;
                playerIndex = 0;
                host.saveData(1);
            }
            next = 11;
        }
        setState(next);
        popupHeight = 0;
        popupSpeed = 1;
        popupY = 61;
        popupOpen = false;
        // The popup waits half a second before opening.
        pauseTime = 500;
    }

    private void pickTitle() {
        menuText = TextTable.strings[keyCodesB[questionIndex]];
        menuLines = wrapText(GameDisplay.font, menuText, 198);
        setState(13);
    }

    /**
     * Every state change also sets up its text, title and music, then asks for an update.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                // Tutorial music while revealing, otherwise the current theme's track.
                saveSetting(revealing ? 2 : keyCombos[levelNumber]);
                break;
            case 10:
            case 11:
                saveSetting(state == 10 ? 8 : 7);
                menuText = TextTable.strings[106];
                menuLines = wrapText(GameDisplay.font, menuText, 184);
                // Lines are 18 px apart, so n lines are n * 18 - 3 px tall. Three lines (51 px)
                // centred on 116 start at 91.
                menuY = 116 - (menuLines.length * 18 - 3 >> 1);
                break;
            case 12:
                if (currentMenu.mode == 2) {
                    menuTitle = TextTable.strings[optionTextIds[questionIndex]];
                } else {
                    menuTitle = TextTable.strings[104];
                }
                break;
            case 13: {
                int h = menuLines.length * 18 - 3;
                int y = 79;
                menuY = 80 - ((h >> 1) - 2);
                // The panel stays 79 px tall up to four lines (69 px). Beyond that it grows to
                // text height plus 10, so five lines give 97.
                if (h > 69)
                    y = h + 10;
                setTarget(208, y, 3);
                break;
            }
            case 20: {
                String name1 = TextTable.strings[replyTextIds[0][playerIndex]];
                menuTitle = TextTable.strings[165] + " " + (playerIndex + 1) + "/" + 6 + " : " + name1;
                menuText = "\"" + TextTable.strings[replyTextIds[1][playerIndex]] + "\"";
                menuLines = wrapText(GameDisplay.font, menuText, 172);
                menuY = 125 - (menuLines.length * 18 - 3 >> 1);
                break;
            }
            case 21: {
                String code;
                if (currentMenu.mode == 2) {
                    code = TextTable.strings[113];
                } else {
                    // Each opponent has three lines per outcome, picked at random; opponent 2 uses
                    // entries 6 to 8. A lost round's opponent is kept in savedIndex.
                    int c = randomInt(3);
                    c += (currentRound.testResult(64) ? savedIndex : playerIndex) * 3;
                    if (currentRound.testResult(64)) {
                        String name = TextTable.strings[replyTextIds[0][savedIndex]];
                        menuTitle = TextTable.strings[165] + " " + (savedIndex + 1) + "/" + 6 + " : " + name;
                        code = "\"" + TextTable.strings[replyTextIds[3][c]] + "\"";
                    } else {
                        String name = TextTable.strings[replyTextIds[0][playerIndex]];
                        menuTitle = TextTable.strings[165] + " " + (playerIndex + 1) + "/" + 6 + " : " + name;
                        code = "\"" + TextTable.strings[replyTextIds[2][c]] + "\"";
                    }
                }
                menuText = code;
                menuLines = wrapText(GameDisplay.font, menuText, 172);
                int h = menuLines.length * 18 - 3;
                menuY = 117 - (h >> 1);
                if (currentMenu.mode == 2) {
                    menuY = 137 - (h >> 1);
                }
                break;
            }
            case 22:
                menuText = TextTable.strings[pageTextIds[unlockedCount - 2]];
                menuLines = wrapText(GameDisplay.font, menuText, 184);
                menuY = 145 - (menuLines.length * 18 - 3 >> 1);
                break;
            case 23:
                menuText = TextTable.strings[115];
                menuLines = wrapText(GameDisplay.font, menuText, 184);
                saveSetting(6);
                break;
            default:
                break;
        }
        host.requestUpdate(20);
    }

    /**
     * The tutorial runs stages 0 to 15. After the last one it returns to the interrupted game and
     * the main menu.
     */
    private void nextPuzzle() {
        revealStage++;
        if (revealStage >= 16) {
            restoreRound();
            openMenu(0);
            return;
        }
        revealPos = 0;
        revealing = true;
        revealActive = false;
        String code;
        if (revealStage == 3 || revealStage == 4 || revealStage == 5 || revealStage == 13 || revealStage == 14) {
            String[] d5 = { "" };
            switch (revealStage) {
                case 3:
                    d5 = new String[]{GameMain.keyNames[0], GameMain.keyNames[1]};
                    break;
                case 4:
                    d5 = new String[]{GameMain.keyNames[2], GameMain.keyNames[3]};
                    break;
                case 5:
                    d5 = new String[]{GameMain.keyNames[4]};
                    break;
                case 13:
                    d5 = new String[]{GameMain.keyNames[5], GameMain.keyNames[6], GameMain.keyNames[7]};
                    break;
                case 14:
                    d5 = new String[1];
                    if (GameMain.altControls) {
                        d5[0] = TextTable.strings[134];
                    } else {
                        d5[0] = TextTable.strings[135];
                    }
                    break;
                default:
                    break;
            }
            // Stages 3, 4, 5, 13 and 14 fill key names into text 142 + stage, the same id
            // hintTextIds holds for that stage.
            code = TextTable.format(142 + revealStage, d5);
        } else {
            code = TextTable.strings[hintTextIds[revealStage]];
        }
        menuText = code;
        menuLines = wrapText(GameDisplay.font, menuText, 184);
        revealCount = menuLines.length;
        setTarget(194, 89, 3);
    }

    private void advanceReveal() {
        boolean more;
        // Text pages show four lines, and select moves on four. On the last page, a stage with
        // scripted keys plays them; other stages go straight to the next stage.
        more = revealPos + 4 < revealCount;
        if (more) {
            revealPos += 4;
            return;
        }
        int[] steps = revealSteps[revealStage];
        if (steps != null) {
            revealActive = true;
            revealTimer = 0;
            revealIndex = -1;
        } else {
            nextPuzzle();
        }
    }

    /**
     * tick runs before any early return, so scrolling, panel resizing and peg animations keep
     * moving during pauses and cooldowns.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        // The first frame after resetTimer counts as 0 ms, so time spent away is not added to the
        // clock or timers.
        deltaTime = previousTime == 0L ? 0 : (int) (now - previousTime);
        previousTime = now;

        tick(deltaTime);

        // No input or state logic runs while the board scrolls or a panel resizes.
        if (moving || scrolling)
            return;

        if (cooldown > 0)
            cooldown -= deltaTime;

        if (pauseTime > 0) {
            pauseTime -= deltaTime;
            return;
        }

        handleInput();

        // Tutorial demo: feed scripted key presses.
        if (revealActive) {
            // A scripted key set here is read by handleInput on the next frame, which then clears
            // keysPressed.
            revealTimer -= deltaTime;
            if (revealTimer <= 0) {
                revealIndex++;
                int[] steps = revealSteps[revealStage];
                // Once all of a stage's keys are played, the next tutorial stage starts.
                // revealDelays needs an entry for every step index.
                if (revealIndex < steps.length) {
                    keysPressed |= steps[revealIndex];
                    revealTimer = revealDelays[revealStage][revealIndex];
                } else {
                    nextPuzzle();
                }
            }
        }

        // handleInput may have just started a pause (state 10 sets 1500 ms), so state logic waits
        // for it.
        if (pauseTime > 0)
            return;

        switch (state) {
            case 0:
                // Hint text: the high nibble is the exact count and the low nibble the colour-only
                // count, each filled into its own line through %num%. A zero result uses text 133.
                if (hintPending) {
                    revealPos = 0;
                    int hint = currentRound.results[currentRound.guessCount - 1];
                    int tens = hint >> 4;
                    int ones = hint & 0xf;
                    String hintText = "";
                    if (hint > 0) {
                        if (tens > 0) {
                            hintText = TextTable.replace(TextTable.strings[131], "%num%", "" + tens);
                            if (ones > 0)
                                hintText = hintText + "\n";
                        }
                        if (ones > 0) {
                            String pegWord = TextTable.replace(TextTable.strings[132], "%num%", "" + ones);
                            hintText = hintText + pegWord;
                        }
                    } else {
                        hintText = TextTable.strings[133];
                    }
                    menuText = hintText;
                    menuLines = wrapText(GameDisplay.font, menuText, 184);
                    menuY = 67 - (menuLines.length * 18 - 3 >> 1);
                    setTarget(194, 97, 3);
                    setState(14);
                }
                // The clock runs only in state 0 and in the history view (15).
                elapsedMs += deltaTime;
                // Clock stops at 59:59.
                if (elapsedMs > 3599000) {
                    elapsedMs = 3599000;
                }
                return;
            case 1: {
                if (pegRow.isAnimating())
                    return;
                if (scrollRow.isAnimating())
                    return;

                if (revealing && revealStage < 8)
                    return;

                // Once its delay runs out, each lit peg steps through states 0, 1 and 2 at 50 ms
                // intervals; state -1 is not drawn. With four pegs the last one reaches state 2 at
                // 900 ms.
                boolean finished = true;
                for (int i = 0; i < 4; i++) {
                    if (hintStates[i] < 2) {
                        hintTimers[i] -= deltaTime;
                        if (hintTimers[i] <= 0) {
                            hintStates[i]++;
                            hintTimers[i] += 50;
                        }
                        finished = false;
                    }
                }
                if (!finished)
                    return;

                // 64 is a solved code; finished also ends the round.
                int attempts = currentRound.lastResult();

                if (attempts == 64 || currentRound.finished) {
                    finishRound();
                } else {
                    // In mode 2 a question page follows every unsolved guess, cycling through
                    // questionCount questions.
                    if (currentMenu.mode == 2) {
                        questionIndex++;
                        if (questionIndex == questionCount)
                            questionIndex = 0;
                        pickTitle();
                    } else {
                        setState(0);
                    }
                }
                selector = 0;
                return;
            }
            case 10:
            case 11:
                if (popupOpen) {
                    if (!pegRow.isAnimating())
                        pegRow.animate();
                    return;
                }

                // The bar grows by 1, 3, 5, ... pixels a frame, giving heights 1, 4, 9, 16, 25,
                // 36. It stops at 36 with popupY 43, centred on 61.
                if (popupHeight < 29) {
                    popupHeight += popupSpeed;
                    popupY = 61 - (popupHeight >> 1);
                    popupSpeed += 2;
                } else {
                    popupOpen = true;
                }
                return;
            case 12:
                revealCredit += deltaTime;

                switch (revealPhase) {
                    case 0:
                        // Tally pace: one time-bonus point per 3 ms of credit, then 20 row-bonus
                        // points per 80 ms, then the campaign total at one point per 3 ms.
                        // fastFill drains each phase in one frame.
                        while (timeBonusShown < timeBonus && (revealCredit >= 3 || fastFill)) {
                            timeBonusShown++;
                            attemptScore++;
                            revealCredit -= 3;
                        }
                        if (timeBonusShown >= timeBonus) {
                            timeBonusShown = timeBonus;
                            pauseTime = 1000;
                            if (fastFill)
                                pauseTime = 0;
                            revealPhase++;
                        }
                        break;
                    case 1:
                        while (rowBonusShown < rowBonus && (revealCredit >= 80 || fastFill)) {
                            rowBonusShown += 20;
                            attemptScore += 20;
                            revealCredit -= 80;
                        }
                        if (rowBonusShown >= rowBonus) {
                            rowBonusShown = rowBonus;
                            if (currentMenu.mode == 1) {
                                pauseTime = 1000;
                                if (fastFill)
                                    pauseTime = 0;
                                revealPhase++;
                            } else {
                                // Outside the campaign, phase 2 is skipped and the tally ends at
                                // phase 3.
                                revealPhase += 2;
                            }
                        }
                        break;
                    case 2:
                        while (bonusCount < campaignTarget && (revealCredit >= 3 || fastFill)) {
                            bonusCount++;
                            revealCredit -= 3;
                        }
                        if (bonusCount >= campaignTarget) {
                            bonusCount = campaignTarget;
                            revealPhase++;
                        }
                        break;
                    default:
                        break;
                }

                // Waits until the panel has shrunk back to 1 by 1 before leaving the tally.
                if (cursorX != 1 || cursorY != 1)
                    return;
                switch (currentMenu.mode) {
                    case 0:
                        newRank = findRank(attemptScores, attemptScore);
                        if (newRank >= 0) {
                            setState(23);
                            setTarget(198, 43, 3);
                            return;
                        }
                        openMenu(0);
                        return;
                    case 1:
                        setState(21);
                        setTarget(188, 61, 3);
                        return;
                    case 2:
                        openMenu(0);
                        return;
                    default:
                        return;
                }
            case 13:
            case 20:
                if (!moving && cursorX == 1 && cursorY == 1)
                    setState(0);
                return;
            case 15:
                elapsedMs += deltaTime;

                // Clock stops at 59:59.
                if (elapsedMs > 3599000) {
                    elapsedMs = 3599000;
                }
                return;
            case 21:
                // targetX and targetY become 1 as soon as the closing resize starts.
                if (targetX != 1)
                    return;
                if (targetY != 1)
                    return;

                // When testResult(64) holds, the break leads to the main menu at the end of
                // update; otherwise the campaign moves to the next opponent.
                if (currentRound.testResult(64))
                    break;

                playerIndex++;
                // After the sixth opponent the index wraps to 0, and the campaign total is ranked
                // against bonusScores.
                if (playerIndex >= 6) {
                    playerIndex = 0;
                    newRank = findRank(bonusScores, bonusCount);
                    if (unlockedLevels) {
                        setState(22);
                        setTarget(198, 61, 3);
                        return;
                    }
                    if (newRank >= 0) {
                        setState(23);
                        setTarget(198, 43, 3);
                        return;
                    }
                    openMenu(0);
                    return;
                }
                // intro false keeps bonusCount, so the campaign total carries over.
                enterScreen(1, false);
                return;
            case 22:
                if (cursorX == 1 && cursorY == 1) {
                    if (newRank >= 0) {
                        setState(23);
                        setTarget(198, 43, 3);
                        return;
                    }
                    openMenu(0);
                }
                return;
            case 23:
                textScroller.update(deltaTime);

                if (cursorX == 1 && cursorY == 1) {
                    if (currentMenu.mode == 1) {
                        showMenu(31);
                    } else {
                        showMenu(30);
                    }
                    pendingMenuItem = 0;
                }
                return;
            case 24:
                if (!moving && cursorX == 1 && cursorY == 1)
                    pickTitle();
                return;
            case 30:
            case 31:
            case 32:
            case 60:
                host.showMenu(activeMenu, menuReplaced);
                menuReplaced = false;
                // pendingMenuItem 4 links the score table under menu 4 and the main menu; any
                // other pending value leaves it without a parent.
                if (pendingMenuItem > -1) {
                    if (pendingMenuItem == 4) {
                        activeMenu.parent = menuItems[pendingMenuItem];
                        activeMenu.parent.parent = menuItems[0];
                        activeMenu.selected = 0;
                        return;
                    }
                    activeMenu.parent = null;
                    activeMenu.selected = 0;
                }
                return;
            case 34:
                if (cursorX == 1 && cursorY == 1)
                    showMenu(32);
                return;
            default:
                return;
        }
        openMenu(0);
    }

    /**
     * Starts a 300 ms resize of the panel box that drawPanel draws. Bit 1 of dir restarts the
     * width from 1 and bit 2 the height; otherwise the current size is the starting point.
     */
    private void setTarget(int targetX, int targetY, int dir) {
        if ((dir & 1) > 0)
            cursorX = 1;
        if ((dir & 2) > 0)
            cursorY = 1;
        lastX = cursorX;
        lastY = cursorY;
        this.targetX = targetX;
        this.targetY = targetY;
        moveTime = 300;
        moving = true;
        host.requestUpdate(20);
    }

    /**
     * The scroll completes before the interpolation step, so the final frame lands exactly on
     * scrollTarget.
     */
    private void tick(int delta) {
        if (scrolling) {
            scrollTimer -= delta;
            if (scrollTimer <= 0) {
                scrollPos = scrollTarget;
                scrolling = false;
            }
        }
        if (scrolling) {
            // Linear ease: from 179 to 96 over 250 ms, after 125 ms scrollPos is 179 + (-83 * 125
            // / 250) = 138.
            int done = scrollDuration - scrollTimer;
            int d = scrollTarget - scrollFrom;
            scrollPos = scrollFrom + d * done / scrollDuration;
        }
        // The hint panel waits for the board scroll to end before it resizes.
        if (state == 14) {
            if (scrolling)
                return;
        }
        if (moving) {
            moveTime -= delta;
            if (moveTime <= 0) {
                cursorX = lastX = targetX;
                cursorY = lastY = targetY;
                moving = false;
            }
        }
        // After a move ends, lastX equals targetX, so dx and dy are 0 and the cursor stays on
        // target however far moveTime went below zero.
        int elapsed = 300 - moveTime;
        int dx = targetX - lastX;
        int dy = targetY - lastY;
        if (dx != 0) {
            cursorX = lastX + dx * elapsed / 300;
        }
        if (dy != 0) {
            cursorY = lastY + dy * elapsed / 300;
        }
        pegRow.update(delta);
        scrollRow.update(delta);
        if (state == 0) {
            hintCountdown -= delta;
            if (hintLeft > 0) {
                hintLeft -= delta;
            } else if (hintCountdown < 0) {
                // Pick a random visible peg to flash.
                hintCountdown = 3000 + GameScreen.randomInt(3000);
                hintLeft = 500;
                // top and n are the row indices at the upper and lower edges of the view. With
                // scrollPos 179 they are 0 and 4, so rows 0 to 3 can flash.
                int top = (320 - (scrollPos + 141)) / 32;
                int n = (320 - scrollPos) / 32;
                if (n > currentRound.guessCount)
                    n = currentRound.guessCount;
                // n is capped at guessCount so only filled rows flash. When n equals top,
                // randomInt(0) returns 0 and row top is chosen.
                hintRow = top + GameScreen.randomInt(n - top);
                hintCol = GameScreen.randomInt(4);
            }
            blinkTimer -= delta;
            // The submit button blinks 400 ms on and 800 ms off while playing; state 1 holds it
            // on.
            if (blinkTimer < 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkOn ? 400 : 800;
            }
        }
        if (state == 1) {
            blinkOn = true;
        }
    }

    /**
     * Everything is clipped to the 208 by 208 screen. The soft keys are drawn last unless a panel
     * is animating or the demo is playing.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);

        switch (state) {
            case 0:
            case 1: {
                paintBoard(g);

                if (!revealing)
                    break;

                g.setClip(0, 0, 208, 208);
                drawPanel(g, 100, 63, 3);
                if (revealStage >= 10 && revealStage < 13) {
                    drawBox(g, 76, 113, 49, 16, 20);
                    int x = 79;
                    for (int i = 0; i < 4; i++) {
                        int peg = scrollOrder[i];
                        pegSprites[peg].draw(g, x, 116);
                        x += 11;
                    }
                }
                if (moving)
                    break;

                // A last page with fewer than four lines is moved down by half the missing space,
                // so two lines start 18 px lower.
                int yy = 24;
                int n = revealCount - revealPos;
                if (n < 4)
                    yy = 24 + ((4 - n) * 18 >> 1);

                g.setClip(0, 0, 208, 208);
                drawLines(g, 100, yy, 17, revealPos, 4);
                boolean more = revealPos + 4 < revealCount;
                if (more)
                    tutorialIcons[0].draw(g, 94, 95);
                else if (revealActive)
                    tutorialIcons[1].draw(g, 94, 95);

                break;
            }
            case 10:
            case 11: {
                paintBoard(g);

                g.setClip(0, 0, 208, 208);
                int color0 = -16749709;
                int color1 = -16735977;
                if (state == 11) {
                    color0 = -4784128;
                    color1 = -512512;
                }
                int y = popupY;
                g.setColor(color0);
                g.fillRect(0, y, 208, popupHeight);
                g.setColor(color1);
                g.fillRect(0, y + 1, 208, popupHeight - 2);
                g.setColor(-16777216);
                if (popupHeight > 1) {
                    g.fillRect(0, y + popupHeight, 208, 1);
                }

                if (!popupOpen)
                    break;

                if (state == 10) {
                    drawText(g, TextTable.strings[104], 104, 54, 17, -1);
                    break;
                }
                drawText(g, TextTable.strings[105], 104, 54, 17, -1);
                drawBox(g, 104, 96, 198, 55, 17);
                drawLines(g, 104, menuY, 17, 0, 0);

                int[] solution = currentRound.secret.pegs;
                int xPegs = 82;
                for (int i = 0; i < 4; i++) {
                    int peg = solution[i];
                    pegSprites[peg].draw(g, xPegs, 137);
                    xPegs += 11;
                }
                break;
            }
            case 12: {
                drawScreen(g, menuTitle, false);
                if (currentMenu.mode == 1)
                    drawPanel(g, 104, 145, 3);
                else
                    drawPanel(g, 104, 140, 3);
                if (currentMenu.mode == 1)
                    facialSprites[playerIndex].draw(g, 0, 138);
                if (moving)
                    break;

                g.setClip(0, 0, 208, 208);
                // The campaign tally shows six rows, the others five. Campaign rows from index 2
                // on start at x 61.
                int rows = 6;
                if (currentMenu.mode == 0 || currentMenu.mode == 2)
                    rows = 5;

                int baseY = 105;
                if (currentMenu.mode == 1)
                    baseY = 97;
                for (int i = 0; i < rows; i++) {
                    int key = Layout.scoreLabelIds[i];
                    String keyName = TextTable.strings[key];
                    switch (key) {
                        case 184:
                            keyName = keyName + ": " + formatTime(elapsedMs);
                            break;
                        case 186:
                            keyName = keyName + ": " + currentRound.guessCount;
                            break;
                        default:
                            break;
                    }
                    int number = -1;
                    int xOffset = 26;
                    if (currentMenu.mode == 1 && i >= 2)
                        xOffset = 61;
                    drawText(g, keyName, xOffset, baseY - 10, 20, -16769731);
                    switch (key) {
                        case 34:
                            number = attemptScore;
                            break;
                        case 36:
                            number = rowBonusShown;
                            break;
                        case 37:
                            number = bonusCount;
                            break;
                        case 185:
                            number = timeBonusShown;
                            break;
                        default:
                            break;
                    }
                    if (number != -1) {
                        drawInt(g, number, 180, baseY - 10, 24, -16769731);
                    }
                    // Each row advances by its gap from the Layout tables plus 15 px.
                    if (currentMenu.mode == 1)
                        baseY += Layout.campaignRowGaps[i];
                    else
                        baseY += Layout.scoreRowGaps[i];
                    baseY += 15;
                }
                break;
            }
            case 13:
                paintBoard(g);

                g.setClip(0, 0, 208, 208);
                drawPanel(g, 104, 80, 3);

                if (moving)
                    return;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, menuY, 17, 0, 0);
                break;
            case 14:
                paintBoard(g);

                if (scrolling)
                    break;

                g.setClip(0, 0, 208, 208);
                drawPanel(g, 100, 63, 3);
                if (moving) {
                    break;
                }

                g.setClip(0, 0, 208, 208);
                drawLines(g, 100, menuY, 17, 0, 0);
                break;
            case 15: {
                paintBoard(g);
                if (!moving) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(-13279070);
                    g.fillRect(71, 15, 68, 133);
                }
                drawPanel(g, 104, 81, 3);

                if (moving)
                    break;

                int[][] six = currentRound.guesses;
                int yRows = 16;
                // History lists rows 9 down to 0 at a 13 px pitch from y 16; unfilled rows get
                // empty feedback dots.
                for (int i = 10; --i >= 0; ) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(-1);
                    g.fillRect(72, yRows, 65, 13);
                    g.setColor(-5529660);
                    g.fillRect(122, yRows, 1, 13);
                    if (i < currentRound.guessCount) {
                        int[] codes = six[i];
                        int xPegs = 74;
                        for (int k = 0; k < 4; k++) {
                            int peg = codes[k];
                            pegSprites[peg].draw(g, xPegs, yRows + 1);
                            xPegs += 12;
                        }
                        int result = currentRound.results[i];
                        int tens = result >> 4;
                        int ones = result & 0xf;
                        // Mini dots: exact first (frame 0), then colour-only (frame 1), the rest
                        // frame 2.
                        for (int k = 0; k < 4; k++) {
                            int x = 123 + Layout.miniPegX[k];
                            int yPegs = yRows + Layout.miniPegY[k];
                            int dot = 2;
                            if (tens > 0) {
                                dot = 0;
                                tens--;
                            } else if (ones > 0) {
                                dot = 1;
                                ones--;
                            }
                            miniPegs[dot].draw(g, x, yPegs);
                        }
                    } else {
                        for (int k = 0; k < 4; k++) {
                            int x = 123 + Layout.miniPegX[k];
                            int yPegs = yRows + Layout.miniPegY[k];
                            miniPegs[2].draw(g, x, yPegs);
                        }
                    }
                    g.setClip(0, 0, 208, 208);
                    if (i > 0) {
                        g.setColor(-5529660);
                        g.fillRect(72, yRows + 13 - 1, 65, 1);
                    }
                    yRows += 13;
                }
                break;
            }
            case 20: {
                drawScreen(g, menuTitle, false);
                drawPanel(g, 104, 141, 3);
                facialSprites[playerIndex].draw(g, 0, 138);

                if (moving) {
                    break;
                }

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, menuY - 10, 17, 0, 0);
                drawText(g, TextTable.strings[119], 138, 152, 17, -16769731);
                int levelSize = levelSizes[playerIndex];
                int xPegs = 84;
                // The opponent intro shows its colour count as pegs; the rest of the ten slots use
                // frame 10.
                for (int i = 0; i < 10; i++) {
                    SpriteImage[] sprites;
                    int index;
                    if (i < levelSize) {
                        sprites = pegSprites;
                        index = i;
                    } else {
                        sprites = pegSprites;
                        index = 10;
                    }
                    sprites[index].draw(g, xPegs, 171);
                    xPegs += 11;
                }
                break;
            }
            case 21: {
                int titleY;
                if (currentMenu.mode == 2) {
                    drawScreen(g, TextTable.strings[112], false);
                    titleY = 107;
                } else {
                    drawScreen(g, menuTitle, false);
                    titleY = 87;
                }
                drawPanel(g, 104, titleY + (targetY >> 1), 3);
                if (currentMenu.mode == 1) {
                    int f = playerIndex;
                    if (currentRound.testResult(64))
                        f = savedIndex;
                    facialSprites[f].draw(g, 0, 138);
                }
                if (moving)
                    break;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, menuY, 17, 0, 0);
                break;
            }
            case 22:
                drawScreen(g, TextTable.strings[158], false);
                drawPanel(g, 104, 145, 3);

                if (moving)
                    break;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, menuY, 17, 0, 0);
                break;
            case 23: {
                drawScreen(g, TextTable.strings[116], false);
                drawPanel(g, 104, 113, 3);
                drawPanel(g, 104, 171, 3);
                if (moving)
                    break;
                g.setClip(0, 0, 208, 208);

                int score = attemptScore;
                int[] scores = attemptScores;
                if (currentMenu.mode == 1) {
                    score = bonusCount;
                    scores = bonusScores;
                }
                int rank = GameScreen.findRank(scores, score);
                drawText(g, TextTable.strings[161], 15, 97, 20, -16769731);
                drawInt(g, score, 193, 97, 24, -16769731);
                drawText(g, TextTable.strings[162], 15, 115, 20, -16769731);
                drawInt(g, rank + 1, 193, 115, 24, -16769731);
                drawText(g, TextTable.strings[163], 104, 155, 17, -16769731);
                drawTitleText(g, GameDisplay.font, 173);

                break;
            }
            case 24:
                drawScreen(g, TextTable.strings[8], false);
                drawPanel(g, 104, 145, 3);
                if (moving)
                    break;

                drawText(g, TextTable.strings[114], 104, 127, 17, -16769731);
                drawInt(g, questionCount, 104, 145, 17, -16769731);
                drawTab(g, 104, 97, 0, -65536);
                drawTab(g, 104, 183, 1, -65536);

                break;
            case 30:
            case 31:
            case 32:
            case 60:
                drawScreen(g, activeMenu.title, false);
                drawPanel(g, 104, 145, 3);

                break;
            case 33:
                drawScreen(g, TextTable.strings[118], true);
                break;
            case 34:
                drawScreen(g, TextTable.strings[116], false);
                drawPanel(g, 104, 113, 3);
                drawPanel(g, 104, 171, 3);
                if (moving)
                    break;
                g.setClip(0, 0, 208, 208);

                drawText(g, TextTable.strings[161], 15, 97, 20, -16769731);
                drawInt(g, timeScores[chosenIndex - 1], 193, 97, 24, -16769731);
                drawText(g, TextTable.strings[162], 15, 115, 20, -16769731);
                drawInt(g, chosenIndex, 193, 115, 24, -16769731);
                drawText(g, TextTable.strings[164], 104, 155, 17, -16769731);
                drawText(g, timeNames[chosenIndex - 1], 104, 173, 17, -16769731);
                break;
            case 69:
                drawScreen(g, TextTable.strings[120], true);

                break;
            default:
                break;
        }
        // Soft key set per state; states not listed get 3.
        int buttons = 0;
        switch (state) {
            case 0:
                if (revealing) {
                    buttons = 3;
                } else {
                    buttons = 4;
                    if (currentRound.guessCount > 0)
                        buttons = 12;
                }
                break;
            case 1:
                if (revealing) {
                    buttons = 3;
                }
                break;
            case 10:
            case 11:
                if (popupOpen) {
                    buttons = 2;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 69:
                buttons = 2;
                break;
            case 23:
                if (textScroller.length > 0)
                    buttons = 18;
                break;
            case 33:
            case 60:
                break;
            default:
                buttons = 3;
                break;
        }

        if (!isAnimating() && !revealActive)
            host.drawSoftKeys(g, buttons);

    }

    private void paintBoard(Graphics g) {
        PegSprite panel = pegPanels[levelNumber];
        g.setColor(-16777216);
        g.setClip(0, 16, 48, 141);
        g.fillRect(0, 16, 48, 141);
        int[][] rows = currentRound.guesses;
        int[] hint = scrollRow.pegs;
        int i = 10;

        // Rows go from row 9 at the top down to row 0 at the bottom, 32 px apart, starting at 16 -
        // scrollPos.
        int y = 16 - scrollPos;
        while (--i >= 0) {
            // Only rows touching the 16 to 157 band are drawn.
            if (y + 32 >= 16 && y <= 157) {
                int x = 48;
                for (int p = 0; p < 4; p++) {
                    if (p == 0) {
                        panel.drawSlot(g, x, y, 0);
                    } else if (p == 3) {
                        panel.drawSlot(g, x, y, 2);
                    } else {
                        panel.drawSlot(g, x, y, 1);
                    }
                    x += 30;
                }
                drawNumber(g, i < 9 ? 20 : rowLabelY, y + 10, i + 1, 10, false);
                int[] codes = rows[i];
                // The latest guess row draws from scrollRow, so its slide-in and feedback
                // animation show. Other rows use the stored guesses with fully shown feedback pegs
                // (state 2).
                if (i == currentRound.guessCount - 1)
                    codes = hint;
                x = 64;
                for (int p = 0; p < 4; p++) {
                    int peg = codes[p];
                    int flags = codes == hint ? scrollRow.states[p] : 0;
                    if (i < currentRound.guessCount) {
                        int v = 0;
                        switch (levelNumber) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                if (hintLeft > 0 && hintRow == i && hintCol == p) {
                                    v = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        panel.drawPeg(g, x, y + 16, peg, flags, v);
                    }
                    x += 30;
                }
                panel.drawResultPanel(g, 168, y);
                int result = currentRound.results[i];
                int tens = result >> 4;
                int ones = result & 0xf;
                // Feedback pegs are laid out exact first, then colour-only. Slots past both counts
                // get m = -1 and are not drawn.
                for (int k = 0; k < 4; k++) {
                    int xx = 168 + Layout.resultPegX[k];
                    int yy = y + Layout.resultPegY[k];
                    int m = -1;
                    if (tens > 0) {
                        m = 0;
                        tens--;
                    } else if (ones > 0) {
                        m = 1;
                        ones--;
                    }
                    int f = 2;
                    if (codes == hint) {
                        f = hintStates[k];
                    }
                    if (f >= 0 && m >= 0)
                        PegSprite.drawResultPeg(g, xx - 4, yy - 6, m, f);
                }
            }
            y += 32;
        }

        panel.drawFrame(g, 208, 157);

        // Peg rack for the current guess.
        g.setClip(0, 189, 208, 19);
        g.setColor(panel.color(0));
        g.fillRect(0, 189, 208, 19);
        int numPegs = currentMenu.colorCount;
        int x = 64;
        for (int p = 0; p < 4; p++) {
            int peg = pegRow.pegs[p];
            int flags = pegRow.states[p];
            int v = 1;
            switch (levelNumber) {
                case 2:
                case 3:
                case 4:
                case 5:
                    v = 0;
                    break;
                default:
                    break;
            }
            panel.drawPeg(g, x, 182, peg, flags, v);

            if (p == selector && state == 0) {
                // The arrows show the neighbouring colours in cycle order: with 8 colours, peg 0
                // shows 7 above and 1 below. A negative peg shows the last colour above and colour
                // 0 below.
                int c = peg;
                if (--c < 0)
                    c = numPegs - 1;
                // boardColors has ten entries, enough for the largest colour count in levelSizes.
                drawTab(g, x, 158, 0, boardColors[c]);
                c = peg;
                if (peg < 0 || ++c >= numPegs)
                    c = 0;
                drawTab(g, x, 195, 1, boardColors[c]);
            }
            x += 30;
        }

        int alt = 0;
        // Button frame 3 means feedback is animating, or the button is selected and the guess can
        // be sent. Frame 1 means only selected, frame 2 only sendable, and blink takes one off the
        // frame while blinkOn.
        if (selector == 4 && currentRound.canSubmit(pegRow.pegs) || state == 1)
            alt = 3;
        else if (selector == 4)
            alt = 1;
        else if (currentRound.canSubmit(pegRow.pegs))
            alt = 2;

        int blink = 0;
        if (blinkOn && selector == 4)
            blink = -1;

        PegSprite.drawButton(g, 174, 172, alt + blink);

        // Top bar with the clock.
        g.setClip(0, 0, 208, 16);
        g.setColor(panel.color(0));
        g.fillRect(0, 0, 208, 15);
        g.setColor(panel.color(1));
        g.fillRect(0, 15, 208, 1);
        // Splits elapsed milliseconds into ten-minute, minute, ten-second and second digits:
        // 754000 ms gives 1, 2, 3, 4, drawn as 12:34.
        int tt = elapsedMs;
        int div = 600000;
        int h = tt / div;
        tt -= h * div;
        div = 60000;
        int lt = tt / div;
        tt -= lt * div;
        div = 10000;
        int x10 = tt / div;
        tt -= x10 * div;
        div = 1000;
        int x1 = tt / div;
        // timeDigits is static and rewritten on every paint. Positions 0 and 3 keep their
        // non-digit frames.
        timeDigits[1] = h;
        timeDigits[2] = lt;
        timeDigits[4] = x10;
        timeDigits[5] = x1;
        drawDigits(g, boardX - 0, 1, timeDigits);

        // Scroll bar.
        g.setColor(panel.color(1));
        g.setClip(200, 15, 8, 143);
        g.drawRect(200, 15, 7, 142);
        g.fillRect(201, 23, 6, 1);
        g.fillRect(201, 149, 6, 1);
        g.setColor(-4784128);
        g.fillRect(201, 24, 6, 125);

        // The 55-pixel thumb moves from y 24 at scrollPos 0 to y 94 at 179, where its bottom meets
        // the track end at 149.
        int slider = 24;
        slider += 70 * scrollPos / 179;
        g.setColor(-1);
        g.fillRect(201, slider, 6, 55);
        g.setColor(-5529660);
        g.fillRect(201, slider, 6, 1);
        g.fillRect(201, slider + 55 - 1, 6, 1);
        g.setColor(-16777216);
        g.fillRect(201, slider + 55, 6, 1);

        sliderArrows[1].draw(g, 201, 16);
        sliderArrows[0].draw(g, 201, 150);
    }

    /**
     * Prints value by repeated subtraction, starting from divisor and dividing by ten. value must
     * be below ten times divisor, since each count indexes a digit frame; 10 with divisor 10 draws
     * "1" then "0", and 7 draws only "7".
     */
    private void drawNumber(Graphics g, int x, int y, int value, int divisor, boolean leadingZeros) {
        int div = divisor;
        int count = 0;
        int drawn = 0;

        while (div > 0) {
            if (value >= div) {
                count++;
                value -= div;
                continue;
            }
            // Leading zeros are skipped, but once value is spent a zero digit is drawn, which
            // keeps the trailing 0 of 10.
            if (count > 0 || leadingZeros || value == 0) {
                if (drawn > 0)
                    x++;
                numberImages[count].draw(g, x, y);
                // Each frame advances by its width minus one, and one pixel is added back between
                // digits.
                x += Layout.digitWidths[count] - 1;
                drawn++;
            }
            div /= 10;
            count = 0;
        }
    }

    private void drawDigits(Graphics g, int x, int y, int[] num) {
        for (int i = 0; i < num.length; i++) {
            int k = num[i];
            numberImages[k].draw(g, x, y);
            x += Layout.digitWidths[k];
        }
    }

    /**
     * arrowShapes holds rectangles as x, y, width, height runs, so its length must be a multiple
     * of four. The filled shape goes under the arrow sprite, 16 px wide and centred on x.
     */
    private static void drawTab(Graphics g, int x, int y, int arrow, int color) {
        x -= 8;
        g.setClip(x, y, 16, 11);
        g.setColor(color);
        int[] tab = Layout.arrowShapes[arrow];
        for (int i = 0; i < tab.length; ) {
            g.fillRect(x + tab[i++], y + tab[i++], tab[i++], tab[i++]);
        }
        menuArrows[arrow].draw(g, x, y);
    }

    /**
     * Name entry line centred on 104 with an underline cursor: 10 px past the text when the cursor
     * is at the end, under the last character otherwise. The cursor is hidden once maxLength is
     * reached.
     */
    private void drawTitleText(Graphics g, Font font, int y) {
        String s = textScroller.text();
        int w = font.stringWidth(s);
        drawText(g, s, 104, y, 17, -16769731);
        g.setColor(-16769731);
        int pos = textScroller.cursor;
        int len = s.length();
        int x = 104 + (w >> 1);
        int end = 10;
        // With an empty name, the 10-px underline is centred by shifting it 5 px left.
        if (pos == 0 && len == 0) {
            x -= 5;
        } else if (pos < len) {
            char c = s.charAt(len - 1);
            end = font.charWidth(c);
            x += 1 - end;
        }
        if (pos < textScroller.maxLength) {
            g.fillRect(x, y + 15 + 1, end, 1);
        }
    }

    private void drawPanel(Graphics g, int x, int y, int flags) {
        drawBox(g, x, y, cursorX, cursorY, flags);
    }

    /**
     * The where bits match the MIDP anchor values: 8 right-aligns and 1 centres on x; 0x20
     * bottom-aligns and 2 centres on y. 3 centres both ways, 17 centres x only, and 20 sets
     * neither, so x, y is the top-left.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int where) {
        if ((where & 8) > 0)
            x -= w;
        else if ((where & 1) > 0)
            x -= w >> 1;
        if ((where & 0x20) > 0)
            y -= h;
        else if ((where & 2) > 0)
            y -= h >> 1;

        g.setClip(x - 1, y - 1, w + 2, h + 3);
        g.setColor(-16777216);
        // Three shadow rows under the box, each narrower than the last: w + 2, w and w - 2 wide.
        int i = 3;
        int ii = 1;
        while (--i >= 0) {
            g.fillRect(x - ii, y + h - ii, w + ii * 2, 1);
            ii--;
        }
        g.setColor(-8953685);
        g.drawRect(x + 1, y - 1, w - 3, h + 1);
        g.drawRect(x - 1, y + 1, w + 1, h - 3);
        g.setColor(-5529660);
        g.drawRect(x + 2, y - 1, w - 5, h + 1);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x - 1, y + 2, w + 1, h - 5);
        g.setColor(-1);
        g.fillRect(x + 1, y, w - 2, h);
        g.fillRect(x, y + 1, w, h - 2);
    }

    /**
     * Draws rows from index from up to, but not including, to. Score tables use 18 px rows; plain
     * menus use 27 px rows centred on y 145 (104 for the popup); text pages use 18 px rows from
     * 120 + menuY.
     */
    public final void drawMenu(Graphics g, MenuItem menu, int from, int to) {
        drawScreen(g, menu.title, false);

        PegSprite panel = pegPanels[levelNumber];

        int center = 145;
        int height;

        if (menu == solutionMenu) {
            String[] texts = new String[10];
            int[] values = new int[10];
            switch (state) {
                case 30:
                    texts = attemptNames;
                    values = attemptScores;
                    break;
                case 31:
                    texts = bonusNames;
                    values = bonusScores;
                    break;
                case 32:
                    texts = timeNames;
                    values = timeScores;
                    break;
                default:
                    break;
            }

            drawBox(g, 104, 145, cursorX, cursorY, 3);

            int y = 120;
            for (int i = from; i < to; i++) {
                int color = i == newRank ? -1237980 : -16769731;
                drawInt(g, i + 1, 15, y, 17, color);
                drawText(g, texts[i], 27, y, 20, color);
                drawInt(g, values[i], 166, y, 24, color);
                y += 18;
            }
            height = 61;
        } else if (menu != blankItem && menu != pageMenu) {
            int rowH = 27;

            if (menu == popupMenu)
                center = 104;
            // The height spans the bars: three rows give 69 px, so the first bar starts at 145 -
            // 34 = 111.
            height = rowH * (to - from) - 12;
            int y = center - (height >> 1);
            for (int i = from; i < to; i++) {
                int c1;
                int c2;
                int c3;
                int w = 2;
                int h = 1;
                int line;

                if (menu != popupMenu) {
                    c1 = panel.color(8);
                    c2 = panel.color(3);
                    c3 = panel.color(5);
                    line = panel.color(6);

                    if (i == menu.selected) {
                        c1 = panel.color(7);
                        c2 = panel.color(2);
                        c3 = panel.color(4);

                        w = 5;
                        h = 4;
                    }
                } else {
                    c1 = pegBaseA;
                    c2 = pegBaseB;
                    c3 = pegBaseC;

                    line = pegHighD;

                    if (i == menu.selected) {
                        c1 = pegHighA;
                        c2 = pegHighB;
                        c3 = pegHighC;

                        w = 5;
                        h = 4;
                    }
                }
                g.setColor(c3);
                g.fillRect(0, y - w, 208, 15 + (w << 1));
                g.setColor(c2);
                g.fillRect(0, y - h, 208, 15 + (h << 1));
                g.setColor(line);
                g.fillRect(0, y + 15 + w, 208, 1);

                int xx = 0;

                // Theme menu rows carry an icon and shift the label 9 px left; locked rows show
                // icon 6.
                if (menuItems != null && menu == menuItems[5]) {
                    xx = -9;
                    SpriteImage icon;
                    if (i > unlockedCount) {
                        icon = menuIcons[6];
                    } else {
                        icon = menuIcons[pageOrder[i]];
                    }
                    icon.draw(g, 172, y + 1);
                    g.setClip(0, 0, 208, 208);
                }
                drawText(g, menu.items[i], 104 + xx, y, 17, c1);

                y += rowH;
            }
        } else {
            drawBox(g, 104, 145, cursorX, cursorY, 3);

            int y = 120 + menuY;
            for (int i = from; i < to; i++) {
                drawText(g, menu.items[i], 104, y, 17, -16769731);
                y += 18;
            }
            height = 61;
        }

        // Text pages scroll by a screenful, so the last first-line index is count minus the
        // visible lines. Plain menus select up to count - 1.
        int last = menu.count();
        if (menu.type == 2) {
            last -= to - from;
        } else {
            last--;
        }
        // The arrows sit 18 px above and 9 px below the menu block.
        int top = center - ((height >> 1) + 7 + 11);
        int bottom = center + (height >> 1) + 7 + 2;

        int arrowColor = -65536;

        if (menu.selected > 0)
            drawTab(g, 104, top, 0, arrowColor);
        if (menu.selected < last)
            drawTab(g, 104, bottom, 1, arrowColor);

        int abilities = 0;
        if (menu == popupMenu) {
            abilities = 2;
        } else {
            if (menu == menuItems[5] && unlockedCount > 0)
                abilities = 2;
            if (menu == solutionMenu && pendingMenuItem == 0)
                abilities |= 2;
            if (menu == pageMenu)
                abilities |= 2;

            if ((menu.parent != null || mainMenu.inProgress) && menu != menuItems[10])
                abilities |= 1;
            if ((menu.action != null || menu.type != 2) && menu != menuItems[5])
                abilities |= 2;
        }
        host.drawSoftKeys(g, abilities);
    }

    public final void drawTitle(Graphics g, String text) {
        g.setClip(0, 0, 208, 208);
        titleScreen.drawFull(g, 0, 0);
        ((GameDisplay) host).titleEffect(g, 2);

        titleFore.drawFull(g, 0, 0);
        drawOutlined(g, text, 104, 143, 17);
    }

    public final void release() {
        titleScreen = null;
        titleFore = null;
        ((GameDisplay) host).titleEffect(null, 3);
    }

    private void drawScreen(Graphics g, String text, boolean grey) {
        drawPanelText(g, text, 1, grey);
    }

    /**
     * Mode 0 uses titleScreen as the backdrop, other modes menuScreen. bar puts the text at y 143,
     * outlined in mode 0 and on a black strip otherwise; without bar the title sits on a strip at
     * y 61.
     */
    private void drawPanelText(Graphics g, String text, int mode, boolean bar) {
        g.setColor(-13279070);
        g.setClip(0, 0, 208, 208);
        g.fillRect(0, 0, 208, 208);

        SpriteImage image;

        if ((image = mode == 0 ? titleScreen : menuScreen) != null)
            image.draw(g, 0, 0);

        if (text != null) {
            g.setClip(0, 0, 208, 208);
            g.setColor(-16777216);

            if (bar) {
                if (mode == 0) {
                    drawOutlined(g, text, 104, 143, 17);
                } else {
                    g.fillRect(0, 140, 208, 21);
                    drawText(g, text, 104, 143, 17, -1);
                }
            } else {
                // Titles too wide for one line are split after the colon.
                if (GameDisplay.font.stringWidth(text) >= 208) {
                    // Without a colon, the first line comes out empty and the whole text goes on
                    // the second.
                    g.fillRect(0, 40, 208, 42);
                    drawText(g, text.substring(0, 1 + text.indexOf(":")), 104, 43, 17, -1);
                    text = text.substring(1 + text.indexOf(":"), text.length());
                } else {
                    g.fillRect(0, 61, 208, 21);
                }
                drawText(g, text, 104, 64, 17, -1);
            }
        }

        g.setClip(0, 0, 208, 208);
    }

    /**
     * visible 0 draws every line from first on.
     */
    private void drawLines(Graphics g, int x, int y, int alignment, int first, int visible) {
        int n = menuLines.length;
        if (visible == 0)
            visible = n;
        for (int i = first, l = 0; l < visible && i < n; l++, i++) {
            drawText(g, menuLines[i], x, y, alignment, -16769731);
            y += 18;
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameDisplay.font);
        // All text is raised 2 px. Anchors are MIDP Graphics flags: 17 top centre, 20 top left, 24
        // top right.
        y -= 2;
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, -1);
    }

    /**
     * White text over a one-pixel black outline in four directions.
     */
    private static void drawOutlined(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x - 1, y, anchor, -16777216);
        drawText(g, text, x + 1, y, anchor, -16777216);
        drawText(g, text, x, y - 1, anchor, -16777216);
        drawText(g, text, x, y + 1, anchor, -16777216);
        drawText(g, text, x, y, anchor, -1);
    }

    private static void drawInt(Graphics g, int n, int x, int y, int anchor, int color) {
        drawText(g, Integer.toString(n), x, y, anchor, color);
    }

    /**
     * Index -1 builds the pause popup from GameMain.popupOptions; other indexes show
     * menuItems[index]. Menu 0 also refreshes the sound label and the music.
     */
    public final void openMenu(int index) {
        if (index == 0)
            GameMain.current.menuEntered = true;

        if (index == -1) {
            popupMenu = new MenuItem(null, GameMain.popupOptions, 0);
            host.showMenu(popupMenu, false);
            return;
        }

        MenuItem menu = menuItems[index];

        switch (index) {
            case 0:
                if (GameMain.soundOn)
                    menu.items[5] = TextTable.strings[25];
                else
                    menu.items[5] = TextTable.strings[26];
                break;
            case 5: {
                // The theme menu opens on the current theme; entries past unlockedCount show text
                // 93.
                menu.selected = levelNumber;
                int i = 6;
                while (--i >= 0) {
                    if (i > unlockedCount)
                        menu.items[i] = TextTable.strings[93];
                    else
                        menu.items[i] = TextTable.strings[roundTextIds[i]];
                }
                break;
            }
            case 7:
            case 9:
                menu.selected = 1;
                break;
            case 10:
                revealing = false;
                break;
            default:
                break;
        }

        if (index == 0)
            saveSetting(1);

        // Only the main menu and the tutorial exit menu get the page flag.
        boolean hasPage = index == 0 || index == 10;
        host.showMenu(menu, hasPage);
    }

    public final void onMenuChoice(MenuItem menu, int selection) {
        // Selection -1 is back. Back from a text page shrinks the panel and returns to its parent
        // through state 60; back from other child menus shows the parent directly.
        if (menu.parent != null && selection == -1) {
            if (menu.type == 2 && menu != pageMenu) {
                activeMenu = menu.parent;
                setTarget(1, 1, 0);
                setState(60);
                return;
            }

            menu.selected = 0;
            host.showMenu(menu.parent, false);
            return;
        }

        if (menu == blankItem)
            return;

        if (menu == pageMenu) {
            helpPage++;
            if (helpPage >= 6)
                helpPage = 0;
            startMenuLine(4);
            return;
        }

        // Any choice on a new score table after name entry clears the highlight and returns to the
        // main menu.
        if (menu == solutionMenu && pendingMenuItem == 0 && selection != -1) {
            pendingMenuItem = -1;
            newRank = -1;
            openMenu(0);
            return;
        }

        int menuIndex;
        int item;
        if (menu == popupMenu) {
            menuIndex = -1;
            item = selection;
        } else {
            menuIndex = 11;
            while (--menuIndex >= 0 && menu != menuItems[menuIndex])
                ;

            // item is the option's text id from menuOptions, so the cases below switch on text
            // ids, not positions.
            item = selection >= 0 ? menuOptions[menuIndex][selection] : -1;
        }

        switch (menuIndex) {
            case -1:
                host.onPopupChoice(selection);
                return;
            case 0: {
                int next;
                switch (item) {
                    case -1:
                        if (mainMenu.inProgress)
                            setState(0);
                        return;
                    case 6:
                        // While a game is in progress, starting another mode goes through confirm
                        // menu 7; choiceIndex is the screen to open on yes.
                        if (mainMenu.inProgress) {
                            choiceIndex = 0;
                            next = 7;
                            break;
                        }
                        showScreen(0);
                        return;
                    case 7:
                        if (mainMenu.inProgress) {
                            choiceIndex = 1;
                            next = 7;
                            break;
                        }
                        // A campaign past its first opponent offers menu 1. Text 23 continues with
                        // enterScreen(1, false); text 24 restarts.
                        if (playerIndex > 0) {
                            next = 1;
                            break;
                        }
                        showScreen(1);
                        return;
                    case 8:
                        if (mainMenu.inProgress) {
                            choiceIndex = 2;
                            next = 7;
                            break;
                        }
                        showScreen(2);
                        return;
                    case 9:
                        next = 2;
                        break;
                    case 12:
                        next = 3;
                        break;
                    case 14:
                        next = 5;
                        break;
                    case 15:
                        startMenuLine(0);
                        return;
                    case 16:
                        next = 9;
                        break;
                    case 25:
                    case 26:
                        switch (item) {
                            case 25:
                                GameMain.soundOn = !GameMain.soundOn;
                                clearSetting();
                                break;
                            case 26:
                                GameMain.soundOn = !GameMain.soundOn;
                                saveSetting(1);
                                break;
                            default:
                                break;
                        }
                        openMenu(0);
                        host.saveData(0);
                        return;
                    default:
                        return;
                }
                openMenu(next);
                return;
            }
            case 1:
                switch (item) {
                    case 23:
                        enterScreen(1, false);
                        return;
                    case 24:
                        showScreen(1);
                        return;
                    default:
                        return;
                }
            case 2: {
                int nextState;
                switch (item) {
                    case 10:
                        showScreen(3);
                        return;
                    case 11:
                        helpPage = 0;
                        nextState = 4;
                        break;
                    case 20:
                        nextState = 1;
                        break;
                    case 21:
                        nextState = 2;
                        break;
                    case 22:
                        nextState = 3;
                        break;
                    default:
                        return;
                }
                startMenuLine(nextState);
                return;
            }
            case 3:
                switch (item) {
                    case 27:
                        showMenu(30);
                        return;
                    case 28:
                        if (host.globalScores) {
                            openMenu(4);
                            return;
                        }
                        showMenu(31);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (item) {
                    case 29:
                        showMenu(31);
                        return;
                    case 30:
                        if (scoresReceived) {
                            showMenu(32);
                            return;
                        }
                        openMenu(8);
                        return;
                    case 31:
                        if (newBest) {
                            host.requestScores(bonusNames[0], bonusScores[0]);
                            Thread.yield();
                            setState(33);
                            return;
                        }
                        startMenuLine(5);
                        return;
                    default:
                        return;
                }
            case 5:
                // Only open themes can be picked, and the choice is saved at once.
                if (selection <= unlockedCount) {
                    levelNumber = selection;
                    host.saveData(0);
                }
                return;
            case 6:
                switch (item) {
                    case 0:
                        GameMain.soundOn = true;
                        break;
                    case 1:
                        GameMain.soundOn = false;
                        break;
                    default:
                        break;
                }
                host.requestUpdate(30);
                return;
            case 7:
                switch (item) {
                    case 3:
                        showScreen(choiceIndex);
                        return;
                    case 4:
                        openMenu(0);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (item) {
                    case 3:
                        setState(33);
                        host.requestScores((String) null, 0);
                        return;
                    case 4:
                        openMenu(4);
                        return;
                    default:
                        return;
                }
            case 9:
                switch (item) {
                    case 3:
                        GameMain.quit();
                        return;
                    case 4:
                        openMenu(0);
                        return;
                    default:
                        return;
                }
            case 10:
                switch (item) {
                    // Leaving the tutorial returns to a paused game if one is running. Text 4
                    // resumes the tutorial in the state it was left in.
                    case 3:
                        if (mainMenu != null && mainMenu.inProgress)
                            restoreRound();
                        openMenu(0);
                        return;
                    case 4:
                        revealing = true;
                        setState(previousState);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * During name entry every key goes to the text scroller. Cheat sequences are tracked only in
     * plain play.
     */
    public final void onKey(int key) {
        if (state == 23) {
            textScroller.keyPressed(key);
            return;
        }

        if (state != 0 || revealActive || revealing || !hintsEnabled)
            return;

        int i = 2;
        while (--i >= 0) {
            int[] combo = detailPages[i];
            int k = comboProgress[i];
            // Each sequence advances on its next expected key and restarts at 0 on any other key,
            // even one that would begin it afresh.
            if (key == combo[k]) {
                k++;
                if (k == combo.length) {
                    switch (i) {
                        case 0: {
                            // Reveal the code.
                            int[] codes = currentRound.secret.pegs;
                            int x = 4;
                            while (--x >= 0)
                                pegRow.pegs[x] = codes[x];

                            // The copied code is submitted at once, and assistUsed later zeroes
                            // this round's bonuses.
                            assistUsed = true;
                            dealRound();
                            break;
                        }
                        case 1:
                            // Unlock every theme.
                            unlockedCount = 6;
                            break;
                        default:
                            break;
                    }
                    // Completing one sequence restarts both.
                    for (k = 0; k < 2; k++)
                        comboProgress[k] = 0;
                } else {
                    comboProgress[i]++;
                }
            } else {
                comboProgress[i] = 0;
            }
        }
    }

    private void handleInput() {
        if (isAnimating())
            return;

        boolean left;
        boolean right;
        boolean up;
        boolean down;
        boolean pageUp;
        boolean pageDown;
        boolean core;
        boolean history;
        boolean back;
        boolean ok;

        // In the tutorial demo, directions come from the scripted bits: 1 up, 2 down, 4 left, 8
        // right, 0x10 select, 0x200 page up, 0x800 page down.
        if (revealActive) {
            left = (keysPressed & 4) > 0;
            right = (keysPressed & 8) > 0;
            up = (keysPressed & 1) > 0;
            down = (keysPressed & 2) > 0;
            pageUp = (keysPressed & 0x200) > 0;
            pageDown = (keysPressed & 0x800) > 0;
            core = (keysPressed & 0x10) > 0;
            history = false;
            back = false;
            ok = false;
        } else {
            // While tutorial text is shown, only select, OK and back are read.
            if (revealing) {
                history = false;
                pageDown = false;
                pageUp = false;
                down = false;
                up = false;
                right = false;
                left = false;
            } else {
                left = GameMain.isKeyPressed(4);
                right = GameMain.isKeyPressed(8);
                up = GameMain.isKeyPressed(1);
                down = GameMain.isKeyPressed(2);
                pageUp = GameMain.isKeyPressed(512);
                pageDown = GameMain.isKeyPressed(2048);
                history = GameMain.isKeyPressed(32);
            }
            core = GameMain.isKeyPressed(16);
            ok = GameMain.isKeyPressed(64);
            back = GameMain.isKeyPressed(128);
        }

        switch (state) {
            case 0:
                if ((ok || core) && revealing && !revealActive)
                    advanceReveal();
                if (back && revealing) {
                    openMenu(10);
                    previousState = 0;
                    break;
                }
                // Scrolls so row guessCount + 1 (at most 8) sits on top, then shows the hint for
                // the last guess once the scroll is done.
                if (back && !revealing && currentRound.guessCount > 0 && !hintPending) {
                    int row;
                    if (currentRound.guessCount > 8) {
                        row = 8;
                    } else {
                        row = currentRound.guessCount + 1;
                    }
                    scrollToRow(row);
                    hintPending = true;
                }
                if (ok && !revealing) {
                    openMenu(0);
                    break;
                }
                if (history) {
                    setState(15);
                    setTarget(65, 130, 3);
                    break;
                }
                // selector 0 to 3 is a peg slot and 4 is the submit button; left and right wrap.
                if (left) {
                    if (--selector < 0)
                        selector = 4;
                } else if (right) {
                    if (++selector > 4)
                        selector = 0;
                } else if (up && selector < 4) {
                    // savedRow mirrors the player's own choices, not the tutorial's, so
                    // restoreRound can put them back.
                    pegRow.cycle(selector, 0, currentMenu.colorCount);
                    if (!revealing && !revealActive)
                        savedRow.pegs[selector] = pegRow.pegs[selector];
                } else if (down && selector < 4) {
                    pegRow.cycle(selector, 1, currentMenu.colorCount);
                    if (!revealing && !revealActive)
                        savedRow.pegs[selector] = pegRow.pegs[selector];
                } else if (core) {
                    // Select on the button sends the guess, or shows a remark if isRejected.
                    // Select on a slot jumps to the button outside the tutorial.
                    if (selector == 4) {
                        if (currentRound.canSubmit(pegRow.pegs)) {
                            dealRound();
                        } else if (currentRound.isRejected(pegRow.pegs)) {
                            String text;
                            if (currentMenu.mode == 1) {
                                text = "\"" + TextTable.strings[replyTextIds[4][playerIndex]] + "\"";
                            } else {
                                String[] table;
                                int id;
                                if (currentMenu.mode == 0) {
                                    table = TextTable.strings;
                                    id = 159;
                                } else {
                                    table = TextTable.strings;
                                    id = 160;
                                }
                                text = table[id];
                            }
                            menuText = text;
                            menuLines = wrapText(GameDisplay.font, menuText, 198);
                            setState(13);
                        }
                    } else if (!revealing) {
                        selector = 4;
                    }
                }
                // The page keys scroll one 32-pixel row.
                if (pageUp) {
                    scrollBy(-32);
                    break;
                }
                if (pageDown) {
                    scrollBy(32);
                }
                break;
            case 1:
                if (!pegRow.isAnimating() && !scrollRow.isAnimating()) {
                    if ((ok || core) && revealing && revealStage < 8)
                        advanceReveal();
                    if (back && revealing) {
                        openMenu(10);
                        previousState = 1;
                    }
                }
                break;
            case 10:
                if (popupOpen && ok) {
                    pauseTime = 1500;
                    revealCredit = 0;
                    revealPhase = 0;
                    pauseTime = 1500;
                    unusedPegs = 10 - currentRound.guessCount;
                    timeLeft = 600000 - elapsedMs;
                    if (timeLeft < 0)
                        timeLeft = 0;
                    // One point per whole second left of ten minutes, plus 20 per unused row.
                    // Solved in 90 s with 4 guesses gives 510 + 120.
                    timeBonus = timeLeft / 1000 * 1;
                    rowBonus = unusedPegs * 20;
                    timeBonusShown = 0;
                    rowBonusShown = 0;
                    // The campaign total counts up to the old total plus both bonuses.
                    if (currentMenu.mode == 1) {
                        campaignTarget = bonusCount + timeBonus + rowBonus;
                    }
                    // After the reveal cheat, both bonuses are cleared, campaignTarget stays at the
                    // old total, and the flag resets for the next round.
                    if (assistUsed) {
                        timeBonus = 0;
                        rowBonus = 0;
                        campaignTarget = bonusCount;
                        assistUsed = false;
                    }
                    setState(12);
                    int row;
                    if (currentMenu.mode == 1) {
                        row = 117;
                    } else {
                        row = 110;
                    }
                    setTarget(188, row, 3);
                    saveSetting(1);
                }
                break;

            case 11:
                if (popupOpen && ok) {
                    switch (currentMenu.mode) {
                        case 0:
                            openMenu(0);
                            break;
                        case 1:
                            setState(21);
                            setTarget(188, 61, 3);
                            break;
                        case 2:
                            setState(21);
                            setTarget(188, 61, 3);
                            break;
                        default:
                            break;
                    }
                    saveSetting(1);
                }
                break;
            case 12:
                if (ok) {
                    // The first OK during the tally skips to the totals through fastFill. Once
                    // phase 3 is reached, OK saves and closes.
                    if (revealPhase == 3) {
                        currentMenu.inProgress = false;
                        // Solving the last opponent opens one more theme; themes are 0 to 5.
                        // unlockedLevels is set only when a new one opened.
                        if (currentMenu.mode == 1 && playerIndex == 5) {
                            unlockedCount++;
                            unlockedLevels = true;
                            if (unlockedCount > 5) {
                                unlockedCount--;
                                unlockedLevels = false;
                            }
                        }
                        fastFill = false;
                        host.saveData(1);
                        setTarget(1, 1, 0);
                    } else {
                        fastFill = true;
                    }
                }
                break;
            case 13:
                if (ok || core)
                    setTarget(1, 1, 0);
                break;
            case 14:
                if (ok || core) {
                    hintPending = false;
                    setState(0);
                }
                break;
            case 15:
                if (history || ok)
                    setState(0);
                break;
            case 20:
            case 21:
            case 22:
                if (ok)
                    setTarget(1, 1, 0);
                break;
            case 23:
                // A name needs at least one character; back deletes the last one.
                if (ok && textScroller.length > 0) {
                    String name = textScroller.text();
                    if (currentMenu.mode == 1) {
                        insertScore(bonusScores, bonusNames, bonusCount, name);
                        // newBest marks a campaign total above the best so far.
                        if (bonusCount > bestTimeBonus) {
                            newBest = true;
                            bestTimeBonus = bonusCount;
                        }
                    } else {
                        insertScore(attemptScores, attemptNames, attemptScore, name);
                    }
                    lastName = name;
                    host.saveData(1);
                    setTarget(1, 1, 0);
                } else if (back) {
                    textScroller.deleteChar();
                }
                break;
            case 24:
                if (ok) {
                    setTarget(1, 1, 0);
                } else if (down) {
                    // The question count wraps within 2 to 5.
                    questionCount--;
                    if (questionCount < 2)
                        questionCount = 5;
                } else if (up) {
                    questionCount++;
                    if (questionCount > 5)
                        questionCount = 2;
                } else if (back) {
                    currentMenu.inProgress = false;
                    openMenu(0);
                }
                if (ok)
                    setTarget(1, 1, 0);
                break;
            case 34:
                if (ok)
                    setTarget(1, 1, 0);
                break;
            case 69:
                if (ok) {
                    openMenu(4);
                    host.requestUpdate(10);
                }
                break;
            default:
                break;
        }
        // Keys are cleared every handled frame, so a press acts once.
        keysPressed = 0;
        GameMain.clearKeys();
    }

    /**
     * Keys pressed during animations are dropped, not queued.
     */
    private boolean isAnimating() {
        boolean c = moving || scrolling || transitionPending || cooldown > 0;

        if (c)
            GameMain.clearKeys();
        return c;
    }

    /**
     * Switches back to the main game after the tutorial. It reloads the game's round, its last
     * guess row, and the rack pegs kept in savedRow.
     */
    private void restoreRound() {
        revealing = false;
        revealActive = false;

        currentMenu = mainMenu;
        currentRound = currentMenu.round();
        int r = currentRound.guessCount - 1;
        if (r >= 0) {
            scrollRow.clear();
            for (int i = 4; --i >= 0; ) {
                scrollRow.pegs[i] = currentRound.guesses[r][i];
                pegRow.pegs[i] = savedRow.pegs[i];
            }
        } else {
            System.arraycopy(savedRow.pegs, 0, pegRow.pegs, 0, 4);
        }
    }

    // Returns exact matches in the high nibble and colour-only matches in the low nibble.
    private static int countMatches(int[] codes, int[] key, int pegs) {
        // right[j] marks key positions already paired, so each key peg counts at most once. Exact
        // positions are marked on both sides before colour pairing starts.
        boolean[] left = new boolean[pegs];
        boolean[] right = new boolean[pegs];
        int exact = 0;
        int matched = 0;

        for (int i = pegs; --i >= 0; ) {
            if (codes[i] == key[i]) {
                left[i] = true;
                right[i] = true;
                exact++;
            }
        }
        // Worked example with repeats: codes {1,1,2,2} against key {1,2,1,1} give one exact peg at
        // position 0 and two colour pegs, so the result is 0x12 (18).
        for (int i = pegs; --i >= 0; ) {
            if (left[i])
                continue;
            for (int j = pegs; --j >= 0; ) {
                if (!right[j] && codes[i] == key[j]) {
                    right[j] = true;
                    matched++;
                    break;
                }
            }
        }

        // Each nibble holds at most 4. 64 (0x40) means all four pegs are exact, which is the value
        // finishRound and update treat as solved.
        return (exact << 4) | matched;
    }

    /**
     * Formats as m:ss with unbounded minutes: 754000 gives "12:34" and 65000 gives "1:05".
     * timeBuffer is reused between calls.
     */
    private final String formatTime(int n) {
        timeBuffer.delete(0, timeBuffer.length());
        int s = n / 1000;
        int m = s / 60;
        s -= m * 60;
        timeBuffer.append(m);
        timeBuffer.append(':');
        if (s < 10)
            timeBuffer.append('0');
        timeBuffer.append(s);
        return timeBuffer.toString();
    }

    /**
     * Mode 0 holds three settings values; mode 1 holds the score tables and campaign progress. The
     * read order must match writeState field for field.
     */
    public final void readState(DataInputStream stream, int mode) throws IOException {
        if (mode == 0) {
            int level = stream.readInt();
            // maxRecord only ever grows on load.
            if (GameMain.maxRecord < level)
                GameMain.maxRecord = level;
            GameMain.soundOn = stream.readBoolean();
            levelNumber = stream.readInt();
        }
        if (mode == 1) {
            int i = 10;
            while (--i >= 0) {
                attemptScores[i] = stream.readInt();
                bonusScores[i] = stream.readInt();
                timeScores[i] = stream.readInt();
                newBest = stream.readBoolean();
                bestTimeBonus = stream.readInt();
                attemptNames[i] = stream.readUTF();
                bonusNames[i] = stream.readUTF();
                timeNames[i] = stream.readUTF();
            }
            lastName = stream.readUTF();
            textScroller.setText(lastName);
            unlockedCount = stream.readInt();
            playerIndex = stream.readInt();
            bonusCount = stream.readInt();
            // A stored 6, saved after the last opponent, comes back as 0.
            if (playerIndex >= 6)
                playerIndex = 0;
        }
    }

    public final void writeState(DataOutputStream stream, int mode) throws IOException {
        if (mode == 0) {
            stream.writeInt(GameMain.maxRecord);
            stream.writeBoolean(GameMain.soundOn);
            stream.writeInt(levelNumber);
        }
        if (mode == 1) {
            int i = 10;
            // Entries go from index 9 down to 0, each with its three scores, the newBest flag,
            // bestTimeBonus and three names. readState reads the same order.
            while (--i >= 0) {
                stream.writeInt(attemptScores[i]);
                stream.writeInt(bonusScores[i]);
                stream.writeInt(timeScores[i]);
                stream.writeBoolean(newBest);
                stream.writeInt(bestTimeBonus);
                stream.writeUTF(attemptNames[i]);
                stream.writeUTF(bonusNames[i]);
                stream.writeUTF(timeNames[i]);
            }
            stream.writeUTF(lastName);
            stream.writeInt(unlockedCount);
            // Only state 12, the tally after a solved campaign round, stores the next opponent,
            // so a resumed campaign does not replay the one just beaten.
            int index = playerIndex;
            if (state == 12 && currentMenu.mode == 1)
                index++;
            stream.writeInt(index);
            stream.writeInt(bonusCount);
        }
    }

    /**
     * Returns 0 for range 0. The generator is created on first use, seeded from the clock.
     */
    public static int randomInt(int range) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        if (range == 0)
            return 0;

        int v = random.nextInt();
        if (v < 0)
            v = -v;

        return v % range;
    }

    /**
     * Text pages share blankItem and overwrite its title. Kind 4 is the help page on pageMenu,
     * numbered helpPage + 1 of 6.
     */
    private void startMenuLine(int kind) {
        String title = null;
        int y = 0;
        menuY = 0;
        MenuItem menu = blankItem;

        switch (kind) {
            case 0:
                menu.title = TextTable.strings[15];
                title = TextTable.strings[195];
                y = 184;
                break;
            case 1:
                menu.title = TextTable.strings[20];
                title = TextTable.strings[178];
                y = 184;
                break;
            case 2:
                menu.title = TextTable.strings[21];
                title = TextTable.strings[179];
                y = 184;
                break;
            case 3:
                menu.title = TextTable.strings[22];
                title = TextTable.strings[180];
                y = 184;
                break;
            case 4:
                menu = pageMenu;
                menu.title = TextTable.strings[33] + " " + (helpPage + 1) + "/" + 6;
                title = TextTable.strings[promptIds[helpPage]];
                y = 184;
                menuReplaced = true;
                break;
            case 5:
                menu.title = TextTable.strings[176];
                title = TextTable.strings[177];
                y = 184;
                break;
            default:
                break;
        }
        menuLines = wrapText(GameDisplay.font, title, y);

        if (kind == 4 || kind == 5) {
            // Pages under three lines are centred on 145: with one line (15 px), menuY is 18 and
            // the line sits at y 138.
            int n = menuLines.length * 18 - 3;
            if (menuLines.length < 3)
                menuY = 145 - ((n >> 1) + 120);
        }

        menu.items = menuLines;
        menu.selected = 0;
        activeMenu = menu;

        setTarget(198, 61, 3);

        setState(60);
    }

    /**
     * Key 30, 31 or 32 picks the table; drawMenu reads it back from state.
     */
    private void showMenu(int key) {
        activeMenu = solutionMenu;
        String title = new String();
        String[] table;
        int index;
        switch (key) {
            case 30:
                table = TextTable.strings;
                index = 27;
                title = table[index];
                break;
            case 31:
                if (host.globalScores) {
                    table = TextTable.strings;
                    index = 29;
                    title = table[index];
                    break;
                }
                table = TextTable.strings;
                index = 28;
                title = table[index];
                break;
            case 32:
                table = TextTable.strings;
                index = 30;
                title = table[index];
                break;
            default:
                break;
        }

        solutionMenu.selected = 0;
        activeMenu.title = title;
        saveSetting(1);

        setTarget(198, 61, 3);

        setState(key);
    }

    /**
     * Splits t into lines no wider than maxW. Breaks fall after spaces, before each wide character
     * and at each '\n'. t must not be empty, since nextBreak reads its first character.
     */
    public static String[] wrapText(Font font, String t, int maxW) {
        Vector vec = new Vector();
        int pos = 0;
        int textLen = t.length();
        String line = null;
        int newPos;

        do {
            newPos = pos;
            int newLine = t.indexOf('\n', newPos);
            String search;
            // Extends the line one break at a time until it overflows, meets the newline or
            // reaches the end.
            do {
                int oldPos = newPos;
                String oldStr = line;
                newPos = nextBreak(t, newPos);

                if (newLine > -1 && newLine < newPos)
                    newPos = newLine;

                // trim drops the spaces that nextBreak leaves at the end of a piece.
                line = t.substring(pos, newPos).trim();

                int textWidth = font.stringWidth(line);
                if (textWidth > maxW) {
                    // If the first piece alone overflows, it is cut to the longest prefix that
                    // fits. Otherwise the line falls back to the last break that fitted.
                    if (oldPos == pos) {
                        // A single word is too wide: cut it.
                        for (int len = line.length() - 1; len > 0; len--) {
                            search = line.substring(0, len);
                            textWidth = font.stringWidth(search);
                            if (textWidth <= maxW) {
                                newPos = oldPos + len;
                                line = search;
                                break;
                            }
                        }
                        break;
                    } else {
                        // Falling back leaves newPos at the earlier break, so the overflowing word
                        // starts the next line.
                        newPos = oldPos;
                        line = oldStr;
                    }
                    break;
                }
                // The newline is skipped so it does not begin the next line.
                if (newPos == newLine) {
                    newPos += 1; // Line terminator.
                    break;
                }
            } while (newPos < textLen);

            vec.addElement(line);
            pos = newPos;
        } while (newPos < textLen);
        String[] arr = new String[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    /**
     * Returns the index just past the next space, or the end of s. A wide character at p is a
     * piece on its own, and a wide character further on ends the piece before it.
     */
    private static int nextBreak(String s, int p) {
        char d;
        if (isWideChar(d = s.charAt(p)))
            return p + 1;

        int n;
        // Skip past leading spaces.
        while ((n = s.indexOf(' ', p)) == 0) {
            p++;
        }

        int maxPos = n;
        if (n == -1)
            maxPos = s.length();
        else
            maxPos++;
        for (int i = p + 1; i < maxPos; i++) {
            if (isWideChar(d = s.charAt(i)))
                return i;
        }
        return maxPos;
    }

    // CJK and full-width characters may break anywhere.
    private static boolean isWideChar(int c) {
        if (c >= 0x2e80 && c < 0xac00)
            return true;
        if (c >= 0xf900 && c < 0xfb00)
            return true;
        if (c >= 0xFF00 && c < 0xFFE0)
            return true;
        return false;
    }

    /**
     * Tables are sorted highest first. Returns the first index whose score num equals or beats, so
     * a tie ranks above the older entry; the result is -1 when num is below all ten. {500, 400,
     * 300, ...} with 400 gives 1.
     */
    private static int findRank(int[] nums, int num) {
        int p = 0;
        while (p < 10 && num < nums[p])
            p++;

        if (p == 10)
            p = -1;
        return p;
    }

    private int insertScore(int[] nums, String[] names, int num, String name) {
        int pos = findRank(nums, num);

        if (pos >= 0) {
            // Entries from pos on shift down one place and the tenth falls off. A rank of -1
            // leaves the table unchanged.
            for (int i = 10; --i > pos; ) {
                nums[i] = nums[i - 1];
                names[i] = names[i - 1];
            }
            nums[pos] = num;
            names[pos] = name;
        }
        return pos;
    }

    /**
     * Result 0 copies the received names and scores into the time table. rank is 1-based, and -1
     * shows the table straight away; any other result shows state 69. Both arrays must hold no
     * more than ten entries.
     */
    public final void receiveScores(int result, String[] names, int[] sortedKeys, int rank) {
        if (result == 0) {
            System.arraycopy(names, 0, timeNames, 0, names.length);
            System.arraycopy(sortedKeys, 0, timeScores, 0, sortedKeys.length);

            scoresReceived = true;
            newBest = false;
            chosenIndex = rank;

            pendingMenuItem = 4;

            if (chosenIndex == -1) {
                showMenu(32);
                return;
            }

            setState(34);
            setTarget(198, 43, 3);
            return;
        }
        setState(69);
    }

    /**
     * Switches the music to flag, unless GameDisplay.audio(4) returns 1 and flag is already
     * current.
     */
    public static void saveSetting(int flag) {
        if (GameDisplay.audio(4) == 1 && GameMain.currentTrack == flag)
            return;

        GameMain.currentTrack = flag;
        GameDisplay.audioTrack(3, flag);
    }

    /**
     * currentTrack -1 makes the next saveSetting start its track again.
     */
    private static void clearSetting() {
        GameMain.currentTrack = -1;
        GameDisplay.audio(1);
    }

    public final void resetTimer() {
        previousTime = 0L;
    }

    /**
     * No update requests while waiting for scores (state 33).
     */
    public final void requestRepaint() {
        if (state != 33) {
            host.requestUpdate(4);
        }
    }
}
