/*
 * Runs a 128x128 code-breaking game in which the player sets four coloured pegs and gets exact and
 * colour-only feedback, along with the menus, level texts, score tables and a scripted tutorial
 * around it. The host calls loadResources until it returns true, then calls update and paint every
 * frame and forwards raw keys to handleKey and list choices to onItemAction. update first advances
 * the scroll and pop-up box animations in tick, then reads input through handleInput, and then
 * runs the logic for the current screenState. Most screens open with queueTransition followed by
 * setScreenState, and they move on once the box has shrunk back to 1x1. Scores, unlocks and series
 * progress go through save and load, and online results come back through receiveScores.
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
 * A single state machine keyed by screenState, which covers board play, banners, the score tally,
 * text boxes, name entry and lists. The game itself lives in a RowPair, and its active Row is
 * cached in board. The two RowPairs, mainGame and tutorialGame, let the tutorial run without
 * losing the player's board. Layout constants used here but not declared in this class, such as
 * digitWidths, scoreLabelIds and arrowShapes, come from the Layout interface it implements.
 */
public final class MenuScreen implements Layout {
    /**
     * handleKey watches the two key sequences only while this flag is set. No code in this class
     * changes it.
     */
    private static boolean cheatsEnabled = true;
    /**
     * This is the per-level value for mode 1, indexed by levelIndex and passed to configure as its
     * fourth argument. It also sets how many of the ten preview pegs on screen 20 are drawn lit.
     */
    public static final int[] maxTurns = { 6, 7, 8, 8, 9, 10 };
    /**
     * Indexed by levelIndex and passed to resetBoard as allowRepeats, which forwards it to
     * game.resetRows. Levels 0 and 1 pass false and the other four pass true.
     */
    public static final boolean[] bonusRounds = {
        false, false, true, true, true, true };
    // Digit frames of the clock; 10 and 11 are the separator frames.
    private static final int[] clockDigits = { 10, 0, 0, 11, 0, 0 };

    /**
     * Width in pixels of the six clock frames, made of four digits measured as digit 0 plus the
     * two separator frames 11 and 10. Each digit is assumed to be as wide as frame 0.
     */
    private static final int clockWidth =
      digitWidths[0] * 4 + digitWidths[11] + digitWidths[10];
    /**
     * Left edge that centres the clock on x 64. For example, a clock width of 30 gives 64 - 15 =
     * 49.
     */
    private static final int clockX = 64 - (clockWidth >> 1);
    /**
     * x position of the two-digit row number 10 in paintBoard, while rows 1 to 9 are drawn at x 1.
     * In Java the subtraction binds tighter than the shift, so this is (9 - (6 + digitWidths[1]))
     * >> 1.
     */
    private static final int rowTenX = 9 - (6 + digitWidths[1]) >> 1;

    /**
     * These are fixed colours for the language list, taken from row 0 of the palette, so the
     * language list does not follow the selected theme.
     */
    private static final int langTextColor =
        BoardRenderer.palette[8][0];
    private static final int langBarColor =
        BoardRenderer.palette[3][0];
    private static final int langEdgeColor =
        BoardRenderer.palette[5][0];
    private static final int langTextColorSelected =
        BoardRenderer.palette[7][0];
    private static final int langBarColorSelected =
        BoardRenderer.palette[2][0];
    /**
     * The selected language row keeps the same edge colour as unselected rows, while themed lists
     * switch to colour 4 for the selected edge.
     */
    private static final int langEdgeColorSelected =
        BoardRenderer.palette[5][0];
    private static final int langLineColor =
        BoardRenderer.palette[6][0];

    /**
     * Ten ARGB colours indexed by peg colour. paintBoard tints the up arrow with the colour the
     * previous step would give and the down arrow with the colour the next step would give.
     */
    private static final int[] arrowColors = {
        -16735977, -13931572, -1769472, -5054, -13551266,
        -6974059, -1973791, -62323, -551908, -6396628
    };
    /**
     * menuKinds, menuTitleIds and menuItemIds are indexed by menu number 0 to 10.
     */
    private static final int[] menuKinds = {
        0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0
    };
    /**
     * loadResources only looks up ids that are 0 or more, so a negative id would give a menu with
     * a null title. All ids shown here are positive.
     */
    private static final int[] menuTitleIds = {
        19, 7, 9, 12, 13, 14, 2, 5,
        32 , 17, 18
    };
    /**
     * These are the names of the six board themes. Menu 5 rebuilds its items from them in
     * selectItem.
     */
    private static final int[] themeNameIds = {
        125, 126, 127, 128, 129, 130
    };
    /**
     * onItemAction turns a selected row index back into the text id at menuItemIds[menu][index]
     * and switches on that id. So actions are keyed by text id, not by position: for example, menu
     * 0 row 0 gives id 6, which starts a free game. Menus 7 to 10 share the pair {3, 4}, where 3
     * confirms and 4 backs out.
     */
    private static final int[][] menuItemIds = {
        { 6, 7, 8, 12, 14, 25, 9, 15, 16 },
        { 23, 24 }, { 20, 21, 22, 10, 11 }, { 27, 28 }, { 29, 30, 31 },
        themeNameIds, { 0, 1 }, { 3, 4 }, { 3, 4 }, { 3, 4 }, { 3, 4 }
    };
    /**
     * This maps each unlocked theme row of menu 5 to its icon frame.
     */
    private static final int[] themeIcons = { 0, 2, 1, 3, 4, 5 };
    /**
     * This code is linked into the tutorial board and also drawn as sample pegs during tutorial
     * pages 10 to 12.
     */
    private static final int[] tutorialCode = { 2, 1, 0, 2 };
    /**
     * Indexed by tutorialPage (16 entries). A non-null row makes the page replay key masks: each
     * entry is OR'd into buttonsPressed, which handleInput reads in place of real keys (1 up, 2
     * down, 4 left, 8 right, 0x10 fire, 0x200 page up, 0x800 page down).
     */
    private static final int[][] stepKeys = {
        null,
        null,
        null, {
            2, 2, 2, 1, 1
        }, {
            8, 8, 4
        }, {
            8, 8, 8, 16
        }, null,
        null,
        null,
        null,
        null,
        null,
        null, {
            512, 512, 2048, 2048
        }, null,
        null
    };

    /**
     * These are the milliseconds to wait after each mask of the matching stepKeys row. Each
     * row must be at least as long as its stepKeys row.
     */
    private static final int[][] stepDurations = {
        null,
        null,
        null, {
            800, 800, 800, 800, 800, 250
        }, {
            800, 800, 250
        }, {
            250, 250, 1000, 250
        }, null,
        null,
        null,
        null,
        null,
        null,
        null, {
            800, 800, 800, 250
        }, null,
        null
    };
    /**
     * Starting roundScore for each level of mode 1, read by resetBoard. All six entries are 0.
     */
    public static final int[] roundScores = {
        0, 0, 0, 0, 0, 0
    };

    /**
     * Default scores for the free-game and level tables, copied in load phase 11 before any saved
     * data replaces them.
     */
    public static final int[] pegCounts = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Default player names for each of the ten table rows, used for both local tables.
     */
    public static final int[] textIds = {
        166, 167, 168, 169, 170, 171, 172, 173, 174, 175
    };
    /**
     * Indexed by playerIndex, which ranges from 0 to playerCount - 1, so five entries cover the
     * largest count of 5.
     */
    private static final int[] playerTurnIds = {
        99, 100, 101, 102, 103
    };
    /**
     * Header on score screen 12 in mode 2, picked by playerIndex, the player who made the winning
     * guess.
     */
    private static final int[] playerWinsIds = {
        107, 108, 109, 110, 111
    };
    /**
     * The rows are level names (6), level intro quotes (6), quotes after a won and a lost level
     * (18 each, three per level, read at levelIndex * 3 + pick), and a quote per level for a
     * repeated guess.
     */
    private static final int[][] levelTexts = {
        { 39, 40, 41, 42, 43, 44 }, { 45, 46, 47, 48, 49, 50 },
        { 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 },
        { 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 },
        { 87, 88, 89, 90, 91, 92 }
    };
    /**
     * These are read at unlockedThemes - 2 on the unlock screen 22.
     */
    private static final int[] unlockTextIds = {
        121, 122, 123, 124
    };
    /**
     * One text id for each of the six tips. onItemAction steps tipIndex through them and wraps
     * back to 0 after 5.
     */
    private static final int[] tipIds = {
        136, 137, 138, 139, 140, 141
    };
    /**
     * Tutorial text per page. Pages 3, 4, 5, 13 and 14 format the same id (142 + tutorialPage) with
     * key names.
     */
    private static final int[] tutorialPageIds = {
        142, 143, 144, 145, 146, 147, 148, 149,
        150, 151, 152, 153, 154, 155, 156, 157
    };

    /**
     * Each text here becomes the character set for one number key, in the same order as
     * letterKeys.
     */
    private static final int[] letterIds = {
        187, 188, 189, 190, 191, 192, 193, 194
    };

    /**
     * This is filled from letterIds in load phase 11.
     */
    private static char[][] letters = new char[8][];

    /**
     * letters[i] belongs to letterKeys[i], so KEY_NUM2 gets the characters of text 187 and
     * KEY_NUM9 gets those of text 194.
     */
    private static final int[] letterKeys = {
        Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9
    };
    /**
     * This gives the setDifficulty value per currentTheme when returning to the board.
     */
    private static final int[] themeMusic = {
        4, 1, 0, 2, 5, 3
    };
    /**
     * handleKey uses sequence 0 to enter the code as a guess and sequence 1 to set unlockedThemes
     * to 6.
     */
    private static final int[][] keySequences = GameBase.keySequences;

    /**
     * Owner of this screen. It receives host.setState, showList, saveProgress, drawKeyHints and
     * score submissions.
     */
    private GameMain host;
    /**
     * 0 is board input, 1 scores a guess, 10 and 11 are the won and lost banners, and 12 is the
     * score tally. 13 and 14 are message boxes over the board, 15 is the guess history, 20 to 22
     * are level texts, 23 is name entry and 24 picks the player count. 30 to 32 and 60 are
     * lists, 33 and 69 follow a score submission and 34 shows the online rank.
     */
    public int screenState;
    /**
     * Screen state to return to, 0 or 1, when the tutorial quit menu 10 is cancelled. handleInput
     * sets it whenever back opens that menu.
     */
    private int resumePhase;
    /**
     * Created on first use by randomInt and seeded from the clock.
     */
    private static Random random;
    /**
     * 0 means there is no previous frame, so the next update uses a delta of 0. resetTimer sets it
     * back to 0.
     */
    private long lastFrameTime;
    /**
     * Milliseconds since the previous update. All countdowns and the clock advance by this amount.
     */
    private int frameDelta;

    /**
     * While above 0, update counts it down and skips input and state logic. It holds the banners,
     * the gaps between tally steps and the tally start.
     */
    private int pauseTimer;
    /**
     * Reused by formatTime, which clears it before each call.
     */
    private StringBuffer timeBuffer = new StringBuffer();
    /**
     * Next load step for loadResources. It is public, so the host can read how far loading has
     * got.
     */
    public int phase = 0;
    /**
     * One renderer per theme. Every board and list draw goes through themes[currentTheme].
     */
    private BoardRenderer[] themes = new BoardRenderer[6];
    /**
     * Theme index 0 to 5. It is saved in section 0 and changed through menu 5.
     */
    private int currentTheme;
    private int tipIndex;
    /**
     * Set once online scores arrive. Until then, menu 4 item 30 goes to confirm menu 8 instead of
     * table 32.
     */
    private boolean hasScores;
    /**
     * Best bonusValue entered into the level table. Together with newRecord it decides whether
     * item 31 submits a score.
     */
    private int highScore;
    /**
     * Set when a level-table entry beats highScore, and cleared when online scores are received.
     */
    private boolean newRecord = false;
    /**
     * Set when finishing the last level raises unlockedThemes. Screen 21 then shows unlock screen
     * 22 before the table entry.
     */
    private boolean themeUnlocked;
    /**
     * The RowPair in play, either mainGame or tutorialGame. Every board read goes through game and
     * board.
     */
    private RowPair game;
    /**
     * The player's game. Its active flag drives the confirm menu, the resume path and
     * restoreBoard.
     */
    private RowPair mainGame;
    /**
     * Separate game for the tutorial, so mainGame keeps its rows during the tutorial.
     */
    private RowPair tutorialGame;
    /**
     * Active Row of game. Its partner holds the secret code, and board.board[row] holds the packed
     * result of each guess.
     */
    private Row board;
    /**
     * The four colours being composed on the bottom panel. positions holds the colours, and timers
     * holds the per-peg animation offsets.
     */
    private AnimationSet currentGuess;
    /**
     * Copy of the player's own colour choices, kept up to date only outside the tutorial, so
     * restoreBoard can put them back.
     */
    private AnimationSet savedGuess;
    /**
     * Copy of the last submitted guess. paintBoard draws that row from it so the pegs follow its
     * animation offsets.
     */
    private AnimationSet guessReplay;
    /**
     * Columns 0 to 3 pick a peg, and 4 is the submit button. Left and right wrap between 0 and 4.
     */
    private int cursor;
    /**
     * Number of feedback pegs of the last guess that get a reveal animation, from 0 to 4.
     */
    private int feedbackCount;
    /**
     * -1 means no menu is pending. 0 is set after a table entry, so the next confirm returns to
     * the main menu, and 4 is set after online scores arrive.
     */
    private int pendingMenu = -1;
    /**
     * Level at which a mode 1 series was lost. It is kept for the outro texts and face after
     * levelIndex is reset to 0.
     */
    private int lostLevel;
    /**
     * 1-based rank from receiveScores, where -1 means no rank. Screen 34 reads
     * onlineScores[onlineRank - 1].
     */
    private int onlineRank;
    /**
     * Score of the current round. The tally adds the time and row bonuses to it.
     */
    private int roundScore;
    /**
     * Running total of a mode 1 series. Tally step 2 counts it up to targetBonus. It is saved, and
     * the level table uses it.
     */
    private int bonusValue;
    /**
     * Game clock in milliseconds, capped at 3599000, which is 59:59, the largest value the two
     * minute digits can show.
     */
    private int elapsedMs;

