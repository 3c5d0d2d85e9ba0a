/*
 * Runs a code-breaking board game on a 208 by 208 canvas: the player builds a four-peg guess, it
 * is scored against a secret row, and a round allows up to ten rows. Modes 0 to 3 cover plain
 * play, a six-opponent campaign, turns shared by two to five players, and a scripted tutorial
 * against a fixed code. The host calls loadStep until it returns true, then update and paint every
 * frame; update advances timers in tick, reads keys in handleInput and moves an int state machine
 * through setState, while paint draws whatever that state shows. Panels open and close by resizing
 * through setTarget and tick, and many states wait for the box to reach 1 by 1 before moving on.
 * Menu choices arrive through onMenuChoice, raw keys through onKey, and writeState and readState
 * store settings and score tables in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Layout, whose constants (digitWidths, arrowShapes, result and mini peg offsets, score
 * label ids and row gaps) supply the fixed geometry the drawing code uses.
 */
public final class GameScreen implements Layout {
    // Enables the cheat key sequences.
    private static boolean cheatsEnabled = true;
    // Colour count and setup flag for each campaign opponent.
    public static final int[] levelSizes = { 6, 7, 8, 8, 9, 10 };
    /**
     * levelFlags[i] is passed to setupRound and from there to game.reset for opponent i; the first
     * two opponents get false and the last four true.
     */
    public static final boolean[] levelFlags = { false, false, true, true, true, true };
    // Frames of numbers.png shown as the timer; 10 and 11 are the non-digit frames.
    private static final int[] timeDigits = { 10, 0, 0, 11, 0, 0 };

    // Width of the timer glyphs.
    private static final int timeWidth = Layout.digitWidths[0] * 4 + Layout.digitWidths[11] + Layout.digitWidths[10];
    // Left edge of the centred timer.
    private static final int timeX = 104 - (timeWidth >> 1);
    // X of two-digit row numbers.
    private static final int rowTenX = (48 - (8 + Layout.digitWidths[1])) >> 1;

    // Fixed row colours of the popup menu.
    private static final int popupTextColor = PegSprite.colors[8][0];
    /**
     * The popup rows read the first entry of fixed PegSprite.colors rows, so they look the same
     * under every theme, while the other menus in drawMenu read theme.color.
     */
    private static final int popupBarColor = PegSprite.colors[3][0];
    private static final int popupEdgeColor = PegSprite.colors[5][0];
    private static final int popupTextColorSelected = PegSprite.colors[7][0];
    private static final int popupBarColorSelected = PegSprite.colors[2][0];
    private static final int popupEdgeColorSelected = PegSprite.colors[5][0];
    private static final int popupLineColor = PegSprite.colors[6][0];