    private boolean infoShown;
    /**
     * Rows left unused at a win, 10 - guessCount.
     */
    private int unusedRows;
    /**
     * Milliseconds left of a ten-minute (600000 ms) allowance, never below 0.
     */
    private int remainingTime;
    /**
     * One point per whole second left. For example, 474500 ms left gives 474.
     */
    private int timeBonus;
    /**
     * 20 points per unused row. For example, 6 unused rows give 120.
     */
    private int rowBonus;
    /**
     * The amount of timeBonus counted so far, drawn on screen 12 while the tally runs.
     */
    private int timeBonusShown;
    /**
     * The amount of rowBonus counted so far, in steps of 20.
     */
    private int rowBonusShown;
    /**
     * Total that bonusValue counts up to in tally step 2. It is set only in mode 1, or by the key
     * sequence reset.
     */
    private int targetBonus;
    /**
     * Vertical board scroll from 0 to 141 pixels. Row 9 is drawn at y 11 - scrollOffset and each
     * lower row 22 pixels further down, so 141 shows rows 0 to 3 at the bottom.
     */
    private int scrollOffset;
    /**
     * Value of scrollOffset when the current scroll began. tick interpolates from here.
     */
    private int scrollStart;
    private int scrollTarget;
    /**
     * Milliseconds left of the current scroll, counted down by tick.
     */
    private int scrollRemaining;
    private int scrollDuration;
    /**
     * While true, update returns before input, and paint state 14 waits to draw its box.
     */
    private boolean scrolling;
    /**
     * Per feedback peg, the milliseconds until the state next advances.
     */
    private int[] feedbackTimers = new int[4];
    /**
     * Per feedback peg reveal state: -1 is hidden, then 0, 1 and 2 as the animation steps, and 3
     * for pegs beyond feedbackCount. paintBoard draws only states of 0 or more.
     */
    private int[] feedbackStates = new int[4];
    /**
     * Current level of mode 1, 0 to 5. It indexes maxTurns, bonusRounds, roundScores and the level
     * texts.
     */
    private int levelIndex;
    /**
     * This is the highest theme index that can be picked in menu 5.
     */
    private int unlockedThemes = 1;
    /**
     * Mode to start after confirm menu 7 accepts, set when a new mode is chosen while mainGame is
     * active.
     */
    private int pendingMode;
    /**
     * Set by nextTutorialPage and cleared by restoreBoard and menu 10. It limits input to fire,
     * select and back and switches the key hints.
     */
    private boolean tutorialMode;
    /**
     * Current tutorial page, 0 to 15. It indexes stepKeys, stepDurations and tutorialPageIds.
     */
    private int tutorialPage;
    /**
     * First wrapped line shown in the tutorial box. It advances by two lines at a time.
     */
    private int pageOffset;
    private int pageLineCount;
    /**
     * Key masks fed by a running demonstration. handleInput reads them in place of real keys and
     * then clears them.
     */
    private int buttonsPressed;
    /**
     * True while a tutorial page replays its stepKeys. Real keys other than fire, select and back
     * are ignored.
     */
    private boolean demoRunning;
    /**
     * Index into the current stepKeys row. It starts at -1, and the first step moves it to 0.
     */
    private int stepIndex;
    /**
     * Milliseconds until the next demonstration mask is applied.
     */
    private int stepTimer;
    /**
     * For each watched key sequence, the index of the next key expected.
     */
    private int[] cheatProgress = new int[2];
    private boolean busy;
    private int busyTimer;
    /**
     * Drives blinkOn on the board: it stays on for 400 ms and off for 800 ms.
     */
    private int blinkTimer;
    /**
     * Text of the current message. It is wrapped into wrappedLines before a box opens.
     */
    private String promptText;
    /**
     * Title line for screens 12, 20 and 21, built by setScreenState.
     */
    private String headerText;
    /**
     * Current message split by wrapText. paintWrapped draws it 10 pixels per line, and showInfo
     * also uses it as the items of a dialog list.
     */
    private String[] wrappedLines;
    /**
     * The eleven menus, built in load phase 11 from menuTitleIds, menuItemIds and menuKinds.
     */
    private MenuList[] menus;
    /**
     * Shared list for info pages 0 to 3 and 5. showInfo replaces its title and items each time.
     */
    private MenuList dialogMenu;
    /**
     * Shared list for the three tables. paintMenu picks the names and scores by screenState 30, 31
     * or 32.
     */
    private MenuList scoreList;
    /**
     * Built fresh by selectItem(-1) from GameMain.languageNames. It is drawn with the fixed lang
     * colours.
     */
    private MenuList languageMenu;
    /**
     * List for the tips. Confirming it shows the next tip instead of closing.
     */
    private MenuList tipMenu;
    /**
     * List that states 30 to 32 and 60 hand to the host every frame.
     */
    private MenuList activeList;
    /**
     * Passed once to host.showList and then cleared. showInfo sets it for the tip list.
     */
    private boolean newList;
    /**
     * Milliseconds banked for the tally. Each time point costs 3 ms and each 20-point row step
     * costs 80 ms.
     */
    private int tallyTime;
    /**
     * Tally stage: 0 counts the time bonus, 1 the row bonus, 2 the series bonus (mode 1 only), and
     * 3 means done.
     */
    private int tallyStep;
    /**
     * Countdown to the next peg highlight, reset to a random 3000 to 5999 ms.
     */
    private int highlightTimer;
    /**
     * Milliseconds left of the current 500 ms peg highlight.
     */
    private int highlightTime;
    private int highlightColumn;
    private int highlightRow;
    /**
     * Height of the won or lost banner. It grows by barSpeed each frame until it reaches at least
     * 14.
     */
    private int barHeight;
    /**
     * Eight-character name entry for score tables, driven by handleKey and ticked on screen 23.
     */
    private TextEntry nameEntry;
    /**
     * boxWidth and boxHeight are the animated width and height of the pop-up box drawn by drawBox.
     * update returns early while a transition runs, so a state that tests for 1x1 only sees the box
     * at rest, which means it was closed with queueTransition(1, 1, 0).
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Box size when the transition began. tick interpolates from here to the targets over 300 ms.
     */
    private int startWidth;
    private int startHeight;
    /**
     * Box size the running transition is heading for. A target of 1x1 means the box is closing.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * While true, update returns before input and paint leaves out box contents.
     */
    private boolean transitioning;
    /**
     * Milliseconds left of the 300 ms box transition.
     */
    private int transitionTime;
    /**
     * Top y of the wrapped text. Each screen sets it to centre its lines, and the dialog lists use
     * it as an offset from 70.
     */
    private int textY;
    /**
     * Player whose turn it is in mode 2, cycled after each scored guess.
     */
    private int playerIndex = 0;
    /**
     * The number of players in mode 2, cycled between 2 and 5 on screen 24.
     */
    private int playerCount = 2;
    /**
     * True once the banner has reached full height. The result text and confirm key only work
     * after that.
     */
    private boolean barOpen;
    /**
     * Set by select during the tally, so each step finishes in one frame and the pauses between
     * steps are skipped.
     */
    private boolean fastForward;
    /**
     * Blink phase of the submit button. It is forced on while a guess is being scored.
     */
    private boolean blinkOn;
    /**
     * Set when the revealing key sequence submits the code. The win handler then drops the bonuses
     * and clears it.
     */
    private boolean cheatUsed;
    /**
     * Banner growth per frame. It starts at 1 and rises by 2, so heights go 1, 4, 9, 16.
     */
    private int barSpeed;
    /**
     * Top of the banner, kept centred on y 39 as it grows.
     */
    private int barY;
    /**
     * Free-game table, highest first, ten rows.
     */
    private int[] scoreValues = new int[10];
    /**
     * Level-series table of bonusValue totals, highest first.
     */
    private int[] levelScores = new int[10];
    /**
     * Online table filled by receiveScores.
     */
    private int[] onlineScores = new int[10];
    private String[] scoreNames = new String[10];
    private String[] levelNames = new String[10];
    private String[] onlineNames = new String[10];
    /**
     * Last name entered. load puts it back into nameEntry as the default.
     */
    private String lastScoreName = "";
    /**
     * Table row of the score just entered, drawn in a highlight colour by paintMenu, where -1
     * means none.
     */
    private int newRank = -1;
    /**
     * Up and down arrow frames, static so paintArrowButton can use them. They are loaded in the
     * constructor rather than in loadResources.
     */
    public static Sprite[] arrowImages;
    /**
     * Full-screen title background. It can be dropped by releaseTitleImage, and paintScreen skips
     * drawing it when null.
     */
    private Sprite titleImage;
    private Sprite menuImage;
    private Sprite[] pegImages;
    private Sprite[] miniPegImages;
    private Sprite[] facialImages = new Sprite[6];
    private Sprite[] sliderArrowImages;
    private Sprite[] digitImages;
    private Sprite[] iconImages;
    private Sprite[] tutorialImages;

    /**
     * Only the two arrow frames load here. Everything else waits for repeated calls to
     * loadResources.
     */
    public MenuScreen(GameMain host) {
        this.host = host;
        arrowImages = new Sprite("menuarrows.png").splitHorizontal(2);
    }

    /**
     * Scrolls so that guess row slot is in view, targeting (9 - slot) * 22. Slot 0 gives 198,
     * clamped to 141, and slot 9 gives 0.
     */
    private void scrollToSlot(int slot) {
        this.setScrollTarget((10 - (slot + 1)) * 22);
    }

    /**
     * Scrolls relative to the current offset. handleInput uses -22 and +22 for one row up or down.
     */
    private void scrollBy(int delta) {
        this.setScrollTarget(this.scrollOffset + delta);
    }

    /**
     * Clamps the target to 0..141 and sets a duration of 250 ms per 22 pixels, capped at 500. For
     * example, moving 22 pixels takes 250 ms, while 141 to 88 is 53 pixels, 602 ms, so 500. When
     * the distance is 0, scrolling is left unchanged.
     */
    private void setScrollTarget(int target) {
        if (target < 0) {
            target = 0;
        } else if (target > 141) {
            target = 141;
        }

        this.scrollStart = this.scrollOffset;
        this.scrollTarget = target;
        int distance;
        if ((distance = target - this.scrollOffset) == 0) {
            return;
        }
        if (distance < 0) {
            distance = -distance;
        }

        this.scrollDuration = distance * 250 / 22;
        if (this.scrollDuration > 500) {
            this.scrollDuration = 500;
        }

        this.scrollRemaining = this.scrollDuration;
        this.scrolling = true;
    }

    // Loads one resource step per call; returns true once the last step is done.
    public final boolean loadResources() {
        // Phase 0 loads the shared images and themes, phases 1 to 6 each run one loadStep on
        // themes[phase - 1], and phases 7 to 11 load the rest. The call for phase 11 returns true.
        boolean done = false;
        // Each call runs exactly one case and then increments phase, so the host must keep calling
        // until true comes back.
        switch (this.phase) {
        case 0:
            GameMain.loadResourcePak(0);
            BoardRenderer.loadStatic();

            // Creates all six renderers before phases 1 to 6, because the default case calls
            // loadStep on themes[phase - 1].
            for (int i = 6; --i >= 0; ) {
                this.themes[i] = new BoardRenderer(i);
            }

            this.menuImage = new Sprite("menuScreen.png");
            this.titleImage = new Sprite("titleScreen.png");
            break;
        // Resource pack 1 is selected before the six face images, while the theme steps and phase
        // 0 use pack 0.
        case 7:
            GameMain.loadResourcePak(1);

            for (int i = 0; i < 6; ++i) {
                this.facialImages[i] = new Sprite(new StringBuffer().append("facials").append(i).append(".png").toString());
            }
            break;
        case 8:
            this.iconImages = (new Sprite("menuIcons.png")).splitHorizontal(7);
            this.digitImages = (new Sprite("numbers.png")).splitHorizontal(12);
            break;
        case 9:
            this.miniPegImages = (new Sprite("miniScorePegs.png")).splitHorizontal(3);
            this.pegImages = (new Sprite("preroundPegs.png")).splitHorizontal(11);
            this.sliderArrowImages = (new Sprite("sliderArrows.png")).splitHorizontal(2);
            break;
        case 10:
            this.tutorialImages = (new Sprite("tutorialIcons.png")).splitHorizontal(2);
            break;
        // The menus are built here because their titles and items come from GameMidlet.texts.
        case 11: {
            this.menus = new MenuList[11];
            int j = 11;

            while (--j >= 0) {
                String title = null;
                if (menuTitleIds[j] >= 0) {
                    title = GameMidlet.texts[menuTitleIds[j]];
                }

                // Each menu's items are the texts of its menuItemIds row, in the same order,
                // so a row index maps back to a text id.
                String[] items = new String[menuItemIds[j].length];

                // Each item is looked up by the id at the same position, so menu row k shows text
                // menuItemIds[j][k].
                for (int k = items.length; --k >= 0; ) {
                    items[k] = GameMidlet.texts[menuItemIds[j][k]];
                }

                if (j == 5) {
                    this.menus[j] = new MenuList(title, items, menuKinds[j]);
                    continue;
                }
                this.menus[j] = new MenuList(title, items, menuKinds[j]);
            }

            // The dialog and tip lists start empty with kind 2. showInfo later gives them a title
            // and wrapped text lines as items.
            this.dialogMenu = new MenuList((String) null, new String[0], 2);
            this.tipMenu = new MenuList((String) null, new String[0], 2);
            this.mainGame = new RowPair(this);
            this.tutorialGame = new RowPair(this);
            this.currentGuess = new AnimationSet(4);
            this.savedGuess = new AnimationSet(4);
            this.guessReplay = new AnimationSet(4);

            // Both local tables start from the default names and scores, and the online table
            // starts empty. load later replaces them with saved values.
            j = 10;
            while (--j >= 0) {
                this.scoreValues[j] = pegCounts[j];
                this.levelScores[j] = pegCounts[j];
                this.onlineScores[j] = 0;
                this.scoreNames[j] = GameMidlet.texts[textIds[j]];
                this.levelNames[j] = GameMidlet.texts[textIds[j]];
                this.onlineNames[j] = "";
            }

            this.scoreList = new MenuList((String) null, new String[10], 2);
            // The name entry gets the shared letters array, the eight number keys, 1000 and a
            // maximum length of 8.
            this.nameEntry = new TextEntry(letters, letterKeys, 1000, 8);
            this.host.finishLoading(1);

            // Each number key's characters are the letters of its text, in order.
            j = 8;
            while (--j >= 0) {
                letters[j] = GameMidlet.texts[letterIds[j]].toCharArray();
            }
            done = true;
            break;
        }
        // Phases 1 to 6: pack 0 is selected again before each theme's loadStep.
        default:
            GameMain.loadResourcePak(0);
            this.themes[this.phase - 1].loadStep();
            break;
        }

        ++this.phase;
        return done;
    }

    /**
     * Starts mode with fromStart true, so a series begins at level 0 with no bonus.
     */
    private void startGame(int mode) {
        this.startGame(mode, true);
    }

    /**
     * Mode 0 is a free game, 1 the level series, 2 the multiplayer game and 3 the tutorial on
     * tutorialGame. fromStart false keeps levelIndex and bonusValue so the series continues.
     */
    private void startGame(int mode, boolean fromStart) {
        // The start size is reset to 1x1 for every mode. Modes 1 and 2 then grow their box from a
        // point with flags 3.
        this.startWidth = 1;
        this.startHeight = 1;
        switch (mode) {
        case 0:
            this.demoRunning = false;
            this.tutorialMode = false;
            this.game = this.mainGame;
            // The fourth argument is fixed at 8 outside mode 1, where maxTurns supplies it per
            // level.
            this.game.configure(mode, 2, 4, 8, 10);
            this.resetBoard(true);
            this.setScreenState(0);
            break;
        case 1:
            this.demoRunning = false;
            this.tutorialMode = false;
            if (fromStart) {
                this.levelIndex = 0;
                this.bonusValue = 0;
            }

            this.game = this.mainGame;
            this.game.configure(mode, 2, 4, maxTurns[this.levelIndex], 10);
            this.resetBoard(bonusRounds[this.levelIndex]);
            // Opens the 118x60 intro box of level screen 20. update returns to the board once it
            // has been closed to 1x1.
            this.queueTransition(118, 60, 3);
            this.setScreenState(20);
            break;
        case 2:
            this.demoRunning = false;
            this.tutorialMode = false;
            this.game = this.mainGame;
            this.game.configure(mode, 2, 4, 8, 10);
            // The first player starts. Screen 24 lets the player set playerCount before the first
            // turn banner.
            this.playerIndex = 0;
            this.resetBoard(true);
            this.queueTransition(104, 40, 3);
            this.setScreenState(24);
            break;
        case 3:
            this.game = this.tutorialGame;
            this.game.configure(mode, 2, 4, 8, 10);
            this.resetBoard(true);
            // tutorialPage starts at -1 so nextTutorialPage opens page 0.
            this.tutorialPage = -1;
            this.nextTutorialPage();
            this.setScreenState(0);
            break;
        default:
            break;
        }

        if (mode == 3) {
            setDifficulty(2);
        }
    }

    /**
     * Clears the rows of game and re-reads its active row. It must run after game is chosen and
     * configured, because board and the tutorial link depend on it.
     */
    private void resetBoard(boolean allowRepeats) {
        this.game.resetRows(allowRepeats);
        this.board = this.game.getActiveRow();
        this.cursor = 0;
        this.currentGuess.reset();
        this.guessReplay.reset();
        // A new game's colours start over in the copy too; the tutorial leaves the copy alone.
        if (this.game.mode != 3) {
            this.savedGuess.reset();
        }
        // The first peg highlight comes 3000 to 5999 ms into the round.
        this.highlightTimer = 3000 + randomInt(3000);
        // The offset is set directly rather than through setScrollTarget, so a new board starts
        // showing the bottom rows without animating.
        this.scrollOffset = 141;
        this.roundScore = 0;
        if (this.game.mode == 1) {
            this.roundScore = roundScores[this.levelIndex];
        }

        // The tutorial always plays against tutorialCode, so its scripted guesses get a fixed
        // answer.
        if (this.game.mode == 3) {
            this.board.partner.link(tutorialCode);
        }

        this.elapsedMs = 0;
    }