    // Peg colours used for the selector arrows (ARGB).
    private static final int[] arrowColors = { -16735977, -13931572, -1769472, -5054, -13551266, -6974059, -1973791, -62323, -551908, -6396628 };
    // Menu types, title text ids and option text ids of the eleven menus.
    private static final int[] menuKinds = { 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0 };
    /**
     * Index i of menuKinds, menuTextIds and menuOptions all describe menuItems[i]; a title id of 0
     * or more gives the menu a title.
     */
    private static final int[] menuTextIds = { 19, 7, 9, 12, 13, 14, 2, 5, 32, 17, 18 };
    /**
     * Also serves as menuOptions[5]; openMenu(5) rewrites those item texts from this table on
     * every opening so locked themes can show text 93 instead.
     */
    private static final int[] themeNameIds = { 125, 126, 127, 128, 129, 130 };
    /**
     * onMenuChoice maps a selection index through this table to a text id and switches on that id,
     * so reordering an option list changes what each row does, not just its label.
     */
    private static final int[][] menuOptions = { { 6, 7, 8, 12, 14, 25, 9, 15, 16 }, { 23, 24 }, { 20, 21, 22, 10, 11 }, { 27, 28 }, { 29, 30, 31 }, themeNameIds, { 0, 1 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 4 } };
    // Icon frame for each theme entry.
    private static final int[] themeIcons = { 0, 2, 1, 3, 4, 5 };
    // Sample code used by the tutorial.
    private static final int[] tutorialCode = { 2, 1, 0, 2 };
    // Simulated key presses and their delays for each tutorial step.
    private static final int[][] stepKeys = {
            null, null, null,
            { 2, 2, 2, 1, 1 },
            { 8, 8, 4 }, { 8, 8, 8, 16}, null, null, null, null,
            null, null, null,
            { 512, 512, 2048, 2048 }, null, null
    };
    /**
     * The stepKeys values are the bit masks handleInput reads while demoRunning: 1 up, 2 down, 4
     * left, 8 right, 16 select, 512 page up, 2048 page down; stage 3, for example, presses down
     * three times and then up twice. Each row of stepDurations gives the delay after the matching
     * key, so it needs at least as many entries as the stepKeys row of the same stage.
     */
    private static final int[][] stepDurations = {
            null, null, null,
            { 800, 800, 800, 800, 800, 250 },
            { 800, 800, 250 }, { 250, 250, 1000, 250 }, null, null, null, null,
            null, null, null,
            { 800, 800, 800, 250 }, null, null
    };
    // Starting score for each campaign opponent.
    public static final int[] bestScores = { 0, 0, 0, 0, 0, 0 };
    /**
     * setupRound starts a campaign round's score from bestScores[levelIndex], all zero here;
     * loadStep copies zeroScores into both local tables so every rank starts at 0.
     */
    public static final int[] zeroScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Default names for ranks 1 to 10, used by loadStep to fill scoreNames and bonusNames.
     */
    public static final int[] scoreTextIds = { 166, 167, 168, 169, 170, 171, 172, 173, 174, 175 };
    /**
     * Indexed by playerIndex, so the five entries cover the largest player count of 5 that state
     * 24 allows.
     */
    private static final int[] playerTurnIds = { 99, 100, 101, 102, 103 };
    /**
     * Used as the state 12 header in mode 2, picked by the player whose turn it was when the round
     * ended.
     */
    private static final int[] playerWinsIds = { 107, 108, 109, 110, 111 };
    // Opponent names, intros, win and loss lines, and repeat-guess remarks.
    private static final int[][] levelTexts = { { 39, 40, 41, 42, 43, 44 }, { 45, 46, 47, 48, 49, 50 }, { 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 }, { 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 }, { 87, 88, 89, 90, 91, 92 } };
    /**
     * setState(22) reads entry unlockedThemes - 2, so the first unlock after two open themes
     * (unlockedThemes 2) shows entry 0 and the four entries cover values 2 to 5.
     */
    private static final int[] unlockTextIds = { 121, 122, 123, 124 };
    /**
     * One tip per help page; helpPage runs 0 to 5 and wraps, and openDialog(4) shows it as page
     * helpPage + 1 of 6.
     */
    private static final int[] tipIds = { 136, 137, 138, 139, 140, 141 };
    /**
     * One text per tutorial stage 0 to 15; nextTutorialPage ends the tutorial once the stage
     * reaches 16, the length of this table.
     */
    private static final int[] tutorialPageIds = { 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
    // Character sets for name entry, one per key.
    private static final int[] letterIds = { 187, 188, 189, 190, 191, 192, 193, 194 };
    /**
     * loadStep passes this outer array to the TextScroller first and fills its eight rows from
     * letterIds just after, in the same step.
     */
    private static char[][] letters = new char[8][];
    /**
     * Keys 2 to 9 in order, lined up with letters row by row, so key 2 cycles through letters[0].
     */
    private static final int[] letterKeys = { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
    // Music track for each theme.
    private static final int[] themeMusic = { 4, 1, 0, 2, 5, 3 };
    // Key sequences of the cheat codes.
    private static final int[][] cheatCodes = GameDisplay.cheatCodes;
    /**
     * Receives update requests, menu display, soft-key drawing, saving and online score calls; it
     * is also cast to GameDisplay for the title effect.
     */
    private GameMain host;
    /**
     * Screen states: 0 playing, 1 feedback animating, 10 solved popup, 11 unsolved popup, 12 score
     * tally, 13 message, 14 hint, 15 history, 20 opponent intro, 21 opponent reply, 22 unlock
     * message. Further states: 23 name entry, 24 player count, 30 to 32 score tables, 33 waiting
     * for scores, 34 received rank, 60 text page, 69 received result other than 0.
     */
    public int state;
    // State to return to after the pause menu.
    private int previousState;
    /**
     * Created on the first randomInt call and seeded from the clock.
     */
    private static Random random;
    /**
     * A value of 0 means no earlier frame, so the next update measures a delta of 0; resetTimer
     * sets it back to 0 so the gap since the last frame is not counted.
     */
    private long previousTime;
    private int deltaTime;
    /**
     * While positive, update still runs tick but skips input and state logic; finishRound sets 500
     * ms and the tally uses 1000 or 1500 ms.
     */
    private int pauseTime;
    private StringBuffer timeBuffer = new StringBuffer();
    /**
     * Next case for loadStep, starting at 0; after step 11 reports done it holds 12.
     */
    public int step = 0;
    /**
     * Six theme objects created in step 0, indexed by currentTheme; their load calls happen one
     * per step in loadStep's default branch.
     */
    private PegSprite[] themes = new PegSprite[6];
    /**
     * Stays within 0 to unlockedThemes because the theme menu accepts only unlocked entries;
     * writeState mode 0 stores it and readState restores it.
     */
    private int currentTheme;
    private int helpPage;
    private boolean scoresReceived;
    private int highScore;
    private boolean newBest = false;
    /**
     * Set in state 12 when beating the last opponent opens a theme; update then shows the unlock
     * message in state 22 before any name entry.
     */
    private boolean themeUnlocked;
    /**
     * Points at mainGame or tutorialGame; the tutorial plays on its own MenuState so restoreRound
     * can return to mainGame's round untouched.
     */
    private MenuState game;
    private MenuState mainGame;
    private MenuState tutorialGame;
    private Round currentRound;
    /**
     * currentGuess is the editable rack under the board; savedGuess mirrors the player's own rack
     * choices across the tutorial; guessReplay is the copy that paintBoard draws in the latest
     * board row.
     */
    private PegRow currentGuess;
    private PegRow savedGuess;
    private PegRow guessReplay;
    /**
     * Values 0 to 3 pick a rack slot and 4 the submit button; left and right wrap through all
     * five.
     */
    private int selector;
    private int feedbackCount;
    /**
     * -1 means none; 0 marks a score table reached after name entry, where a choice returns to the
     * main menu; 4 marks an online result, which update links under menu 4.
     */
    private int pendingMenu = -1;
    /**
     * The campaign opponent just lost to, kept because finishRound resets levelIndex to 0 before
     * the reply in state 21 is shown.
     */
    private int lostLevel;
    /**
     * 1-based rank from receiveScores; paint in state 34 reads entry onlineRank - 1 of the online
     * table.
     */
    private int onlineRank;
    /**
     * Score of the round shown in the tally; state 12 adds the time and row bonuses to it point by
     * point, and mode 0 ranks it against scores.
     */
    private int scoreValue;
    /**
     * Campaign total, carried from opponent to opponent by startGame(1, false), counted up to
     * campaignTarget in the tally and saved by writeState.
     */
    private int bonusValue;
    /**
     * Round clock in ms; it only advances in states 0 and 15 and stops at 3599000, which
     * paintBoard shows as 59:59.
     */
    private int elapsedMs;
    /**
     * Set by the back key together with a scroll to the latest rows; update only reaches state 0
     * logic once the scroll has ended, so the hint panel opens after the board has moved.
     */
    private boolean hintPending;
    private int unusedRows;
    private int timeLeft;
    private int timeBonus;
    private int rowBonus;
    private int timeBonusShown;
    private int rowBonusShown;
    /**
     * Total that bonusValue counts up to in tallyStep 2, set when the solved banner is confirmed.
     */
    private int campaignTarget;
    /**
     * scrollPos is the board offset in pixels from 0 (row 10 at the top) to 179 (rows 1 to 4 in
     * view); scrollFrom, scrollTarget, scrollTimer and scrollDuration drive the linear move in
     * tick.
     */
    private int scrollPos;
    private int scrollFrom;
    private int scrollTarget;
    private int scrollTimer;
    private int scrollDuration;
    private boolean scrolling;
    /**
     * Per feedback slot: the delay before the next frame, and the frame itself, -1 hidden, then 0
     * to 2, with 3 marking a slot that has no feedback peg.
     */
    private int[] feedbackTimers = new int[4];
    private int[] feedbackStates = new int[4];
    /**
     * Campaign opponent 0 to 5; it indexes levelSizes, levelFlags, facialSprites and levelTexts.
     */
    private int levelIndex;
    /**
     * Themes 0 through unlockedThemes are open, so the initial 1 opens the first two.
     */
    private int unlockedThemes = 1;
    /**
     * Mode that menu 7 starts when its yes option (text id 3) is chosen while a main game is in
     * progress.
     */
    private int pendingMode;
    private boolean tutorialMode;
    private int tutorialPage;
    /**
     * First wrapped line shown in the tutorial panel, stepping by 4 through pageLineCount lines.
     */
    private int pageOffset;
    private int pageLineCount;
    /**
     * Bit mask of scripted key presses, using the same bits as stepKeys; handleInput reads it
     * during a demo and clears it at the end of every call.
     */
    private int keysPressed;
    private boolean demoRunning;
    /**
     * stepIndex is the position in stepKeys[tutorialPage], starting at -1 so the first key fires
     * once stepTimer drops to 0 or below.
     */
    private int stepIndex;
    private int stepTimer;
    /**
     * Next expected position in each of the two cheat sequences of cheatCodes.
     */
    private int[] cheatProgress = new int[2];
    /**
     * While true, isAnimating reports true and input is dropped.
     */
    private boolean busy;
    /**
     * Counts down by the frame time in update; input is dropped while it is positive.
     */
    private int cooldown;
    private int blinkTimer;
    private String promptText;
    private String headerText;
    /**
     * Wrapped lines drawn by drawLines; many states share this one array, so each case in setState
     * that shows text rewraps it on entry.
     */
    private String[] lines;
    /**
     * The eleven menus built in loadStep, indexed as in menuTextIds; dialogMenu and pageMenu are
     * type 2 text pages, scoreMenu the score tables, popupMenu rebuilt by openMenu(-1), and
     * activeMenu whichever page states 30 to 32 and 60 show.
     */
    private MenuItem[] menuItems;
    private MenuItem dialogMenu;
    private MenuItem scoreMenu;
    private MenuItem popupMenu;
    private MenuItem pageMenu;
    private MenuItem activeMenu;
    /**
     * Passed once to host.showMenu by states 30 to 32 and 60, then cleared; openDialog(4) sets it
     * when the help page changes.
     */
    private boolean menuReplaced;
    /**
     * tallyTime banks elapsed ms for the score count in state 12; tallyStep is its stage, 3
     * meaning finished.
     */
    private int tallyTime;
    private int tallyStep;
    /**
     * highlightTimer counts down to the next random peg flash, highlightTime is what is left of
     * the current one, and highlightRow and highlightColumn pick the peg.
     */
    private int highlightTimer;
    private int highlightTime;
    private int highlightColumn;
    private int highlightRow;
    /**
     * Height of the result banner of states 10 and 11; barSpeed is its growth per frame and barY
     * its top edge.
     */
    private int barHeight;
    private TextScroller nameEntry;
    /**
     * Current size of the panel drawBox draws; tick moves it from startWidth and startHeight to
     * targetWidth and targetHeight over the 300 ms in transitionTime while transitioning is true.
     */
    private int boxWidth;
    private int boxHeight;
    private int startWidth;
    private int startHeight;
    private int targetWidth;
    private int targetHeight;
    private boolean transitioning;
    private int transitionTime;
    /**
     * Top y of the wrapped text block, computed by setState or openDialog so the block is centred
     * in its panel.
     */
    private int textY;
    /**
     * playerIndex is whose turn it is in mode 2; playerCount runs 2 to 5.
     */
    private int playerIndex;
    private int playerCount = 2;
    private boolean barOpen;
    /**
     * Set by OK during the tally; the counting loops then finish their step in one frame and the
     * pauses between steps are dropped.
     */
    private boolean fastFill;
    private boolean blinkOn;
    /**
     * Set by the code-reveal cheat; confirming the solved banner then zeroes both bonuses and
     * clears it.
     */
    private boolean assistUsed;
    private int barSpeed;
    private int barY;
    /**
     * Three top-ten tables, each with names, sorted high to low with rank 1 at index 0: plain
     * play, campaign totals and online scores.
     */
    private int[] scores = new int[10];
    private int[] bonusScores = new int[10];
    private int[] onlineScores = new int[10];
    private String[] scoreNames = new String[10];
    private String[] bonusNames = new String[10];
    private String[] onlineNames = new String[10];
    /**
     * Name last entered, saved by writeState and put back into nameEntry by readState.
     */
    private String lastName = "";
    /**
     * Rank 0 to 9 of the score just entered, highlighted in drawMenu; -1 when none.
     */
    private int newRank = -1;
    /**
     * Static because the static drawArrow draws with it; the constructor loads it.
     */
    public static SpriteImage[] menuArrows;
    private SpriteImage titleScreen;
    private SpriteImage titleFore;
    private SpriteImage menuScreen;
    private SpriteImage[] pegSprites;
    private SpriteImage[] miniPegs;
    /**
     * Opponent faces, one per campaign level; loadFacials reloads them for every campaign round.
     */
    private SpriteImage[] facialSprites = new SpriteImage[6];
    private SpriteImage[] sliderArrows;
    private SpriteImage[] numberImages;
    private SpriteImage[] menuIcons;
    private SpriteImage[] tutorialIcons;

    /**
     * Only the arrow sprites are loaded here; all other images and objects come from loadStep.
     */
    public GameScreen(GameMain host) {
        this.host = host;
        menuArrows = new SpriteImage("menuarrows.png").split(2);
    }

    /**
     * Converts a row index to an offset: row 0 asks for 288, clamped to 179; row 8 gives 32 and
     * row 9 gives 0, the top.
     */
    private void scrollToRow(int row) {
        setScroll((10 - (row + 1)) * 32);
    }

    private void scrollBy(int amount) {
        setScroll(scrollPos + amount);
    }

    /**
     * Clamps the target to 0 to 179, records where the scroll starts, and starts a linear move
     * that tick interpolates. A target equal to the current position returns before scrolling is
     * set, so tick never divides by a zero duration.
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
        // Examples: 16 px gives 125 ms, 96 px gives 750 ms cut to 500; any non-zero distance gives
        // at least 7 ms.
        if (scrollDuration > 500) {
            scrollDuration = 500;
        }
        scrollTimer = scrollDuration;
        scrolling = true;
    }

    /**
     * Does one slice of loading per call and returns true after the last: step 0 creates the
     * themes and screen images, steps 1 to 6 load themes[0] to themes[5] in the default branch,
     * and steps 7 to 11 load sprites and build menus, game objects, score tables and name entry.
     * step advances after every call, including the last.
     */
    public final boolean loadStep() {
        boolean done = false;

        switch (step) {
            case 0:
                GameMain.setLoadMode(0);
                PegSprite.loadShared();
                // Creates all six themes before any is loaded; the loads come later, one per step.
                for (int i = 6; --i >= 0; ) {
                    themes[i] = new PegSprite(i);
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
                // Builds each menu's title and option strings from the id tables, turning
                // menuOptions ids into TextTable text.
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

                // Both text-page menus start with no items; openDialog fills them with wrapped
                // lines each time one opens.
                dialogMenu = new MenuItem(null, new String[0], 2);

                pageMenu = new MenuItem(null, new String[0], 2);

                mainGame = new MenuState(this);
                tutorialGame = new MenuState(this);
                currentGuess = new PegRow(4);
                savedGuess = new PegRow(4);
                guessReplay = new PegRow(4);

                // Score tables start at zero with the default names from scoreTextIds; the online
                // table starts empty.
                for (int i = 10; --i >= 0; ) {
                    scores[i] = zeroScores[i];
                    bonusScores[i] = zeroScores[i];
                    onlineScores[i] = 0;

                    scoreNames[i] = TextTable.strings[scoreTextIds[i]];
                    bonusNames[i] = TextTable.strings[scoreTextIds[i]];
                    onlineNames[i] = "";
                }
                // Ten empty items give the score table its row count; drawMenu draws the names and
                // values from the score arrays, not from these items.
                scoreMenu = new MenuItem(null, new String[10], 2);

                nameEntry = new TextScroller(letters, letterKeys, 1000, 10);
                host.setPhase(1);

                for (int i = 8; --i >= 0; )
                    letters[i] = TextTable.strings[letterIds[i]].toCharArray();

                done = true;
                break;
            default:
                GameMain.setLoadMode(0);
                // Step 1 loads themes[0]; a step past 11 would index past the six themes.
                themes[step - 1].load();
                break;
        }
        step++;
        return done;
    }

    /**
     * Calls GameMain.releaseImages, then recreates the six face sprites under load mode 1;
     * startGame runs it for every campaign round.
     */
    private void loadFacials() {
        GameMain.releaseImages();
        GameMain.setLoadMode(1);

        for (int i = 0; i < 6; i++) {
            facialSprites[i] = new SpriteImage("facials" + i + ".png");
        }
    }

    /**
     * Starts a fresh game of the given mode, resetting any campaign progress.
     */
    private void startGame(int mode) {
        startGame(mode, true);
    }

    /**
     * resetScore true starts the campaign from the first opponent with no total. false continues
     * with levelIndex and bonusValue as they are.
     */
    private void startGame(int mode, boolean resetScore) {
        startWidth = 1;
        startHeight = 1;
        // Mode 0 starts playing at once, mode 1 opens the opponent intro (state 20), mode 2 asks
        // for the player count (state 24), and mode 3 starts the tutorial at stage 0; other values
        // only reset the panel start size.
        switch (mode) {
            case 0:
                demoRunning = false;
                tutorialMode = false;
                game = mainGame;
                // Plain play passes 8 in the slot that campaign rounds fill from levelSizes.
                game.setup(mode, 2, 4, 8, 10);
                setupRound(true);
                setState(0);
                break;
            case 1:
                loadFacials();
                demoRunning = false;
                tutorialMode = false;
                if (resetScore) {
                    levelIndex = 0;
                    bonusValue = 0;
                }
                game = mainGame;
                // The campaign reads the opponent's colour count and flag, then opens a 188 by 108
                // intro panel growing from 1 by 1.
                game.setup(mode, 2, 4, GameScreen.levelSizes[levelIndex], 10);
                setupRound(GameScreen.levelFlags[levelIndex]);
                setTarget(188, 108, 3);
                setState(20);
                break;
            case 2:
                demoRunning = false;
                tutorialMode = false;
                game = mainGame;
                game.setup(mode, 2, 4, 8, 10);
                playerIndex = 0;
                setupRound(true);
                setTarget(184, 51, 3);
                setState(24);
                break;
            case 3:
                game = tutorialGame;
                game.setup(mode, 2, 4, 8, 10);
                setupRound(true);
                // Starting at -1 lets nextTutorialPage step to stage 0 and wrap its text.
                tutorialPage = -1;
                nextTutorialPage();
                setState(0);
                break;
            default:
                break;
        }
        if (mode == 3)
            GameScreen.saveSetting(2);
    }

    /**
     * Resets the MenuState round and every per-round view value: rack, replay row, selector, a
     * highlight countdown of 3 to 6 s, the board scrolled to rows 1 to 4, the score and the clock.
     */
    private void setupRound(boolean allowRepeats) {
        game.reset(allowRepeats);
        currentRound = game.round();
        selector = 0;
        currentGuess.clear();
        guessReplay.clear();
        // A new game's pegs start over in the copy too; the tutorial leaves the copy alone.
        if (game.mode != 3)
            savedGuess.clear();
        highlightTimer = 3000 + GameScreen.randomInt(3000);
        scrollPos = 179;
        scoreValue = 0;
        if (game.mode == 1) {
            scoreValue = bestScores[levelIndex];
        }
        // The tutorial plays against the fixed sample code in tutorialCode.
        if (game.mode == 3) {
            currentRound.secret.setPegs(tutorialCode);
        }
        elapsedMs = 0;
    }

    /**
     * Scores the rack against the secret, stores it in the round, scrolls to its row and staggers
     * the feedback pegs. Example: result 0x21 gives feedbackCount 3, so slots 0 to 2 get delays
     * 200, 400 and 600 ms with frame -1, and slot 3 gets delay 0 and frame 3.
     */
    private void submitGuess() {
        guessReplay.clear();
        // guessReplay animates the submitted pegs into the board row; the guess is stored before
        // scrolling to it.
        guessReplay.copyFrom(currentGuess.pegs, 600);
        int[] secret = currentRound.secret.pegs;
        int result = countMatches(currentGuess.pegs, secret, 4);
        currentRound.addGuess(currentGuess.pegs, result);
        scrollToRow(currentRound.guessCount - 1);
        feedbackCount = (result & 0xF) + (result >> 4);
        int delay = 200;
        for (int i = 0; i < 4; i++) {
            feedbackTimers[i] = i < feedbackCount ? delay : 0;
            feedbackStates[i] = i < feedbackCount ? -1 : 3;
            delay += 200;
        }
        setState(1);
    }

    /**
     * A solved code (64) goes to state 10, otherwise state 11. A campaign loss keeps the opponent
     * in lostLevel for the reply, then saves the record with the index reset to 0.
     */
    private void finishRound() {
        game.finish();
        int next;
        int result = currentRound.lastResult();
        // 64 is 0x40, four exact pegs in the packing countMatches returns.
        if (result == 64) {
            next = 10;
        } else {
            if (game.mode == 1) {
                lostLevel = levelIndex;
                levelIndex = 0;
                // Saves the score record with the campaign index already back at 0, so a lost
                // campaign restarts from the first opponent.
                host.saveData(1);
            }
            next = 11;
        }
        setState(next);
        // Resets the banner that update grows in states 10 and 11: closed, zero height, growth 1,
        // centred on y 61; the 500 ms pause delays its growth.
        barHeight = 0;
        barSpeed = 1;
        barY = 61;
        barOpen = false;
        pauseTime = 500;
    }

    /**
     * Wraps the turn text of the current player to 198 px and enters state 13, whose setState case
     * opens the message panel.
     */
    private void showPlayerTurn() {
        promptText = TextTable.strings[playerTurnIds[playerIndex]];
        lines = wrapText(GameDisplay.font, promptText, 198);
        setState(13);
    }

    /**
     * Stores the new state, runs its entry work (music track, wrapped text, text position, panel
     * size) and asks the host for an update. A block of n lines is n * 18 - 3 px tall, and textY
     * centres it on a fixed y: two lines (33 px) in state 10 give 116 - 16 = 100.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                // Tutorial music in tutorialMode, otherwise the current theme's track.
                saveSetting(tutorialMode ? 2 : themeMusic[currentTheme]);
                break;
            case 10:
            case 11:
                // Track 8 for a solved round and 7 otherwise; both states share the text 106 block
                // below.
                saveSetting(state == 10 ? 8 : 7);
                promptText = TextTable.strings[106];
                lines = wrapText(GameDisplay.font, promptText, 184);
                textY = 116 - (lines.length * 18 - 3 >> 1);
                break;
            case 12:
                if (game.mode == 2) {
                    headerText = TextTable.strings[playerWinsIds[playerIndex]];
                } else {
                    headerText = TextTable.strings[104];
                }
                break;
            case 13: {
                // The box stays 79 px high unless the text plus a 10 px margin is taller: three
                // lines (51 px) keep 79, five lines (87 px) give 97. textY centres the block on y
                // 80, where paint draws this box.
                int h = lines.length * 18 - 3;
                int boxSize = 79;
                textY = 80 - ((h >> 1) - 2);
                if (h > 69)
                    boxSize = h + 10;
                setTarget(208, boxSize, 3);
                break;
            }
            case 20: {
                String name = TextTable.strings[levelTexts[0][levelIndex]];
                // Header such as text 165, then the opponent number out of 6 and the opponent's
                // name.
                headerText = TextTable.strings[165] + " " + (levelIndex + 1) + "/" + 6 + " : " + name;
                promptText = "\"" + TextTable.strings[levelTexts[1][levelIndex]] + "\"";
                lines = wrapText(GameDisplay.font, promptText, 172);
                textY = 125 - (lines.length * 18 - 3 >> 1);
                break;
            }
            case 21: {
                String text;
                if (game.mode == 2) {
                    text = TextTable.strings[113];
                } else {
                    // Each opponent has three lines per outcome, picked at random; opponent 2 uses
                    // entries 6 to 8. A lost round's opponent is kept in lostLevel.
                    int index = randomInt(3);
                    index += (currentRound.testResult(64) ? lostLevel : levelIndex) * 3;
                    if (currentRound.testResult(64)) {
                        String name = TextTable.strings[levelTexts[0][lostLevel]];
                        headerText = TextTable.strings[165] + " " + (lostLevel + 1) + "/" + 6 + " : " + name;
                        text = "\"" + TextTable.strings[levelTexts[3][index]] + "\"";
                    } else {
                        String name = TextTable.strings[levelTexts[0][levelIndex]];
                        headerText = TextTable.strings[165] + " " + (levelIndex + 1) + "/" + 6 + " : " + name;
                        text = "\"" + TextTable.strings[levelTexts[2][index]] + "\"";
                    }
                }
                promptText = text;
                lines = wrapText(GameDisplay.font, promptText, 172);
                int h = lines.length * 18 - 3;
                textY = 117 - (h >> 1);
                // In mode 2 the reply sits 20 px lower, below the taller background header drawn
                // for that mode.
                if (game.mode == 2) {
                    textY = 137 - (h >> 1);
                }
                break;
            }
            case 22:
                // Reached only after a theme unlock, when unlockedThemes is at least 2, so the
                // index starts at 0.
                promptText = TextTable.strings[unlockTextIds[unlockedThemes - 2]];
                lines = wrapText(GameDisplay.font, promptText, 184);
                textY = 145 - (lines.length * 18 - 3 >> 1);
                break;
            case 23:
                promptText = TextTable.strings[115];
                lines = wrapText(GameDisplay.font, promptText, 184);
                // Name entry switches to track 6.
                saveSetting(6);
                break;
            default:
                break;
        }
        host.requestUpdate(20);
    }

    /**
     * Moves to the next tutorial stage; past stage 15 it returns to the main game through
     * restoreRound and opens the main menu. Otherwise it wraps the stage text to 184 px, shows it
     * from its first line, stops any demo and regrows the 194 by 89 panel from 1 by 1.
     */
    private void nextTutorialPage() {
        tutorialPage++;
        if (tutorialPage >= 16) {
            restoreRound();
            openMenu(0);
            return;
        }
        pageOffset = 0;
        tutorialMode = true;
        demoRunning = false;
        String text;
        if (tutorialPage == 3 || tutorialPage == 4 || tutorialPage == 5 || tutorialPage == 13 || tutorialPage == 14) {
            String[] args = { "" };
            switch (tutorialPage) {
                case 3:
                    args = new String[]{GameMain.keyNames[0], GameMain.keyNames[1]};
                    break;
                case 4:
                    args = new String[]{GameMain.keyNames[2], GameMain.keyNames[3]};
                    break;
                case 5:
                    args = new String[]{GameMain.keyNames[4]};
                    break;
                case 13:
                    args = new String[]{GameMain.keyNames[5], GameMain.keyNames[6], GameMain.keyNames[7]};
                    break;
                case 14:
                    args = new String[1];
                    if (GameMain.altControls) {
                        args[0] = TextTable.strings[134];
                    } else {
                        args[0] = TextTable.strings[135];
                    }
                    break;
                default:
                    break;
            }
            // Stages 3, 4, 5, 13 and 14 fill key names into text 142 + stage, the same id
            // tutorialPageIds holds for that stage.
            text = TextTable.format(142 + tutorialPage, args);
        } else {
            text = TextTable.strings[tutorialPageIds[tutorialPage]];
        }
        promptText = text;
        lines = wrapText(GameDisplay.font, promptText, 184);
        pageLineCount = lines.length;
        setTarget(194, 89, 3);
    }

    /**
     * Pages through the current stage four lines at a time; after the last block, a stage with a
     * stepKeys row starts its demo and any other stage moves on. Example: 6 lines show 0 to 3,
     * then 4 and 5, and since 4 + 4 is not below 6 the next press ends the stage. stepTimer 0 and
     * stepIndex -1 make the first scripted key fire on the next update.
     */
    private void advanceTutorialPage() {
        boolean more;
        more = pageOffset + 4 < pageLineCount;
        if (more) {
            pageOffset += 4;
            return;
        }
        int[] steps = stepKeys[tutorialPage];
        if (steps != null) {
            demoRunning = true;
            stepTimer = 0;
            stepIndex = -1;
        } else {
            nextTutorialPage();
        }
    }

    /**
     * Called once per frame. It measures the frame time, advances animations, then, unless a
     * resize, scroll or pause is running, reads input, feeds the tutorial demo and runs the
     * current state's logic. Every case of the state switch returns except one path of state 21,
     * which breaks out to openMenu(0) at the end.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        deltaTime = previousTime == 0L ? 0 : (int) (now - previousTime);
        previousTime = now;

        tick(deltaTime);

        if (transitioning || scrolling)
            return;

        // The cooldown keeps counting during pauses but not while a resize or scroll runs, since
        // the return above comes first.
        if (cooldown > 0)
            cooldown -= deltaTime;

        if (pauseTime > 0) {
            pauseTime -= deltaTime;
            return;
        }

        handleInput();

        // Tutorial demo: feed scripted key presses.
        if (demoRunning) {
            stepTimer -= deltaTime;
            if (stepTimer <= 0) {
                stepIndex++;
                int[] steps = stepKeys[tutorialPage];
                // Once all of a stage's keys are played, the next tutorial stage starts.
                // stepDurations needs an entry for every step index.
                if (stepIndex < steps.length) {
                    keysPressed |= steps[stepIndex];
                    stepTimer = stepDurations[tutorialPage][stepIndex];
                } else {
                    nextTutorialPage();
                }
            }
        }

        // handleInput or the demo may just have set a pause, such as 1500 ms when the solved
        // banner is confirmed, and this stops the state logic on that same frame.
        if (pauseTime > 0)
            return;

        switch (state) {
            case 0:
                // Builds the hint for the latest row from its packed result: the exact count from
                // the high nibble and the colour-only count from the low nibble, one line each
                // with a newline between, and text 133 for a result of 0. For 0x12 it shows text
                // 131 with 1, then text 132 with 2.
                if (hintPending) {
                    pageOffset = 0;
                    int hint = currentRound.results[currentRound.guessCount - 1];
                    int exact = hint >> 4;
                    int colorOnly = hint & 0xf;
                    String hintText = "";
                    if (hint > 0) {
                        if (exact > 0) {
                            hintText = TextTable.replace(TextTable.strings[131], "%num%", "" + exact);
                            if (colorOnly > 0)
                                hintText = hintText + "\n";
                        }
                        if (colorOnly > 0) {
                            String pegWord = TextTable.replace(TextTable.strings[132], "%num%", "" + colorOnly);
                            hintText = hintText + pegWord;
                        }
                    } else {
                        hintText = TextTable.strings[133];
                    }
                    promptText = hintText;
                    lines = wrapText(GameDisplay.font, promptText, 184);
                    textY = 67 - (lines.length * 18 - 3 >> 1);
                    // The state then becomes 14, so this branch does not run again; hintPending
                    // stays true until the hint is dismissed, which keeps the back key from asking
                    // for another.
                    setTarget(194, 97, 3);
                    setState(14);
                }
                elapsedMs += deltaTime;
                // Clock stops at 59:59.
                if (elapsedMs > 3599000) {
                    elapsedMs = 3599000;
                }
                return;
            // Waits until both peg rows stop animating, then steps every feedback slot through its
            // frames. In the tutorial before stage 8 the feedback is held here, and only paging on
            // in handleInput moves the tutorial forward.
            case 1: {
                if (currentGuess.isAnimating())
                    return;
                if (guessReplay.isAnimating())
                    return;

                if (tutorialMode && tutorialPage < 8)
                    return;

                // A slot with a 400 ms delay shows frame 0 at 400 ms, 1 at 450 ms and 2 at 500 ms;
                // the loop counts as finished only when every slot is at frame 2 or 3.
                boolean finished = true;
                for (int i = 0; i < 4; i++) {
                    if (feedbackStates[i] < 2) {
                        feedbackTimers[i] -= deltaTime;
                        if (feedbackTimers[i] <= 0) {
                            feedbackStates[i]++;
                            feedbackTimers[i] += 50;
                        }
                        finished = false;
                    }
                }
                if (!finished)
                    return;

                int result = currentRound.lastResult();

                // A solved code or a round the Round marks finished ends the round; otherwise play
                // goes on.
                if (result == 64 || currentRound.finished) {
                    finishRound();
                } else {
                    // In mode 2 a player turn page follows every unsolved guess, cycling through
                    // playerCount players.
                    if (game.mode == 2) {
                        playerIndex++;
                        if (playerIndex == playerCount)
                            playerIndex = 0;
                        showPlayerTurn();
                    } else {
                        setState(0);
                    }
                }
                selector = 0;
                return;
            }
            case 10:
            case 11:
                // Once the banner is open, the rack's animation is restarted each time
                // currentGuess reports it has stopped, until OK moves on.
                if (barOpen) {
                    if (!currentGuess.isAnimating())
                        currentGuess.animate();
                    return;
                }

                // The bar grows by 1, 3, 5, ... pixels a frame, giving heights 1, 4, 9, 16, 25,
                // 36. It stops at 36 with barY 43, centred on 61.
                if (barHeight < 29) {
                    barHeight += barSpeed;
                    barY = 61 - (barHeight >> 1);
                    barSpeed += 2;
                } else {
                    barOpen = true;
                }
                return;
            case 12:
                // Counts the bonuses into the display in up to three steps: the time bonus at one
                // point per 3 ms, the row bonus at 20 points per 80 ms, then, in the campaign
                // only, bonusValue up to campaignTarget at one per 3 ms. Outside the campaign step
                // 1 jumps straight to 3, which marks the end.
                tallyTime += deltaTime;

                switch (tallyStep) {
                    case 0:
                        // Example: with 12 ms banked and time bonus left, four points are added
                        // and 0 ms remain; leftover ms carry to the next frame.
                        while (timeBonusShown < timeBonus && (tallyTime >= 3 || fastFill)) {
                            timeBonusShown++;
                            scoreValue++;
                            tallyTime -= 3;
                        }
                        if (timeBonusShown >= timeBonus) {
                            timeBonusShown = timeBonus;
                            pauseTime = 1000;
                            if (fastFill)
                                pauseTime = 0;
                            tallyStep++;
                        }
                        break;
                    case 1:
                        while (rowBonusShown < rowBonus && (tallyTime >= 80 || fastFill)) {
                            rowBonusShown += 20;
                            scoreValue += 20;
                            tallyTime -= 80;
                        }
                        if (rowBonusShown >= rowBonus) {
                            rowBonusShown = rowBonus;
                            // A 1000 ms pause follows the row count only when a campaign step
                            // comes next; fastFill drops it.
                            if (game.mode == 1) {
                                pauseTime = 1000;
                                if (fastFill)
                                    pauseTime = 0;
                                tallyStep++;
                            } else {
                                tallyStep += 2;
                            }
                        }
                        break;
                    case 2:
                        while (bonusValue < campaignTarget && (tallyTime >= 3 || fastFill)) {
                            bonusValue++;
                            tallyTime -= 3;
                        }
                        if (bonusValue >= campaignTarget) {
                            bonusValue = campaignTarget;
                            tallyStep++;
                        }
                        break;
                    default:
                        break;
                }

                // Nothing below runs until OK at tallyStep 3 has shrunk the panel to 1 by 1. Then
                // mode 0 goes to name entry if the score makes the top ten, the campaign goes to
                // the opponent's reply, and mode 2 returns to the main menu.
                if (boxWidth != 1 || boxHeight != 1)
                    return;
                switch (game.mode) {
                    case 0:
                        newRank = findRank(scores, scoreValue);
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
            // Once the message or intro panel has closed, play resumes in state 0.
            case 20:
                if (!transitioning && boxWidth == 1 && boxHeight == 1)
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
                // targetWidth and targetHeight become 1 as soon as the closing resize starts.
                if (targetWidth != 1)
                    return;
                if (targetHeight != 1)
                    return;

                // When testResult(64) holds, the switch is left and update ends in openMenu(0);
                // otherwise the campaign moves to the next opponent.
                if (currentRound.testResult(64))
                    break;

                levelIndex++;
                // After the sixth opponent the index wraps to 0 and the campaign total is ranked
                // against bonusScores; an unlock message, if a theme opened, is shown before name
                // entry.
                if (levelIndex >= 6) {
                    levelIndex = 0;
                    newRank = findRank(bonusScores, bonusValue);
                    if (themeUnlocked) {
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
                // resetScore false keeps bonusValue, so the campaign total carries over.
                startGame(1, false);
                return;
            case 22:
                if (boxWidth == 1 && boxHeight == 1) {
                    if (newRank >= 0) {
                        setState(23);
                        setTarget(198, 43, 3);
                        return;
                    }
                    openMenu(0);
                }
                return;
            case 23:
                nameEntry.update(deltaTime);

                // Once the name panel has closed, the matching table opens; pendingMenu 0 makes
                // the next choice in it return to the main menu.
                if (boxWidth == 1 && boxHeight == 1) {
                    if (game.mode == 1) {
                        showScoreTable(31);
                    } else {
                        showScoreTable(30);
                    }
                    pendingMenu = 0;
                }
                return;
            case 24:
                if (!transitioning && boxWidth == 1 && boxHeight == 1)
                    showPlayerTurn();
                return;
            case 30:
            case 31:
            case 32:
            case 60:
                // Runs on every frame in these states, handing activeMenu to the host each time.
                host.showMenu(activeMenu, menuReplaced);
                menuReplaced = false;
                // pendingMenu 4 links the score table under menu 4 and the main menu; any
                // other pending value leaves it without a parent.
                if (pendingMenu > -1) {
                    if (pendingMenu == 4) {
                        activeMenu.parent = menuItems[pendingMenu];
                        activeMenu.parent.parent = menuItems[0];
                        activeMenu.selected = 0;
                        return;
                    }
                    activeMenu.parent = null;
                    activeMenu.selected = 0;
                }
                return;
            case 34:
                // The received-rank panel leads to the online table once it has closed.
                if (boxWidth == 1 && boxHeight == 1)
                    showScoreTable(32);
                return;
            default:
                return;
        }
        // Reached only from state 21 through the break above.
        openMenu(0);
    }

    /**
     * Starts a 300 ms resize of the panel box that drawBox draws. Bit 1 of resetFlags restarts
     * the width from 1 and bit 2 the height; otherwise the current size is the starting point.
     */
    private void setTarget(int targetWidth, int targetHeight, int resetFlags) {
        // Closing calls use setTarget(1, 1, 0), shrinking from the current size; opening calls
        // pass 3 so the panel grows from a 1 by 1 point.
        if ((resetFlags & 1) > 0)
            boxWidth = 1;
        if ((resetFlags & 2) > 0)
            boxHeight = 1;
        startWidth = boxWidth;
        startHeight = boxHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        transitionTime = 300;
        transitioning = true;
        host.requestUpdate(20);
    }

    /**
     * Advances the time-based animations by delta ms: the board scroll, the panel resize, both peg
     * rows, and in state 0 the random peg flash and the submit-button blink. Scroll and resize are
     * linear: start plus distance times elapsed over duration.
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
            // Example: scrolling from 179 to 147 over 250 ms, after 100 ms scrollPos = 179 + (-32
            // * 100 / 250) = 179 - 12 = 167, the quotient rounded toward zero.
            int done = scrollDuration - scrollTimer;
            int d = scrollTarget - scrollFrom;
            scrollPos = scrollFrom + d * done / scrollDuration;
        }
        // In state 14 a running scroll holds back the resize, peg updates and blink below for this
        // frame.
        if (state == 14) {
            if (scrolling)
                return;
        }
        if (transitioning) {
            transitionTime -= delta;
            if (transitionTime <= 0) {
                boxWidth = startWidth = targetWidth;
                boxHeight = startHeight = targetHeight;
                transitioning = false;
            }
        }
        // After a resize ends, startWidth equals targetWidth, so dx and dy are 0 and the box stays
        // on target however far transitionTime went below zero.
        int elapsed = 300 - transitionTime;
        int dx = targetWidth - startWidth;
        int dy = targetHeight - startHeight;
        if (dx != 0) {
            // Example: growing from 1 to 188 wide, after 150 ms the width is 1 + 187 * 150 / 300 =
            // 94.
            boxWidth = startWidth + dx * elapsed / 300;
        }
        if (dy != 0) {
            boxHeight = startHeight + dy * elapsed / 300;
        }
        currentGuess.update(delta);
        guessReplay.update(delta);
        if (state == 0) {
            highlightTimer -= delta;
            if (highlightTime > 0) {
                highlightTime -= delta;
            } else if (highlightTimer < 0) {
                // Pick a random visible peg to flash.
                highlightTimer = 3000 + GameScreen.randomInt(3000);
                highlightTime = 500;
                // top and bottom are the row indices at the upper and lower edges of the view. With
                // scrollPos 179 they are 0 and 4, so rows 0 to 3 can flash.
                int top = (320 - (scrollPos + 141)) / 32;
                int bottom = (320 - scrollPos) / 32;
                if (bottom > currentRound.guessCount)
                    bottom = currentRound.guessCount;
                // bottom is capped at guessCount so only filled rows flash. When bottom equals top,
                // randomInt(0) returns 0 and row top is chosen.
                highlightRow = top + GameScreen.randomInt(bottom - top);
                highlightColumn = GameScreen.randomInt(4);
            }
            // blinkOn lasts 400 ms and the off phase 800 ms; paintBoard uses it to shift the
            // submit button frame down by one while the selector is on the button.
            blinkTimer -= delta;
            if (blinkTimer < 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkOn ? 400 : 800;
            }
        }
        // While feedback plays, blinkOn is held, keeping the button on its shifted frame.
        if (state == 1) {
            blinkOn = true;
        }
    }

    /**
     * Draws the current state into the 208 by 208 canvas, then the soft-key labels chosen per
     * state. Panels draw their frame at the animated box size and skip their text until the resize
     * ends; soft keys are skipped while anything blocks input or a demo runs.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);

        switch (state) {
            case 0:
            case 1: {
                paintBoard(g);

                if (!tutorialMode)
                    break;

                g.setClip(0, 0, 208, 208);
                drawBox(g, 100, 63, Graphics.HCENTER | Graphics.VCENTER);
                // Tutorial stages 10 to 12 show the sample code in a framed strip, pegs 11 px
                // apart from x 79.
                if (tutorialPage >= 10 && tutorialPage < 13) {
                    drawFrame(g, 76, 113, 49, 16, Graphics.TOP | Graphics.LEFT);
                    int x = 79;
                    for (int i = 0; i < 4; i++) {
                        int peg = tutorialCode[i];
                        pegSprites[peg].draw(g, x, 116);
                        x += 11;
                    }
                }
                if (transitioning)
                    break;

                // Fewer than four remaining lines are centred vertically: two lines start at 24 +
                // (2 * 18) / 2 = 42.
                int y = 24;
                int n = pageLineCount - pageOffset;
                if (n < 4)
                    y = 24 + ((4 - n) * 18 >> 1);

                g.setClip(0, 0, 208, 208);
                drawLines(g, 100, y, Graphics.TOP | Graphics.HCENTER, pageOffset, 4);
                // Icon 0 signals more text on this stage; icon 1 shows while the demo plays.
                boolean more = pageOffset + 4 < pageLineCount;
                if (more)
                    tutorialIcons[0].draw(g, 94, 95);
                else if (demoRunning)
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
                int y = barY;
                g.setColor(color0);
                // An outer fill, a fill 1 px smaller at top and bottom in the second colour, and a
                // black line along the bottom edge once the banner is more than 1 px tall.
                g.fillRect(0, y, 208, barHeight);
                g.setColor(color1);
                g.fillRect(0, y + 1, 208, barHeight - 2);
                g.setColor(-16777216);
                if (barHeight > 1) {
                    g.fillRect(0, y + barHeight, 208, 1);
                }

                if (!barOpen)
                    break;

                if (state == 10) {
                    drawText(g, TextTable.strings[104], 104, 54, Graphics.TOP | Graphics.HCENTER, -1);
                    break;
                }
                drawText(g, TextTable.strings[105], 104, 54, Graphics.TOP | Graphics.HCENTER, -1);
                // A lost round also shows text 105, the wrapped text at textY, and the secret pegs
                // 11 px apart at y 137.
                drawFrame(g, 104, 96, 198, 55, Graphics.TOP | Graphics.HCENTER);
                drawLines(g, 104, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);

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
                drawBackground(g, headerText, false);
                if (game.mode == 1)
                    drawBox(g, 104, 145, Graphics.HCENTER | Graphics.VCENTER);
                else
                    drawBox(g, 104, 140, Graphics.HCENTER | Graphics.VCENTER);
                if (game.mode == 1)
                    facialSprites[levelIndex].draw(g, 0, 138);
                if (transitioning)
                    break;

                g.setClip(0, 0, 208, 208);
                // Campaign tallies show six label rows and the other modes five, taken in order
                // from Layout.scoreLabelIds.
                int rows = 6;
                if (game.mode == 0 || game.mode == 2)
                    rows = 5;

                int baseY = 105;
                if (game.mode == 1)
                    baseY = 97;
                for (int i = 0; i < rows; i++) {
                    int labelId = Layout.scoreLabelIds[i];
                    String label = TextTable.strings[labelId];
                    // Label ids 184 and 186 append the time and the guess count; ids 34, 36, 37
                    // and 185 get a right-aligned number, and any other label shows text only.
                    switch (labelId) {
                        case 184:
                            label = label + ": " + formatTime(elapsedMs);
                            break;
                        case 186:
                            label = label + ": " + currentRound.guessCount;
                            break;
                        default:
                            break;
                    }
                    int number = -1;
                    int xOffset = 26;
                    // From the third row on, campaign labels start at x 61 instead of 26, while
                    // the face sprite sits at x 0.
                    if (game.mode == 1 && i >= 2)
                        xOffset = 61;
                    drawText(g, label, xOffset, baseY - 10, Graphics.TOP | Graphics.LEFT, -16769731);
                    switch (labelId) {
                        case 34:
                            number = scoreValue;
                            break;
                        case 36:
                            number = rowBonusShown;
                            break;
                        case 37:
                            number = bonusValue;
                            break;
                        case 185:
                            number = timeBonusShown;
                            break;
                        default:
                            break;
                    }
                    if (number != -1) {
                        drawInt(g, number, 180, baseY - 10, Graphics.TOP | Graphics.RIGHT, -16769731);
                    }
                    // Each row advances 15 px plus a per-row gap that differs between the campaign
                    // and the other modes.
                    if (game.mode == 1)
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
                drawBox(g, 104, 80, Graphics.HCENTER | Graphics.VCENTER);

                if (transitioning)
                    return;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                break;
            case 14:
                paintBoard(g);

                if (scrolling)
                    break;

                g.setClip(0, 0, 208, 208);
                drawBox(g, 100, 63, Graphics.HCENTER | Graphics.VCENTER);
                if (transitioning) {
                    break;
                }

                g.setClip(0, 0, 208, 208);
                drawLines(g, 100, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                break;
            case 15: {
                paintBoard(g);
                if (!transitioning) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(-13279070);
                    g.fillRect(71, 15, 68, 133);
                }
                drawBox(g, 104, 81, Graphics.HCENTER | Graphics.VCENTER);

                if (transitioning)
                    break;

                // Lists all ten rows in the same order as the board, row 10 at the top, 13 px
                // apart; each filled row gets its pegs, then mini feedback pegs, exact ones first,
                // then colour-only ones, then empty frames.
                int[][] guesses = currentRound.guesses;
                int yRows = 16;
                for (int i = 10; --i >= 0; ) {
                    g.setClip(0, 0, 208, 208);
                    g.setColor(-1);
                    g.fillRect(72, yRows, 65, 13);
                    g.setColor(-5529660);
                    g.fillRect(122, yRows, 1, 13);
                    if (i < currentRound.guessCount) {
                        int[] guess = guesses[i];
                        int xPegs = 74;
                        for (int k = 0; k < 4; k++) {
                            int peg = guess[k];
                            pegSprites[peg].draw(g, xPegs, yRows + 1);
                            xPegs += 12;
                        }
                        int result = currentRound.results[i];
                        int exact = result >> 4;
                        int colorOnly = result & 0xf;
                        for (int k = 0; k < 4; k++) {
                            int x = 123 + Layout.miniPegX[k];
                            int yPegs = yRows + Layout.miniPegY[k];
                            int dot = 2;
                            if (exact > 0) {
                                dot = 0;
                                exact--;
                            } else if (colorOnly > 0) {
                                dot = 1;
                                colorOnly--;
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
                    // A separator line is drawn along the bottom of every row except the bottom
                    // one.
                    if (i > 0) {
                        g.setColor(-5529660);
                        g.fillRect(72, yRows + 13 - 1, 65, 1);
                    }
                    yRows += 13;
                }
                break;
            }
            case 20: {
                drawBackground(g, headerText, false);
                drawBox(g, 104, 141, Graphics.HCENTER | Graphics.VCENTER);
                facialSprites[levelIndex].draw(g, 0, 138);

                if (transitioning) {
                    break;
                }

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, textY - 10, Graphics.TOP | Graphics.HCENTER, 0, 0);
                drawText(g, TextTable.strings[119], 138, 152, Graphics.TOP | Graphics.HCENTER, -16769731);
                // Shows the opponent's colours: the first levelSize of ten slots get peg sprites 0
                // upward, the rest frame 10.
                int levelSize = levelSizes[levelIndex];
                int xPegs = 84;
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
                int boxTop;
                if (game.mode == 2) {
                    drawBackground(g, TextTable.strings[112], false);
                    boxTop = 107;
                } else {
                    drawBackground(g, headerText, false);
                    boxTop = 87;
                }
                // The box centre is boxTop plus half the target height, so the open panel's top
                // edge sits at boxTop.
                drawBox(g, 104, boxTop + (targetHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                if (game.mode == 1) {
                    int level = levelIndex;
                    if (currentRound.testResult(64))
                        level = lostLevel;
                    facialSprites[level].draw(g, 0, 138);
                }
                if (transitioning)
                    break;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                break;
            }
            case 22:
                drawBackground(g, TextTable.strings[158], false);
                drawBox(g, 104, 145, Graphics.HCENTER | Graphics.VCENTER);

                if (transitioning)
                    break;

                g.setClip(0, 0, 208, 208);
                drawLines(g, 104, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                break;
            case 23: {
                drawBackground(g, TextTable.strings[116], false);
                drawBox(g, 104, 113, Graphics.HCENTER | Graphics.VCENTER);
                drawBox(g, 104, 171, Graphics.HCENTER | Graphics.VCENTER);
                if (transitioning)
                    break;
                g.setClip(0, 0, 208, 208);

                // Campaign entries rank the total against bonusScores; the rank is recomputed
                // every frame and shown 1-based.
                int score = scoreValue;
                int[] scoreTable = scores;
                if (game.mode == 1) {
                    score = bonusValue;
                    scoreTable = bonusScores;
                }
                int rank = GameScreen.findRank(scoreTable, score);
                drawText(g, TextTable.strings[161], 15, 97, Graphics.TOP | Graphics.LEFT, -16769731);
                drawInt(g, score, 193, 97, Graphics.TOP | Graphics.RIGHT, -16769731);
                drawText(g, TextTable.strings[162], 15, 115, Graphics.TOP | Graphics.LEFT, -16769731);
                drawInt(g, rank + 1, 193, 115, Graphics.TOP | Graphics.RIGHT, -16769731);
                drawText(g, TextTable.strings[163], 104, 155, Graphics.TOP | Graphics.HCENTER, -16769731);
                drawTextCursor(g, GameDisplay.font, 173);

                break;
            }
            case 24:
                drawBackground(g, TextTable.strings[8], false);
                drawBox(g, 104, 145, Graphics.HCENTER | Graphics.VCENTER);
                if (transitioning)
                    break;

                drawText(g, TextTable.strings[114], 104, 127, Graphics.TOP | Graphics.HCENTER, -16769731);
                drawInt(g, playerCount, 104, 145, Graphics.TOP | Graphics.HCENTER, -16769731);
                // Arrows above and below the count, which up and down change in handleInput.
                drawArrow(g, 104, 97, 0, -65536);
                drawArrow(g, 104, 183, 1, -65536);

                break;
            case 30:
            case 31:
            case 32:
            case 60:
                drawBackground(g, activeMenu.title, false);
                drawBox(g, 104, 145, Graphics.HCENTER | Graphics.VCENTER);

                break;
            case 33:
                drawBackground(g, TextTable.strings[118], true);
                break;
            case 34:
                drawBackground(g, TextTable.strings[116], false);
                drawBox(g, 104, 113, Graphics.HCENTER | Graphics.VCENTER);
                drawBox(g, 104, 171, Graphics.HCENTER | Graphics.VCENTER);
                if (transitioning)
                    break;
                g.setClip(0, 0, 208, 208);

                drawText(g, TextTable.strings[161], 15, 97, Graphics.TOP | Graphics.LEFT, -16769731);
                // Index onlineRank - 1 turns the 1-based rank from receiveScores into a table
                // slot.
                drawInt(g, onlineScores[onlineRank - 1], 193, 97, Graphics.TOP | Graphics.RIGHT, -16769731);
                drawText(g, TextTable.strings[162], 15, 115, Graphics.TOP | Graphics.LEFT, -16769731);
                drawInt(g, onlineRank, 193, 115, Graphics.TOP | Graphics.RIGHT, -16769731);
                drawText(g, TextTable.strings[164], 104, 155, Graphics.TOP | Graphics.HCENTER, -16769731);
                drawText(g, onlineNames[onlineRank - 1], 104, 173, Graphics.TOP | Graphics.HCENTER, -16769731);
                break;
            case 69:
                drawBackground(g, TextTable.strings[120], true);

                break;
            default:
                break;
        }
        // Each state picks the code passed to host.drawSoftKeys; state 0 outside the tutorial adds
        // 8 to 4 once a guess exists, and name entry passes its code only when some text has been
        // typed.
        int buttons = 0;
        switch (state) {
            case 0:
                if (tutorialMode) {
                    buttons = 3;
                } else {
                    buttons = 4;
                    if (currentRound.guessCount > 0)
                        buttons = 12;
                }
                break;
            case 1:
                if (tutorialMode) {
                    buttons = 3;
                }
                break;
            case 10:
            case 11:
                if (barOpen) {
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
                if (nameEntry.length > 0)
                    buttons = 18;
                break;
            case 33:
            case 60:
                break;
            default:
                buttons = 3;
                break;
        }

        if (!isAnimating() && !demoRunning)
            host.drawSoftKeys(g, buttons);

    }

    /**
     * Draws the play screen: the ten-row board between y 16 and 157, offset by scrollPos with row
     * 10 at the top, then the rack with its selector arrows, the submit button, the clock bar and
     * the scroll bar. Every visible row gets slots, its number and a feedback panel; only rows
     * below guessCount get pegs.
     */
    private void paintBoard(Graphics g) {
        PegSprite theme = themes[currentTheme];
        g.setColor(-16777216);
        g.setClip(0, 16, 48, 141);
        g.fillRect(0, 16, 48, 141);
        int[][] rows = currentRound.guesses;
        int[] replay = guessReplay.pegs;
        int i = 10;

        int y = 16 - scrollPos;
        while (--i >= 0) {
            // Rows are 32 px tall and only those overlapping the board area are drawn.
            if (y + 32 >= 16 && y <= 157) {
                int x = 48;
                // Four slots 30 px apart from x 48: frame 0 at the left end, 2 at the right end, 1
                // between.
                for (int p = 0; p < 4; p++) {
                    if (p == 0) {
                        theme.drawSlot(g, x, y, 0);
                    } else if (p == 3) {
                        theme.drawSlot(g, x, y, 2);
                    } else {
                        theme.drawSlot(g, x, y, 1);
                    }
                    x += 30;
                }
                drawNumber(g, i < 9 ? 20 : rowTenX, y + 10, i + 1, 10, false);
                int[] codes = rows[i];
                // The latest guess row draws from guessReplay, so its slide-in and feedback
                // animation show. Other rows use the stored guesses with fully shown feedback pegs
                // (state 2).
                if (i == currentRound.guessCount - 1)
                    codes = replay;
                x = 64;
                for (int p = 0; p < 4; p++) {
                    int peg = codes[p];
                    // Replay pegs pass their animation state as flags; stored rows pass 0.
                    int flags = codes == replay ? guessReplay.states[p] : 0;
                    if (i < currentRound.guessCount) {
                        int v = 0;
                        switch (currentTheme) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Themes 2 to 5 flash the random highlighted peg.
                                if (highlightTime > 0 && highlightRow == i && highlightColumn == p) {
                                    v = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        theme.drawPeg(g, x, y + 16, peg, flags, v);
                    }
                    x += 30;
                }
                theme.drawResultPanel(g, 168, y);
                // Feedback slots fill exact pegs (kind 0) first, then colour-only (kind 1): result
                // 0x12 gives kinds 0, 1, 1 and slot 3 stays empty.
                int result = currentRound.results[i];
                int exact = result >> 4;
                int colorOnly = result & 0xf;
                for (int k = 0; k < 4; k++) {
                    int xx = 168 + Layout.resultPegX[k];
                    int yy = y + Layout.resultPegY[k];
                    int m = -1;
                    if (exact > 0) {
                        m = 0;
                        exact--;
                    } else if (colorOnly > 0) {
                        m = 1;
                        colorOnly--;
                    }
                    int f = 2;
                    if (codes == replay) {
                        f = feedbackStates[k];
                    }
                    if (f >= 0 && m >= 0)
                        PegSprite.drawResultPeg(g, xx - 4, yy - 6, m, f);
                }
            }
            y += 32;
        }

        theme.drawFrame(g, 208, 157);

        // Peg rack for the current guess.
        g.setClip(0, 189, 208, 19);
        g.setColor(theme.color(0));
        g.fillRect(0, 189, 208, 19);
        int numPegs = game.colorCount;
        int x = 64;
        for (int p = 0; p < 4; p++) {
            int peg = currentGuess.pegs[p];
            int flags = currentGuess.states[p];
            // The rack draws with v 1 for themes 0 and 1 and 0 for the others, the reverse of the
            // board rows.
            int v = 1;
            switch (currentTheme) {
                case 2:
                case 3:
                case 4:
                case 5:
                    v = 0;
                    break;
                default:
                    break;
            }
            theme.drawPeg(g, x, 182, peg, flags, v);

            if (p == selector && state == 0) {
                // The arrows show the neighbouring colours: with 8 colours and peg 0 the upper
                // arrow takes colour 7 and the lower colour 1; an empty slot (-1) shows 7 above
                // and 0 below.
                int c = peg;
                if (--c < 0)
                    c = numPegs - 1;
                // arrowColors has ten entries, enough for the largest colour count in levelSizes.
                drawArrow(g, x, 158, 0, arrowColors[c]);
                c = peg;
                if (peg < 0 || ++c >= numPegs)
                    c = 0;
                drawArrow(g, x, 195, 1, arrowColors[c]);
            }
            x += 30;
        }

        int frame = 0;
        // Button frame 3 when the selector is on it and the rack can be submitted, or while
        // feedback plays; 1 when only selected; 2 when only submittable; 0 otherwise.
        if (selector == 4 && currentRound.canSubmit(currentGuess.pegs) || state == 1)
            frame = 3;
        else if (selector == 4)
            frame = 1;
        else if (currentRound.canSubmit(currentGuess.pegs))
            frame = 2;

        int blink = 0;
        if (blinkOn && selector == 4)
            blink = -1;

        PegSprite.drawButton(g, 174, 172, frame + blink);

        // Top bar with the clock.
        g.setClip(0, 0, 208, 16);
        g.setColor(theme.color(0));
        g.fillRect(0, 0, 208, 15);
        g.setColor(theme.color(1));
        g.fillRect(0, 15, 208, 1);
        // Splits the clock into digits by place: 754000 ms gives 1, 2, 3 and 4, shown as 12:34.
        int time = elapsedMs;
        int div = 600000;
        int tenMinutes = time / div;
        time -= tenMinutes * div;
        div = 60000;
        int minutes = time / div;
        time -= minutes * div;
        div = 10000;
        int tenSeconds = time / div;
        time -= tenSeconds * div;
        div = 1000;
        int seconds = time / div;
        timeDigits[1] = tenMinutes;
        timeDigits[2] = minutes;
        timeDigits[4] = tenSeconds;
        timeDigits[5] = seconds;
        drawDigits(g, timeX, 1, timeDigits);

        // Scroll bar.
        g.setColor(theme.color(1));
        g.setClip(200, 15, 8, 143);
        g.drawRect(200, 15, 7, 142);
        g.fillRect(201, 23, 6, 1);
        g.fillRect(201, 149, 6, 1);
        g.setColor(-4784128);
        g.fillRect(201, 24, 6, 125);

        // scrollPos 0 puts the 55 px thumb at y 24 and 179 puts it at 94, so its bottom lands on
        // 149, the end of the track.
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
     * Draws value in decimal from the divisor's place down, counting each digit by repeated
     * subtraction instead of division. Leading zeros are skipped unless asked for. Each glyph
     * after the first gets one extra pixel, and each advance is the glyph width minus 1. For 10
     * with divisor 10 it draws 1, then 0 because the remainder is 0.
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
            if (count > 0 || leadingZeros || value == 0) {
                if (drawn > 0)
                    x++;
                numberImages[count].draw(g, x, y);
                x += Layout.digitWidths[count] - 1;
                drawn++;
            }
            div /= 10;
            count = 0;
        }
    }

    /**
     * Draws the listed numbers.png frames left to right, each advancing by its own width.
     */
    private void drawDigits(Graphics g, int x, int y, int[] num) {
        for (int i = 0; i < num.length; i++) {
            int k = num[i];
            numberImages[k].draw(g, x, y);
            x += Layout.digitWidths[k];
        }
    }

    /**
     * Fills the arrow shape from Layout.arrowShapes, read as groups of x, y, width and height, in
     * the given colour, clipped to a 16 by 11 box centred on x, then draws the menuArrows frame
     * over it.
     */
    private static void drawArrow(Graphics g, int x, int y, int arrow, int color) {
        x -= 8;
        g.setClip(x, y, 16, 11);
        g.setColor(color);
        int[] shape = Layout.arrowShapes[arrow];
        for (int i = 0; i < shape.length; ) {
            g.fillRect(x + shape[i++], y + shape[i++], shape[i++], shape[i++]);
        }
        menuArrows[arrow].draw(g, x, y);
    }

    /**
     * Draws the entered name centred on x 104 with an underline cursor below it: 10 px wide past
     * the end of the text, centred when empty, under the last character when the cursor is before
     * the end, and left out once the cursor reaches maxLength.
     */
    private void drawTextCursor(Graphics g, Font font, int y) {
        String s = nameEntry.text();
        int w = font.stringWidth(s);
        drawText(g, s, 104, y, Graphics.TOP | Graphics.HCENTER, -16769731);
        g.setColor(-16769731);
        int pos = nameEntry.cursor;
        int len = s.length();
        int x = 104 + (w >> 1);
        int lineWidth = 10;
        if (pos == 0 && len == 0) {
            x -= 5;
        } else if (pos < len) {
            char c = s.charAt(len - 1);
            lineWidth = font.charWidth(c);
            x += 1 - lineWidth;
        }
        if (pos < nameEntry.maxLength) {
            g.fillRect(x, y + 15 + 1, lineWidth, 1);
        }
    }

    /**
     * Draws the panel at the current animated size.
     */
    private void drawBox(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, boxWidth, boxHeight, anchor);
    }

    /**
     * Without RIGHT or HCENTER and without BOTTOM or VCENTER in the anchor, x, y is the top-left.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int anchor) {
        // Draws a panel with cut corners: three black rows along the bottom, each 2 px narrower
        // than the one above, then grey outlines and a white fill. The clip reaches 1 px around
        // the box and 2 px below it so the bottom rows fit.
        if ((anchor & Graphics.RIGHT) > 0)
            x -= w;
        else if ((anchor & Graphics.HCENTER) > 0)
            x -= w >> 1;
        if ((anchor & Graphics.BOTTOM) > 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) > 0)
            y -= h >> 1;

        g.setClip(x - 1, y - 1, w + 2, h + 3);
        g.setColor(-16777216);
        int i = 3;
        int inset = 1;
        while (--i >= 0) {
            g.fillRect(x - inset, y + h - inset, w + inset * 2, 1);
            inset--;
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
     * 120 + textY.
     */
    public final void drawMenu(Graphics g, MenuItem menu, int from, int to) {
        // Every kind of menu first draws the titled background; the rest depends on which menu is
        // passed.
        drawBackground(g, menu.title, false);

        PegSprite theme = themes[currentTheme];

        int center = 145;
        int height;

        if (menu == scoreMenu) {
            String[] texts = new String[10];
            int[] values = new int[10];
            switch (state) {
                case 30:
                    texts = scoreNames;
                    values = scores;
                    break;
                case 31:
                    texts = bonusNames;
                    values = bonusScores;
                    break;
                case 32:
                    texts = onlineNames;
                    values = onlineScores;
                    break;
                default:
                    break;
            }

            drawFrame(g, 104, 145, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);

            int y = 120;
            for (int i = from; i < to; i++) {
                // The entry just added in name entry is drawn in a different colour.
                int color = i == newRank ? -1237980 : -16769731;
                drawInt(g, i + 1, 15, y, Graphics.TOP | Graphics.HCENTER, color);
                drawText(g, texts[i], 27, y, Graphics.TOP | Graphics.LEFT, color);
                drawInt(g, values[i], 166, y, Graphics.TOP | Graphics.RIGHT, color);
                y += 18;
            }
            // The score panel counts as 61 px high for placing the scroll arrows below.
            height = 61;
        } else if (menu != dialogMenu && menu != pageMenu) {
            int rowH = 27;

            if (menu == popupMenu)
                center = 104;
            // Plain menu rows are 27 px apart; five rows give a height of 123, so the first row
            // sits at 145 - 61 = 84.
            height = rowH * (to - from) - 12;
            int y = center - (height >> 1);
            for (int i = from; i < to; i++) {
                int textColor;
                int barColor;
                int edgeColor;
                int edge = 2;
                int bar = 1;
                int lineColor;

                if (menu != popupMenu) {
                    textColor = theme.color(8);
                    barColor = theme.color(3);
                    edgeColor = theme.color(5);
                    lineColor = theme.color(6);

                    // The selected row widens its outer edge from 2 to 5 px and its bar from 1 to
                    // 4 px on each side.
                    if (i == menu.selected) {
                        textColor = theme.color(7);
                        barColor = theme.color(2);
                        edgeColor = theme.color(4);

                        edge = 5;
                        bar = 4;
                    }
                } else {
                    textColor = popupTextColor;
                    barColor = popupBarColor;
                    edgeColor = popupEdgeColor;

                    lineColor = popupLineColor;

                    if (i == menu.selected) {
                        textColor = popupTextColorSelected;
                        barColor = popupBarColorSelected;
                        edgeColor = popupEdgeColorSelected;

                        edge = 5;
                        bar = 4;
                    }
                }
                g.setColor(edgeColor);
                g.fillRect(0, y - edge, 208, 15 + (edge << 1));
                g.setColor(barColor);
                g.fillRect(0, y - bar, 208, 15 + (bar << 1));
                g.setColor(lineColor);
                g.fillRect(0, y + 15 + edge, 208, 1);

                int iconOffset = 0;

                // The theme menu shifts the text 9 px left and draws each theme's icon at x 172,
                // or icon 6 for a locked theme.
                if (menuItems != null && menu == menuItems[5]) {
                    iconOffset = -9;
                    SpriteImage icon;
                    if (i > unlockedThemes) {
                        icon = menuIcons[6];
                    } else {
                        icon = menuIcons[themeIcons[i]];
                    }
                    icon.draw(g, 172, y + 1);
                    g.setClip(0, 0, 208, 208);
                }
                drawText(g, menu.items[i], 104 + iconOffset, y, Graphics.TOP | Graphics.HCENTER, textColor);

                y += rowH;
            }
        } else {
            drawFrame(g, 104, 145, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);

            int y = 120 + textY;
            for (int i = from; i < to; i++) {
                drawText(g, menu.items[i], 104, y, Graphics.TOP | Graphics.HCENTER, -16769731);
                y += 18;
            }
            height = 61;
        }

        // For type 2 menus selected is a scroll offset and last is the item count minus the
        // visible rows; other menus stop at their last item.
        int last = menu.count();
        if (menu.type == 2) {
            last -= to - from;
        } else {
            last--;
        }
        // For the 61 px score panel the up arrow sits at 145 - 48 = 97 and the down arrow at 145 +
        // 39 = 184.
        int top = center - ((height >> 1) + 7 + 11);
        int bottom = center + (height >> 1) + 7 + 2;

        int arrowColor = -65536;

        if (menu.selected > 0)
            drawArrow(g, 104, top, 0, arrowColor);
        if (menu.selected < last)
            drawArrow(g, 104, bottom, 1, arrowColor);

        // Soft-key bits are ORed from several rules, so a menu can earn bit 2 more than once; the
        // theme menu gets bit 2 only from unlockedThemes > 0.
        int softKeys = 0;
        if (menu == popupMenu) {
            softKeys = 2;
        } else {
            if (menu == menuItems[5] && unlockedThemes > 0)
                softKeys = 2;
            if (menu == scoreMenu && pendingMenu == 0)
                softKeys |= 2;
            if (menu == pageMenu)
                softKeys |= 2;

            if ((menu.parent != null || mainGame.inProgress) && menu != menuItems[10])
                softKeys |= 1;
            if ((menu.action != null || menu.type != 2) && menu != menuItems[5])
                softKeys |= 2;
        }
        host.drawSoftKeys(g, softKeys);
    }

    public final void drawTitle(Graphics g, String text) {
        g.setClip(0, 0, 208, 208);
        titleScreen.drawFull(g, 0, 0);
        ((GameDisplay) host).titleEffect(g, 2);

        titleFore.drawFull(g, 0, 0);
        drawOutlined(g, text, 104, 143, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Drops the title images, which drawScreen's null check then skips.
     */
    public final void release() {
        titleScreen = null;
        titleFore = null;
        ((GameDisplay) host).titleEffect(null, 3);
    }

    /**
     * Mode 1 draws on menuScreen; mode 0 would use titleScreen.
     */
    private void drawBackground(Graphics g, String text, boolean bar) {
        drawScreen(g, text, 1, bar);
    }

    private void drawScreen(Graphics g, String text, int mode, boolean bar) {
        g.setColor(-13279070);
        g.setClip(0, 0, 208, 208);
        g.fillRect(0, 0, 208, 208);

        SpriteImage image;

        // Skipped when the chosen image is null, as titleScreen is after release.
        if ((image = mode == 0 ? titleScreen : menuScreen) != null)
            image.draw(g, 0, 0);

        if (text != null) {
            g.setClip(0, 0, 208, 208);
            g.setColor(-16777216);

            if (bar) {
                if (mode == 0) {
                    drawOutlined(g, text, 104, 143, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.fillRect(0, 140, 208, 21);
                    drawText(g, text, 104, 143, Graphics.TOP | Graphics.HCENTER, -1);
                }
            } else {
                // Titles too wide for one line are split after the colon.
                if (GameDisplay.font.stringWidth(text) >= 208) {
                    g.fillRect(0, 40, 208, 42);
                    drawText(g, text.substring(0, 1 + text.indexOf(":")), 104, 43, Graphics.TOP | Graphics.HCENTER, -1);
                    text = text.substring(1 + text.indexOf(":"), text.length());
                } else {
                    g.fillRect(0, 61, 208, 21);
                }
                drawText(g, text, 104, 64, Graphics.TOP | Graphics.HCENTER, -1);
            }
        }

        g.setClip(0, 0, 208, 208);
    }

    /**
     * A visible count of 0 draws every line from first.
     */
    private void drawLines(Graphics g, int x, int y, int alignment, int first, int visible) {
        int n = lines.length;
        if (visible == 0)
            visible = n;
        for (int i = first, l = 0; l < visible && i < n; l++, i++) {
            drawText(g, lines[i], x, y, alignment, -16769731);
            y += 18;
        }
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameDisplay.font);
        // All text is raised 2 px.
        y -= 2;
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, -1);
    }

    /**
     * Four black copies 1 px left, right, up and down, then white text on top.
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
     * Index -1 builds a fresh popup from GameMain.popupOptions; 0 to 10 show menuItems[index]
     * after refreshing the entries that depend on current settings. Opening the main menu sets
     * GameMain.current.menuEntered and switches to track 1.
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
                // The sound entry's text follows soundOn.
                if (GameMain.soundOn)
                    menu.items[5] = TextTable.strings[25];
                else
                    menu.items[5] = TextTable.strings[26];
                break;
            case 5: {
                // The theme menu opens on the current theme; entries past unlockedThemes show text
                // 93.
                menu.selected = currentTheme;
                int i = 6;
                while (--i >= 0) {
                    if (i > unlockedThemes)
                        menu.items[i] = TextTable.strings[93];
                    else
                        menu.items[i] = TextTable.strings[themeNameIds[i]];
                }
                break;
            }
            case 7:
            case 9:
                // The yes or no menus 7 and 9 open with their second option, text 4, selected.
                menu.selected = 1;
                break;
            case 10:
                // The tutorial's leave menu clears tutorialMode while it is open; choosing text 4
                // sets it back.
                tutorialMode = false;
                break;
            default:
                break;
        }

        if (index == 0)
            saveSetting(1);

        // The second argument to host.showMenu is true only for menus 0 and 10.
        boolean hasPage = index == 0 || index == 10;
        host.showMenu(menu, hasPage);
    }

    /**
     * Handles a menu choice, with selection -1 meaning back. It finds the menu in menuItems by
     * identity, maps the selection through menuOptions to a text id and switches on that id, so
     * the inner case values below are text ids, not row positions.
     */
    public final void onMenuChoice(MenuItem menu, int selection) {
        if (menu.parent != null && selection == -1) {
            // Backing out of a text page shrinks the panel and shows its parent in state 60; other
            // child menus reset their selection and show the parent directly.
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

        if (menu == dialogMenu)
            return;

        // Any choice on the help page goes to the next tip, wrapping from page 6 to page 1.
        if (menu == pageMenu) {
            helpPage++;
            if (helpPage >= 6)
                helpPage = 0;
            openDialog(4);
            return;
        }

        // A choice on a score table reached after name entry clears the rank highlight and returns
        // to the main menu.
        if (menu == scoreMenu && pendingMenu == 0 && selection != -1) {
            pendingMenu = -1;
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
                        // Back on the main menu resumes play when a game is in progress, otherwise
                        // nothing happens.
                        if (mainGame.inProgress)
                            setState(0);
                        return;
                    case 6:
                        // While a game is in progress, starting another mode goes through confirm
                        // menu 7; pendingMode is the mode to start on yes.
                        if (mainGame.inProgress) {
                            pendingMode = 0;
                            next = 7;
                            break;
                        }
                        startGame(0);
                        return;
                    case 7:
                        if (mainGame.inProgress) {
                            pendingMode = 1;
                            next = 7;
                            break;
                        }
                        // A campaign past its first opponent offers menu 1. Text 23 continues with
                        // startGame(1, false); text 24 restarts.
                        if (levelIndex > 0) {
                            next = 1;
                            break;
                        }
                        startGame(1);
                        return;
                    case 8:
                        if (mainGame.inProgress) {
                            pendingMode = 2;
                            next = 7;
                            break;
                        }
                        startGame(2);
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
                        openDialog(0);
                        return;
                    case 16:
                        next = 9;
                        break;
                    case 25:
                    case 26:
                        // Both entries flip soundOn; 25 stops the music and 26 switches to track
                        // 1. The main menu is then rebuilt so its text follows the new setting,
                        // and settings are saved.
                        switch (item) {
                            case 25:
                                GameMain.soundOn = !GameMain.soundOn;
                                stopMusic();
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
                        startGame(1, false);
                        return;
                    case 24:
                        startGame(1);
                        return;
                    default:
                        return;
                }
            case 2: {
                int kind;
                switch (item) {
                    // Text 10 starts the tutorial, text 11 opens the tips at page 1, and texts 20
                    // to 22 open text pages 1 to 3.
                    case 10:
                        startGame(3);
                        return;
                    case 11:
                        helpPage = 0;
                        kind = 4;
                        break;
                    case 20:
                        kind = 1;
                        break;
                    case 21:
                        kind = 2;
                        break;
                    case 22:
                        kind = 3;
                        break;
                    default:
                        return;
                }
                openDialog(kind);
                return;
            }
            case 3:
                switch (item) {
                    case 27:
                        showScoreTable(30);
                        return;
                    case 28:
                        // With global scores, the campaign table is reached through menu 4, which
                        // also offers the online entries.
                        if (host.globalScores) {
                            openMenu(4);
                            return;
                        }
                        showScoreTable(31);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (item) {
                    case 29:
                        showScoreTable(31);
                        return;
                    case 30:
                        // The online table opens directly once scores have arrived; before that,
                        // menu 8 asks for confirmation first.
                        if (scoresReceived) {
                            showScoreTable(32);
                            return;
                        }
                        openMenu(8);
                        return;
                    case 31:
                        // A new best campaign total is sent as rank 1 of bonusScores and the
                        // screen waits in state 33; otherwise text page 5 opens.
                        if (newBest) {
                            host.requestScores(bonusNames[0], bonusScores[0]);
                            Thread.yield();
                            setState(33);
                            return;
                        }
                        openDialog(5);
                        return;
                    default:
                        return;
                }
            case 5:
                // Only unlocked themes can be chosen; the choice is stored with the settings.
                if (selection <= unlockedThemes) {
                    currentTheme = selection;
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
                        startGame(pendingMode);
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
                        // Asks the host for scores with no name and 0, then waits in state 33
                        // until receiveScores changes the state.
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
                    // Leaving the tutorial restores the main game's round only when one is in
                    // progress.
                    case 3:
                        if (mainGame != null && mainGame.inProgress)
                            restoreRound();
                        openMenu(0);
                        return;
                    case 4:
                        tutorialMode = true;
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
     * During name entry every key goes to nameEntry. Cheat sequences are tracked only in
     * plain play.
     */
    public final void onKey(int key) {
        if (state == 23) {
            nameEntry.keyPressed(key);
            return;
        }

        if (state != 0 || demoRunning || tutorialMode || !cheatsEnabled)
            return;

        // Each sequence keeps its own position: a key that does not match resets only that
        // sequence to 0, without counting as its first key, and completing one resets both.
        int i = 2;
        while (--i >= 0) {
            int[] combo = cheatCodes[i];
            int k = cheatProgress[i];
            if (key == combo[k]) {
                k++;
                if (k == combo.length) {
                    switch (i) {
                        case 0: {
                            // Reveal the code.
                            int[] secret = currentRound.secret.pegs;
                            // Copies the secret into the rack and submits it, flagging assistUsed
                            // so the tally drops the bonuses.
                            int j = 4;
                            while (--j >= 0)
                                currentGuess.pegs[j] = secret[j];

                            assistUsed = true;
                            submitGuess();
                            break;
                        }
                        case 1:
                            // Unlock every theme.
                            unlockedThemes = 6;
                            break;
                        default:
                            break;
                    }
                    for (k = 0; k < 2; k++)
                        cheatProgress[k] = 0;
                } else {
                    cheatProgress[i]++;
                }
            } else {
                cheatProgress[i] = 0;
            }
        }
    }

    /**
     * Reads one frame of input, either the scripted keysPressed bits during a demo or GameMain's
     * key states, then acts on the current state. Outside a demo the tutorial only takes select,
     * OK and back. Keys are cleared at the end so each press acts once.
     */
    private void handleInput() {
        if (isAnimating())
            return;

        boolean left;
        boolean right;
        boolean up;
        boolean down;
        boolean pageUp;
        boolean pageDown;
        boolean select;
        boolean history;
        boolean back;
        boolean ok;

        if (demoRunning) {
            left = (keysPressed & 4) > 0;
            right = (keysPressed & 8) > 0;
            up = (keysPressed & 1) > 0;
            down = (keysPressed & 2) > 0;
            pageUp = (keysPressed & 0x200) > 0;
            pageDown = (keysPressed & 0x800) > 0;
            select = (keysPressed & 0x10) > 0;
            history = false;
            back = false;
            ok = false;
        } else {
            if (tutorialMode) {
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
            select = GameMain.isKeyPressed(16);
            ok = GameMain.isKeyPressed(64);
            back = GameMain.isKeyPressed(128);
        }

        switch (state) {
            case 0:
                if ((ok || select) && tutorialMode && !demoRunning)
                    advanceTutorialPage();
                if (back && tutorialMode) {
                    openMenu(10);
                    previousState = 0;
                    break;
                }
                // Back scrolls toward the latest rows and queues the hint: with 3 guesses row 4 is
                // asked for, an offset of 160; from 8 guesses on, row 8 gives 32.
                if (back && !tutorialMode && currentRound.guessCount > 0 && !hintPending) {
                    int row;
                    if (currentRound.guessCount > 8) {
                        row = 8;
                    } else {
                        row = currentRound.guessCount + 1;
                    }
                    scrollToRow(row);
                    hintPending = true;
                }
                if (ok && !tutorialMode) {
                    openMenu(0);
                    break;
                }
                if (history) {
                    setState(15);
                    setTarget(65, 130, 3);
                    break;
                }
                // Left and right wrap the selector through the four slots and the button; up and
                // down on a slot change its colour.
                if (left) {
                    if (--selector < 0)
                        selector = 4;
                } else if (right) {
                    if (++selector > 4)
                        selector = 0;
                } else if (up && selector < 4) {
                    // savedGuess mirrors the player's own choices, not the tutorial's, so
                    // restoreRound can put them back.
                    currentGuess.cycle(selector, 0, game.colorCount);
                    if (!tutorialMode && !demoRunning)
                        savedGuess.pegs[selector] = currentGuess.pegs[selector];
                } else if (down && selector < 4) {
                    currentGuess.cycle(selector, 1, game.colorCount);
                    if (!tutorialMode && !demoRunning)
                        savedGuess.pegs[selector] = currentGuess.pegs[selector];
                } else if (select) {
                    // A rack the round will not take may bring a remark instead: the opponent's
                    // line in the campaign, text 159 in mode 0, text 160 otherwise.
                    if (selector == 4) {
                        if (currentRound.canSubmit(currentGuess.pegs)) {
                            submitGuess();
                        } else if (currentRound.isRejected(currentGuess.pegs)) {
                            String text;
                            if (game.mode == 1) {
                                text = "\"" + TextTable.strings[levelTexts[4][levelIndex]] + "\"";
                            } else {
                                String[] table;
                                int id;
                                if (game.mode == 0) {
                                    table = TextTable.strings;
                                    id = 159;
                                } else {
                                    table = TextTable.strings;
                                    id = 160;
                                }
                                text = table[id];
                            }
                            promptText = text;
                            lines = wrapText(GameDisplay.font, promptText, 198);
                            setState(13);
                        }
                    } else if (!tutorialMode) {
                        selector = 4;
                    }
                }
                if (pageUp) {
                    scrollBy(-32);
                    break;
                }
                if (pageDown) {
                    scrollBy(32);
                }
                break;
            case 1:
                if (!currentGuess.isAnimating() && !guessReplay.isAnimating()) {
                    if ((ok || select) && tutorialMode && tutorialPage < 8)
                        advanceTutorialPage();
                    if (back && tutorialMode) {
                        openMenu(10);
                        previousState = 1;
                    }
                }
                break;
            case 10:
                if (barOpen && ok) {
                    pauseTime = 1500;
                    tallyTime = 0;
                    tallyStep = 0;
                    pauseTime = 1500;
                    // Example: solved in 6 rows after 4:10 leaves 4 rows, a row bonus of 80, and
                    // 350000 ms, a time bonus of 350; after ten minutes the time bonus is 0.
                    unusedRows = 10 - currentRound.guessCount;
                    timeLeft = 600000 - elapsedMs;
                    if (timeLeft < 0)
                        timeLeft = 0;
                    timeBonus = timeLeft / 1000;
                    rowBonus = unusedRows * 20;
                    timeBonusShown = 0;
                    rowBonusShown = 0;
                    if (game.mode == 1) {
                        campaignTarget = bonusValue + timeBonus + rowBonus;
                    }
                    // After the reveal cheat, both bonuses are cleared, campaignTarget stays at the
                    // old total, and the flag resets for the next round.
                    if (assistUsed) {
                        timeBonus = 0;
                        rowBonus = 0;
                        campaignTarget = bonusValue;
                        assistUsed = false;
                    }
                    setState(12);
                    int height;
                    if (game.mode == 1) {
                        height = 117;
                    } else {
                        height = 110;
                    }
                    // Campaign tallies get a taller panel for their extra row.
                    setTarget(188, height, 3);
                    saveSetting(1);
                }
                break;

            case 11:
                // After a lost round, mode 0 returns to the menu and modes 1 and 2 open the reply
                // panel.
                if (barOpen && ok) {
                    switch (game.mode) {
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
                    // OK while counting sets fastFill; OK after the count ends the game, saves,
                    // and closes the panel so update can move on.
                    if (tallyStep == 3) {
                        game.inProgress = false;
                        // Solving the last opponent opens one more theme; themes are 0 to 5.
                        // themeUnlocked is set only when a new one opened.
                        if (game.mode == 1 && levelIndex == 5) {
                            unlockedThemes++;
                            themeUnlocked = true;
                            if (unlockedThemes > 5) {
                                unlockedThemes--;
                                themeUnlocked = false;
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
                if (ok || select)
                    setTarget(1, 1, 0);
                break;
            case 14:
                if (ok || select) {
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
                // OK needs at least one character. The name goes into the campaign or main table;
                // a campaign total above any before sets newBest so it can be sent from menu 4.
                if (ok && nameEntry.length > 0) {
                    String name = nameEntry.text();
                    if (game.mode == 1) {
                        insertScore(bonusScores, bonusNames, bonusValue, name);
                        if (bonusValue > highScore) {
                            newBest = true;
                            highScore = bonusValue;
                        }
                    } else {
                        insertScore(scores, scoreNames, scoreValue, name);
                    }
                    lastName = name;
                    host.saveData(1);
                    setTarget(1, 1, 0);
                } else if (back) {
                    // Back deletes one character of the name.
                    nameEntry.deleteChar();
                }
                break;
            case 24:
                if (ok) {
                    setTarget(1, 1, 0);
                } else if (down) {
                    // The player count wraps within 2 to 5.
                    playerCount--;
                    if (playerCount < 2)
                        playerCount = 5;
                } else if (up) {
                    playerCount++;
                    if (playerCount > 5)
                        playerCount = 2;
                } else if (back) {
                    // Back leaves mode 2 before it starts and returns to the main menu.
                    game.inProgress = false;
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
        keysPressed = 0;
        GameMain.clearKeys();
    }

    /**
     * Blocks input while a resize, scroll, busy flag or cooldown is active, and discards keys
     * pressed meanwhile so they do not act afterwards.
     */
    private boolean isAnimating() {
        boolean blocked = transitioning || scrolling || busy || cooldown > 0;

        if (blocked)
            GameMain.clearKeys();
        return blocked;
    }

    /**
     * Switches back to the main game after the tutorial. It reloads the game's round, its last
     * guess row, and the rack pegs kept in savedGuess.
     */
    private void restoreRound() {
        tutorialMode = false;
        demoRunning = false;

        game = mainGame;
        currentRound = game.round();
        // With guesses on the board, the replay row takes the last guess so paintBoard draws that
        // row; the rack gets savedGuess in both cases.
        int lastRow = currentRound.guessCount - 1;
        if (lastRow >= 0) {
            guessReplay.clear();
            for (int i = 4; --i >= 0; ) {
                guessReplay.pegs[i] = currentRound.guesses[lastRow][i];
                currentGuess.pegs[i] = savedGuess.pegs[i];
            }
        } else {
            System.arraycopy(savedGuess.pegs, 0, currentGuess.pegs, 0, 4);
        }
    }

    // Returns exact matches in the high nibble and colour-only matches in the low nibble.
    private static int countMatches(int[] guess, int[] secret, int length) {
        // secretUsed[j] marks secret positions already paired, so each secret peg counts at most
        // once. Exact positions are marked on both sides before colour pairing starts.
        boolean[] guessUsed = new boolean[length];
        boolean[] secretUsed = new boolean[length];
        int exact = 0;
        int matched = 0;

        // First pass: exact positions, marked on both sides so the colour pass skips them.
        for (int i = length; --i >= 0; ) {
            if (guess[i] == secret[i]) {
                guessUsed[i] = true;
                secretUsed[i] = true;
                exact++;
            }
        }
        // Worked example with repeats: guess {1,1,2,2} against secret {1,2,1,1} give one exact peg
        // at position 0 and two colour pegs, so the result is 0x12 (18).
        for (int i = length; --i >= 0; ) {
            if (guessUsed[i])
                continue;
            for (int j = length; --j >= 0; ) {
                if (!secretUsed[j] && guess[i] == secret[j]) {
                    secretUsed[j] = true;
                    matched++;
                    break;
                }
            }
        }

        // Four exact pegs give 0x40 = 64, the solved value finishRound tests.
        return (exact << 4) | matched;
    }

    /**
     * Formats m:ss with unpadded minutes: 754000 gives 12:34 and 65000 gives 1:05; timeBuffer is
     * emptied first on each call.
     */
    private final String formatTime(int millis) {
        timeBuffer.delete(0, timeBuffer.length());
        int s = millis / 1000;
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
     * Mode 0 reads settings and mode 1 the score record, in the order writeState writes them.
     * newBest and highScore are read once per entry and the last read wins; maxRecord is only ever
     * raised; a campaign index of 6 or more is reset to 0.
     */
    public final void readState(DataInputStream stream, int mode) throws IOException {
        if (mode == 0) {
            int record = stream.readInt();
            if (GameMain.maxRecord < record)
                GameMain.maxRecord = record;
            GameMain.soundOn = stream.readBoolean();
            currentTheme = stream.readInt();
        }
        if (mode == 1) {
            int i = 10;
            while (--i >= 0) {
                scores[i] = stream.readInt();
                bonusScores[i] = stream.readInt();
                onlineScores[i] = stream.readInt();
                newBest = stream.readBoolean();
                highScore = stream.readInt();
                scoreNames[i] = stream.readUTF();
                bonusNames[i] = stream.readUTF();
                onlineNames[i] = stream.readUTF();
            }
            lastName = stream.readUTF();
            // The last name entered starts as the text of the next name entry.
            nameEntry.setText(lastName);
            unlockedThemes = stream.readInt();
            levelIndex = stream.readInt();
            bonusValue = stream.readInt();
            if (levelIndex >= 6)
                levelIndex = 0;
        }
    }

    /**
     * Mode 0 writes settings, mode 1 the score tables, the last name, unlocked themes, campaign
     * index and campaign total.
     */
    public final void writeState(DataOutputStream stream, int mode) throws IOException {
        if (mode == 0) {
            stream.writeInt(GameMain.maxRecord);
            stream.writeBoolean(GameMain.soundOn);
            stream.writeInt(currentTheme);
        }
        if (mode == 1) {
            int i = 10;
            // Entries go from index 9 down to 0, each with its three scores, the newBest flag,
            // highScore and three names. readState reads the same order.
            while (--i >= 0) {
                stream.writeInt(scores[i]);
                stream.writeInt(bonusScores[i]);
                stream.writeInt(onlineScores[i]);
                stream.writeBoolean(newBest);
                stream.writeInt(highScore);
                stream.writeUTF(scoreNames[i]);
                stream.writeUTF(bonusNames[i]);
                stream.writeUTF(onlineNames[i]);
            }
            stream.writeUTF(lastName);
            stream.writeInt(unlockedThemes);
            // Only state 12, the tally after a solved campaign round, stores the next opponent,
            // so a resumed campaign does not replay the one just beaten.
            int index = levelIndex;
            if (state == 12 && game.mode == 1)
                index++;
            stream.writeInt(index);
            stream.writeInt(bonusValue);
        }
    }

    /**
     * Returns 0 to range - 1 for a positive range, and 0 for a range of 0; negative nextInt values
     * are negated before the remainder is taken.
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
     * Text pages share dialogMenu and overwrite its title. Kind 4 is the help page on pageMenu,
     * numbered helpPage + 1 of 6.
     */
    private void openDialog(int kind) {
        String text = null;
        int width = 0;
        textY = 0;
        MenuItem menu = dialogMenu;

        // Kinds 0 to 3 and 5 fill dialogMenu with a title and wrapped body; kind 4 uses pageMenu
        // with a page number title.
        switch (kind) {
            case 0:
                menu.title = TextTable.strings[15];
                text = TextTable.strings[195];
                width = 184;
                break;
            case 1:
                menu.title = TextTable.strings[20];
                text = TextTable.strings[178];
                width = 184;
                break;
            case 2:
                menu.title = TextTable.strings[21];
                text = TextTable.strings[179];
                width = 184;
                break;
            case 3:
                menu.title = TextTable.strings[22];
                text = TextTable.strings[180];
                width = 184;
                break;
            case 4:
                menu = pageMenu;
                menu.title = TextTable.strings[33] + " " + (helpPage + 1) + "/" + 6;
                text = TextTable.strings[tipIds[helpPage]];
                width = 184;
                menuReplaced = true;
                break;
            case 5:
                menu.title = TextTable.strings[176];
                text = TextTable.strings[177];
                width = 184;
                break;
            default:
                break;
        }
        lines = wrapText(GameDisplay.font, text, width);

        if (kind == 4 || kind == 5) {
            // Pages under three lines are centred on 145: with one line (15 px), textY is 18 and
            // the line sits at y 138.
            int n = lines.length * 18 - 3;
            if (lines.length < 3)
                textY = 145 - ((n >> 1) + 120);
        }

        menu.items = lines;
        menu.selected = 0;
        activeMenu = menu;

        setTarget(198, 61, 3);

        setState(60);
    }

    /**
     * Mode 30, 31 or 32 picks the table; drawMenu reads it back from state.
     */
    private void showScoreTable(int mode) {
        // Titles: table 30 uses text 27, table 31 text 29 with global scores or 28 without, table
        // 32 text 30.
        activeMenu = scoreMenu;
        String title = new String();
        String[] table;
        int index;
        switch (mode) {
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

        scoreMenu.selected = 0;
        activeMenu.title = title;
        saveSetting(1);

        setTarget(198, 61, 3);

        setState(mode);
    }

    /**
     * Breaks t into lines no wider than maxW. Each line grows one break point at a time from
     * nextBreak, ends at a newline, and falls back to the last break that fit once it gets too
     * wide; a single word too wide for a whole line is cut at the longest prefix that fits. Lines
     * are trimmed. Example: "aa bb cc" with room for "aa bb" gives "aa bb" and "cc".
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
            do {
                int oldPos = newPos;
                String oldStr = line;
                newPos = nextBreak(t, newPos);

                // A newline before the next break ends the line there.
                if (newLine > -1 && newLine < newPos)
                    newPos = newLine;

                line = t.substring(pos, newPos).trim();

                int textWidth = font.stringWidth(line);
                if (textWidth > maxW) {
                    // oldPos equal to pos means the first word already overflows, so there is no
                    // earlier break to fall back to.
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
                        newPos = oldPos;
                        line = oldStr;
                    }
                    break;
                }
                // The newline itself is stepped over so the next line starts after it.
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
     * Returns where a line may next end after p: just after a wide character at p, before the next
     * wide character, or just past the next space, with the end of the string when no space
     * remains.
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
     * Tables are sorted high to low; returns the first index whose score does not beat num, so a
     * tie ranks above the existing entry, or -1 when all ten do. Example: {500, 300, 300, ...}
     * with 300 gives 1.
     */
    private static int findRank(int[] nums, int num) {
        int p = 0;
        while (p < 10 && num < nums[p])
            p++;

        if (p == 10)
            p = -1;
        return p;
    }

    /**
     * Shifts the entries from the new rank down by one, dropping the one at index 9, then stores
     * the new score and name; returns the rank or -1 when nothing was inserted.
     */
    private int insertScore(int[] nums, String[] names, int num, String name) {
        int pos = findRank(nums, num);

        if (pos >= 0) {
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
     * Result 0 copies the received names and scores into the online table. rank is 1-based, and -1
     * shows the table straight away; any other result shows state 69. Both arrays must hold no
     * more than ten entries.
     */
    public final void receiveScores(int result, String[] names, int[] values, int rank) {
        if (result == 0) {
            System.arraycopy(names, 0, onlineNames, 0, names.length);
            System.arraycopy(values, 0, onlineScores, 0, values.length);

            scoresReceived = true;
            newBest = false;
            onlineRank = rank;

            // pendingMenu 4 makes update link the online table under menu 4 and the main menu.
            pendingMenu = 4;

            if (onlineRank == -1) {
                showScoreTable(32);
                return;
            }

            setState(34);
            setTarget(198, 43, 3);
            return;
        }
        setState(69);
    }

    /**
     * Switches the music to track, unless GameDisplay.audio(4) returns 1 and track is already
     * current.
     */
    public static void saveSetting(int track) {
        if (GameDisplay.audio(4) == 1 && GameMain.currentTrack == track)
            return;

        GameMain.currentTrack = track;
        GameDisplay.audioTrack(3, track);
    }

    /**
     * currentTrack -1 never equals a track number, so the next saveSetting always switches.
     */
    private static void stopMusic() {
        GameMain.currentTrack = -1;
        GameDisplay.audio(1);
    }

    /**
     * The next update then measures a zero delta instead of the whole gap.
     */
    public final void resetTimer() {
        previousTime = 0L;
    }

    /**
     * No update is requested while waiting for scores in state 33.
     */
    public final void requestRepaint() {
        if (state != 33) {
            host.requestUpdate(4);
        }
    }
}