    /**
     * Scores the guess in currentGuess, stores it on the board, starts the replay animation and
     * queues the feedback peg reveals, then hands over to screen 1, whose update waits for
     * everything to finish.
     */
    private void submitGuess() {
        this.guessReplay.reset();
        // The replay copies the submitted colours. paintBoard draws the newest row from it so the
        // pegs animate.
        this.guessReplay.start(this.currentGuess.positions, 600);
        int[] code = this.board.partner.code;
        // The result is packed as exact << 4 | colour-only. For example, 2 exact and 1 colour-only
        // give 0x21 = 33.
        int result = countMatches(this.currentGuess.positions, code, 4);
        this.board.addGuess(this.currentGuess.positions, result);
        // guessCount already includes the new guess, so guessCount - 1 is the row just added.
        this.scrollToSlot(this.board.guessCount - 1);
        // This is the total number of feedback pegs, exact plus colour-only, and it decides how
        // many pegs get a reveal animation.
        this.feedbackCount = (result & 0xf) + (result >> 4);
        // Peg i is revealed after (i + 1) * 200 ms: 200, 400, 600 and 800. Pegs beyond
        // feedbackCount get state 3 and take no time. For example, result 0x21 gives feedbackCount
        // 3, so peg 3 starts at state 3.
        int i = 0;
        int delay = 200;

        while (i < 4) {
            this.feedbackTimers[i] = i < this.feedbackCount ? delay : 0;
            this.feedbackStates[i] = i < this.feedbackCount ? -1 : 3;
            ++i;
            delay += 200;
        }

        this.setScreenState(1);
    }

    /**
     * Ends the round after the last feedback peg. It marks the game inactive, picks the won or
     * lost banner, and resets the banner animation, which starts from height 0 at y 39.
     */
    private void endRound() {
        this.game.deactivate();
        // Four exact pegs win. A lost level of mode 1 resets the series to level 0 after
        // remembering it in lostLevel.
        if (this.board.lastScore() == 64) {
            this.setScreenState(10);
        } else {
            if (this.game.mode == 1) {
                this.lostLevel = this.levelIndex;
                this.levelIndex = 0;
                // Saving right after levelIndex is reset to 0 makes a reload after a lost series
                // start again at level 0.
                this.host.saveProgress(1);
            }

            this.setScreenState(11);
        }

        // The banner grows from nothing. pauseTimer 500 holds input and state logic for half a
        // second first.
        this.barHeight = 0;
        this.barSpeed = 1;
        this.barY = 39;
        this.barOpen = false;
        this.pauseTimer = 500;
    }

    /**
     * Wraps the turn text to 122 pixels before switching to 13, because setScreenState(13) sizes
     * the box from wrappedLines.
     */
    private void showPlayerTurn() {
        this.promptText = GameMidlet.texts[playerTurnIds[this.playerIndex]];
        this.wrappedLines = wrapText(GameBase.font, this.promptText, 122);
        this.setScreenState(13);
    }

    /**
     * Sets screenState, prepares the texts and layout the new state draws, and ends by asking the
     * host for state 20. Callers that open a box call queueTransition themselves, before or after
     * this.
     */
    private void setScreenState(int state) {
        this.screenState = state;
        switch (state) {
        // The board uses value 2 in the tutorial and otherwise the entry of themeMusic for the
        // current theme.
        case 0:
            setDifficulty(this.tutorialMode ? 2 : themeMusic[this.currentTheme]);
            break;
        case 10:
        case 11:
            setDifficulty(state == 10 ? 8 : 7);
            this.promptText = GameMidlet.texts[106];
            this.wrappedLines = wrapText(GameBase.font, this.promptText, 104);
            this.textY = 64 - (this.wrappedLines.length * 10 >> 1);
            // textY is the vertical start of the wrapped text. Lines are 10 px apart, so two lines
            // give 64 - 10 = 54.
            break;
        // In mode 2 the header names the player whose guess ended the round.
        case 12:
            if (this.game.mode == 2) {
                this.headerText = GameMidlet.texts[playerWinsIds[this.playerIndex]];
            } else {
                this.headerText = GameMidlet.texts[104];
            }
            break;
        // Box 13 is 46 pixels high unless the text is taller than 40 pixels, that is more than
        // four lines. For example, 5 lines give 50 pixels, a box of 56, and textY 40 - 26 = 14.
        case 13: {
            int textHeight = this.wrappedLines.length * 10;
            int boxSize = 46;
            this.textY = 40 - ((textHeight >> 1) + 1);
            if (textHeight > 40) {
                boxSize = textHeight + 6;
            }

            this.queueTransition(128, boxSize, 3);
            break;
        }
        // The header reads as text 165, level number, "/6" and level name. For example, levelIndex
        // 2 gives "3/6".
        case 20: {
            String levelName = GameMidlet.texts[levelTexts[0][this.levelIndex]];
            this.headerText = GameMidlet.texts[165] + " " + (this.levelIndex + 1) + "/" + 6 + " : " + levelName;
            this.promptText = "\"" + GameMidlet.texts[levelTexts[1][this.levelIndex]] + "\"";
            this.wrappedLines = wrapText(GameBase.font, this.promptText, 94);
            // Lines are centred on y 76: for example, three lines give 76 - 15 = 61.
            this.textY = 76 - (this.wrappedLines.length * 10 >> 1);
            break;
        }
        // Outro text. Mode 2 uses the fixed text 113. Mode 1 picks one of three quotes at level *
        // 3 + pick, so level 2 with pick 1 reads entry 7.
        case 21: {
            if (this.game.mode == 2) {
                this.promptText = GameMidlet.texts[113];
            } else {
                int pick = randomInt(3);
                int quoteIdx = this.levelIndex * 3 + pick;
                String levelName;
                // When board.hasScore(64) is true, the header, face and quote come from lostLevel
                // and row 3. Otherwise they come from levelIndex and row 2.
                if (this.board.hasScore(64)) {
                    levelName = GameMidlet.texts[levelTexts[0][this.lostLevel]];
                    this.headerText = GameMidlet.texts[165] + " " + (this.lostLevel + 1) + "/" + 6 + " : " + levelName;
                    this.promptText = "\"" + GameMidlet.texts[levelTexts[3][this.lostLevel * 3 + pick]] + "\"";
                } else {
                    levelName = GameMidlet.texts[levelTexts[0][this.levelIndex]];
                    this.headerText = GameMidlet.texts[165] + " " + (this.levelIndex + 1) + "/" + 6 + " : " + levelName;
                    this.promptText = "\"" + GameMidlet.texts[levelTexts[2][quoteIdx]] + "\"";
                }
            }

            this.wrappedLines = wrapText(GameBase.font, this.promptText, 94);
            int textHeight = this.wrappedLines.length * 10;
            this.textY = 80 - (textHeight >> 1);
            // Mode 2 centres its single text on y 89 instead of 80, to sit in its lower box.
            if (this.game.mode == 2) {
                this.textY = 89 - (textHeight >> 1);
            }
            break;
        }
        // Only reached after an unlock at the end of the series, when unlockedThemes is 2 to 5, so
        // the index into the four unlock texts is 0 to 3.
        case 22:
            this.promptText = GameMidlet.texts[unlockTextIds[this.unlockedThemes - 2]];
            this.wrappedLines = wrapText(GameBase.font, this.promptText, 104);
            this.textY = 90 - (this.wrappedLines.length * 10 >> 1);
            break;
        // Name entry prompt. Its box is opened by the caller with queueTransition(118, 26, 3).
        case 23:
            this.promptText = GameMidlet.texts[115];
            this.wrappedLines = wrapText(GameBase.font, this.promptText, 104);
            setDifficulty(6);
            break;
        default:
            break;
        }

        // Every state change ends with the same host request, including states with nothing to
        // prepare.
        this.host.setState(20);
    }

    /**
     * Moves to the next tutorial page, or leaves the tutorial after page 15. Pages 3, 4, 5, 13 and
     * 14 insert the current key names into their text, and the rest use their text as is.
     */
    private void nextTutorialPage() {
        ++this.tutorialPage;
        // After the last of 16 pages, the player's board returns and the main menu opens.
        if (this.tutorialPage >= 16) {
            this.restoreBoard();
            this.selectItem(0);
            return;
        }

        // A new page starts at its first two lines, and any previous demonstration stops.
        this.pageOffset = 0;
        this.tutorialMode = true;
        this.demoRunning = false;
        String pageText;
        if (this.tutorialPage != 3 && this.tutorialPage != 4 && this.tutorialPage != 5 && this.tutorialPage != 13 && this.tutorialPage != 14) {
            pageText = GameMidlet.texts[tutorialPageIds[this.tutorialPage]];
        } else {
            String[] formatArgs = new String[] {
                ""
            };
            switch (this.tutorialPage) {
            case 3:
                formatArgs = new String[] {
                    GameMain.keyNames[0],
                    GameMain.keyNames[1]
                };
                break;
            case 4:
                formatArgs = new String[] {
                    GameMain.keyNames[2],
                    GameMain.keyNames[3]
                };
                break;
            case 5:
                formatArgs = new String[] {
                    GameMain.keyNames[4]
                };
                break;
            case 13:
                formatArgs = new String[] {
                    GameMain.keyNames[5],
                    GameMain.keyNames[6],
                    GameMain.keyNames[7]
                };
                break;
            // Page 14 names one of two texts, 134 or 135, depending on GameMain.softKeysSwapped.
            case 14:
                formatArgs = new String[] {
                    GameMain.softKeysSwapped ? GameMidlet.texts[134] : GameMidlet.texts[135]
                };
                break;
            default:
                break;
            }

            pageText = GameMidlet.formatText(142 + this.tutorialPage, formatArgs);
        }

        this.promptText = pageText;
        // 103 pixels fits the 113-pixel box opened below.
        this.wrappedLines = wrapText(GameBase.font, this.promptText, 103);
        // pageLineCount holds the number of wrapped lines, which are shown two at a time.
        this.pageLineCount = this.wrappedLines.length;
        // Each page reopens the tutorial box from a point.
        this.queueTransition(113, 33, 3);
    }

    /**
     * Called on fire or select during the tutorial. It first shows the next two lines, then starts
     * the page's demonstration if it has one, and otherwise opens the next page. For example, 5
     * lines show at offsets 0, 2 and 4, and only then does the demonstration or next page follow.
     */
    private void advanceTutorialPage() {
        // Text is paged two lines at a time before any demonstration or the next page.
        boolean hasMore = this.pageOffset + 2 < this.pageLineCount;
        if (hasMore) {
            this.pageOffset += 2;
            return;
        }

        // Pages with a stepKeys row replay key masks through update. nextTutorialPage follows once
        // the row runs out.
        int[] steps = stepKeys[this.tutorialPage];
        if (steps != null) {
            this.demoRunning = true;
            this.stepTimer = 0;
            // stepIndex starts at -1 and stepTimer at 0, so the first mask is applied on the next
            // update without a delay.
            this.stepIndex = -1;
            return;
        }

        this.nextTutorialPage();
    }

    /**
     * The order matters. Animations advance first, input is read only when no box or scroll is
     * moving and no pause is held, demonstration masks are queued after input, and the per-state
     * logic runs last.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        // The first frame after a resetTimer call has a delta of 0, so time spent paused does not
        // count.
        this.frameDelta = this.lastFrameTime == 0L ? 0 : (int) (now - this.lastFrameTime);
        this.lastFrameTime = now;
        this.tick(this.frameDelta);
        // While a box or scroll animates, no input, timers or state logic run. This is why the
        // states below can treat a 1x1 box as finished.
        if (this.transitioning || this.scrolling) {
            return;
        }

        // busyTimer counts down here. isBusy blocks input while it is above 0.
        if (this.busyTimer > 0) {
            this.busyTimer -= this.frameDelta;
        }

        if (this.pauseTimer > 0) {
            this.pauseTimer -= this.frameDelta;
            return;
        }

        this.handleInput();
        // handleInput has already read and cleared buttonsPressed this frame, so a mask added here
        // takes effect on the next frame.
        if (this.demoRunning) {
            // Each expiry applies one mask and waits the matching stepDurations entry. Once the
            // row is used up, the next page opens.
            this.stepTimer -= this.frameDelta;
            if (this.stepTimer <= 0) {
                ++this.stepIndex;
                int[] steps = stepKeys[this.tutorialPage];
                if (this.stepIndex < steps.length) {
                    this.buttonsPressed |= steps[this.stepIndex];
                    this.stepTimer = stepDurations[this.tutorialPage][this.stepIndex];
                } else {
                    this.nextTutorialPage();
                }
            }
        }

        // handleInput may have set pauseTimer, for example to 1500 when the win banner is
        // confirmed, so the state logic waits as well.
        if (this.pauseTimer > 0) {
            return;
        }

        switch (this.screenState) {
        case 0:
            // infoShown is set by the back key while guesses exist, so guessCount - 1 is a valid
            // row. The result is shown as text in box 14.
            if (this.infoShown) {
                this.pageOffset = 0;
                // The back key path only sets infoShown when guessCount is above 0, so this row
                // exists.
                int result = this.board.board[this.board.guessCount - 1];
                int blackCount = result >> 4;
                int whiteCount = result & 0xf;
                this.promptText = "";
                // A result of 0 shows text 133. Otherwise text 131 gives the exact count and text
                // 132 the colour-only count, with a line break between them when both are present.
                if (result > 0) {
                    if (blackCount > 0) {
                        this.promptText = GameMidlet.replaceToken(GameMidlet.texts[131], "%num%", "" + blackCount);
                        if (whiteCount > 0) {
                            this.promptText = this.promptText + "\n";
                        }
                    }

                    if (whiteCount > 0) {
                        this.promptText = this.promptText + GameMidlet.replaceToken(GameMidlet.texts[132], "%num%", "" + whiteCount);
                    }
                } else {
                    this.promptText = GameMidlet.texts[133];
                }

                this.wrappedLines = wrapText(GameBase.font, this.promptText, 103);
                this.textY = 30 - (this.wrappedLines.length * 10 >> 1);
                // Box 14 opens after the scroll started by the back key, because tick holds
                // transitions in state 14 while scrolling.
                this.queueTransition(113, 34, 3);
                this.setScreenState(14);
            }

            // The clock runs only on the board and on the history screen 15.
            this.elapsedMs += this.frameDelta;
            if (this.elapsedMs > 3599000) {
                this.elapsedMs = 3599000;
            }
            return;
        // Scoring waits for both peg animations, then steps the feedback pegs, then moves on.
        case 1: {
            if (this.currentGuess.isActive()) {
                return;
            }

            if (this.guessReplay.isActive()) {
                return;
            }

            // During tutorial pages before 8, scoring pauses until the text is paged through.
            if (this.tutorialMode && this.tutorialPage < 8) {
                return;
            }

            // Each revealing peg advances one state each time its timer runs out and gets 50 ms
            // more. Peg 0 therefore reaches states 0, 1 and 2 at about 200, 250 and 300 ms. The
            // step is finished when every peg is at 2 or 3.
            boolean allResolved = true;

            for (int i = 0; i < 4; ++i) {
                if (this.feedbackStates[i] < 2) {
                    this.feedbackTimers[i] -= this.frameDelta;
                    if (this.feedbackTimers[i] <= 0) {
                        ++this.feedbackStates[i];
                        this.feedbackTimers[i] += 50;
                    }

                    allResolved = false;
                }
            }

            if (!allResolved) {
                return;
            }

            // The round goes on while the last guess is not a win and the board still has rows.
            // Otherwise endRound picks the banner.
            if (this.board.lastScore() != 64 && !this.board.full) {
                // In mode 2 the next player's turn follows every guess, cycling through
                // playerCount players.
                if (this.game.mode == 2) {
                    ++this.playerIndex;
                    if (this.playerIndex == this.playerCount) {
                        this.playerIndex = 0;
                    }

                    this.showPlayerTurn();
                } else {
                    this.setScreenState(0);
                }
            } else {
                this.endRound();
            }

            // The cursor goes back to the first column for the next guess.
            this.cursor = 0;
            return;
        }
        // The banner grows over a few frames: heights 1, 4, 9, then 16, which stops it. Once it is
        // open, the current guess's drop animation starts again whenever it is idle.
        case 10:
        case 11:
            if (this.barOpen) {
                if (!this.currentGuess.isActive()) {
                    this.currentGuess.beginDrop();
                }
                return;
            }

            if (this.barHeight >= 14) {
                this.barOpen = true;
                return;
            }

            this.barHeight += this.barSpeed;
            this.barY = 39 - (this.barHeight >> 1);
            this.barSpeed += 2;
            return;
        // Score tally. Each step adds its bonus into roundScore or bonusValue at a fixed rate and
        // then moves on. With fastForward, each loop finishes in one frame.
        case 12:
            this.tallyTime += this.frameDelta;
            switch (this.tallyStep) {
            case 0:
                // One point per 3 ms banked. For example, a time bonus of 474 takes about 1.4
                // seconds without fastForward.
                while (this.timeBonusShown < this.timeBonus && (this.tallyTime >= 3 || this.fastForward)) {
                    ++this.timeBonusShown;
                    ++this.roundScore;
                    this.tallyTime -= 3;
                }

                // The shown value is clamped to the target, and the next step begins after a 1000
                // ms pause, or none with fastForward.
                if (this.timeBonusShown >= this.timeBonus) {
                    this.timeBonusShown = this.timeBonus;
                    this.pauseTimer = 1000;
                    if (this.fastForward) {
                        this.pauseTimer = 0;
                    }

                    ++this.tallyStep;
                }
                break;
            case 1:
                // rowBonus is always a multiple of 20, so 20-point steps land on it exactly.
                while (this.rowBonusShown < this.rowBonus && (this.tallyTime >= 80 || this.fastForward)) {
                    this.rowBonusShown += 20;
                    this.roundScore += 20;
                    this.tallyTime -= 80;
                }

                if (this.rowBonusShown >= this.rowBonus) {
                    this.rowBonusShown = this.rowBonus;
                    if (this.game.mode == 1) {
                        this.pauseTimer = 1000;
                        if (this.fastForward) {
                            this.pauseTimer = 0;
                        }

                        ++this.tallyStep;
                    } else {
                        // Modes other than 1 have no series bonus, so step 2 is skipped and the
                        // tally goes straight to 3.
                        this.tallyStep += 2;
                    }
                }
                break;
            case 2:
                // In mode 1, bonusValue counts up to targetBonus, which was set when the win was
                // confirmed.
                while (this.bonusValue < this.targetBonus && (this.tallyTime >= 3 || this.fastForward)) {
                    ++this.bonusValue;
                    this.tallyTime -= 3;
                }

                if (this.bonusValue >= this.targetBonus) {
                    this.bonusValue = this.targetBonus;
                    ++this.tallyStep;
                }
                break;
            default:
                break;
            }

            // The box only closes after select at step 3, which queues the 1x1 close. Each mode
            // then chooses what follows.
            if (this.boxWidth == 1 && this.boxHeight == 1) {
                switch (this.game.mode) {
                case 0:
                    // In mode 0 a round score that reaches the table opens name entry. Otherwise
                    // the main menu opens.
                    this.newRank = findSlot(this.scoreValues, this.roundScore);
                    if (this.newRank >= 0) {
                        this.setScreenState(23);
                        this.queueTransition(118, 26, 3);
                        return;
                    }
                    this.selectItem(0);
                    return;
                case 1:
                    // Mode 1 goes on to the outro box of level screen 21.
                    this.setScreenState(21);
                    this.queueTransition(118, 46, 3);
                    return;
                case 2:
                    this.selectItem(0);
                    return;
                default:
                    return;
                }
            }
            return;
        // Closing message box 13 or level intro 20 returns to the board.
        case 13:
        case 20:
            if (!this.transitioning && this.boxWidth == 1 && this.boxHeight == 1) {
                this.setScreenState(0);
            }
            return;
        // The history screen keeps the clock running, with the same cap as the board.
        case 15:
            this.elapsedMs += this.frameDelta;
            if (this.elapsedMs > 3599000) {
                this.elapsedMs = 3599000;
            }
            return;
        case 21:
            // The targets are tested rather than the size: a requested close of the outro box has
            // finished by the time update gets past the transitioning check.
            if (this.targetWidth == 1) {
                if (this.targetHeight != 1) {
                    return;
                }

                if (this.board.hasScore(64)) {
                    this.selectItem(0);
                    return;
                }

                // The series moves on to the next level, or ends after level index 5.
                ++this.levelIndex;
                // After the sixth level the series ends: bonusValue is checked against the level
                // table, and an unlock or table entry may follow.
                if (this.levelIndex >= 6) {
                    this.levelIndex = 0;
                    // The series total is checked against the level table before any unlock
                    // screen, so screen 22 knows whether name entry follows.
                    this.newRank = findSlot(this.levelScores, this.bonusValue);
                    if (this.themeUnlocked) {
                        this.setScreenState(22);
                        this.queueTransition(118, 46, 3);
                        return;
                    }

                    if (this.newRank >= 0) {
                        this.setScreenState(23);
                        this.queueTransition(118, 26, 3);
                        return;
                    }

                    this.selectItem(0);
                    return;
                }

                // fromStart false keeps bonusValue, so the series total carries into the next
                // level.
                this.startGame(1, false);
            }
            return;
        // Closing the unlock text leads to name entry if the total qualifies, and otherwise to the
        // main menu.
        case 22:
            if (this.boxWidth == 1 && this.boxHeight == 1) {
                if (this.newRank >= 0) {
                    this.setScreenState(23);
                    this.queueTransition(118, 26, 3);
                    return;
                }
                this.selectItem(0);
            }
            return;
        // The name entry is ticked every frame. Once its box closes, the matching table shows with
        // the new row highlighted.
        case 23:
            this.nameEntry.tick(this.frameDelta);
            if (this.boxWidth == 1 && this.boxHeight == 1) {
                if (this.game.mode == 1) {
                    this.showScoreTable(31);
                } else {
                    this.showScoreTable(30);
                }

                // pendingMenu 0 makes the next confirm on the table go back to the main menu.
                this.pendingMenu = 0;
            }
            return;
        // Once the player-count box closes, the first player's turn banner opens.
        case 24:
            if (!this.transitioning && this.boxWidth == 1 && this.boxHeight == 1) {
                this.showPlayerTurn();
            }
            return;
        case 30:
        case 31:
        case 32:
        case 60:
            // The list is handed to the host every frame. newList is true only for the first frame
            // after showInfo.
            this.host.showList(this.activeList, this.newList);
            this.newList = false;
            // When a menu is pending, the list is linked to the next list to show, or unlinked.
            if (this.pendingMenu > -1) {
                // After online scores arrive, the list chains to menu 4 and then menu 0, so
                // backing out walks through both.
                if (this.pendingMenu == 4) {
                    this.activeList.next = this.menus[this.pendingMenu];
                    this.activeList.next.next = this.menus[0];
                    this.activeList.selected = 0;
                    return;
                }

                this.activeList.next = null;
                this.activeList.selected = 0;
            }
            return;
        // Once the rank box closes, the online table opens.
        case 34:
            if (this.boxWidth == 1 && this.boxHeight == 1) {
                this.showScoreTable(32);
            }
            return;
        default:
            return;
        }
    }

    /**
     * Animates the pop-up box to width x height over 300 ms. Flags bit 1 resets the width and bit
     * 2 the height to 1 first, so flags 3 grows the box from a point and flags 0 shrinks it from
     * its current size. It also asks the host for state 20.
     */
    private void queueTransition(int width, int height, int flags) {
        if ((flags & 1) > 0) {
            this.boxWidth = 1;
        }

        if ((flags & 2) > 0) {
            this.boxHeight = 1;
        }

        this.startWidth = this.boxWidth;
        this.startHeight = this.boxHeight;
        this.targetWidth = width;
        this.targetHeight = height;
        // The box reaches its target size after 300 ms. tick interpolates linearly from
        // startWidth and startHeight.
        this.transitionTime = 300;
        this.transitioning = true;
        this.host.setState(20);
    }

    /**
     * Advances the scroll, the box transition, both peg animations, the peg highlight and the
     * blink. It runs every frame before update's early returns, so these keep moving while input
     * is blocked.
     */
    private void tick(int delta) {
        if (this.scrolling) {
            this.scrollRemaining -= delta;
            if (this.scrollRemaining <= 0) {
                this.scrollOffset = this.scrollTarget;
                this.scrolling = false;
            }
        }

        // Linear interpolation. For example, scrolling from 141 to 0 over 500 ms shows 141 + (-141
        // * 250 / 500) = 71 after 250 ms, because integer division truncates.
        if (this.scrolling) {
            int elapsed = this.scrollDuration - this.scrollRemaining;
            int distance = this.scrollTarget - this.scrollStart;
            this.scrollOffset = this.scrollStart + distance * elapsed / this.scrollDuration;
        }

        // Box 14 must wait for the scroll to finish, so its transition stays frozen while
        // scrolling.
        if (this.screenState == 14 && this.scrolling) {
            return;
        }

        // When time runs out, the start size is set to the target. dx and dy below then become 0
        // and the box stays at rest.
        if (this.transitioning) {
            this.transitionTime -= delta;
            if (this.transitionTime <= 0) {
                this.boxWidth = this.startWidth = this.targetWidth;
                this.boxHeight = this.startHeight = this.targetHeight;
                this.transitioning = false;
            }
        }

        // The size is interpolated from start to target. For example, growing from 1 to 118 with
        // 100 ms left gives 1 + 117 * 200 / 300 = 79.
        int elapsed = 300 - this.transitionTime;
        int dx = this.targetWidth - this.startWidth;
        int dy = this.targetHeight - this.startHeight;
        if (dx != 0) {
            this.boxWidth = this.startWidth + dx * elapsed / 300;
        }

        if (dy != 0) {
            this.boxHeight = this.startHeight + dy * elapsed / 300;
        }

        // Both peg animations advance on every frame and in every state.
        this.currentGuess.tick(delta);
        this.guessReplay.tick(delta);
        // The peg highlight and the blink only run on the board.
        if (this.screenState == 0) {
            this.highlightTimer -= delta;
            if (this.highlightTime > 0) {
                this.highlightTime -= delta;
            } else if (this.highlightTimer < 0) {
                this.highlightTimer = 3000 + randomInt(3000);
                this.highlightTime = 500;
                // When the highlight timer fires, it highlights a random peg of a filled row on
                // screen. With scrollOffset 141, rows 0 up to min(3, guessCount) - 1 are eligible.
                int firstRow = (220 - (this.scrollOffset + 79)) / 22;
                int lastRow;
                if ((lastRow = (220 - this.scrollOffset) / 22) > this.board.guessCount) {
                    lastRow = this.board.guessCount;
                }

                // randomInt(0) returns 0, so when no filled row is on screen the highlight row is
                // firstRow.
                this.highlightRow = firstRow + randomInt(lastRow - firstRow);
                this.highlightColumn = randomInt(4);
            }

            this.blinkTimer -= delta;
            if (this.blinkTimer < 0) {
                this.blinkOn = !this.blinkOn;
                this.blinkTimer = this.blinkOn ? 400 : 800;
            }
        }

        // While a guess is scored, the submit button stays in its lit frame.
        if (this.screenState == 1) {
            this.blinkOn = true;
        }
    }

    /**
     * Draws the current screenState, then the key hints. The hints are skipped while input is
     * blocked or a demonstration plays.
     */
    public final void paint(Graphics g) {
        // The clip is reset here and again after most helpers, because drawFrame, paintBoard and
        // paintArrowButton each narrow it.
        g.setClip(0, 0, 128, 128);
        switch (this.screenState) {
        case 0:
        case 1:
            this.paintBoard(g);
            // Tutorial pages overlay a 59-by-30-centred box on the board with two lines of text.
            if (this.tutorialMode) {
                g.setClip(0, 0, 128, 128);
                this.drawBox(g, 59, 30, Graphics.HCENTER | Graphics.VCENTER);
                // Pages 10 to 12 also show the fixed tutorial code as four small pegs, 7 pixels
                // apart from x 46.
                if (this.tutorialPage >= 10 && this.tutorialPage < 13) {
                    drawFrame(g, 43, 52, 33, 12, Graphics.TOP | Graphics.LEFT);
                    int pegIdx = 0;
                    int pegX = 46;

                    while (pegIdx < 4) {
                        int pegColor = tutorialCode[pegIdx];
                        this.pegImages[pegColor].draw(g, pegX, 55);
                        ++pegIdx;
                        pegX += 7;
                    }
                }

                if (!this.transitioning) {
                    int y = 16;
                    int remaining;
                    // When only one line is left on a page, it moves down 5 pixels to sit in the
                    // middle of the two-line box.
                    if ((remaining = this.pageLineCount - this.pageOffset) < 2) {
                        y = 16 + ((2 - remaining) * 10 >> 1);
                    }

                    g.setClip(0, 0, 128, 128);
                    this.paintWrapped(g, 59, y, Graphics.TOP | Graphics.HCENTER, this.pageOffset, 2);
                    // Icon 0 shows while more text is hidden, and icon 1 while a demonstration
                    // plays.
                    boolean hiddenMore = this.pageOffset + 2 < this.pageLineCount;
                    if (hiddenMore) {
                        this.tutorialImages[0].draw(g, 56, 38);
                    } else if (this.demoRunning) {
                        this.tutorialImages[1].draw(g, 56, 38);
                    }
                }
            }
            break;
        case 10:
        case 11: {
            this.paintBoard(g);
            g.setClip(0, 0, 128, 128);
            // The won banner and the lost banner each use their own pair of colours: a darker edge
            // and a lighter inner band, with a one-pixel black line below.
            int barMinColor = -16749709;
            int barMidColor = -16735977;
            if (this.screenState == 11) {
                barMinColor = -4784128;
                barMidColor = -512512;
            }

            g.setColor(barMinColor);
            g.fillRect(0, this.barY, 128, this.barHeight);
            g.setColor(barMidColor);
            g.fillRect(0, this.barY + 1, 128, this.barHeight - 2);
            g.setColor(-16777216);
            if (this.barHeight > 1) {
                g.fillRect(0, this.barY + this.barHeight, 128, 1);
            }

            if (this.barOpen) {
                if (this.screenState == 10) {
                    drawText(g, GameMidlet.texts[104], 64, 34, Graphics.TOP | Graphics.HCENTER, -1);
                } else {
                    drawText(g, GameMidlet.texts[105], 64, 34, Graphics.TOP | Graphics.HCENTER, -1);
                    drawFrame(g, 64, 54, 118, 29, Graphics.TOP | Graphics.HCENTER);
                    this.paintWrapped(g, 64, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    // The lost banner also shows the secret code, four pegs 7 pixels apart from x
                    // 50.
                    int[] codePositions = this.board.partner.code;
                    int pegIdx = 0;
                    int pegX = 50;

                    while (pegIdx < 4) {
                        int pegColor = codePositions[pegIdx];
                        this.pegImages[pegColor].draw(g, pegX, 75);
                        ++pegIdx;
                        pegX += 7;
                    }
                }
            }
            break;
        }
        // Score tally screen. Each row's label id decides what text or number is added to it.
        case 12: {
            this.paintTitle(g, this.headerText, false);
            this.drawBox(g, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            if (this.game.mode == 1) {
                this.facialImages[this.levelIndex].draw(g, -2, 81);
            }

            if (this.transitioning) {
                break;
            }

            g.setClip(0, 0, 128, 128);
            // Modes 0 and 2 show the first three labels of scoreLabelIds, and mode 1 shows four,
            // the fourth being the series total.
            int rows = 4;
            if (this.game.mode == 0 || this.game.mode == 2) {
                rows = 3;
            }

            int rowY = 72;
            if (this.game.mode == 1) {
                rowY = 64;
            }

            // Labels 184 and 186 get the time and guess count added to their text. Labels 34, 36,
            // 37 and 185 get a right-aligned number.
            for (int rowIdx = 0; rowIdx < rows; ++rowIdx) {
                int labelId = scoreLabelIds[rowIdx];
                String rowText = GameMidlet.texts[labelId];
                switch (labelId) {
                case 184:
                    rowText = rowText + ": " + this.formatTime(this.elapsedMs);
                    break;
                case 186:
                    rowText = rowText + ": " + this.board.guessCount;
                    break;
                default:
                    break;
                }

                // In mode 1, rows after the first are indented to x 34.
                drawText(g, rowText, this.game.mode == 1 && rowIdx >= 1 ? 34 : 10, rowY, Graphics.TOP | Graphics.LEFT, -16769731);
                int rowValue = -1;
                switch (labelId) {
                case 34:
                    rowValue = this.roundScore;
                    break;
                case 36:
                    rowValue = this.rowBonusShown;
                    break;
                case 37:
                    rowValue = this.bonusValue;
                    break;
                case 185:
                    rowValue = this.timeBonusShown;
                    break;
                default:
                    break;
                }

                if (rowValue != -1) {
                    drawNumber(g, rowValue, 120, rowY, Graphics.TOP | Graphics.RIGHT, -16769731);
                }

                // Rows are 10 pixels apart plus a per-row gap from campaignRowGaps in mode 1 or
                // scoreRowGaps otherwise.
                rowY += this.game.mode == 1 ? campaignRowGaps[rowIdx] : scoreRowGaps[rowIdx];
                rowY += 10;
            }
            break;
        }
        // Message box 13 over the board. Its text is hidden until the box has finished opening.
        case 13:
            this.paintBoard(g);
            g.setClip(0, 0, 128, 128);
            this.drawBox(g, 64, 40, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                return;
            }
            g.setClip(0, 0, 128, 128);
            this.paintWrapped(g, 64, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
            break;
        // Result box 14 appears only after the scroll that brought the last row into view has
        // stopped.
        case 14:
            this.paintBoard(g);
            if (this.scrolling) {
                break;
            }
            g.setClip(0, 0, 128, 128);
            this.drawBox(g, 59, 30, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }
            g.setClip(0, 0, 128, 128);
            this.paintWrapped(g, 59, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
            break;
        // History screen: all ten rows in a 49-pixel-wide column, with row 9 at the top and row 0
        // at the bottom, as on the board.
        case 15: {
            this.paintBoard(g);
            if (!this.transitioning) {
                g.setClip(0, 0, 128, 128);
                g.setColor(-13279070);
                g.fillRect(39, 13, 52, 113);
            }

            this.drawBox(g, 64, 69, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }

            // Rows beyond guessCount show only empty mini pegs.
            int[][] guesses = this.board.guesses;
            int rowY = 14;
            int rowIdx = 10;

            while (--rowIdx >= 0) {
                g.setClip(0, 0, 128, 128);
                g.setColor(-1);
                g.fillRect(40, rowY, 49, 11);
                g.setColor(-5529660);
                g.fillRect(74, rowY, 1, 11);
                if (rowIdx < this.board.guessCount) {
                    int[] rowPegs = guesses[rowIdx];
                    int pegIdx = 0;
                    int pegX = 42;

                    while (pegIdx < 4) {
                        int pegColor = rowPegs[pegIdx];
                        this.pegImages[pegColor].draw(g, pegX, rowY + 2);
                        ++pegIdx;
                        pegX += 8;
                    }

                    int result = this.board.board[rowIdx];
                    int blackCount = result >> 4;
                    int whiteCount = result & 0xf;

                    // Mini feedback pegs are placed exact first, then colour-only, then empty
                    // (frame 2). For example, result 0x21 gives frames 0, 0, 1, 2.
                    for (int i = 0; i < 4; ++i) {
                        int miniX = 75 + miniPegX[i];
                        int miniY = rowY + miniPegY[i];
                        int miniPegType = 2;
                        if (blackCount > 0) {
                            miniPegType = 0;
                            --blackCount;
                        } else if (whiteCount > 0) {
                            miniPegType = 1;
                            --whiteCount;
                        }

                        this.miniPegImages[miniPegType].draw(g, miniX, miniY);
                    }
                } else {
                    for (int i = 0; i < 4; ++i) {
                        int miniX = 75 + miniPegX[i];
                        int miniY = rowY + miniPegY[i];
                        this.miniPegImages[2].draw(g, miniX, miniY);
                    }
                }

                g.setClip(0, 0, 128, 128);
                if (rowIdx > 0) {
                    g.setColor(-5529660);
                    g.fillRect(40, rowY + 11 - 1, 49, 1);
                }

                rowY += 11;
            }
            break;
        }
        // Level intro: face, quote, and a row of ten preview pegs.
        case 20: {
            this.paintTitle(g, this.headerText, false);
            this.drawBox(g, 64, 85, Graphics.HCENTER | Graphics.VCENTER);
            this.facialImages[this.levelIndex].draw(g, -2, 81);
            if (this.transitioning) {
                break;
            }

            g.setClip(0, 0, 128, 128);
            this.paintWrapped(g, 70, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
            drawText(g, GameMidlet.texts[119], 85, 96, Graphics.TOP | Graphics.HCENTER, -16769731);
            // The first maxTurns[levelIndex] pegs use their own frame and the rest use frame 10.
            // For example, level 0 with 6 gives six lit pegs and four of frame 10.
            int colorCount = maxTurns[this.levelIndex];
            int previewX = 51;

            for (int pegIdx = 0; pegIdx < 10; ++pegIdx) {
                Sprite[] pegSprites;
                int pegFrame;
                if (pegIdx < colorCount) {
                    pegSprites = this.pegImages;
                    pegFrame = pegIdx;
                } else {
                    pegSprites = this.pegImages;
                    pegFrame = 10;
                }

                pegSprites[pegFrame].draw(g, previewX, 107);
                previewX += 7;
            }
            break;
        }
        // Outro screen. Mode 2 uses fixed title 112, and mode 1 shows the header and the face of
        // the level the text refers to.
        case 21: {
            int boxTop;
            if (this.game.mode == 2) {
                this.paintTitle(g, GameMidlet.texts[112], false);
                boxTop = 66;
            } else {
                this.paintTitle(g, this.headerText, false);
                boxTop = 57;
            }

            // The centre is placed at boxTop + targetHeight / 2, so the box's top edge stays at y
            // 57 or 66 while it opens.
            this.drawBox(g, 64, boxTop + (this.targetHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            if (this.game.mode == 1) {
                int faceIdx = this.levelIndex;
                if (this.board.hasScore(64)) {
                    faceIdx = this.lostLevel;
                }

                this.facialImages[faceIdx].draw(g, -2, 81);
            }

            if (this.transitioning) {
                break;
            }

            g.setClip(0, 0, 128, 128);
            this.paintWrapped(g, 70, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
            break;
        }
        case 22:
            this.paintTitle(g, GameMidlet.texts[158], false);
            this.drawBox(g, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }
            g.setClip(0, 0, 128, 128);
            this.paintWrapped(g, 64, this.textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
            break;
        // Name entry screen: the score, its prospective rank, a prompt, and the name being typed
        // with its caret.
        case 23: {
            this.paintTitle(g, GameMidlet.texts[116], false);
            this.drawBox(g, 64, 71, Graphics.HCENTER | Graphics.VCENTER);
            this.drawBox(g, 64, 102, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }

            g.setClip(0, 0, 128, 128);
            int score = this.roundScore;
            int[] targetScores = this.scoreValues;
            if (this.game.mode == 1) {
                score = this.bonusValue;
                targetScores = this.levelScores;
            }

            // The rank is worked out again with findSlot on every paint, before the score is
            // inserted, and is shown 1-based.
            int rank = findSlot(targetScores, score);
            drawText(g, GameMidlet.texts[161], 15, 61, Graphics.TOP | Graphics.LEFT, -16769731);
            drawNumber(g, score, 113, 61, Graphics.TOP | Graphics.RIGHT, -16769731);
            drawText(g, GameMidlet.texts[162], 15, 71, Graphics.TOP | Graphics.LEFT, -16769731);
            drawNumber(g, rank + 1, 113, 71, Graphics.TOP | Graphics.RIGHT, -16769731);
            drawText(g, GameMidlet.texts[163], 64, 92, Graphics.TOP | Graphics.HCENTER, -16769731);
            this.drawTextCursor(g, GameBase.font, 102);
            break;
        }
        // Player-count picker with up and down arrows around the number.
        case 24:
            this.paintTitle(g, GameMidlet.texts[8], false);
            this.drawBox(g, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }
            drawText(g, GameMidlet.texts[114], 64, 80, Graphics.TOP | Graphics.HCENTER, -16769731);
            drawNumber(g, this.playerCount, 64, 90, Graphics.TOP | Graphics.HCENTER, -16769731);
            paintArrowButton(g, 64, 56, 0, -65536);
            paintArrowButton(g, 64, 117, 1, -65536);
            break;
        // List screens draw only the title and box here. The rows come from paintMenu, called by
        // the host with the list in activeList.
        case 30:
        case 31:
        case 32:
        case 60:
            this.paintTitle(g, this.activeList.title, false);
            this.drawBox(g, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 33:
            this.paintTitle(g, GameMidlet.texts[118], true);
            break;
        // Online rank box. It is only reached from receiveScores with a rank other than -1, so
        // onlineRank - 1 is an index.
        case 34:
            this.paintTitle(g, GameMidlet.texts[116], false);
            this.drawBox(g, 64, 71, Graphics.HCENTER | Graphics.VCENTER);
            this.drawBox(g, 64, 102, Graphics.HCENTER | Graphics.VCENTER);
            if (this.transitioning) {
                break;
            }
            g.setClip(0, 0, 128, 128);
            drawText(g, GameMidlet.texts[161], 15, 61, Graphics.TOP | Graphics.LEFT, -16769731);
            drawNumber(g, this.onlineScores[this.onlineRank - 1], 113, 61, Graphics.TOP | Graphics.RIGHT, -16769731);
            drawText(g, GameMidlet.texts[162], 15, 71, Graphics.TOP | Graphics.LEFT, -16769731);
            drawNumber(g, this.onlineRank, 113, 71, Graphics.TOP | Graphics.RIGHT, -16769731);
            drawText(g, GameMidlet.texts[164], 64, 92, Graphics.TOP | Graphics.HCENTER, -16769731);
            drawText(g, this.onlineNames[this.onlineRank - 1], 64, 102, Graphics.TOP | Graphics.HCENTER, -16769731);
            break;
        case 69:
            this.paintTitle(g, GameMidlet.texts[120], true);
            break;
        default:
            break;
        }

        // Hint flags for host.drawKeyHints. Values combine with |: for example, the board gives 4,
        // and 4 | 8 = 12 once a guess exists.
        int hints = 0;
        switch (this.screenState) {
        case 0:
            if (this.tutorialMode) {
                hints = 3;
                break;
            }
            hints = 4;
            if (this.board.guessCount > 0) {
                hints |= 8;
            }
            break;
        case 1:
            if (this.tutorialMode) {
                hints = 3;
            }
            break;
        case 10:
        case 11:
            if (this.barOpen) {
                hints = 2;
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
            hints = 2;
            break;
        case 23:
            // Name entry shows its hints only once at least one character has been typed.
            if (this.nameEntry.length > 0) {
                hints = 18;
            }
            break;
        case 33:
        case 60:
            break;
        default:
            hints = 3;
            break;
        }

        // During blocked input or a demonstration no hints are drawn, matching the keys that
        // handleInput would ignore.
        if (!this.isBusy() && !this.demoRunning) {
            this.host.drawKeyHints(g, hints);
        }
    }

    /**
     * Draws the scrolled board of ten rows, the bottom panel with the current guess and its
     * arrows, the submit button, the clock in the top strip, and the scroll slider on the right.
     */
    private void paintBoard(Graphics g) {
        BoardRenderer renderer = this.themes[this.currentTheme];
        g.setColor(-16777216);
        // The black strip left of the rows covers the row-number column from y 11 to 90.
        g.setClip(0, 11, 9, 79);
        g.fillRect(0, 11, 9, 79);
        int[][] guesses = this.board.guesses;
        int[] replay = this.guessReplay.positions;
        int row = 10;
        // Rows are drawn from row 9 down to row 0, each 22 pixels below the last. A row is skipped
        // when it lies wholly outside y 11..90.
        int rowY = 11 - this.scrollOffset;

        while (--row >= 0) {
            if (rowY + 22 >= 11 && rowY <= 90) {
                int tileX = 9;
                // Four tiles, 22 pixels apart from x 9: frame 0 on the left, frame 2 on the right,
                // and frame 1 between.
                for (int i = 0; i < 4; ++i) {
                    int tile;
                    if (i == 0) {
                        tile = 0;
                    } else if (i == 3) {
                        tile = 2;
                    } else {
                        tile = 1;
                    }

                    renderer.drawRowTile(g, tileX, rowY, tile);
                    tileX += 22;
                }

                // Row numbers are drawn with divisor 10, which is enough for 1 to 10.
                this.drawRowNumber(g, row < 9 ? 1 : rowTenX, rowY + 7, row + 1, 10, false);
                int[] rowPegs = guesses[row];
                // The row just guessed is drawn from guessReplay.positions so its pegs follow the
                // drop offsets of the animation.
                if (row == this.board.guessCount - 1) {
                    rowPegs = replay;
                }

                int pegX = 20;
                for (int i = 0; i < 4; ++i) {
                    int pegColor = rowPegs[i];
                    int pegOffset = rowPegs == replay ? this.guessReplay.timers[i] : 0;
                    // Pegs are drawn only on rows that hold a guess. Peg highlighting is used only
                    // by themes 2 to 5.
                    if (row < this.board.guessCount) {
                        int highlight = 0;
                        switch (this.currentTheme) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (this.highlightTime > 0 && this.highlightRow == row && this.highlightColumn == i) {
                                highlight = 1;
                            }
                            break;
                        default:
                            break;
                        }

                        renderer.drawPeg(g, pegX, rowY + 10, pegColor, pegOffset, highlight);
                    }

                    pegX += 22;
                }

                // The score slot sits at x 97, after the four tiles. Its feedback pegs are placed
                // by resultPegX and resultPegY.
                renderer.drawScoreSlot(g, 97, rowY);
                int result = this.board.board[row];
                int blackCount = result >> 4;
                int whiteCount = result & 0xf;
                // Feedback pegs are drawn exact first (type 0), then colour-only (type 1). A slot
                // with no peg has type -1 and is skipped.
                for (int i = 0; i < 4; ++i) {
                    int scoreX = 97 + resultPegX[i];
                    int scoreY = rowY + resultPegY[i];
                    int scoreType = -1;
                    if (blackCount > 0) {
                        scoreType = 0;
                        --blackCount;
                    } else if (whiteCount > 0) {
                        scoreType = 1;
                        --whiteCount;
                    }

                    // Rows other than the newest are drawn fully revealed (state 2). The newest
                    // row takes each peg's reveal state from feedbackStates.
                    int scoreState = 2;
                    if (rowPegs == replay) {
                        scoreState = this.feedbackStates[i];
                    }

                    if (scoreState >= 0 && scoreType >= 0) {
                        BoardRenderer.drawScorePeg(g, scoreX - 4, scoreY - 6, scoreType, scoreState);
                    }
                }
            }

            rowY += 22;
        }

        // The gradient, the bottom panel from y 112, and the current guess are drawn after the
        // rows, so they cover any row that has scrolled under them.
        renderer.drawGradient(g, 128, 90);
        g.setClip(0, 112, 128, 16);
        g.setColor(renderer.getColor(0));
        g.fillRect(0, 112, 128, 16);
        int colorCount = this.game.colorCount;
        int pegX = 20;
        for (int i = 0; i < 4; ++i) {
            int pegColor = this.currentGuess.positions[i];
            int pegOffset = this.currentGuess.timers[i];
            // Bottom panel pegs use style 1 for themes 0 and 1 and style 0 for themes 2 to 5.
            int style = 1;
            switch (this.currentTheme) {
            case 2:
            case 3:
            case 4:
            case 5:
                style = 0;
                break;
            default:
                break;
            }

            renderer.drawPeg(g, pegX, 109, pegColor, pegOffset, style);
            // The arrows above and below the selected column are tinted with the colour each would
            // step to, wrapping at colorCount. For example, with 8 colours, colour 0 shows 7 above
            // and 1 below, and an unset peg (-1) shows 7 above and 0 below.
            if (i == this.cursor && this.screenState == 0) {
                int prevColor = pegColor;
                if (--prevColor < 0) {
                    prevColor = colorCount - 1;
                }

                paintArrowButton(g, pegX, 91, 0, arrowColors[prevColor]);
                int nextColor = pegColor;
                if (pegColor < 0 || ++nextColor >= colorCount) {
                    nextColor = 0;
                }

                paintArrowButton(g, pegX, 119, 1, arrowColors[nextColor]);
            }

            pegX += 22;
        }

        // Button frame: 3 when the cursor is on the button with a valid code or while scoring, 1
        // when the cursor is on it, 2 when the code is valid, otherwise 0. With blinkOn and the
        // cursor on it, the frame drops by one.
        int buttonFrame = 0;
        if (this.cursor == 4 && this.board.isValidCode(this.currentGuess.positions) || this.screenState == 1) {
            buttonFrame = 3;
        } else if (this.cursor == 4) {
            buttonFrame = 1;
        } else if (this.board.isValidCode(this.currentGuess.positions)) {
            buttonFrame = 2;
        }

        int blinkShift = 0;
        if (this.blinkOn && this.cursor == 4) {
            blinkShift = -1;
        }

        BoardRenderer.drawButton(g, 102, 103, buttonFrame + blinkShift);
        // Top strip: background, a one-pixel line, and the clock.
        g.setClip(0, 0, 128, 11);
        g.setColor(renderer.getColor(0));
        g.fillRect(0, 0, 128, 10);
        g.setColor(renderer.getColor(1));
        g.fillRect(0, 10, 128, 1);
        // Milliseconds are split into four digits. For example, 754000 gives 1, 2, 3 and 4, drawn
        // as 12:34 between separator frames 10 and 11.
        int time = this.elapsedMs;
        int tenMinutes = time / 600000;
        int rest = time - tenMinutes * 600000;
        int minutes = rest / 60000;
        rest -= minutes * 60000;
        int tenSeconds = rest / 10000;
        rest -= tenSeconds * 10000;
        int seconds = rest / 1000;
        clockDigits[1] = tenMinutes;
        clockDigits[2] = minutes;
        clockDigits[4] = tenSeconds;
        clockDigits[5] = seconds;
        this.paintDigitRow(g, clockX, 1, clockDigits);
        g.setColor(renderer.getColor(1));
        // Scroll slider: a track from y 19 to 81 and a 22-pixel thumb at 19 + 41 * scrollOffset /
        // 141, so offset 0 puts it at 19 and offset 141 at 60.
        g.setClip(119, 10, 9, 81);
        g.drawRect(119, 10, 8, 80);
        g.fillRect(120, 18, 7, 1);
        g.fillRect(120, 82, 7, 1);
        g.setColor(-4784128);
        g.fillRect(120, 19, 7, 63);
        int sliderY = 19 + 41 * this.scrollOffset / 141;
        g.setColor(-1);
        g.fillRect(120, sliderY, 7, 22);
        g.setColor(-5529660);
        g.fillRect(120, sliderY, 7, 1);
        g.fillRect(120, sliderY + 22 - 1, 7, 1);
        g.setColor(-16777216);
        g.fillRect(120, sliderY + 22, 7, 1);
        this.sliderArrowImages[1].draw(g, 120, 11);
        this.sliderArrowImages[0].draw(g, 120, 83);
    }

    /**
     * Draws value one digit per power of ten using divisor, finding each digit by repeated
     * subtraction. Leading zeros are left out unless leadingZeros is set. For example, 10 with
     * divisor 10 draws 1 and then 0, and 5 draws only 5.
     */
    private void drawRowNumber(Graphics g, int x, int y, int value, int divisor, boolean leadingZeros) {
        int digit = 0;
        int drawn = 0;

        while (divisor > 0) {
            if (value >= divisor) {
                ++digit;
                value -= divisor;
                continue;
            }

            // A zero digit is still drawn when nothing remains, so the trailing 0 of 10 appears.
            if (digit > 0 || leadingZeros || value == 0) {
                if (drawn > 0) {
                    ++x;
                }

                this.digitImages[digit].draw(g, x, y);
                // Each digit moves x by its width minus one, and the ++x before later digits adds
                // the pixel back.
                x += digitWidths[digit] - 1;
                ++drawn;
            }

            divisor /= 10;
            digit = 0;
        }
    }

    /**
     * Draws digit frames side by side, each moving x by the width of its frame.
     */
    private void paintDigitRow(Graphics g, int x, int y, int[] digits) {
        for (int i = 0; i < digits.length; ++i) {
            int digit = digits[i];
            this.digitImages[digit].draw(g, x, y);
            x += digitWidths[digit];
        }
    }

    /**
     * Draws a 12x8 arrow centred on x. The coloured rectangles come first and the arrow frame is
     * drawn over them.
     */
    private static void paintArrowButton(Graphics g, int x, int y, int direction, int color) {
        x -= 6;
        g.setClip(x, y, 12, 8);
        g.setColor(color);
        // arrowShapes rows are flat groups of four values: x offset, y offset, width and height.
        int[] rects = arrowShapes[direction];
        int i = 0;

        while (i < rects.length) {
            g.fillRect(x + rects[i++], y + rects[i++], rects[i++], rects[i++]);
        }

        arrowImages[direction].draw(g, x, y);
    }

    /**
     * Draws the name centred on x 64 with an underline caret after it, or under its last
     * character.
     */
    private void drawTextCursor(Graphics g, Font font, int y) {
        String text = this.nameEntry.getText();
        int textWidth = font.stringWidth(text);
        drawText(g, text, 64, y, Graphics.TOP | Graphics.HCENTER, -16769731);
        g.setColor(-16769731);
        int caret = this.nameEntry.caretPos;
        int length = text.length();
        // The right edge of the centred text. For an empty name the 10-pixel caret is moved 5
        // pixels left so it is centred on 64.
        int caretX = 64 + (textWidth >> 1);
        int caretWidth = 10;
        if (caret == 0 && length == 0) {
            caretX -= 5;
        } else if (caret < length) {
            caretWidth = font.charWidth(text.charAt(length - 1));
            caretX += 1 - caretWidth;
        }

        // Once the caret reaches maxLength the underline is hidden.
        if (caret < this.nameEntry.maxLength) {
            g.fillRect(caretX, y + 10 + 1, caretWidth, 1);
        }
    }

    /**
     * Draws the animated pop-up box at its current boxWidth and boxHeight.
     */
    private void drawBox(Graphics g, int x, int y, int anchor) {
        drawFrame(g, x, y, this.boxWidth, this.boxHeight, anchor);
    }

    /**
     * Draws a white box with a grey rim that has rounded corners, and a black shadow under it. x
     * and y are shifted by the anchor first.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int anchor) {
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= width >> 1;
        }

        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            y -= height >> 1;
        }

        // The clip reaches one pixel left, right and above, and two below, to include the outline
        // and the shadow.
        g.setClip(x - 1, y - 1, width + 2, height + 3);
        g.setColor(-16777216);
        // Three shadow lines from y + height - 1 downward, with widths of width + 2, width and
        // width - 2.
        int lines = 3;
        int inset = 1;

        while (--lines >= 0) {
            g.fillRect(x - inset, y + height - inset, width + inset * 2, 1);
            --inset;
        }

        // The overlapping drawRect calls leave the corners cut, which gives the rounded look.
        g.setColor(-8953685);
        g.drawRect(x + 1, y - 1, width - 3, height + 1);
        g.drawRect(x - 1, y + 1, width + 1, height - 3);
        g.setColor(-5529660);
        g.drawRect(x + 2, y - 1, width - 5, height + 1);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x - 1, y + 2, width + 1, height - 5);
        g.setColor(-1);
        g.fillRect(x + 1, y, width - 2, height);
        g.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Draws one page of a list between first and last. There are three layouts: score rows, themed
     * menu bars, or the wrapped text lines of a dialog. Scroll arrows and key hints follow.
     */
    public final void paintMenu(Graphics g, MenuList list, int first, int last) {
        this.paintTitle(g, list.title, false);
        BoardRenderer renderer = this.themes[this.currentTheme];
        int centerY = 90;
        int listHeight;
        // The score list draws whichever table matches screenState, with the newest entry row in a
        // highlight colour.
        if (list == this.scoreList) {
            String[] rowNames = new String[10];
            int[] rowScores = new int[10];
            switch (this.screenState) {
            case 30:
                rowNames = this.scoreNames;
                rowScores = this.scoreValues;
                break;
            case 31:
                rowNames = this.levelNames;
                rowScores = this.levelScores;
                break;
            case 32:
                rowNames = this.onlineNames;
                rowScores = this.onlineScores;
                break;
            default:
                break;
            }

            // Score rows start at y 70 and are 10 pixels apart, inside the animated box centred on
            // 90.
            drawFrame(g, 64, 90, this.boxWidth, this.boxHeight, Graphics.HCENTER | Graphics.VCENTER);
            int rowY = 70;

            for (int i = first; i < last; ++i) {
                int rowColor = i == this.newRank ? -1237980 : -16769731;
                drawNumber(g, i + 1, 15, rowY, Graphics.TOP | Graphics.HCENTER, rowColor);
                drawText(g, rowNames[i], 25, rowY, Graphics.TOP | Graphics.LEFT, rowColor);
                drawNumber(g, rowScores[i], 116, rowY, Graphics.TOP | Graphics.RIGHT, rowColor);
                rowY += 10;
            }

            listHeight = 46;
        } else if (list != this.dialogMenu && list != this.tipMenu) {
            if (list == this.languageMenu) {
                centerY = 64;
            }

            listHeight = 19 * (last - first) - 9;
            int rowY = centerY - (listHeight >> 1);

            for (int i = first; i < last; ++i) {
                int textColor;
                int fillColor;
                int outerColor;
                int outer;
                int inner;
                int lineColor;
                if (list != this.languageMenu) {
                    textColor = renderer.getColor(8);
                    fillColor = renderer.getColor(3);
                    outerColor = renderer.getColor(5);
                    outer = 1;
                    inner = 0;
                    lineColor = renderer.getColor(6);
                    if (i == list.selected) {
                        textColor = renderer.getColor(7);
                        fillColor = renderer.getColor(2);
                        outerColor = renderer.getColor(4);
                        outer = 3;
                        inner = 2;
                    }
                } else {
                    textColor = langTextColor;
                    fillColor = langBarColor;
                    outerColor = langEdgeColor;
                    outer = 1;
                    inner = 0;
                    lineColor = langLineColor;
                    if (i == list.selected) {
                        textColor = langTextColorSelected;
                        fillColor = langBarColorSelected;
                        outerColor = langEdgeColorSelected;
                        outer = 3;
                        inner = 2;
                    }
                }

                // Each bar is an outer band, an inner fill and a line below. The selected row
                // widens the bands to 3 and 2 pixels.
                g.setColor(outerColor);
                g.fillRect(0, rowY - outer, 128, 10 + (outer << 1));
                g.setColor(fillColor);
                g.fillRect(0, rowY - inner, 128, 10 + (inner << 1));
                g.setColor(lineColor);
                g.fillRect(0, rowY + 10 + outer, 128, 1);
                int textOffset = 0;
                // Theme rows move their text 9 pixels left to make room for an icon at x 92.
                if (this.menus != null && list == this.menus[5]) {
                    textOffset = -9;
                    Sprite[] icons;
                    int iconFrame;
                    // Themes above unlockedThemes show the lock frame 6 instead of their icon.
                    if (i > this.unlockedThemes) {
                        icons = this.iconImages;
                        iconFrame = 6;
                    } else {
                        icons = this.iconImages;
                        iconFrame = themeIcons[i];
                    }

                    icons[iconFrame].draw(g, 92, rowY - 5);
                    g.setClip(0, 0, 128, 128);
                }

                drawText(g, list.items[i], 64 + textOffset, rowY, Graphics.TOP | Graphics.HCENTER, textColor);
                rowY += 19;
            }
        } else {
            drawFrame(g, 64, 90, this.boxWidth, this.boxHeight, Graphics.HCENTER | Graphics.VCENTER);
            int rowY = 70 + this.textY;

            for (int i = first; i < last; ++i) {
                drawText(g, list.items[i], 64, rowY, Graphics.TOP | Graphics.HCENTER, -16769731);
                rowY += 10;
            }

            listHeight = 46;
        }

        // lastIndex is the highest selection that can still move down. Kind 2 lists scroll by
        // whole pages, so it is size minus the rows shown. Other lists can move to their last row.
        int lastIndex = list.size();
        if (list.kind == 2) {
            lastIndex -= last - first;
        } else {
            --lastIndex;
        }

        // The arrows sit just outside the list. For example, height 46 puts the up arrow at 56 and
        // the down arrow at 118.
        int upY = centerY - ((listHeight >> 1) + 3 + 8);
        int downY = centerY + (listHeight >> 1) + 3 + 2;
        int arrowColor = -65536;
        if (list.selected > 0) {
            paintArrowButton(g, 64, upY, 0, arrowColor);
        }

        if (list.selected < lastIndex) {
            paintArrowButton(g, 64, downY, 1, arrowColor);
        }

        // Hint flags depend on which list this is, whether it chains to a next list, and whether a
        // game can be resumed.
        int hints = 0;
        if (list == this.languageMenu) {
            hints = 2;
        } else {
            if (list == this.menus[5] && this.unlockedThemes > 0) {
                hints = 2;
            }

            if (list == this.scoreList && this.pendingMenu == 0) {
                hints |= 2;
            }

            if (list == this.tipMenu) {
                hints |= 2;
            }

            // Flag 1 appears when the list has a next list or a game is in progress, except on
            // menu 10.
            if ((list.next != null || this.mainGame.active) && list != this.menus[10]) {
                hints |= 1;
            }

            if ((list.subtitle != null || list.kind != 2) && list != this.menus[5]) {
                hints |= 2;
            }
        }

        this.host.drawKeyHints(g, hints);
    }

    /**
     * Lets the title background be dropped. paintScreen then draws only the fill colour.
     */
    public final void releaseTitleImage() {
        this.titleImage = null;
    }

    /**
     * Draws the menu background with a non-centred title bar.
     */
    private void paintTitle(Graphics g, String text, boolean centered) {
        this.paintScreen(g, text, 1, centered);
    }

    /**
     * Fills the screen and draws the title image (background 0) or the menu image (any other
     * value). text goes in a bar at y 38, or centred at y 72 when centred is set.
     */
    public final void paintScreen(Graphics g, String text, int background, boolean centered) {
        g.setColor(-14400100);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        Sprite image;
        if ((image = background == 0 ? this.titleImage : this.menuImage) != null) {
            image.draw(g, 0, 0);
        }

        if (text != null) {
            g.setClip(0, 0, 128, 128);
            g.setColor(-16777216);
            // Centred text on the title image is outlined. On the menu image it sits on a 14-pixel
            // black bar.
            if (centered) {
                if (background == 0) {
                    drawTextOutlined(g, text, 64, 72, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.fillRect(0, 70, 128, 14);
                    drawText(g, text, 64, 72, Graphics.TOP | Graphics.HCENTER, -1);
                }
            } else {
                g.fillRect(0, 38, 128, 14);
                drawText(g, text, 64, 40, Graphics.TOP | Graphics.HCENTER, -1);
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws count wrapped lines from start, 10 pixels apart. A count of 0 draws all of them, and
     * drawing stops at the last line.
     */
    private void paintWrapped(Graphics g, int x, int y, int anchor, int start, int count) {
        int length = this.wrappedLines.length;
        if (count == 0) {
            count = length;
        }

        int line = start;
        for (int drawn = 0; drawn < count && line < length; ++drawn, ++line) {
            drawText(g, this.wrappedLines[line], x, y, anchor, -16769731);
            y += 10;
        }
    }

    /**
     * Every text draw goes through here, so GameBase.font and the colour are set on each call.
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(GameBase.font);
        // All text is drawn one pixel lower than asked.
        ++y;
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawTextWhite(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, -1);
    }

    /**
     * Four black copies offset by one pixel, then white on top, give a one-pixel outline.
     */
    private static void drawTextOutlined(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x - 1, y, anchor, -16777216);
        drawText(g, text, x + 1, y, anchor, -16777216);
        drawText(g, text, x, y - 1, anchor, -16777216);
        drawText(g, text, x, y + 1, anchor, -16777216);
        drawText(g, text, x, y, anchor, -1);
    }

    /**
     * Numbers are drawn as plain text in the game font.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, int anchor, int color) {
        drawText(g, Integer.toString(value), x, y, anchor, color);
    }

    /**
     * Opens menu id, refreshing any rows whose text depends on state. id -1 instead builds and
     * shows the language list.
     */
    public final void selectItem(int id) {
        if (id == -1) {
            this.languageMenu = new MenuList((String) null, GameMain.languageNames, 0);
            this.host.showList(this.languageMenu, false);
            return;
        }

        MenuList list = this.menus[id];
        switch (id) {
        case 0:
            // Row 5 of the main menu shows text 25 or 26, depending on GameMain.showTips.
            if (GameMain.showTips) {
                list.items[5] = GameMidlet.texts[25];
                break;
            }
            list.items[5] = GameMidlet.texts[26];
            break;
        case 5: {
            // The current theme is preselected, and rows above unlockedThemes show the locked text.
            list.selected = this.currentTheme;
            int i = 6;

            while (--i >= 0) {
                if (i > this.unlockedThemes) {
                    list.items[i] = GameMidlet.texts[93];
                    continue;
                }
                list.items[i] = GameMidlet.texts[themeNameIds[i]];
            }
            break;
        }
        // Both confirm menus preselect row 1, which maps to action 4 and backs out in
        // onItemAction.
        case 7:
        case 9:
            list.selected = 1;
            break;
        // Opening the tutorial quit menu turns tutorialMode off. Action 4 turns it back on to
        // resume.
        case 10:
            this.tutorialMode = false;
            break;
        default:
            break;
        }

        // The main menu always passes 1 to setDifficulty.
        if (id == 0) {
            setDifficulty(1);
        }

        // Menus 0 and 10 are shown as roots, and all others as sub-lists.
        boolean isRoot = id == 0 || id == 10;
        this.host.showList(list, isRoot);
    }

    /**
     * Handles a choice on list. index is the chosen row, or -1. The text id of the row decides the
     * action. Tips, the score list and dialogs are handled before the menu lookup.
     */
    public final void onItemAction(MenuList list, int index) {
        // With index -1, a list that chains to a next list moves on to it. Kind 2 lists, other
        // than tips, close their box and show the next list as state 60.
        if (list.next != null && index == -1) {
            if (list.kind == 2 && list != this.tipMenu) {
                this.activeList = list.next;
                this.queueTransition(1, 1, 0);
                this.setScreenState(60);
                return;
            }

            list.selected = 0;
            this.host.showList(list.next, false);
            return;
        }

        if (list == this.dialogMenu) {
            return;
        }

        // Confirming a tip shows the next one, wrapping from tip 6 back to tip 1.
        if (list == this.tipMenu) {
            ++this.tipIndex;
            if (this.tipIndex >= 6) {
                this.tipIndex = 0;
            }

            this.showInfo(4);
            return;
        }

        // A table shown after a new entry goes back to the main menu on confirm and clears the
        // highlight.
        if (list == this.scoreList && this.pendingMenu == 0 && index != -1) {
            this.pendingMenu = -1;
            this.newRank = -1;
            this.selectItem(0);
            return;
        }

        int menu;
        int action;
        if (list == this.languageMenu) {
            menu = -1;
            action = index;
        } else {
            // Finds the menu number by comparing list against each menu, then maps the row to its
            // text id.
            menu = 11;
            while (--menu >= 0 && list != this.menus[menu]) {
            }
            action = index >= 0 ? menuItemIds[menu][index] : -1;
        }

        switch (menu) {
        case -1:
            this.host.selectLanguage(index);
            return;
        case 0:
            switch (action) {
            // With no row chosen, the main menu returns to the board only when the player's game
            // is still active.
            case -1:
                if (this.mainGame.active) {
                    this.setScreenState(0);
                }
                return;
            case 6:
                // With a game in progress, a new mode goes through the confirm menu 7, and
                // pendingMode remembers the mode.
                if (this.mainGame.active) {
                    this.pendingMode = 0;
                    this.selectItem(7);
                    return;
                }
                this.startGame(0);
                return;
            // Mode 1 asks whether to continue through menu 1 when a later level was saved.
            case 7:
                if (this.mainGame.active) {
                    this.pendingMode = 1;
                    this.selectItem(7);
                    return;
                }
                if (this.levelIndex > 0) {
                    this.selectItem(1);
                    return;
                }
                this.startGame(1);
                return;
            case 8:
                if (this.mainGame.active) {
                    this.pendingMode = 2;
                    this.selectItem(7);
                    return;
                }
                this.startGame(2);
                return;
            case 9:
                this.selectItem(2);
                return;
            case 12:
                this.selectItem(3);
                return;
            case 14:
                this.selectItem(5);
                return;
            case 15:
                this.showInfo(0);
                return;
            case 16:
                this.selectItem(9);
                return;
            // Both texts toggle showTips. Text 25 also calls stopMusic, and 26 calls
            // setDifficulty(1). Menu 0 is rebuilt so the label flips, and section 0 is saved.
            case 25:
            case 26:
                switch (action) {
                case 25:
                    GameMain.showTips = !GameMain.showTips;
                    stopMusic();
                    break;
                case 26:
                    GameMain.showTips = !GameMain.showTips;
                    setDifficulty(1);
                    break;
                default:
                    break;
                }

                this.selectItem(0);
                this.host.saveProgress(0);
                return;
            default:
                return;
            }
        // Menu 1: 23 continues at the saved level with the saved bonus, and 24 restarts the
        // series.
        case 1:
            switch (action) {
            case 23:
                this.startGame(1, false);
                break;
            case 24:
                this.startGame(1);
                break;
            default:
                break;
            }
            return;
        // Menu 2: 10 starts the tutorial, 11 shows the tips from the first, and 20 to 22 show info
        // pages 1 to 3.
        case 2:
            switch (action) {
            case 10:
                this.startGame(3);
                break;
            case 11:
                this.tipIndex = 0;
                this.showInfo(4);
                break;
            case 20:
                this.showInfo(1);
                break;
            case 21:
                this.showInfo(2);
                break;
            case 22:
                this.showInfo(3);
                break;
            default:
                break;
            }
            return;
        // Menu 3: 27 shows the free-game table. 28 goes to menu 4 when the host has high scores
        // enabled, and otherwise to the level table.
        case 3:
            switch (action) {
            case 27:
                this.showScoreTable(30);
                break;
            case 28:
                if (this.host.highscoreEnabled) {
                    this.selectItem(4);
                    break;
                }
                this.showScoreTable(31);
                break;
            default:
                break;
            }
            return;
        // Menu 4: 29 shows the level table. 30 shows the online table once scores have been
        // received, and otherwise goes to confirm menu 8.
        case 4:
            switch (action) {
            case 29:
                this.showScoreTable(31);
                break;
            case 30:
                if (this.hasScores) {
                    this.showScoreTable(32);
                    break;
                }
                this.selectItem(8);
                break;
            // The best level entry is submitted only after a new record. State 33 then waits until
            // receiveScores changes the screen.
            case 31:
                if (this.newRecord) {
                    this.host.submitScore(this.levelNames[0], this.levelScores[0]);
                    Thread.yield();
                    this.setScreenState(33);
                    break;
                }
                this.showInfo(5);
                break;
            default:
                break;
            }
            return;
        case 5:
            // Only themes up to unlockedThemes can be chosen.
            if (index <= this.unlockedThemes) {
                this.currentTheme = index;
                this.host.saveProgress(0);
            }
            return;
        // Menu 6 sets showTips from the choice, then asks the host for state 30.
        case 6:
            switch (action) {
            case 0:
                GameMain.showTips = true;
                break;
            case 1:
                GameMain.showTips = false;
                break;
            default:
                break;
            }

            this.host.setState(30);
            return;
        // Menu 7: 3 starts the mode stored in pendingMode, and 4 returns to the main menu.
        case 7:
            switch (action) {
            case 3:
                this.startGame(this.pendingMode);
                break;
            case 4:
                this.selectItem(0);
                break;
            default:
                break;
            }
            return;
        // Menu 8: 3 requests online scores with no name and score 0, and 4 goes back to menu 4.
        case 8:
            switch (action) {
            case 3:
                this.setScreenState(33);
                this.host.submitScore((String) null, 0);
                return;
            case 4:
                this.selectItem(4);
                break;
            default:
                break;
            }
            return;
        // Menu 9: 3 calls GameMain.stop, and 4 returns to the main menu.
        case 9:
            switch (action) {
            case 3:
                GameMain.stop();
                break;
            case 4:
                this.selectItem(0);
                break;
            default:
                break;
            }
            return;
        // Menu 10: 3 leaves the tutorial, bringing back the player's board when a game is active.
        // 4 resumes the tutorial at the screen it was quit from.
        case 10:
            switch (action) {
            case 3:
                if (this.mainGame != null && this.mainGame.active) {
                    this.restoreBoard();
                }

                this.selectItem(0);
                break;
            case 4:
                this.tutorialMode = true;
                this.setScreenState(this.resumePhase);
                break;
            default:
                break;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Receives raw key codes. On screen 23 all keys go to name entry. On the board, outside the
     * tutorial and demonstrations, they advance the two key sequences.
     */
    public final void handleKey(int key) {
        if (this.screenState == 23) {
            this.nameEntry.pressKey(key);
            return;
        }

        // The key sequences are only watched on the board outside the tutorial, and only while
        // cheatsEnabled is set.
        if (this.screenState == 0 && !this.demoRunning && !this.tutorialMode && cheatsEnabled) {
            // Each sequence advances when the key matches its next expected key and goes back to 0
            // on any other key.
            int seq = 2;

            while (--seq >= 0) {
                int[] keys = keySequences[seq];
                int progress = this.cheatProgress[seq];
                if (key == keys[progress]) {
                    ++progress;
                    if (progress == keys.length) {
                        switch (seq) {
                        // Sequence 0 copies the code into the current guess and submits it, so the
                        // round is won at once. cheatUsed then removes the win bonuses.
                        case 0: {
                            // Reveal the code by entering it as the current guess.
                            int[] code = this.board.partner.code;

                            for (int i = 4; --i >= 0; ) {
                                this.currentGuess.positions[i] = code[i];
                            }

                            this.cheatUsed = true;
                            this.submitGuess();
                            break;
                        }
                        // Sequence 1 sets unlockedThemes to 6, so every theme row in menu 5 can be
                        // chosen.
                        case 1:
                            this.unlockedThemes = 6;
                            break;
                        default:
                            break;
                        }

                        this.cheatProgress[seq] = 0;
                        continue;
                    }

                    ++this.cheatProgress[seq];
                    continue;
                }

                this.cheatProgress[seq] = 0;
            }
        }
    }

    /**
     * Reads one frame of input, from buttonsPressed during a demonstration or from GameMain keys
     * otherwise, and acts on it for the current screenState. It returns early while isBusy holds.
     */
    private void handleInput() {
        if (this.isBusy()) {
            return;
        }

        boolean left;
        boolean right;
        boolean up;
        boolean down;
        boolean pageUp;
        boolean pageDown;
        boolean fire;
        boolean history;
        boolean back;
        boolean select;
        // While a demonstration plays, only buttonsPressed drives movement and fire. History, back
        // and select are never reported, so the player cannot interrupt it.
        if (this.demoRunning) {
            left = (this.buttonsPressed & 4) > 0;
            right = (this.buttonsPressed & 8) > 0;
            up = (this.buttonsPressed & 1) > 0;
            down = (this.buttonsPressed & 2) > 0;
            pageUp = (this.buttonsPressed & 0x200) > 0;
            pageDown = (this.buttonsPressed & 0x800) > 0;
            fire = (this.buttonsPressed & 0x10) > 0;
            history = false;
            back = false;
            select = false;
        } else {
            // In the tutorial outside a demonstration, only fire, select and back are read, so the
            // player can page and quit but not play.
            if (this.tutorialMode) {
                history = false;
                pageDown = false;
                pageUp = false;
                down = false;
                up = false;
                right = false;
                left = false;
            } else {
                left = GameMain.consumeKey(4);
                right = GameMain.consumeKey(8);
                up = GameMain.consumeKey(1);
                down = GameMain.consumeKey(2);
                pageUp = GameMain.consumeKey(512);
                pageDown = GameMain.consumeKey(2048);
                history = GameMain.consumeKey(32);
            }

            fire = GameMain.consumeKey(16);
            select = GameMain.consumeKey(64);
            back = GameMain.consumeKey(128);
        }

        // On the board, the actions are checked in a fixed order: tutorial paging, quit, result
        // info, menu, history, cursor and colour, then scrolling.
        switch (this.screenState) {
        case 0:
            if ((select || fire) && this.tutorialMode && !this.demoRunning) {
                this.advanceTutorialPage();
            }

            if (back && this.tutorialMode) {
                this.selectItem(10);
                this.resumePhase = 0;
                break;
            }

            // Back with at least one guess scrolls the last guess into view and flags infoShown.
            // update then builds result box 14. For example, 3 guesses scroll to slot 4, offset
            // 110.
            if (back && !this.tutorialMode && this.board.guessCount > 0 && !this.infoShown) {
                this.scrollToSlot(this.board.guessCount > 8 ? 8 : this.board.guessCount + 1);
                this.infoShown = true;
            }

            if (select && !this.tutorialMode) {
                this.selectItem(0);
                break;
            }

            // History opens a 49x110 box over the board.
            if (history) {
                this.setScreenState(15);
                this.queueTransition(49, 110, 3);
                break;
            }

            if (left) {
                if (--this.cursor < 0) {
                    this.cursor = 4;
                }
            } else if (right) {
                if (++this.cursor > 4) {
                    this.cursor = 0;
                }
            } else if (up && this.cursor < 4) {
                this.currentGuess.advance(this.cursor, 0, this.game.colorCount);
                if (!this.tutorialMode && !this.demoRunning) {
                    // Outside the tutorial the player's colour is kept in savedGuess, so
                    // restoreBoard can bring it back after the tutorial.
                    this.savedGuess.positions[this.cursor] = this.currentGuess.positions[this.cursor];
                }
            } else if (down && this.cursor < 4) {
                this.currentGuess.advance(this.cursor, 1, this.game.colorCount);
                if (!this.tutorialMode && !this.demoRunning) {
                    this.savedGuess.positions[this.cursor] = this.currentGuess.positions[this.cursor];
                }
            } else if (fire) {
                if (this.cursor == 4) {
                    if (this.board.isValidCode(this.currentGuess.positions)) {
                        this.submitGuess();
                    } else if (this.board.isDuplicate(this.currentGuess.positions)) {
                        if (this.game.mode == 1) {
                            this.promptText = "\"" + GameMidlet.texts[levelTexts[4][this.levelIndex]] + "\"";
                        } else if (this.game.mode == 0) {
                            this.promptText = GameMidlet.texts[159];
                        } else {
                            this.promptText = GameMidlet.texts[160];
                        }

                        this.wrappedLines = wrapText(GameBase.font, this.promptText, 122);
                        this.setScreenState(13);
                    }
                } else if (!this.tutorialMode) {
                    this.cursor = 4;
                }
            }

            // Page up and down scroll one row of 22 pixels. They are checked even after another
            // action in the same frame.
            if (pageUp) {
                this.scrollBy(-22);
                break;
            }

            if (pageDown) {
                this.scrollBy(22);
            }
            break;
        case 1:
            if (!this.currentGuess.isActive() && !this.guessReplay.isActive()) {
                if ((select || fire) && this.tutorialMode && this.tutorialPage < 8) {
                    this.advanceTutorialPage();
                }

                if (back && this.tutorialMode) {
                    this.selectItem(10);
                    this.resumePhase = 1;
                }
            }
            break;
        // Confirming the won banner works out the bonuses and starts the tally on screen 12 after
        // a 1500 ms pause.
        case 10:
            if (this.barOpen && select) {
                this.pauseTimer = 1500;
                this.tallyTime = 0;
                this.tallyStep = 0;
                this.pauseTimer = 1500;
                // For example, a win on guess 4 after 125500 ms gives 6 unused rows, a row bonus
                // of 120 and a time bonus of 474. In mode 1 targetBonus becomes bonusValue + 594.
                this.unusedRows = 10 - this.board.guessCount;
                this.remainingTime = 600000 - this.elapsedMs;
                if (this.remainingTime < 0) {
                    this.remainingTime = 0;
                }

                this.timeBonus = this.remainingTime / 1000 * 1;
                this.rowBonus = this.unusedRows * 20;
                this.timeBonusShown = 0;
                this.rowBonusShown = 0;
                if (this.game.mode == 1) {
                    this.targetBonus = this.bonusValue + this.timeBonus + this.rowBonus;
                }

                // After the revealing key sequence is used, the round earns no time or attempt
                // bonus and targetBonus stays at the series bonus so far.
                if (this.cheatUsed) {
                    this.timeBonus = 0;
                    this.rowBonus = 0;
                    this.targetBonus = this.bonusValue;
                    this.cheatUsed = false;
                }

                // The tally box is 58 pixels high in mode 1, which shows a fourth row, and 48
                // otherwise.
                this.setScreenState(12);
                if (this.game.mode == 1) {
                    this.queueTransition(118, 58, 3);
                } else {
                    this.queueTransition(118, 48, 3);
                }

                setDifficulty(1);
            }
            break;
        // Confirming the lost banner goes to the main menu in mode 0 and to outro screen 21 in
        // modes 1 and 2.
        case 11:
            if (this.barOpen && select) {
                switch (this.game.mode) {
                case 0:
                    this.selectItem(0);
                    break;
                case 1:
                    this.setScreenState(21);
                    this.queueTransition(118, 46, 3);
                    break;
                case 2:
                    this.setScreenState(21);
                    this.queueTransition(118, 46, 3);
                    break;
                default:
                    break;
                }

                setDifficulty(1);
            }
            break;
        // Select during the tally only sets fastForward. Once the tally is done, it ends the game,
        // saves and closes the box.
        case 12:
            if (select) {
                if (this.tallyStep == 3) {
                    this.game.active = false;
                    // Finishing the last level of mode 1 unlocks one more theme; themes are 0 to
                    // 5. Past that, the increment is undone and no unlock screen is shown.
                    if (this.game.mode == 1 && this.levelIndex == 5) {
                        ++this.unlockedThemes;
                        this.themeUnlocked = true;
                        if (this.unlockedThemes > 5) {
                            --this.unlockedThemes;
                            this.themeUnlocked = false;
                        }
                    }

                    this.fastForward = false;
                    // Saving while screenState is still 12 makes save store levelIndex + 1 in mode
                    // 1.
                    this.host.saveProgress(1);
                    this.queueTransition(1, 1, 0);
                } else {
                    this.fastForward = true;
                }
            }
            break;
        // Message box 13 closes to 1x1, and update then returns to the board.
        case 13:
            if (select || fire) {
                this.queueTransition(1, 1, 0);
            }
            break;
        // Box 14 goes straight back to the board, and clearing infoShown lets back show it again.
        case 14:
            if (select || fire) {
                this.infoShown = false;
                this.setScreenState(0);
            }
            break;
        case 15:
            if (history || select) {
                this.setScreenState(0);
            }
            break;
        case 20:
        case 21:
        case 22:
        case 34:
            if (select) {
                this.queueTransition(1, 1, 0);
            }
            break;
        // Select adds the typed name into the matching table, saves section 1 and closes the box.
        // update then shows the table.
        case 23:
            if (select && this.nameEntry.length > 0) {
                String entryName = this.nameEntry.getText();
                if (this.game.mode == 1) {
                    this.insertScore(this.levelScores, this.levelNames, this.bonusValue, entryName);
                    // A level entry above highScore sets newRecord, which enables submitting in
                    // menu 4.
                    if (this.bonusValue > this.highScore) {
                        this.newRecord = true;
                        this.highScore = this.bonusValue;
                    }
                } else {
                    this.insertScore(this.scoreValues, this.scoreNames, this.roundScore, entryName);
                }

                this.lastScoreName = entryName;
                this.host.saveProgress(1);
                this.queueTransition(1, 1, 0);
                break;
            }

            // Back deletes one character. Select with an empty name does nothing.
            if (back) {
                this.nameEntry.deleteLast();
            }
            break;
        // Up and down cycle playerCount between 2 and 5 with wrapping. Back cancels the game and
        // returns to the main menu.
        case 24:
            if (select) {
                this.queueTransition(1, 1, 0);
            } else if (down) {
                --this.playerCount;
                if (this.playerCount < 2) {
                    this.playerCount = 5;
                }
            } else if (up) {
                ++this.playerCount;
                if (this.playerCount > 5) {
                    this.playerCount = 2;
                }
            } else if (back) {
                this.game.active = false;
                this.selectItem(0);
            }
            break;
        // Confirming the score request result returns to menu 4 and asks the host for state 10.
        case 69:
            if (select) {
                this.selectItem(4);
                this.host.setState(10);
            }
            break;
        default:
            break;
        }

        // Masks and queued keys are cleared after each handled frame, so a press not used this
        // frame is lost.
        this.buttonsPressed = 0;
        GameMain.clearKeys();
    }

    /**
     * Input is blocked while a box or scroll animates or busy or busyTimer is set. Keys pressed
     * meanwhile are discarded here.
     */
    private boolean isBusy() {
        boolean blocked;
        if (blocked = this.transitioning || this.scrolling || this.busy || this.busyTimer > 0) {
            GameMain.clearKeys();
        }

        return blocked;
    }

    /**
     * Switches back from the tutorial to mainGame, refills the replay row with the last guess and
     * puts the player's colours back into currentGuess from savedGuess.
     */
    private void restoreBoard() {
        this.tutorialMode = false;
        this.demoRunning = false;
        this.game = this.mainGame;
        this.board = this.game.getActiveRow();
        int lastRow;
        // The guessReplay row is refilled with the last guess so the board looks as it did before
        // the tutorial.
        if ((lastRow = this.board.guessCount - 1) >= 0) {
            this.guessReplay.reset();
            int i = 4;

            while (--i >= 0) {
                this.guessReplay.positions[i] = this.board.guesses[lastRow][i];
                this.currentGuess.positions[i] = this.savedGuess.positions[i];
            }
        } else {
            System.arraycopy(this.savedGuess.positions, 0, this.currentGuess.positions, 0, 4);
        }
    }

    // Returns exact matches in the high nibble and colour-only matches in the low nibble.
    private static int countMatches(int[] guess, int[] code, int length) {
        // Exact matches are counted first and both sides are marked. Each remaining guess peg then
        // takes the first unmarked code peg of its colour. For example, guess {1,1,2,3} against
        // code {1,2,1,4} gives 1 exact and 2 colour-only, returned as 0x12.
        boolean[] guessUsed = new boolean[length];
        boolean[] codeUsed = new boolean[length];
        int exact = 0;

        for (int i = length; --i >= 0; ) {
            if (guess[i] == code[i]) {
                codeUsed[i] = true;
                guessUsed[i] = true;
                ++exact;
            }
        }

        int partial = 0;

        for (int i = length; --i >= 0; ) {
            if (guessUsed[i]) {
                continue;
            }

            for (int j = length; --j >= 0; ) {
                if (!codeUsed[j] && guess[i] == code[j]) {
                    codeUsed[j] = true;
                    ++partial;
                    break;
                }
            }
        }

        return exact << 4 | partial;
    }

    /**
     * Formats ms as minutes, a colon and two-digit seconds. For example, 754000 gives "12:34" and
     * 65000 gives "1:05". The buffer is reused, and a new String is returned each time.
     */
    private final String formatTime(int ms) {
        this.timeBuffer.delete(0, this.timeBuffer.length());
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        this.timeBuffer.append(minutes);
        this.timeBuffer.append(':');
        if (seconds < 10) {
            this.timeBuffer.append('0');
        }

        this.timeBuffer.append(seconds);
        return this.timeBuffer.toString();
    }

    /**
     * Reads section 0 (settings) or section 1 (tables and progress). The fields must be read in
     * the same order as save writes them.
     */
    public final void load(DataInputStream stream, int section) throws IOException {
        if (section == 0) {
            int count = stream.readInt();
            // The stored session count only raises GameMain.sessionCount, never lowers it.
            if (GameMain.sessionCount < count) {
                GameMain.sessionCount = count;
            }

            GameMain.showTips = stream.readBoolean();
            this.currentTheme = stream.readInt();
        }

        // Table rows are read from 9 down to 0, matching the order save writes them.
        if (section == 1) {
            int i = 10;

            while (--i >= 0) {
                this.scoreValues[i] = stream.readInt();
                this.levelScores[i] = stream.readInt();
                this.onlineScores[i] = stream.readInt();
                // newRecord and highScore are stored once per table row. Every row carries the
                // same value, so the last read matches.
                this.newRecord = stream.readBoolean();
                this.highScore = stream.readInt();
                this.scoreNames[i] = stream.readUTF();
                this.levelNames[i] = stream.readUTF();
                this.onlineNames[i] = stream.readUTF();
            }

            this.lastScoreName = stream.readUTF();
            this.nameEntry.setText(this.lastScoreName);
            // The saved unlock level and series position and total are restored after the tables.
            this.unlockedThemes = stream.readInt();
            this.levelIndex = stream.readInt();
            this.bonusValue = stream.readInt();
            // save stores levelIndex + 1 during the score tally, so a finished level resumes at the
            // next one. Past the sixth level, it wraps back to 0 here.
            if (this.levelIndex >= 6) {
                this.levelIndex = 0;
            }
        }
    }

    /**
     * Writes section 0 (settings) or section 1 (tables and progress). load reads the same fields
     * in the same order.
     */
    public final void save(DataOutputStream stream, int section) throws IOException {
        if (section == 0) {
            stream.writeInt(GameMain.sessionCount);
            stream.writeBoolean(GameMain.showTips);
            stream.writeInt(this.currentTheme);
        }

        if (section == 1) {
            int i = 10;

            while (--i >= 0) {
                stream.writeInt(this.scoreValues[i]);
                stream.writeInt(this.levelScores[i]);
                stream.writeInt(this.onlineScores[i]);
                stream.writeBoolean(this.newRecord);
                stream.writeInt(this.highScore);
                stream.writeUTF(this.scoreNames[i]);
                stream.writeUTF(this.levelNames[i]);
                stream.writeUTF(this.onlineNames[i]);
            }

            stream.writeUTF(this.lastScoreName);
            stream.writeInt(this.unlockedThemes);
            int savedLevel = this.levelIndex;
            // State 12 is only reached after a won round, so in mode 1 the saved level is the one
            // after it.
            if (this.screenState == 12 && this.game.mode == 1) {
                ++savedLevel;
            }

            // The level written here may be levelIndex + 1, which load wraps to 0 when it reaches
            // 6.
            stream.writeInt(savedLevel);
            stream.writeInt(this.bonusValue);
        }
    }

    /**
     * Returns the absolute value of Random.nextInt modulo bound. A bound of 0 returns 0 so callers
     * can pass an empty range.
     */
    public static int randomInt(int bound) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        if (bound == 0) {
            return 0;
        }

        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }

        return value % bound;
    }

    /**
     * Fills the dialog list, or the tip list for page 4, with a title and the text wrapped to 104
     * pixels, then opens it as list state 60 in a 118x46 box.
     */
    private void showInfo(int page) {
        String text = null;
        int width = 0;
        this.textY = 0;
        MenuList list = this.dialogMenu;
        switch (page) {
        case 0:
            list.title = GameMidlet.texts[15];
            text = GameMidlet.texts[195];
            width = 104;
            break;
        case 1:
            list.title = GameMidlet.texts[20];
            text = GameMidlet.texts[178];
            width = 104;
            break;
        case 2:
            list.title = GameMidlet.texts[21];
            text = GameMidlet.texts[179];
            width = 104;
            break;
        case 3:
            list.title = GameMidlet.texts[22];
            text = GameMidlet.texts[180];
            width = 104;
            break;
        case 4:
            list = this.tipMenu;
            list.title = GameMidlet.texts[33] + " " + (this.tipIndex + 1) + "/" + 6;
            text = GameMidlet.texts[tipIds[this.tipIndex]];
            width = 104;
            this.newList = true;
            break;
        case 5:
            list.title = GameMidlet.texts[176];
            text = GameMidlet.texts[177];
            width = 104;
            break;
        default:
            break;
        }

        this.wrappedLines = wrapText(GameBase.font, text, width);
        // Short tips and page 5 are centred on y 90: textY = 20 - height / 2, and paintMenu draws
        // from 70 + textY. For example, 2 lines give textY 10 and lines at 80 and 90.
        if (page == 4 || page == 5) {
            int textHeight = this.wrappedLines.length * 10;
            if (this.wrappedLines.length < 4) {
                this.textY = 90 - ((textHeight >> 1) + 70);
            }
        }

        // The wrapped lines become the list items, so paging moves through the text.
        list.items = this.wrappedLines;
        list.selected = 0;
        this.activeList = list;
        this.queueTransition(118, 46, 3);
        this.setScreenState(60);
    }

    /**
     * Shows the score list as state 30, 31 or 32 with the matching title. paintMenu reads the
     * matching table arrays by that state.
     */
    private void showScoreTable(int state) {
        this.activeList = this.scoreList;
        String title = new String();
        switch (state) {
        case 30:
            title = GameMidlet.texts[27];
            break;
        case 31:
            if (this.host.highscoreEnabled) {
                title = GameMidlet.texts[29];
            } else {
                title = GameMidlet.texts[28];
            }
            break;
        case 32:
            title = GameMidlet.texts[30];
            break;
        default:
            break;
        }

        this.scoreList.selected = 0;
        this.activeList.title = title;
        setDifficulty(1);
        this.queueTransition(118, 46, 3);
        this.setScreenState(state);
    }

    // Splits text into lines no wider than maxWidth, honouring explicit line breaks.
    public static String[] wrapText(Font font, String text, int maxWidth) {
        // Each line grows break by break from lineStart. When the trimmed text becomes wider than
        // maxWidth, the line falls back to the previous break. A line break ends the line and is
        // skipped.
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        int pos;

        do {
            pos = lineStart;
            int newline = text.indexOf('\n', pos);

            do {
                int prevPos = pos;
                String prevLine = line;
                pos = nextBreak(text, pos);
                if (newline > -1 && newline < pos) {
                    pos = newline;
                }

                line = text.substring(lineStart, pos).trim();
                if (font.stringWidth(line) > maxWidth) {
                    // If even the first piece is too wide, characters are cut from its end until
                    // it fits. For a single oversized word the line ends mid-word.
                    if (prevPos == lineStart) {
                        int cut = line.length() - 1;

                        while (cut > 0) {
                            String part = line.substring(0, cut);
                            if (font.stringWidth(part) <= maxWidth) {
                                pos = prevPos + cut;
                                line = part;
                                break;
                            }
                            --cut;
                        }
                        break;
                    }

                    // Otherwise the piece that overflowed is left for the next line.
                    pos = prevPos;
                    line = prevLine;
                    break;
                }

                // The line break character itself is stepped over, so it does not start the next
                // line.
                if (pos == newline) {
                    ++pos;
                    break;
                }
            } while (pos < length);

            lines.addElement(line);
            lineStart = pos;
        } while (pos < length);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the next piece after pos: just past the next space, the end of the text,
     * or the first wide character in the word. A wide character at pos is a piece of its own.
     */
    private static int nextBreak(String text, int pos) {
        if (isWideChar(text.charAt(pos))) {
            return pos + 1;
        }

        int space;
        for (; (space = text.indexOf(' ', pos)) == 0; ++pos) {
        }

        // The space is kept in the piece, so it is dropped only when wrapText trims the line.
        int end = space;
        if (space == -1) {
            end = text.length();
        } else {
            ++end;
        }

        for (int i = pos + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }

        return end;
    }

    // CJK, compatibility and full-width characters may break anywhere.
    private static boolean isWideChar(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    /**
     * Returns the first row whose score is not above score. The table is highest first, so ties go
     * above equal entries. It returns -1 when the score is below all ten. For example, {500, 400,
     * 300, ...} with 400 gives 1.
     */
    private static int findSlot(int[] scores, int score) {
        int slot = 0;

        while (slot < 10 && score < scores[slot]) {
            ++slot;
        }

        if (slot == 10) {
            slot = -1;
        }

        return slot;
    }

    /**
     * Inserts score and name at the row findSlot gives, moving lower rows down and dropping row 9.
     * It returns the row, or -1 when nothing was inserted.
     */
    private int insertScore(int[] scores, String[] entryNames, int score, String name) {
        int slot;
        if ((slot = findSlot(scores, score)) >= 0) {
            int i = 10;

            while (--i > slot) {
                scores[i] = scores[i - 1];
                entryNames[i] = entryNames[i - 1];
            }

            scores[slot] = score;
            entryNames[slot] = name;
        }

        return slot;
    }

    /**
     * Takes the result of a score request. Status 0 copies the names and scores into the online
     * table, then shows the rank box or the table. Any other status shows screen 69.
     */
    public final void receiveScores(int status, String[] entryNames, int[] scores, int rank) {
        if (status == 0) {
            System.arraycopy(entryNames, 0, this.onlineNames, 0, entryNames.length);
            System.arraycopy(scores, 0, this.onlineScores, 0, scores.length);
            this.hasScores = true;
            this.newRecord = false;
            this.onlineRank = rank;
            this.pendingMenu = 4;
            // Without a rank, the online list is shown directly. Otherwise the rank screen 34
            // comes first, and pendingMenu 4 later chains menus 4 and 0 behind the list.
            if (this.onlineRank == -1) {
                this.showScoreTable(32);
                return;
            }

            this.setScreenState(34);
            this.queueTransition(118, 26, 3);
            return;
        }

        this.setScreenState(69);
    }

    /**
     * Writes id into GameMain.initialState and setting 3. When setting 4 is 1 and id is already
     * the current value, nothing is written.
     */
    public static void setDifficulty(int id) {
        if (GameBase.getSetting(4) == 1 && GameMain.initialState == id) {
            return;
        }

        GameMain.initialState = id;
        GameBase.setSetting(3, id);
    }

    /**
     * Sets initialState to -1, so the next setDifficulty call with any id used in this class
     * writes its value.
     */
    private static void stopMusic() {
        GameMain.initialState = -1;
        GameBase.getSetting(1);
    }

    /**
     * Makes the next update use a delta of 0.
     */
    public final void resetTimer() {
        this.lastFrameTime = 0L;
    }

    /**
     * Asks the host for state 4, except while waiting on screen 33.
     */
    public final void repaint() {
        if (this.screenState != 33) {
            this.host.setState(4);
        }
    }
}
