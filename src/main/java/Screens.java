/*
 * Runs every screen of a four-peg code-breaking game: the guess board, the won and lost bars, the
 * bonus count, level intros, name entry, score tables, dialogs and the scripted tutorial. The host
 * calls update once per frame; it measures elapsed time, advances animations through tick, reads
 * keys through handleInput and then steps the state machine held in phase, while paint and
 * paintMenu draw whatever phase and the shared box size describe. Screen changes go through
 * setPhase, which prepares texts and music, and queueTransition, which resizes the centered box
 * over 300 ms while isBusy blocks input. loadStep must run through all its steps first, since it
 * builds the menus, games, pictures and score tables the other methods read. Scores, unlocked
 * themes and level progress pass through save and load in two sections.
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
 * Names used here without qualification, such as digitWidths, arrowShapes, scoreLabelIds,
 * campaignRowGaps, scoreRowGaps and the peg offset tables, come from GameConstants, the single
 * interface this final class implements.
 */
public final class Screens implements GameConstants  {
	/** Whether the secret key combinations are accepted. */
	private static boolean cheatsEnabled = true;
	
	/** The number of colors of each level */
	public static final int[] levelColors = { 6, 7, 8, 8, 9, 10 };
	/** Whether the code of a level may repeat colors. */
	public static final boolean[] levelRepeats = { false, false, true, true, true, true };
	
	private static final int lineHeight = GameCanvas.fontHeight;
	/**
	 * panelTop lies just under the title band that drawScreen fills from y = 52 for one line
	 * height, so boxes placed from it clear the title.
	 */
	public static final int panelTop = 52 + lineHeight;
	
	/** Digits of the timer: "0", minutes, ":", seconds. */
	private static final int[] timeDigits = { 10, 0, 0, 11, 0, 0 };
	/**
	 * Width of the six timer glyphs drawn by drawDigits; the four number slots are all counted at
	 * the width of glyph 0, and timeX subtracts half of this from 66, the middle of the 132-pixel
	 * screen.
	 */
	private static final int timeWidth = digitWidths[0] * 4 + digitWidths[11] + digitWidths[10];
	private static final int timeX = 66 - (timeWidth >> 1);
	/**
	 * The shift binds after the subtraction, so this is (13 - (6 + digitWidths[1])) >> 1.
	 */
	private static final int rowTenX = 13 - (6 + digitWidths[1]) >> 1;
	/**
	 * Height left below panelTop on the 176-pixel screen; centerY is the middle of that band, so
	 * most boxes and lists are centered in the space under the title.
	 */
	public static final int panelHeight = 176 - panelTop;
	private static final int centerY = 176 - (panelHeight >> 1);
	/**
	 * Menu rows are one font height plus a 9-pixel gap apart; paintMenu takes rowStep times the
	 * row count minus 9, so three rows give a list height of three font heights plus 18.
	 */
	private static final int rowStep = GameCanvas.fontHeight + 9;
	private static final int lineSpacing = GameCanvas.fontHeight;
	private static final int fourLineHeight = lineSpacing * 4;
	private static final int dialogHeight = 8 + fourLineHeight;
	/**
	 * Top of a four-line text block centered on centerY, used by paintMenu for score tables and
	 * dialog text.
	 */
	private static final int textTop = centerY - (fourLineHeight >> 1);
	private static final int headerBoxTop = panelTop + 14;
	/**
	 * Room for six text lines plus 10 pixels of padding; startGame opens the level intro box at
	 * this height and paint case 20 fills it with the quote, the colors caption and the color
	 * icons.
	 */
	private static final int introBoxHeight = 6 * lineSpacing + 6 + 4;
	/**
	 * Center of the intro box, whose top edge sits 4 pixels below panelTop.
	 */
	private static final int introBoxY = panelTop + 4 + (introBoxHeight >> 1);
	/**
	 * The color icons sit 8 pixels above the intro box's bottom edge, and their caption is drawn
	 * one line plus a pixel above them.
	 */
	private static final int colorIconsY = panelTop + 4 + introBoxHeight - 8;
	/**
	 * Addition binds before the shift here, so this subtracts (lineSpacing + 8) >> 1; setPhase(20)
	 * then centers the wrapped quote on this point.
	 */
	private static final int introTextY = introBoxY - (lineSpacing + 6 + 2 >> 1);
	private static final int resultBoxTop = panelTop + 5;
	private static final int resultBoxHeight = dialogHeight;
	private static final int resultTextY = resultBoxTop + (resultBoxHeight >> 1);
	private static final int messageTextHeight = 4 * lineSpacing;
	private static final int messageBoxHeight = messageTextHeight + 8;
	public static final int resultBarHeight = GameCanvas.fontHeight + 4;
	/**
	 * The result bar grows around this center line; bannerTextY puts the won or lost text in the
	 * vertical middle of the fully opened bar.
	 */
	public static final int resultBarCenter = 32 + (resultBarHeight >> 1);
	public static final int bannerTextY = resultBarCenter - (GameCanvas.fontHeight >> 1);
	private static final int playerBoxTop = headerBoxTop;
	private static final int dialogY = centerY;
	private static final int dialogYBelow = centerY;
	private static final int playerTextY = playerBoxTop + (dialogHeight >> 1);
	private static final int unlockBoxY = centerY;
	private static final int unlockTextY = centerY;
	private static final int scoreBoxHeight = (lineSpacing << 1) + 8;
	/**
	 * The score box of name entry and online rank is centered a quarter of the way down the panel;
	 * a second box of the same size is centered at y = 133 for the name.
	 */
	private static final int scoreBoxY = panelTop + (panelHeight >> 2);
	/**
	 * First text line of the score box, 4 pixels below its top edge; the rank line follows one
	 * lineSpacing lower.
	 */
	private static final int scoreTextY = scoreBoxY - (scoreBoxHeight >> 1) + 4;
	/**
	 * Same offset as scoreTextY, but measured from the lower box centered at y = 133.
	 */
	private static final int nameTextY = 133 - (scoreBoxHeight >> 1) + 4;
	private static final int tableBoxHeight = dialogHeight;
	private static final int gapHeight = GameCanvas.fontHeight;
	/**
	 * Top of the first tally line in the level mode; bonusYBelow serves the other modes, whose
	 * tally box is 10 pixels shorter.
	 */
	private static final int bonusY = dialogY + 4 - 29;
	private static final int bonusYBelow = dialogYBelow + 8 - 24;
	private static final int tutorialTextHeight = 4 * lineSpacing;
	private static final int tutorialBoxHeight = tutorialTextHeight + 7 + 2 + 4;
	/**
	 * The tutorial box's top edge is at y = 14, so its center is half its height below that;
	 * pageIconY puts the paging icon near its bottom.
	 */
	private static final int tutorialBoxY = 14 + (tutorialBoxHeight >> 1);
	private static final int pageIconY = 16 + tutorialTextHeight + 2;
	/**
	 * The frame showing the tutorial's secret code starts 5 pixels under the tutorial box, and the
	 * pegs inside it 3 pixels lower.
	 */
	private static final int tutorialCodeBoxY = 14 + tutorialBoxHeight + 5;
	private static final int tutorialCodeY = tutorialCodeBoxY + 3;
	/**
	 * The box holding the secret code on the lost screen starts just under the fully opened result
	 * bar.
	 */
	private static final int lostCodeBoxY = resultBarCenter + resultBarHeight + 1;
	private static final int lostCodeTextHeight = lineSpacing * 2;
	private static final int lostCodeBoxHeight = lostCodeTextHeight + 6 + 2 + 2;
	/**
	 * The shift applies to lostCodeBoxHeight - 8 as a whole; setPhase centers the wrapped text on
	 * this line, and lostCodeY puts the peg row two lines plus a pixel below the box top.
	 */
	private static final int lostCodeTextY = lostCodeBoxY + (lostCodeBoxHeight - 8 >> 1);
	private static final int lostCodeY = lostCodeBoxY + lostCodeTextHeight + 1;
	private static final int infoTextHeight = 3 * lineSpacing;
	private static final int infoBoxHeight = infoTextHeight + 4;
	/**
	 * Center line for the box showing the feedback of the last guess, measured from y = 14 like
	 * the tutorial box.
	 */
	private static final int infoTextY = 14 + (infoBoxHeight >> 1) - 1;
	
	// the colors of the language menu
	private static final int langTextColor = BoardTheme.palettes[8][0];
	/**
	 * The language menu reads entry 0 of the same BoardTheme palette rows that paintMenu asks the
	 * current theme for, so its look does not change with currentTheme.
	 */
	private static final int langBarColor = BoardTheme.palettes[3][0];
	private static final int langEdgeColor = BoardTheme.palettes[5][0];
	private static final int langTextColorSelected = BoardTheme.palettes[7][0];
	private static final int langBarColorSelected = BoardTheme.palettes[2][0];
	private static final int langEdgeColorSelected = BoardTheme.palettes[5][0];
	private static final int langLineColor = BoardTheme.palettes[6][0];
	
	// the colors of the arrows above and below the selected peg
	private static final int[] arrowColors = {
			-16735977, -13931572, -1769472, -5054, -13551266, -6974059, -1973791, -62323,
			-551908, -6396628
	};
	
	// the kind of each menu
	private static final int[] menuKinds = { 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0 };
	// the menu titles
	private static final int[] menuTitleIds = { 19, 7, 9, 12, 13, 14, 2, 5, 32, 17, 18 };
	// the board theme names
	private static final int[] themeNameIds = { 125, 126, 127, 128, 129, 130 };
	// the menus
	private static final int[][] menuItemIds = {
			{ 6, 7, 8, 12, 14, 25, 9, 15, 16 },
			{ 23, 24 },
			{ 20, 21, 22, 10, 11 },
			{ 27, 28 },
			{ 29, 30, 31 },
			themeNameIds,
			{ 0, 1 },
			{ 3, 4 },
			{ 3, 4 },
			{ 3, 4 },
			{ 3, 4 }
	};
	
	// the menu icon for each board theme
	private static final int[] themeIcons = { 0, 2, 1, 3, 4, 5 };
	
	// the secret code used in the tutorial
	private static final int[] tutorialCode = { 2, 1, 0, 2 };
	// for each tutorial page, the keys pressed in each step
	private static final int[][] stepKeys = {
			null, null, null,
			{ 2, 2, 2, 1, 1 },
			{ 8, 8, 4 },
			{ 8, 8, 8, 16 },
			null, null, null, null, null, null, null,
			{ 512, 512, 2048, 2048 },
			null, null
	};
	// for each tutorial page, the duration of each step
	private static final int[][] stepDurations = {
			null, null, null,
			{ 800, 800, 800, 800, 800, 250 },
			{ 800, 800, 250 },
			{ 250, 250, 1000, 250 },
			null, null, null, null, null, null, null,
			{ 800, 800, 800, 250 },
			null, null
	};
	
	// the score at the start of each level
	public static final int[] levelStartScores = { 0, 0, 0, 0, 0, 0 };
	// the initial highscores
	public static final int[] zeroScores = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	// the initial highscore names
	public static final int[] scoreTextIds = { 166, 167, 168, 169, 170, 171, 172, 173, 174, 175 };
	
	// the turn texts of the multiplayer game
	private static final int[] playerTurnIds;
	// the winner texts of the multiplayer game
	private static final int[] playerWinsIds;
	// level names, level intros, won texts, lost texts and repeated-guess texts
	private static final int[][] levelTexts;
	// the texts shown when a board theme has been unlocked
	private static final int[] unlockTextIds;
	// the tip texts
	private static final int[] tipIds;
	// the texts of the tutorial pages
	private static final int[] tutorialPageIds;
	// the letters available for each key
	private static final int[] letterIds;
	// the letters of the text entry
	private static char[][] letters;
	// the key codes of the text entry
	private static final int[] letterKeys;
	// the music of each board theme
	private static final int[] themeMusic;
	// the secret key combinations
	private static final int[][] cheatCodes;
	
	/**
	 * Host canvas that receives state changes, soft key drawing, menus, saving and score uploads.
	 */
	private MainCanvas host;
	
	/** The current screen. */
	public int phase;
	
	/** The screen to return to when the tutorial menu is left. */
	private int resumePhase;
	
	/** Random number generator. */
	private static Random random;
	
	/** Time of the last update. */
	private long lastTime;
	/** Number of elapsed ms since the last frame */
	private int elapsed;
	/** Time during which input and updates are paused */
	private int pauseTimer;
	/** Buffer for timer display */
	private StringBuffer timeBuffer = new StringBuffer();
	
	/**
	 * The current step while loading.
	 */
	public int loadingStep = 0;
	
	/** The peg palettes and other structures for each board theme */
	private BoardTheme[] themes = new BoardTheme[6];
	
	/** The selected board theme. */
	private int currentTheme;
	/** The current tip */
	private int tipIndex;
	/** Whether the online scores have been received */
	private boolean hasScores;
	/** The best bonus score so far */
	private int highScore;
	/** Whether a new best bonus score has been reached */
	private boolean newRecord = false;
	/** Whether a board theme has just been unlocked */
	private boolean themeUnlocked;
	
	/** The active game. */
	private SolverPair game;
	/** The regular game */
	private SolverPair mainGame;
	/** The tutorial game */
	private SolverPair tutorialGame;
	/** The Solver of the currently active game */
	private Guesser board;
	
	/** The current guess */
	private Animator currentGuess;
	/** The guess saved while the tutorial runs */
	private Animator savedGuess;
	/** The replay of the last guess */
	private Animator guessReplay;
	
	/** The currently active guess column. */
	private int cursor;
	/** The number of feedback pegs of the last guess */
	private int feedbackCount;
	/** The menu to go to after the highscore table */
	public static int pendingMenu;
	/** The level index of a lost level, kept after the campaign restarts at level 0 */
	private int lostLevel;
	
	/** The rank received from the online scores */
	private int onlineRank;
	/** The current score */
	private int scoreValue;
	/** The current bonus score */
	private int bonusValue;
	/** The recorded time */
	private int elapsedTime;
	/** Whether the feedback of the last guess is shown. */
	private boolean infoShown;
	
	/** The number of guess rows left at the end of the game */
	private int unusedRows;
	/** The amount of time left */
	private int remainingTime;
	/** The time bonus points */
	private int timeBonus;
	/** The row bonus points */
	private int rowBonus;
	/** The time bonus points added so far */
	private int timeBonusShown;
	/** The row bonus points added so far */
	private int rowBonusShown;
	/** The desired bonus score */
	private int targetBonus;
	
	/** The current scroll offset of the board */
	private int scrollPos;
	/** The offset the board is scrolling from. */
	private int scrollFrom;
	/** The offset the board is scrolling to. */
	private int scrollTarget;
	/** The time left of the scroll */
	private int scrollRemain;
	/** The length of the scroll */
	private int scrollDuration;
	/** Whether the board is scrolling at the moment. */
	private boolean scrolling;
	
	/** Timers of the feedback peg animation */
	private int[] feedbackTimers = new int[4];
	/** Frames of the feedback peg animation */
	private int[] feedbackStates = new int[4];
	
	/** The current level */
	private int levelIndex;
	/** The highest board theme unlocked */
	private int unlockedThemes = 1;
	/** The game chosen via menu */
	private int pendingMode;
	/** Whether the tutorial is shown */
	private boolean tutorialMode;
	/** The current tutorial page */
	private int tutorialPage;
	/** The number of the first line on the current page */
	private int pageOffset;
	/** The total number of lines of the current page */
	private int pageLineCount;
	/** The keys pressed by the tutorial */
	private int buttonsPressed;
	/** Whether the tutorial presses keys at the moment */
	private boolean demoRunning;
	/** The current key press in the tutorial */
	private int stepIndex;
	/** The time left for the current tutorial step */
	private int stepTimer;
	/** The progress of each secret key combination */
	private int[] cheatProgress = new int[2];
	
	/** Whether input is blocked */
	private boolean busy;
	/** Countdown until next key accepted. */
	private int cooldown;
	/** Countdown until the confirm button blinks. */
	private int blinkTimer;
	
	/** The text */
	private String promptText;
	/** The title */
	private String headerText;
	/** The lines of the text. */
	private String[] lines;
	
	/** All menus */
	private MenuItem[] menus;
	/** Info dialogs */
	private MenuItem dialogMenu;
	/** Highscore table */
	private MenuItem scoreMenu;
	/** The language menu. */
	private MenuItem languageMenu;
	/** The tip pages */
	private MenuItem tipMenu;
	/** The list currently displayed. */
	private MenuItem activeList;
	/** Whether the list is shown for the first time. */
	private boolean newList;
	
	/** Time accumulator of the bonus count */
	private int tallyTime;
	/** Step of the bonus count */
	private int tallyStep;
	/** Timer (ms) to next highlighted peg */
	private int highlightTimer;
	/** Time left of the currently highlighted peg */
	private int highlightTime;
	/** The peg column of the highlighted peg */
	private int highlightColumn;
	/** The row of the highlighted peg */
	private int highlightRow;
	/** Height of the result bar */
	private int barHeight;
	
	/** Text entry widget */
	public static TextEntry nameEntry;
	
	/** Current box size */
	private int boxWidth;
	/**
	 * drawBox always draws at boxWidth by boxHeight; a size of 1 by 1 counts as closed, and update
	 * waits for that size before leaving many phases.
	 */
	private int boxHeight;
	/** The box size the animation starts at */
	private int startWidth;
	/**
	 * Copied from the current size by queueTransition, so tick can interpolate from here toward
	 * the target.
	 */
	private int startHeight;
	/** The box size to animate to */
	private int targetWidth;
	/**
	 * Some update steps test the target instead of the current size, since a target of 1 by 1
	 * shows that closing was requested.
	 */
	private int targetHeight;
	/** Whether the box is animating */
	private boolean transitioning;
	/** Countdown for box animation */
	private int transitionTime;
	
	/** The top of the text */
	private int textY;
	// the player whose turn it is
	private int playerIndex = 0;
	// the number of players
	private int playerCount = 2;
	// whether the result bar is fully open
	private boolean barOpen;
	// whether to complete the bonus count at once
	private boolean fastForward;
	// whether the confirm button is shown blinking
	private boolean blinkOn;
	// whether the solution was revealed by a key combination
	private boolean codeRevealed;
	
	// the result bar animation
	private int barSpeed, barY;
	
	// the highscores
	private int[] scores = new int[10];
	/**
	 * The level mode's bonus table, filled from bonusValue; scores is the table of the single
	 * game.
	 */
	private int[] bonusScores = new int[10];
	// the online scores
	private int[] onlineScores = new int[10];
	
	/**
	 * Names run in parallel with scores, bonusScores and onlineScores slot for slot, and
	 * insertScore shifts a score array and its name array together.
	 */
	private String[] scoreNames = new String[10];
	private String[] bonusNames = new String[10];
	private String[] onlineNames = new String[10];
	
	// the last name entered
	private String lastName = "";
	// the slot of the new highscore
	private int newRank = -1;
	
	/**
	 * Static, so each new Screens replaces it; drawArrow overlays these two pictures on the shapes
	 * it fills.
	 */
	public static Picture[] menuArrows;
	private Picture titleBackground;
	private Picture titleForeground;
	private Picture menuBackground;
	private Picture[] pegIcons;
	private Picture[] miniPegs;
	/**
	 * One face per level, indexed by levelIndex or lostLevel and drawn at (-2, 129) on the intro,
	 * tally and result screens.
	 */
	private Picture[] facials = new Picture[6];
	private Picture[] sliderArrows;
	private Picture[] numbers;
	private Picture[] menuIcons;
	private Picture[] tutorialIcons;
	
	/**
	 * When not -1, handleInput moves the cursor straight to this column on the next phase 0 frame
	 * and resets it to -1.
	 */
	public static int lastCursor;
	/**
	 * When not -1, handleInput compares it with the cursor: a difference of 20 steps the peg like
	 * up, a difference of 10 like down, and any other value is dropped.
	 */
	public static int pendingCursor;
	
	static {
		// Five turn and winner texts, one for each playerIndex from 0 to 4, since the player count
		// ranges from 2 to 5.
		playerTurnIds = new int[] { 99, 100, 101, 102, 103 };
		playerWinsIds = new int[] { 107, 108, 109, 110, 111 };
		// Rows are level names, intros, won texts, lost texts and repeated-guess texts; the won
		// and lost rows hold three variants per level, read at level * 3 + variant, so level 4
		// with variant 1 reads entry 13.
		levelTexts = new int[][] {
			{ 39, 40, 41, 42, 43, 44 },
			{ 45, 46, 47, 48, 49, 50 },
			{ 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 },
			{ 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 },
			{ 87, 88, 89, 90, 91, 92 }
		};
		// Indexed by unlockedThemes - 2, so the first unlock (unlockedThemes 2) reads entry 0 and
		// unlockedThemes 5 reads entry 3.
		unlockTextIds = new int[] { 121, 122, 123, 124 };
		tipIds = new int[] { 136, 137, 138, 139, 140, 141 };
		tutorialPageIds = new int[] { 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 };
		letterIds = new int[] { 187, 188, 189, 190, 191, 192, 193, 194 };
		// Only the outer array exists here; loadStep fills its eight rows from texts at the end of
		// step 11, after nameEntry has been given this array.
		letters = new char[8][];
		// The number keys 2 to 9, one per row of letters.
		letterKeys = new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
				Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
		// Indexed by currentTheme when play starts in setPhase(0).
		themeMusic = new int[] { 4, 1, 0, 2, 5, 3 };
		cheatCodes = GameCanvas.cheatCodes;
		// -1 marks each of these as unset.
		pendingMenu = -1;
		lastCursor = -1;
		pendingCursor = -1;
	}
	
	/**
	 * Only the menu arrows are loaded here; pictures, menus, games and score tables wait for
	 * loadStep.
	 */
	public Screens(MainCanvas host) {
		this.host = host;
		
		menuArrows = new Picture("menuarrows.png").splitColumns(2);
	}
	
	/**
	 * The board has ten rows of 22 pixels with row 9 at the top; an offset of (9 - slot) * 22 puts
	 * that row at the top of the view. Slot 9 gives 0, and slot 3 gives 132, which scrollTo clamps
	 * to 109.
	 */
	public final void scrollToSlot(int slot) {
		scrollTo((10 - (slot + 1)) * 22);
	}

	public final void scrollBy(int dist) {
		scrollTo(scrollPos + dist);
	}
	
	/**
	 * 109 is the largest offset, where drawBoard shows the lowest rows at the bottom of the well;
	 * setupRound starts each round there.
	 */
	public final void scrollTo(int target) {
		if (target < 0) {
			target = 0;
		} else if (target > 109) {
			target = 109;
		}
		scrollFrom = scrollPos;
		scrollTarget = target;
		int offset = target - scrollPos;
		
		// A zero distance returns before scrolling is set, so no scroll runs and input is not
		// blocked, though scrollFrom and scrollTarget have been overwritten.
		if (offset == 0) {
			return;
		} else if (offset < 0) {
			offset = -offset;
		}
		
		// The scroll takes 250 ms per 22-pixel row, capped at 500 ms: 11 pixels take 125 ms, 22
		// take 250 ms and 44 or more take 500 ms.
		scrollDuration = offset * 250 / 22;
		if (scrollDuration > 500) {
			scrollDuration = 500;
		}
		
		scrollRemain = scrollDuration;
		
		scrolling = true;
	}

	/**
	 * Load menu images etc.
	 * 
	 * @return true for last iteration.
	 */
	public final boolean loadStep() {
		// Steps run in order, one per call: 0 builds the shared theme data, six BoardTheme objects
		// and the title pictures; 1 to 6 load the images of theme step - 1 through the default
		// branch; 7 to 10 load pictures; 11 builds menus, games, guesses, score tables and the
		// text entry and returns true.
		boolean nextLoop = false;
		
		switch (loadingStep) {
		case 0: {
			MainCanvas.loadPak(0);
			BoardTheme.loadShared();

			int i = 6;
			while (--i >= 0) {
				themes[i] = new BoardTheme(i);
			}

			menuBackground = new Picture("menuScreen.png");
			titleForeground = new Picture("titlefore.png");
			host.titleEffect(null, 0);
			titleBackground = new Picture("titleScreen.png");
			break;
		}

		case 7:
			MainCanvas.loadPak(1);
			
			for (int i = 0; i < 6; i++) {
				facials[i] = new Picture("facials" + i + ".png");
			}
			break;
		
		case 8:
			menuIcons = new Picture("menuIcons.png").splitColumns(7);
			numbers = new Picture("numbers.png").splitColumns(12);
			break;
			
		case 9:
			miniPegs = new Picture("miniScorePegs.png").splitColumns(3);
			pegIcons = new Picture("preroundPegs.png").splitColumns(11);
			sliderArrows = new Picture("sliderArrows.png").splitColumns(2);
			break;
			
		case 10:
			tutorialIcons = new Picture("tutorialIcons.png").splitColumns(2);
			break;
		
		case 11: {
			menus = new MenuItem[11];

			int i = 11;
			while (--i >= 0) {
				String name = null;

				// All entries of menuTitleIds are non-negative, so each of the 11 menus gets a
				// title from texts.
				if (menuTitleIds[i] >= 0) {
					name = GameMidlet.texts[menuTitleIds[i]];
				}
				
				String[] options = new String[menuItemIds[i].length];
				int j = options.length;
				while (--j >= 0) {
					options[j] = GameMidlet.texts[menuItemIds[i][j]];
				}
				
				menus[i] = new MenuItem(name, options, menuKinds[i]);
			}
			
			// Dialog and tip lists start empty; openDialog sets their name and options before they
			// are shown.
			dialogMenu = new MenuItem(null, new String[0], 2);
			tipMenu = new MenuItem(null, new String[0], 2);
			
			// The tutorial has its own SolverPair, so the main game's board survives a tutorial
			// run and restoreGame can switch back to it.
			mainGame = new SolverPair(this);
			tutorialGame = new SolverPair(this);
			
			// Three four-peg guesses: currentGuess is edited, savedGuess mirrors the player's
			// edits across a tutorial, and guessReplay draws the newest board row.
			currentGuess = new Animator(4);
			savedGuess = new Animator(4);
			guessReplay = new Animator(4);
			
			// Local score tables start at zeroScores with default names from scoreTextIds; load
			// overwrites them when saved data is read.
			int j = 10;
			while (--j >= 0) {
				scores[j] = zeroScores[j];
				bonusScores[j] = zeroScores[j];
				onlineScores[j] = 0;
				scoreNames[j] = GameMidlet.texts[scoreTextIds[j]];
				bonusNames[j] = GameMidlet.texts[scoreTextIds[j]];
				onlineNames[j] = "";
			}
			
			// Ten options give the table its rows; paintMenu draws them from the score and name
			// arrays picked by phase, not from these options.
			scoreMenu = new MenuItem(null, new String[10], 2);
			nameEntry = new TextEntry(letters, letterKeys, 1000, 8);
			
			host.finishLoading(1);
			
			int k = 8;
			while (--k >= 0) {
				letters[k] = GameMidlet.texts[letterIds[k]].toCharArray();
			}
			
			// Tells the caller that loading is complete.
			nextLoop = true;
			break;
		}

		default:
			MainCanvas.loadPak(0);
			themes[loadingStep - 1].loadImages();
			break;
		}

		// The step counter moves on after every call, including the last.
		loadingStep++;

		return nextLoop;
	}

	/**
	 * Releases images, selects pak 1 and reloads the six level faces; startGame calls this before
	 * the level mode begins.
	 */
	public final void reloadFacials() {
		MainCanvas.releaseImages();
		
		MainCanvas.loadPak(1);
		for (int i = 0; i < 6; i++) {
			facials[i] = new Picture("facials" + i + ".png");
		}
	}

	private final void startGame(int kind) {
		startGame(kind, true);
	}
	
	/**
	 * kind 0 is a single game with 8 colors, 1 the level mode with per-level color counts and
	 * repeat rules, 2 the multiplayer game and 3 the tutorial. startWidth and startHeight start at
	 * 1 for whichever box opens next.
	 */
	private final void startGame(int kind, boolean resetScore) {
		startWidth = 1;
		startHeight = 1;
		
		switch (kind) {
		case 0:
			demoRunning = false;
			tutorialMode = false;
			game = mainGame;
			game.configure(kind, 2, 4, 8, 10);
			setupRound(true);
			setPhase(0);
			break;
			
		case 1:
			reloadFacials();
	
			demoRunning = false;
			tutorialMode = false;
			// resetScore false keeps levelIndex and bonusValue so the campaign continues; update
			// uses this after a won level, as does the continue item of menu 1.
			if (resetScore) {
				levelIndex = 0;
				bonusValue = 0;
			}
			
			game = mainGame;
			game.configure(kind, 2, 4, levelColors[levelIndex], 10);
			setupRound(levelRepeats[levelIndex]);
			
			// The level intro opens in phase 20; update returns to play once the player has closed
			// it.
			queueTransition(122, introBoxHeight, 3);
			setPhase(20);
			break;

		case 2:
			demoRunning = false;
			tutorialMode = false;
			game = mainGame;
			game.configure(kind, 2, 4, 8, 10);
			playerIndex = 0;
			setupRound(true);
			
			// Phase 24 asks for the player count before the first turn message.
			queueTransition(124, fourLineHeight, 3);
			setPhase(24);
			break;

		case 3:
			game = tutorialGame;
			game.configure(kind, 2, 4, 8, 10);
			setupRound(true);
			
			// Set to -1 so nextTutorialPage lands on page 0.
			tutorialPage = -1;
			nextTutorialPage();
			setPhase(0);
			break;
		}

		if (kind == 3) {
			playMusic(2);
		}
	}

	/**
	 * Order matters: board is read from the game after reset, and the tutorial secret is set on
	 * board.partner afterwards so the scripted key presses meet a known code.
	 */
	private final void setupRound(boolean allowRepeats) {
		game.reset(allowRepeats);
		board = game.getCurrentSolver();
		cursor = 0;
		currentGuess.reset();
		guessReplay.reset();
		// A new game's guess starts empty in the copy too; the tutorial leaves the copy alone.
		if (game.kind != 3) {
			savedGuess.reset();
		}

		// The first random peg highlight comes 3 to 6 seconds into the round.
		highlightTimer = 3000 + randomInt(3000);
		// Starts at the bottom of the well, where row 0 is filled first.
		scrollPos = 109;
		scoreValue = 0;

		if (game.kind == 1) {
			scoreValue = levelStartScores[levelIndex];
		}
		if (game.kind == 3) {
			board.partner.setGuess(tutorialCode);
		}
		
		elapsedTime = 0;
	}

	/**
	 * Starts the replay of the guess on the newest row, scores it against the partner's secret,
	 * stores it in the history and moves to phase 1, where update waits for the animations.
	 */
	private final void submitGuess() {
		guessReplay.reset();
		guessReplay.start(currentGuess.values, 600);
		
		int[] secret = board.partner.guess;
		
		// The result packs black pegs above the low four bits and white pegs in them.
		int code = countMatches(currentGuess.values, secret, 4);
		board.addHistory(currentGuess.values, code);
		scrollToSlot(board.historyCount - 1);
		
		// Total pegs to show: for 0x21, two black and one white, this is 3.
		feedbackCount = (code & 0xF) + (code >> 4);
		int offset = 200;
		
		// Shown pegs start hidden at state -1 and appear after 200, 400, 600 and 800 ms in turn;
		// unused slots start at state 3, which update skips and drawBoard leaves empty. With 3
		// pegs, slot 3 starts at state 3 with timer 0.
		for (int i = 0; i < 4; i++, offset += 200) {
			feedbackTimers[i] = i < feedbackCount ? offset : 0;
			feedbackStates[i] = i < feedbackCount ? -1 : 3;
		}

		setPhase(1);
	}
	
	/**
	 * Ends play, picks the won or lost screen and sets up the result bar animation.
	 */
	private final void finishRound() {
		game.stop();
		// lastScore 64 is 4 << 4, all four pegs black.
		int totalScore = board.lastScore();
		
		// code found?
		if (totalScore == 64) {
			setPhase(10);
		} else {
			if (game.kind == 1) {
				// On a loss in the level mode, the level reached is kept in lostLevel and play
				// restarts at level 0. The profile is saved at once, so the reset is persisted.
				lostLevel = levelIndex;
				levelIndex = 0;
				
				host.saveData(1);
			}
			setPhase(11);
		}

		// The bar starts empty and closed; update grows it after a half-second pause.
		barHeight = 0;
		barSpeed = 1;
		barY = resultBarCenter;
		barOpen = false;
		pauseTimer = 500;
	}

	/**
	 * Shows a message box naming whose turn it is; after it closes, update returns to phase 0.
	 */
	private final void showPlayerTurn() {
		promptText = GameMidlet.texts[playerTurnIds[playerIndex]];
		lines = wrapText(GameCanvas.font, promptText, 124);
		setPhase(13);
	}
	
	/**
	 * Sets the phase, prepares the texts, text positions and music the new phase needs, and always
	 * finishes with host.setState(20).
	 */
	private final void setPhase(int phase) {
		this.phase = phase;
		
		switch (phase) {
		case 0:
			if (tutorialMode) {
				playMusic(2);
				break;
			}
			playMusic(themeMusic[currentTheme]);
			break;
			
		// Win plays track 8 and loss track 7; the wrapped text is centered on the line inside the
		// lost-code box.
		case 10:
		case 11: {
			if (phase == 10) {
				playMusic(8);
			} else {
				playMusic(7);
			}
			
			promptText = GameMidlet.texts[106];
			lines = wrapText(GameCanvas.font, promptText, 108);
			int height = lines.length * lineSpacing;
			textY = lostCodeTextY - (height >> 1);
			break;
		}

		case 12:
			if (game.kind == 2) {
				headerText = GameMidlet.texts[playerWinsIds[playerIndex]];
				break;
			}
			headerText = GameMidlet.texts[104];
			break;

		// The box grows past messageBoxHeight when the text needs more than four lines, and the
		// text is centered on y = 40, where paint draws this box.
		case 13: {
			int height = lines.length * lineSpacing;
			int boxSize = messageBoxHeight;
			textY = 40 - ((height >> 1) + 1);
			
			if (height > messageTextHeight) {
				boxSize = height + 8;
			}
			
			queueTransition(132, boxSize, 3);
			break;
		}

		// Builds the text 165, the level number out of 6, a colon and the level name; for
		// levelIndex 2 the middle reads 3/6.
		case 20: {
			String header = GameMidlet.texts[levelTexts[0][levelIndex]];
			
			// "level 1/6 : name"
			headerText = GameMidlet.texts[165] + " " + (levelIndex + 1) + "/" + 6 + " : " + header;
			promptText = "\"" + GameMidlet.texts[levelTexts[1][levelIndex]] + "\"";
			lines = wrapText(GameCanvas.font, promptText, 98);
			int height = lines.length * lineSpacing;
			textY = introTextY - (height >> 1);
			break;
		}

		// Multiplayer shows a fixed text. In the level mode one of three quotes is picked; after a
		// loss finishRound has already reset levelIndex to 0, so the lost level's title and quote
		// come from lostLevel.
		case 21: {
			if (game.kind == 2) {
				promptText = GameMidlet.texts[113];
			} else {
				int variant = randomInt(3);
				int i = levelIndex * 3 + variant;
				
				if (board.isLost(64)) {
					String header = GameMidlet.texts[levelTexts[0][lostLevel]];
					headerText = GameMidlet.texts[165] + " " + (lostLevel + 1) + "/" + 6 + " : " + header;
					promptText = "\"" + GameMidlet.texts[levelTexts[3][lostLevel * 3 + variant]] + "\"";
				} else {
					String header = GameMidlet.texts[levelTexts[0][levelIndex]];
					headerText = GameMidlet.texts[165] + " " + (levelIndex + 1) + "/" + 6 + " : " + header;
					promptText = "\"" + GameMidlet.texts[levelTexts[2][i]] + "\"";
				}
			}
			
			lines = wrapText(GameCanvas.font, promptText, 98);
			int height = lines.length * lineSpacing;
			textY = resultTextY - (height >> 1);
			// The multiplayer box starts at playerBoxTop, so its text is centered from there.
			if (game.kind == 2) {
				textY = playerTextY - (height >> 1);
			}
			break;
		}
			
		case 22: {
			// Each unlock notice is chosen by unlockedThemes - 2.
			promptText = GameMidlet.texts[unlockTextIds[unlockedThemes - 2]];
			lines = wrapText(GameCanvas.font, promptText, 108);
			int height = lines.length * lineSpacing;
			textY = unlockTextY - (height >> 1);
			break;
		}
		
		case 23:
			promptText = GameMidlet.texts[115];
			lines = wrapText(GameCanvas.font, promptText, 108);
			playMusic(6);
			break;
		}
		
		host.setState(20);
	}
	
	/**
	 * Moves to the next tutorial page; after page 15 it returns to the main game and opens the
	 * main menu. Each page reopens the tutorial box and starts at its first line.
	 */
	private final void nextTutorialPage() {
		tutorialPage++;

		if (tutorialPage >= 16) {
			restoreGame();
			openMenu(0);
			return;
		}
		
		pageOffset = 0;
		tutorialMode = true;
		demoRunning = false;
		
		// Pages 3, 4, 5, 13 and 14 have placeholders filled with the current key names; page 14
		// gets one of two texts depending on MainCanvas.swapSoftKeys.
		if (tutorialPage != 3 && tutorialPage != 4 && tutorialPage != 5 && tutorialPage != 13 && tutorialPage != 14) {
			promptText = GameMidlet.texts[tutorialPageIds[tutorialPage]];
		} else {
			// pages that name keys
			String[] argv = { "" };
			
			switch (tutorialPage) {
			case 3:
				argv = new String[] { MainCanvas.keyNames[0], MainCanvas.keyNames[1] };
				break;
				
			case 4:
				argv = new String[] { MainCanvas.keyNames[2], MainCanvas.keyNames[3] };
				break;
				
			case 5:
				argv = new String[] { MainCanvas.keyNames[4] };
				break;
				
			case 13:
				argv = new String[] { MainCanvas.keyNames[5], MainCanvas.keyNames[6], MainCanvas.keyNames[7] };
				break;
				
			case 14:
				argv = new String[] { MainCanvas.swapSoftKeys ? GameMidlet.texts[134] : GameMidlet.texts[135] };
				break;
			}
			
			// tutorialPageIds runs from 142 to 157 in order, so this is the same text id as
			// tutorialPageIds[tutorialPage].
			promptText = GameMidlet.getFormattedText(142 + tutorialPage, argv);
		}
		
		// 107 pixels fit inside the tutorial box; pageLineCount lets advanceTutorialPage page
		// through the text four lines at a time.
		lines = wrapText(GameCanvas.font, promptText, 107);
		pageLineCount = lines.length;
		queueTransition(117, tutorialBoxHeight, 3);
	}

	/**
	 * Called when the player confirms a tutorial page. If more than four lines remain, the next
	 * four are shown; otherwise pages with scripted keys (3, 4, 5 and 13) start the demo and the
	 * rest move to the next page.
	 */
	private final void advanceTutorialPage() {
		boolean moreLines = pageOffset + 4 < pageLineCount;

		if (moreLines) {
			pageOffset += 4;
			return;
		}
		
		int[] steps = stepKeys[tutorialPage];
		
		if (steps != null) {
			// let the tutorial press the keys
			demoRunning = true;
			// stepTimer 0 and stepIndex -1 make update press the first scripted key on its next
			// run.
			stepTimer = 0;
			stepIndex = -1;
			return;
		}
		
		nextTutorialPage();
	}
	
	/**
	 * Per-frame entry: measures elapsed time, advances animations, reads input, runs tutorial
	 * steps and then the current phase's logic.
	 */
	public final void update() {
		long runningTime = System.currentTimeMillis();
		
		// no time has passed on the first frame
		if (lastTime == 0L) {
			elapsed = 0;
		} else {
			elapsed = (int)(runningTime - lastTime);
		}
		lastTime = runningTime;
		
		tick(elapsed);
		
		// While the box resizes or the board scrolls nothing else runs: cooldown and pauseTimer do
		// not count down and no input is read.
		if (transitioning || scrolling) {
			return;
		}
		
		if (cooldown > 0) {
			cooldown -= elapsed;
		}
		
		// A positive pauseTimer holds input and phase logic; finishRound, the bonus count and
		// handleInput set it.
		if (pauseTimer > 0) {
			pauseTimer -= elapsed;
			return;
		}

		handleInput();
		
		// Each step ORs one key bit into buttonsPressed and waits its duration; handleInput reads
		// the bits on the next frame and clears them. On page 3 the keys are down three times and
		// up twice, 800 ms apart. Once every key has been pressed and the last wait runs out, the
		// next page starts.
		if (demoRunning) {
			// key presses of the tutorial
			stepTimer -= elapsed;
			
			if (stepTimer <= 0) {
				stepIndex++;
				
				int[] steps = stepKeys[tutorialPage];
				
				if (stepIndex < steps.length) {
					buttonsPressed |= steps[stepIndex];
					stepTimer = stepDurations[tutorialPage][stepIndex];
				} else {
					nextTutorialPage();
				}
			}
		}
		
		// handleInput may have just set a pause, for instance on confirming the won screen.
		if (pauseTimer > 0) {
			return;
		}
		
		switch (phase) {
		case 0:
			// show the feedback of the last guess
			if (infoShown) {
				pageOffset = 0;
				int score = board.scores[board.historyCount - 1];
				int black = score >> 4;
				int white = score & 0xF;
	
				promptText = "";
				if (score > 0) {
					if (black > 0) {
						promptText = GameMidlet.replacePlaceholder(GameMidlet.texts[131], "%num%", "" + black);
	
						if (white > 0) {
							promptText += "\n";
						}
					}
					if (white > 0) {
						promptText += GameMidlet.replacePlaceholder(GameMidlet.texts[132], "%num%", "" + white);
					}
				} else {
					promptText = GameMidlet.texts[133];
				}
				
				lines = wrapText(GameCanvas.font, promptText, 107);
				int height = lines.length * lineSpacing;
				textY = infoTextY - (height >> 1);
				queueTransition(117, infoBoxHeight, 3);
				setPhase(14);
			}
			
			// Play time stops at 3,599,000 ms, which formatTime shows as 59:59.
			elapsedTime += elapsed;
			if (elapsedTime > 3599000) {
				elapsedTime = 3599000;
				return;
			}
			break;
			
		case 1:
			// Phase 1 waits for the guess edit animation, the row replay and, in the first eight
			// tutorial pages, for the player to confirm.
			if (!currentGuess.isActive()) {
				// wait for the guess preview to go by
				if (guessReplay.isActive()) {
					return;
				}
				
				if (tutorialMode && tutorialPage < 8) {
					return;
				}
				
				boolean stopped = true;
				
				// Each shown peg waits out its timer, then steps its state every 50 ms from -1 up
				// to 2, the settled frame; the phase ends once all slots are at 2 or 3.
				for (int i = 0; i < 4; i++) {
					// animate feedback pegs
					if (feedbackStates[i] < 2) {
						feedbackTimers[i] -= elapsed;
						if (feedbackTimers[i] <= 0) {
							feedbackStates[i]++;
							feedbackTimers[i] += 50;
						}
						
						stopped = false;
					}
				}
				
				// wait for animation to complete
				if (!stopped) {
					return;
				}
				
				int totalScore = board.lastScore();
				// Not solved and rows left: multiplayer passes the turn, wrapping after the last
				// player (with 3 players: 0, 1, 2, 0), and the other modes go back to play.
				if (totalScore != 64 && !board.full) {
					if (game.kind == 2) {
						playerIndex++;
						if (playerIndex == playerCount) {
							playerIndex = 0;
						}
						
						showPlayerTurn();
					} else {
						// continue solving
						setPhase(0);
					}
				} else {
					finishRound();
				}
				// The next guess starts with the cursor on the first column.
				cursor = 0;
				return;
			}
			break;

		case 10:
		case 11:
			if (barOpen) {
				if (!currentGuess.isActive()) {
					currentGuess.startCycle();
					return;
				}
				break;
			}
			// Each frame the bar grows by barSpeed, which then rises by 2, so heights run 1, 4, 9,
			// 16 until they reach resultBarHeight and barOpen is set.
			if (barHeight >= resultBarHeight) {
				barOpen = true;
				return;
			}
			
			// open the result bar
			barHeight += barSpeed;
			// The bar stays centered on resultBarCenter as it grows.
			barY = resultBarCenter - (barHeight >> 1);
			barSpeed += 2;
			return;
			
		// Counts bonuses into the visible totals in steps: time bonus, row bonus, then in the
		// level mode the campaign bonus; tallyStep 3 means finished. fastForward, set by a key
		// press, completes a step within one frame.
		case 12:
			tallyTime += elapsed;
			
			switch (tallyStep) {
			// One point per 3 ms of accumulated time, so a time bonus of 420 takes about 1.26
			// seconds; a one-second pause follows unless fast-forwarding.
			case 0:
				// add points for the remaining time
				while (timeBonusShown < timeBonus && (tallyTime >= 3 || fastForward)) {
					timeBonusShown++;
					scoreValue++;
					tallyTime -= 3;
				}

				if (timeBonusShown >= timeBonus) {
					timeBonusShown = timeBonus;
					pauseTimer = 1000;

					if (fastForward) {
						pauseTimer = 0;
					}

					tallyStep++;
				}
				break;

			// Row points are added 20 at a time, one step every 80 ms. rowBonus is always a
			// multiple of 20, so the count stops exactly on it.
			case 1:
				// add points for each unused row
				while (rowBonusShown < rowBonus && (tallyTime >= 80 || fastForward)) {
					// Four unused rows, 80 points, take four steps of 80 ms.
					rowBonusShown += 20;
					scoreValue += 20;
					tallyTime -= 80;
				}

				if (rowBonusShown >= rowBonus) {
					rowBonusShown = rowBonus;

					if (game.kind == 1) {
						pauseTimer = 1000;

						if (fastForward) {
							pauseTimer = 0;
						}

						tallyStep++;
						break;
					}
					// Modes other than the level mode skip step 2 and go straight to the finished
					// step 3.
					tallyStep += 2;
				}
				break;

			// bonusValue climbs one point per 3 ms to targetBonus, which was set when the won
			// screen was confirmed.
			case 2:
				// add the bonus
				while (bonusValue < targetBonus
						&& (tallyTime >= 3 || fastForward)) {
					bonusValue++;
					tallyTime -= 3;
				}

				if (bonusValue >= targetBonus) {
					bonusValue = targetBonus;
					tallyStep++;
				}
				break;
			}

			// advance to next screen
			if (boxWidth == 1 && boxHeight == 1) {
				// The box is only back at 1 by 1 after handleInput closed it at tallyStep 3, since
				// the opening transition blocks update until the box reaches full size.
				switch (game.kind) {
				case 0:
					// go to name entry?
					newRank = findSlot(scores, scoreValue);
					// A score that ranks in the local table goes to name entry; otherwise the main
					// menu opens.
					if (newRank >= 0) {
						setPhase(23);
						queueTransition(122, scoreBoxHeight, 3);
						return;
					}
					openMenu(0);
					return;

				case 1:
					setPhase(21);
					queueTransition(122, resultBoxHeight, 3);
					return;

				case 2:
					openMenu(0);
					break;
				}
			}
			break;

		case 13:
		case 20:
			// Returns to play once the player has closed the message or intro box.
			if (!transitioning && boxWidth == 1 && boxHeight == 1) {
				setPhase(0);
				return;
			}
			break;
		
		case 15:
			// The game clock keeps running while the history overview is open.
			elapsedTime += elapsed;
			if (elapsedTime > 3599000) {
				elapsedTime = 3599000;
				return;
			}
			break;

		case 21:
			// A target of 1 by 1 means the result box was closed; update only gets here after that
			// transition has ended, since it returns early while one runs.
			if (targetWidth == 1) {
				if (targetHeight != 1) {
					return;
				}
				
				// After a lost level the campaign ends at the main menu; levelIndex was already
				// reset.
				if (board.isLost(64)) {
					openMenu(0);
					return;
				}
				
				levelIndex++;
				
				// After the sixth level the campaign wraps to level 0, then shows the unlock
				// notice and name entry as they apply before the main menu.
				if (levelIndex >= 6) {
					levelIndex = 0;
					newRank = findSlot(bonusScores, bonusValue);
					
					if (themeUnlocked) {
						setPhase(22);
						queueTransition(122, dialogHeight, 3);
						return;
					}
					if (newRank >= 0) {
						setPhase(23);
						queueTransition(122, scoreBoxHeight, 3);
						return;
					}
					openMenu(0);
					return;
				}
				startGame(1, false);
				return;
			}
			break;
			
		case 22:
			// After the unlock notice closes, name entry follows if the bonus ranked.
			if (boxWidth == 1 && boxHeight == 1) {
				if (newRank >= 0) {
					setPhase(23);
					queueTransition(122, scoreBoxHeight, 3);
					return;
				}
				openMenu(0);
				return;
			}
			break;

		case 23:
			// Keeps the text entry's own timers running.
			nameEntry.tick(elapsed);

			if (boxWidth == 1 && boxHeight == 1) {
				// move to highscore table
				if (game.kind == 1) {
					// Shows the table the new name went into; pendingMenu 0 makes the table's
					// confirm lead to the main menu.
					showScoreTable(31);
				} else {
					showScoreTable(30);
				}

				pendingMenu = 0;
				return;
			}
			break;

		case 24:
			if (!transitioning && boxWidth == 1 && boxHeight == 1) {
				showPlayerTurn();
				return;
			}
			break;

		case 30:
		case 31:
		case 32:
		case 60:
			// Shows the list through the host each frame; newList goes to the host once and is
			// then cleared.
			host.showMenu(activeList, newList);
		
			newList = false;

			// pendingMenu 4 means the list was opened after an online score fetch. Going back
			// passes through menu 4 and then the main menu.
			if (pendingMenu > -1) {
				// After an online fetch the list's back chain runs through menu 4 to the main
				// menu; otherwise the chain is cleared. Either way the selection returns to the
				// first entry.
				if (pendingMenu == 4) {
					activeList.next = menus[pendingMenu];
					activeList.next.next = menus[0];
					activeList.selected = 0;
					return;
				}
				activeList.next = null;
				activeList.selected = 0;
				return;
			}
			break;
	
		case 34:
			// Once the online rank box closes, the online table follows.
			if (boxWidth == 1 && boxHeight == 1) {
				showScoreTable(32);
				return;
			}
			break;
		}
	}

	/**
	 * Start resizing the box.
	 */
	private final void queueTransition(int width, int height, int resetFlags) {
		// Bit 1 resets the width and bit 2 the height to 1 before animating, so flag 3 grows a box
		// from a point; flag 0 animates from the current size, which is how boxes are closed to 1
		// by 1.
		if ((resetFlags & 1) > 0) {
			boxWidth = 1;
		}
		if ((resetFlags & 2) > 0) {
			boxHeight = 1;
		}

		startWidth = boxWidth;
		startHeight = boxHeight;
		
		targetWidth = width;
		targetHeight = height;
		transitionTime = 300;
		transitioning = true;
		
		host.setState(20);
	}
	
	/**
	 * Animation timers
	 * 
	 * @param elapsed milliseconds accumulated.
	 */
	public final void tick(int elapsed) {
		// The scroll ends once its time runs out; otherwise the position is interpolated linearly.
		// From 109 to 65 over 500 ms, at 250 ms it is 109 - 44 * 250 / 500 = 87.
		if (scrolling) {
			scrollRemain -= elapsed;
			if (scrollRemain <= 0) {
				scrollPos = scrollTarget;
				scrolling = false;
			}
		}

		if (scrolling) {
			int progress = scrollDuration - scrollRemain;
			int distance = scrollTarget - scrollFrom;

			scrollPos = scrollFrom + distance * progress / scrollDuration;
		}
		
		// While the info screen waits for its scroll, the box, guess animations, highlight and
		// blink do not advance.
		if (phase == 14 && scrolling) {
			return;
		}
		
		if (transitioning) {
			transitionTime -= elapsed;
			if (transitionTime <= 0) {
				boxWidth = startWidth = targetWidth;
				boxHeight = startHeight = targetHeight;
				transitioning = false;
			}
		}
		
		// After the transition ends, transitionTime is zero or below. startWidth and startHeight
		// equal the target by then, so moveX and moveY are 0 and the size stays put.
		int progress = 300 - transitionTime;
		int moveX = targetWidth - startWidth;
		int moveY = targetHeight - startHeight;
		
		// At 150 ms of a transition from width 1 to 122 the width is 1 + 121 * 150 / 300 = 61.
		if (moveX != 0) {
			boxWidth = startWidth + moveX * progress / 300;
		}
		if (moveY != 0) {
			boxHeight = startHeight + moveY * progress / 300;
		}

		currentGuess.update(elapsed);
		guessReplay.update(elapsed);
		
		if (phase == 0) {
			// highlight a random peg
			highlightTimer -= elapsed;

			if (highlightTime > 0) {
				highlightTime -= elapsed;
			} else if (highlightTimer < 0) {
				highlightTimer = 3000 + randomInt(3000);
				highlightTime = 500;

				// Rows count from the bottom, so these bound the rows in view: at scrollPos 109
				// min is 0 and max 5, at scrollPos 0 min is 4 and max 10. max is then capped at
				// the rows actually played.
				int min = (220 - (scrollPos + 111)) / 22;
				int max = (220 - scrollPos) / 22;
				
				if (max > board.historyCount) {
					max = board.historyCount;
				}
				
				highlightRow = min + randomInt(max - min);
				highlightColumn = randomInt(4);
			}
				
			// make the confirm button blink
			blinkTimer -= elapsed;
			
			// The confirm button is on for 400 ms and off for 800 ms.
			if (blinkTimer < 0) {
				blinkOn = !blinkOn;
				blinkTimer = blinkOn ? 400 : 800;
			}
		}
		
		// During evaluation the button stays in its on state.
		if (phase == 1) {
			blinkOn = true;
		}
	}
	
	/**
	 * Draw display screen.
	 * 
	 * @param g graphics context.
	 */
	public final void paint(Graphics g) {
		// Draws the current phase, then the soft keys that phase allows.
		g.setClip(0, 0, 132, 176);
		
		switch (phase) {
		case 0:
		case 1:
			drawBoard(g);
			
			if (tutorialMode) {
				g.setClip(0, 0, 132, 176);
				drawBox(g, 61, tutorialBoxY, Graphics.HCENTER | Graphics.VCENTER);
			
				// Pages 10 to 12 also show the tutorial's secret code under the text box.
				if (tutorialPage >= 10 && tutorialPage < 13) {
					drawFrame(g, 45, tutorialCodeBoxY, 33, 12, Graphics.TOP | Graphics.LEFT);
						
					int x = 48;
					
					for (int i = 0; i < 4; i++) {
						int tile = tutorialCode[i];
						
						pegIcons[tile].draw(g, x, tutorialCodeY);
						x += 7;
					}
				}
				
				if (transitioning) {
					break;
				}

				int y = 16;
				// A page with fewer than four lines left is centered in the four-line area: with 2
				// lines the text starts one lineSpacing lower.
				int remaining = pageLineCount - pageOffset;
				
				if (remaining < 4) {
					y = 16 + ((4 - remaining) * lineSpacing >> 1);
				}
				
				g.setClip(0, 0, 132, 176);
				drawLines(g, 61, y, Graphics.TOP | Graphics.HCENTER, pageOffset, 4);
				
				// Icon 0 shows that more lines follow; icon 1 shows while the demo presses keys.
				boolean paging = pageOffset + 4 < pageLineCount;
				
				if (paging) {
					tutorialIcons[0].draw(g, 58, pageIconY);
					break;
				}
				if (demoRunning) {
					tutorialIcons[1].draw(g, 58, pageIconY);
				}
			}
			break;
			
		// Draws the board with the result bar over it; the lost screen also shows the secret code
		// in a box under the bar.
		case 10:
		case 11: {
			drawBoard(g);
			
			g.setClip(0, 0, 132, 176);
			// the result bar
			int barColor1 = -16749709;
			int barColor2 = -16735977;
			
			if (phase == 11) {
				barColor1 = -4784128;
				barColor2 = -512512;
			}
			
			g.setColor(barColor1);
			g.fillRect(0, barY, 132, barHeight);
			
			g.setColor(barColor2);
			g.fillRect(0, barY + 1, 132, barHeight - 2);
			
			g.setColor(-16777216);
			
			// The dark line under the bar appears once the bar is more than one pixel high.
			if (barHeight > 1) {
				g.fillRect(0, barY + barHeight, 132, 1);
			}
			
			if (barOpen) {
				if (phase == 10) {
					drawText(g, GameMidlet.texts[104], 66, bannerTextY, Graphics.TOP | Graphics.HCENTER, -1);
					break;
				}
				drawText(g, GameMidlet.texts[105], 66, bannerTextY, Graphics.TOP | Graphics.HCENTER, -1);
				drawFrame(g, 66, lostCodeBoxY, 122, lostCodeBoxHeight, Graphics.TOP | Graphics.HCENTER);
				drawLines(g, 66, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			
				// show the code
				int[] secret = board.partner.guess;
				int x = 52;
				
				for (int i = 0; i < 4; i++) {
					int tile = secret[i];
					pegIcons[tile].draw(g, x, lostCodeY);
					x += 7;
				}
			}
			break;
		}
			
		case 12: {
			drawBackground(g, headerText, false);
			
			if (game.kind == 1) {
				drawBox(g, 66, dialogY, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				drawBox(g, 66, dialogYBelow - 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			
			if (game.kind == 1) {
				facials[levelIndex].draw(g, -2, 129);
			}
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			// The level mode shows four tally lines and the other modes three; scoreLabelIds
			// decides which label and value each line shows.
			int rows = 4;
			
			if (game.kind == 0 || game.kind == 2) {
				rows = 3;
			}
			
			int y = bonusYBelow;
			
			if (game.kind == 1) {
				y = bonusY;
			}
			
			for (int i = 0; i < rows; i++) {
				int labelId = scoreLabelIds[i];
				String label = GameMidlet.texts[labelId];
				
				// Labels 184 and 186 get the play time and the guess count appended; 34, 36, 37
				// and 185 get a value drawn on the right.
				switch (labelId) {
				case 184:
					label = label + ": " + formatTime(elapsedTime);
					break;
				case 186:
					label = label + ": " + board.historyCount;
					break;
				}
				
				int value = -1;
				
				// In the level mode lines from the third on are indented to x = 34.
				if (game.kind == 1) {
					if (i < 2) {
						drawText(g, label, 10, y - 2, Graphics.TOP | Graphics.LEFT, -16769731);
					} else {
						drawText(g, label, 34, y - 2, Graphics.TOP | Graphics.LEFT, -16769731);
					}
				} else {
					drawText(g, label, 10, y - 2, Graphics.TOP | Graphics.LEFT, -16769731);
				}
				
				switch (labelId) {
				case 34:
					value = scoreValue;
					break;
				case 36:
					value = rowBonusShown;
					break;
				case 37:
					value = bonusValue;
					break;
				case 185:
					value = timeBonusShown;
					break;
				}
				
				if (value != -1) {
					drawInt(g, value, 120, y - 2, Graphics.TOP | Graphics.RIGHT, -16769731);
				}
				
				// The gap after each line comes from a per-mode table plus one font height.
				if (game.kind == 1) {
					y += campaignRowGaps[i];
				} else {
					y += scoreRowGaps[i];
				}
				y += gapHeight;
			}
			break;
		}
			
		case 13:
			drawBoard(g);
			g.setClip(0, 0, 132, 176);
			drawBox(g, 66, 40, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				return;
			}
			
			g.setClip(0, 0, 132, 176);
			drawLines(g, 66, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			break;
			
		case 14:
			drawBoard(g);
			
			// The info box waits until the scroll has ended.
			if (scrolling) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawBox(g, 61, tutorialBoxY, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawLines(g, 61, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			break;
			
		case 15: {
			// overview of all guesses
			drawBoard(g);
			
			if (!transitioning) {
				g.setClip(0, 0, 132, 176);
				g.setColor(-13279070);
				g.fillRect(41, 13, 52, 113);
			}
			
			drawBox(g, 66, 69, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				break;
			}
			
			// Overview rows run from 9 at the top to 0 at the bottom, 11 pixels each from y = 14,
			// with four peg icons and four mini feedback pegs.
			int[][] history = board.history;
			int y = 14;
			int row = 10;
			
			while (--row >= 0) {
				g.setClip(0, 0, 132, 176);
				g.setColor(-1);
				g.fillRect(42, y, 49, 11);
				g.setColor(-5529660);
				g.fillRect(76, y, 1, 11);
				
				if (row < board.historyCount) {
					int[] guess = history[row];
					int x = 44;
					
					for (int i = 0; i < 4; i++) {
						pegIcons[guess[i]].draw(g, x, y + 2);
						x += 8;
					}
					
					int code = board.scores[row];
					int black = code >> 4;
					int white = code & 0xF;
					
					// Black pegs fill first, then white, then empty holes: code 0x12 gives tiles
					// 0, 1, 1, 2.
					for (int j = 0; j < 4; j++) {
						int px = 77 + miniPegX[j];
						int py = y + miniPegY[j];
						int tile = 2;
						
						if (black > 0) {
							tile = 0;
							black--;
						} else if (white > 0) {
							tile = 1;
							white--;
						}
						miniPegs[tile].draw(g, px, py);
					}
				} else {
					for (int j = 0; j < 4; j++) {
						int px = 77 + miniPegX[j];
						int py = y + miniPegY[j];
						miniPegs[2].draw(g, px, py);
					}
				}
				
				g.setClip(0, 0, 132, 176);
				
				if (row > 0) {
					g.setColor(-5529660);
					g.fillRect(42, y + 11 - 1, 49, 1);
				}
				
				y += 11;
			}
			break;
		}

		case 20: {
			drawBackground(g, headerText, false);
			drawBox(g, 66, introBoxY, Graphics.HCENTER | Graphics.VCENTER);
			facials[levelIndex].draw(g, -2, 129);
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawLines(g, 72, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			drawText(g, GameMidlet.texts[119], 89, colorIconsY - (lineSpacing + 1), Graphics.TOP | Graphics.HCENTER, -16769731);
			
			// the colors used in the level
			int numPegs = levelColors[levelIndex];
			// Ten icon slots 7 pixels apart; the first levelColors[levelIndex] show the colors in
			// play and the rest show icon 10, so level 0 shows six colors.
			int x = 55;
			
			for (int i = 0; i < 10; i++) {
				if (i < numPegs) {
					pegIcons[i].draw(g, x, colorIconsY);
				} else {
					pegIcons[10].draw(g, x, colorIconsY);
				}
				
				x += 7;
			}
			break;
		}

		case 21:
			if (game.kind == 2) {
				drawBackground(g, GameMidlet.texts[112], false);
				// The box is centered half the target height below its top line, so the fully
				// opened box starts at playerBoxTop or resultBoxTop.
				drawBox(g, 66, playerBoxTop + (targetHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			} else {
				drawBackground(g, headerText, false);
				drawBox(g, 66, resultBoxTop + (targetHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		
			if (game.kind == 1) {
				int levelIdx = levelIndex;

				// After a loss the face of the lost level is shown, since levelIndex is already 0.
				if (board.isLost(64)) {
					levelIdx = lostLevel;
				}
				
				facials[levelIdx].draw(g, -2, 129);
			}
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawLines(g, 72, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			break;

		case 22:
			drawBackground(g, GameMidlet.texts[158], false);
			drawBox(g, 66, unlockBoxY, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawLines(g, 66, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
			break;

		case 23: {
			// name entry
			drawBackground(g, GameMidlet.texts[116], false);
			drawBox(g, 66, scoreBoxY, Graphics.HCENTER | Graphics.VCENTER);
			drawBox(g, 66, 133, Graphics.HCENTER | Graphics.VCENTER);

			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			int score = scoreValue;
			int[] scoreTable = scores;
			
			if (game.kind == 1) {
				score = bonusValue;
				scoreTable = bonusScores;
			}
			
			// The rank is looked up each frame from the unchanged table, so it matches the slot
			// insertScore will use on confirm.
			int rank = findSlot(scoreTable, score);
			
			drawText(g, GameMidlet.texts[161], 15, scoreTextY, Graphics.TOP | Graphics.LEFT, -16769731);
			drawInt(g, score, 117, scoreTextY, Graphics.TOP | Graphics.RIGHT, -16769731);
			drawText(g, GameMidlet.texts[162], 15, scoreTextY + lineSpacing, Graphics.TOP | Graphics.LEFT, -16769731);
			drawInt(g, rank + 1, 117, scoreTextY + lineSpacing, Graphics.TOP | Graphics.RIGHT, -16769731);
			drawText(g, GameMidlet.texts[163], 66, nameTextY, Graphics.TOP | Graphics.HCENTER, -16769731);
			drawTextCursor(g, GameCanvas.font, nameTextY + lineSpacing);
			break;
		}

		case 24: {
			drawBackground(g, GameMidlet.texts[8], false);
			drawBox(g, 66, centerY, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				break;
			}
			
			drawText(g, GameMidlet.texts[114], 66, centerY - lineSpacing, Graphics.TOP | Graphics.HCENTER, -16769731);
			drawInt(g, playerCount, 66, centerY, Graphics.TOP | Graphics.HCENTER, -16769731);
			
			// The arrows sit just above and below the box; handleInput wraps the count between 2
			// and 5 on up and down.
			int upY = centerY - ((dialogHeight >> 1) + 3 + 8);
			int downY = centerY + (dialogHeight >> 1) + 3;
			drawArrow(g, 66, upY, 0, -65536);
			drawArrow(g, 66, downY + 1, 1, -65536);
			break;
		}

		case 30:
		case 31:
		case 32:
		case 60:
			drawBackground(g, activeList.name, false);
			drawBox(g, 66, centerY, Graphics.HCENTER | Graphics.VCENTER);
			break;

		case 33:
			drawBackground(g, GameMidlet.texts[118], true);
			break;

		case 34:
			// online rank
			drawBackground(g, GameMidlet.texts[116], false);
			drawBox(g, 66, scoreBoxY, Graphics.HCENTER | Graphics.VCENTER);
			drawBox(g, 66, 133, Graphics.HCENTER | Graphics.VCENTER);
			
			if (transitioning) {
				break;
			}
			
			g.setClip(0, 0, 132, 176);
			drawText(g, GameMidlet.texts[161], 15, scoreTextY, Graphics.TOP | Graphics.LEFT, -16769731);
			// onlineRank is 1-based, so entry onlineRank - 1 is the player's.
			drawInt(g, onlineScores[onlineRank - 1], 117, scoreTextY, Graphics.TOP | Graphics.RIGHT, -16769731);
			drawText(g, GameMidlet.texts[162], 15, scoreTextY + lineSpacing, Graphics.TOP | Graphics.LEFT, -16769731);
			drawInt(g, onlineRank, 117, scoreTextY + lineSpacing, Graphics.TOP | Graphics.RIGHT, -16769731);
			drawText(g, GameMidlet.texts[164], 66, nameTextY, Graphics.TOP | Graphics.HCENTER, -16769731);
			drawText(g, onlineNames[onlineRank - 1], 66, nameTextY + lineSpacing, Graphics.TOP | Graphics.HCENTER, -16769731);
			break;

		case 69:
			drawBackground(g, GameMidlet.texts[120], true);
			break;
		}
		
		int softKeys = 0;
		
		switch (phase) {
		case 0:
			if (tutorialMode) {
				softKeys = 3;
				break;
			}
			softKeys = 4;

			if (board.historyCount > 0) {
				softKeys = 12;
			}
			break;
			
		case 1:
			if (tutorialMode) {
				softKeys = 3;
			}
			break;
			
		case 10:
		case 11:
			if (barOpen) {
				softKeys = 2;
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
			softKeys = 2;
			break;
			
		case 23:
			if (nameEntry.length > 0) {
				softKeys = 18;
			}
			break;
			
		case 33:
		case 60:
			break;
			
		default:
			softKeys = 3;
			break;
		}
		
		// No soft keys while input is blocked or the demo is pressing keys.
		if (!isBusy() && !demoRunning) {
			host.drawSoftKeys(g, softKeys);
		}
	}

	/**
	 * Draws the ten-row board scrolled by scrollPos, the current guess with color arrows, the
	 * confirm button, the timer and the scrollbar, all in the current theme.
	 */
	private final void drawBoard(Graphics g) {
		BoardTheme renderer = themes[currentTheme];
		
		g.setColor(-16777216);
		g.setClip(0, 11, 13, 111);
		g.fillRect(0, 11, 13, 111);
		
		int[][] history = board.history;
		int[] preview = guessReplay.values;
		int row = 10;
		int y = 11 - scrollPos;
		
		// draw guess rows with the results
		while (--row >= 0) {
			// Only rows overlapping the well from y = 11 to 122 are drawn.
			if (y + 22 >= 11 && y <= 122) {
				int x = 13;
				for (int j = 0; j < 4; j++, x += 22) {
					if (j == 0) {
						// draw start of row
						renderer.drawRowTile(g, x, y, 0);
					} else if (j == 3) {
						// draw end of row
						renderer.drawRowTile(g, x, y, 2);
					} else {
						// draw inner row tiles
						renderer.drawRowTile(g, x, y, 1);
					}
				}
				
				// Row numbers 1 to 9 go at x = 3 and number 10 at rowTenX; divisor 10 prints one
				// or two digits.
				drawNumber(g, row < 9 ? 3 : rowTenX, y + 7, row + 1, 10, false);
				
				int[] guess = history[row];
				
				// The newest row draws from guessReplay, so its pegs animate with the replay
				// counters.
				if (row == board.historyCount - 1) {
					guess = preview;
				}
				
				x = 24;
				
				for (int j = 0; j < 4; j++, x += 22) {
					int color = guess[j];
					int frame = guess == preview ? guessReplay.counters[j] : 0;
					
					// draw the pegs in a row
					if (row < board.historyCount) {
						int highlight = 0;
						
						// Only themes 2 to 5 show the random peg highlight.
						switch (currentTheme) {
						case 2:
						case 3:
						case 4:
						case 5:
							if (highlightTime > 0 && highlightRow == row && highlightColumn == j) {
								highlight = 1;
							}
							break;
						}
						renderer.drawPeg(g, x, y + 10, color, frame, highlight);
					}
				}
				
				// draw feedback holes
				renderer.drawScoreHoles(g, 101, y);
				
				// draw feedback pegs
				int code = board.scores[row];
				// Feedback pegs fill black first, then white; a slot with neither stays tile -1
				// and is not drawn.
				int black = code >> 4;
				int white = code & 0xF;
				
				for (int j = 0; j < 4; j++) {
					int px = 101 + resultPegX[j];
					int py = y + resultPegY[j];
					int tile = -1;
					
					if (black > 0) {
						tile = 0;
						black--;
					} else if (white > 0) {
						tile = 1;
						white--;
					}
					
					// Older rows show their feedback pegs fully settled. The newest row follows
					// the per-peg states set by submitGuess.
					int frame = 2;
					
					if (guess == preview) {
						frame = feedbackStates[j];
					}
					
					if (frame >= 0 && tile >= 0) {
						renderer.drawScorePeg(g, px - 4, py - 6, tile, frame);
					}
				}
			}
			
			y += 22;
		}
		
		renderer.drawGradient(g, 132, 122);
			
		g.setClip(0, 144, 132, 32);
		g.setColor(renderer.getColor(0));
		g.fillRect(0, 144, 132, 32);
		
		int colors = game.colors;
		int x = 24;
		
		// draw the current guess
		for (int i = 0; i < 4; i++, x += 22) {
			int color = currentGuess.values[i];
			int frame = currentGuess.counters[i];

			int showNumbers = 1;
			switch (currentTheme) {
			case 2:
			case 3:
			case 4:
			case 5:
				showNumbers = 0;
				break;
			}

			renderer.drawPeg(g, x, 141, color, frame, showNumbers);

			// draw color arrows
			if (i == cursor && phase == 0) {
				// The arrows show the neighbouring colors in the cycle: with 8 colors and color 0,
				// the upper arrow shows color 7 and the lower color 1. An empty peg (-1) shows
				// color 7 above and color 0 below.
				int previous = color;
				
				if (--previous < 0) {
					previous = colors - 1;
				}
				
				drawArrow(g, x, 123, 0, arrowColors[previous]);
				
				int next = color;
				
				if (color < 0 || ++next >= colors) {
					next = 0;
				}
				drawArrow(g, x, 151, 1, arrowColors[next]);
			}
		}
		
		int buttonState = 0;
		
		// State 3 while the cursor is on the button with a playable guess or during evaluation, 1
		// on the button otherwise, 2 for a playable guess elsewhere; blinking lowers the state by
		// one.
		if (cursor == 4 && board.isUnique(currentGuess.values) || phase == 1) {
			buttonState = 3;
		} else if (cursor == 4) {
			buttonState = 1;
		} else if (board.isUnique(currentGuess.values)) {
			buttonState = 2;
		}
		
		int blink = 0;
		
		if (blinkOn && cursor == 4) {
			blink = -1;
		}
		
		BoardTheme.drawConfirmButton(g, 102, 135, buttonState + blink);
		
		// draw the top bar
		g.setClip(0, 0, 132, 11);
		g.setColor(renderer.getColor(0));
		g.fillRect(0, 0, 132, 10);
		g.setColor(renderer.getColor(1));
		g.fillRect(0, 10, 132, 1);
		
		int time = elapsedTime;
		// Splits the time into digits: 754,000 ms gives 1, 2, 3 and 4 for the slots of 12:34.
		int tenMinutes = time / 600000;
		time -= tenMinutes * 600000;
		int minutes = time / 60000;
		time -= minutes * 60000;
		int tenSeconds = time / 10000;
		time -= tenSeconds * 10000;
		int seconds = time / 1000;
		
		timeDigits[1] = tenMinutes;
		timeDigits[2] = minutes;
		timeDigits[4] = tenSeconds;
		timeDigits[5] = seconds;
		
		drawDigits(g, timeX, 1, timeDigits);
		
		// draw the scrollbar
		g.setColor(renderer.getColor(1));
		g.setClip(123, 10, 9, 113);
		g.drawRect(123, 10, 8, 112);
		g.fillRect(124, 18, 7, 1);
		g.fillRect(124, 114, 7, 1);
		g.setColor(-4784128);
		g.fillRect(124, 19, 7, 95);
		
		// The 47-pixel thumb travels 48 pixels: y = 19 at scrollPos 0 and 67 at 109, where its
		// lower edge meets the line at 114.
		y = 19 + 48 * scrollPos / 109;
		g.setColor(-1);
		g.fillRect(124, y, 7, 47);
		g.setColor(-5529660);
		g.fillRect(124, y, 7, 1);
		g.fillRect(124, y + 47 - 1, 7, 1);
		g.setColor(-16777216);
		g.fillRect(124, y + 47, 7, 1);

		// draw scroll arrows
		sliderArrows[1].draw(g, 124, 11);
		sliderArrows[0].draw(g, 124, 115);
	}
	
	/**
	 * Prints number by repeated subtraction for each decimal place from divisor down to 1. Leading
	 * zeros are skipped unless keepLeadingZero is set or nothing is left of the number; each digit
	 * after the first gets one extra pixel. With divisor 10, 7 prints "7" and 10 prints "10".
	 */
	public final void drawNumber(Graphics g, int x, int y, int number, int divisor,
			boolean keepLeadingZero) {
		int digit = 0;
		int drawn = 0;

		while (divisor > 0) {
			if (number >= divisor) {
				digit++;
				number -= divisor;
				continue;
			}
			
			if (digit > 0 || keepLeadingZero || number == 0) {
				if (drawn > 0) {
					x++;
				}
				
				numbers[digit].draw(g, x, y);
				x += digitWidths[digit] - 1;
				drawn++;
			}

			divisor /= 10;
			digit = 0;
		}
	}
	
	public final void drawDigits(Graphics g, int x, int y, int[] digits) {
		for (int i = 0; i < digits.length; i++) {
			int digit = digits[i];
			numbers[digit].draw(g, x, y);
			x += digitWidths[digit];
		}
	}
	
	/**
	 * The shape table holds groups of x, y, width and height, filled in the arrow's color inside a
	 * 12 by 8 clip centered on x; the arrow picture is drawn on top.
	 */
	private final void drawArrow(Graphics g, int x, int y, int arrowStyle, int color) {
		x -= 6;

		g.setClip(x, y, 12, 8);
		g.setColor(color);
		int[] shapeTable = arrowShapes[arrowStyle];
		int i = 0;
		while (i < shapeTable.length) {
			int px = shapeTable[i++];
			int py = shapeTable[i++];
			int w = shapeTable[i++];
			int h = shapeTable[i++];

			g.fillRect(x + px, y + py, w, h);
		}
		
		menuArrows[arrowStyle].draw(g, x, y);
	}
	
	/**
	 * Draws the entered name centered at x = 66 and a 1-pixel underline: after the text it is 10
	 * pixels wide at the text's right edge, on empty text it starts 5 pixels left of center, and
	 * with the cursor before the end it lies under the last character at that character's width.
	 * No underline once the cursor reaches capacity.
	 */
	private final void drawTextCursor(Graphics g, Font font, int y) {
		String text = nameEntry.getText();
		
		int width = font.stringWidth(text);
		drawText(g, text, 66, y, Graphics.TOP | Graphics.HCENTER, -16769731);
		
		g.setColor(-16769731);
		
		int position = nameEntry.cursor;
		int length = text.length();
		
		int x = 66 + (width >> 1);
		int advance = 10;

		if (position == 0 && length == 0) {
			x -= 5;
		} else if (position < length) {
			advance = font.charWidth(text.charAt(length - 1));
			x += 1 - advance;
		}
		
		if (position < nameEntry.capacity) {
			g.fillRect(x, y + GameCanvas.fontHeight + 1, advance, 1);
		}
	}
	
	private final void drawBox(Graphics g, int x, int y, int anchor) {
		drawFrame(g, x, y, boxWidth, boxHeight, anchor);
	}
	
	/**
	 * Anchors are resolved by hand, so x and y become the top-left corner. The clip adds 1 pixel
	 * around and 2 below for the shadow; overlapping rectangles round the border's corners and the
	 * inside is filled white.
	 */
	private final void drawFrame(Graphics g, int x, int y, int width, int height, int anchor) {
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
		
		g.setClip(x - 1, y - 1, width + 2, height + 3);

		// shadow below the box
		g.setColor(-16777216);
		// Three shadow rows under the box, the first one pixel wider than the box on each side and
		// each lower row two pixels narrower.
		int i = 3;
		int j = 1;
		while (--i >= 0) {
			g.fillRect(x - j, y + height - j, width + j * 2, 1);
			j--;
		}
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
	 * Three layouts: the score table, option lists drawn as colored bars, and dialog text; then up
	 * and down arrows and soft keys for all.
	 */
	public final void paintMenu(Graphics g, MenuItem menu, int start, int end) {
		drawBackground(g, menu.name, false);
		BoardTheme renderer = themes[currentTheme];
		int y = centerY;
		
		int listHeight;
		
		if (menu == scoreMenu) {
			String[] names = new String[10];
			int[] values = new int[10];
			
			// The score table's data is picked by phase: 30 local, 31 the level mode's bonus
			// table, 32 the online table.
			switch (phase) {
			case 30:
				names = scoreNames;
				values = scores;
				break;
				
			case 31:
				names = bonusNames;
				values = bonusScores;
				break;
				
			case 32:
				names = onlineNames;
				values = onlineScores;
				break;
			}
			
			drawFrame(g, 66, centerY, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);
			
			for (int i = start, dy = textTop; i < end; i++, dy += lineSpacing) {
				int col = -16769731;
				
				// The row where the latest name went is drawn in a different color.
				if (i == newRank) {
					col = -1237980;
				}
				
				drawInt(g, i + 1, 15, dy, Graphics.TOP | Graphics.HCENTER, col);
				drawText(g, names[i], 25, dy, Graphics.TOP | Graphics.LEFT, col);
				drawInt(g, values[i], 116, dy, Graphics.TOP | Graphics.RIGHT, col);
			}
			listHeight = dialogHeight;
		} else if (menu != dialogMenu && menu != tipMenu) {
			if (menu == languageMenu) {
				y = 88;
			}
			
			// Height of the bar list, used to place the arrows; the list is centered on y, which
			// is 88 for the language menu.
			listHeight = rowStep * (end - start) - 9;
			int dy = y - (listHeight >> 1);
			
			for (int j = start; j < end; j++) {
				int textColor;
				int barColor;
				int edgeColor;
				int edge;
				int bar;
				int lineColor;
				
				// The selected row gets a taller edge and bar, 3 and 2 pixels beyond the font
				// height on each side instead of 1 and 0.
				if (menu != languageMenu) {
					textColor = renderer.getColor(8);
					barColor = renderer.getColor(3);
					edgeColor = renderer.getColor(5);
					edge = 1;
					bar = 0;
					lineColor = renderer.getColor(6);
					
					if (j == menu.selected) {
						textColor = renderer.getColor(7);
						barColor = renderer.getColor(2);
						edgeColor = renderer.getColor(4);
						edge = 3;
						bar = 2;
					}
				} else {
					textColor = langTextColor;
					barColor = langBarColor;
					edgeColor = langEdgeColor;
					edge = 1;
					bar = 0;
					lineColor = langLineColor;
					
					if (j == menu.selected) {
						textColor = langTextColorSelected;
						barColor = langBarColorSelected;
						edgeColor = langEdgeColorSelected;
						edge = 3;
						bar = 2;
					}
				}
				
				g.setColor(edgeColor);
				g.fillRect(0, dy - edge, 132, GameCanvas.fontHeight + (edge << 1));
				g.setColor(barColor);
				g.fillRect(0, dy - bar, 132, GameCanvas.fontHeight + (bar << 1));
				g.setColor(lineColor);
				g.fillRect(0, dy + GameCanvas.fontHeight + edge, 132, 1);
				
				int iconOffset = 0;
				
				// the board theme menu shows a lock icon for each theme
				if (menus != null && menu == menus[5]) {
					iconOffset = -9;
					Picture unlockIcon;
					
					// A theme entry counts as open while its index is not above unlockedThemes. At
					// the start value of 1, entries 0 and 1 are open.
					if (j > unlockedThemes) {
						unlockIcon = menuIcons[6];
					} else {
						unlockIcon = menuIcons[themeIcons[j]];
					}
					
					unlockIcon.draw(g, 96, dy - 5);
					g.setClip(0, 0, 132, 176);
				}
				
				drawText(g, menu.options[j], 66 + iconOffset, dy, Graphics.TOP | Graphics.HCENTER, textColor);
				
				dy += rowStep;
			}
		} else {
			drawFrame(g, 66, centerY, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);
			
			// For dialogs, textY is an extra vertical offset that openDialog uses to center short
			// texts.
			for (int j = start, dy = textTop + textY; j < end; j++, dy += lineSpacing) {
				drawText(g, menu.options[j], 66, dy, Graphics.TOP | Graphics.HCENTER, -16769731);
			}
			listHeight = dialogHeight;
		}
		
		// last is the highest index the selection may reach: count - 1 for menus, and count minus
		// the lines shown for kind 2 lists, so six options with four shown give 2.
		int last = menu.getOptionCount();
		if (menu.kind == 2) {
			last -= end - start;
		} else {
			last--;
		}

		int upY = y - ((listHeight >> 1) + 3 + 8);
		int downY = y + (listHeight >> 1) + 3 + 2;
		int arrowColor = -65536;
		
		// Each arrow shows only when the selection can move that way.
		if (menu.selected > 0) {
			drawArrow(g, 66, upY, 0, arrowColor);
		}
		
		if (menu.selected < last) {
			drawArrow(g, 66, downY, 1, arrowColor);
		}
		
		int softKeys = 0;
		
		if (menu == languageMenu) {
			softKeys = 2;
		} else {
			if (menu == menus[5] && unlockedThemes > 0) {
				softKeys = 2;
			}
			
			if (menu == scoreMenu && pendingMenu == 0) {
				softKeys |= 2;
			}
			
			if (menu == tipMenu) {
				softKeys |= 2;
			}
			
			if ((menu.next != null || mainGame.active) && menu != menus[10]) {
				softKeys |= 1;
			}
			
			if ((menu.prev != null || menu.kind != 2) && menu != menus[5]) {
				softKeys |= 2;
			}
		}
		
		host.drawSoftKeys(g, softKeys);
	}
	
	/**
	 * Paint the splash screen.
	 * 
	 * @param g graphics context
	 */
	public final void paintSplash(Graphics g, String text) {
		g.setClip(0, 0, 132, 176);
		
		titleBackground.drawAt(g, 0, 0);
		
		host.titleEffect(g, 2);
		titleForeground.drawAt(g, 0, 0);
		
		drawOutlinedText(g, text, 66, 70, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Free title images.
	 */
	public final void freeTitle() {
		// After this, drawScreen with picture 0 draws only the fill color, since it skips a null
		// background.
		titleBackground = null;
		titleForeground = null;
		host.titleEffect(null, 3);
	}

	/**
	 * Always uses the menu background picture.
	 */
	public final void drawBackground(Graphics g, String text, boolean hasTitle) {
		drawScreen(g, text, 1, hasTitle);
	}
	
	/**
	 * Set up the background and title.
	 * 
	 * @param g graphics context.
	 * @param text text displayed along title bar.
	 */
	public final void drawScreen(Graphics g, String text, int pictureNum, boolean keepTitle) {
		// Fills the screen, draws the title picture for pictureNum 0 or the menu picture
		// otherwise, then the title text: with keepTitle at y = 70, outlined on the title picture
		// or on a bar, and otherwise at y = 52.
		g.setColor(-14400100);
		
		// reset clipping before drawing background
		g.setClip(0, 0, 132, 176);

		g.fillRect(0, 0, 132, 176);

		Picture background = pictureNum == 0 ? titleBackground : menuBackground;
			
		if (background != null) {
			background.draw(g, 0, 0);
		}

		if (text != null) {
			g.setClip(0, 0, 132, 176);
			g.setColor(-16777216);
			
			if (keepTitle) {
				if (pictureNum == 0) {
					drawOutlinedText(g, text, 66, 70, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.fillRect(0, 70, 132, lineHeight);
					drawText(g, text, 66, 70, Graphics.TOP | Graphics.HCENTER, -1);
				}
			} else if (GameCanvas.font.stringWidth(text) >= 132) {
				// split the title after the colon
				g.fillRect(0, 52 - lineHeight, 132, lineHeight * 2);
				// A title too wide for the screen is split after its first colon onto two lines,
				// so "A : B" becomes "A :" and " B". Without a colon the first line is empty and
				// the whole title goes on the second.
				drawText(g, text.substring(0,
						1 + text.indexOf(":")), 66, 52 - lineHeight, Graphics.TOP | Graphics.HCENTER, -1);
				drawText(g, text.substring(1 + text.indexOf(":"),
						text.length()), 66, 52, Graphics.TOP | Graphics.HCENTER, -1);
			} else {
				g.fillRect(0, 52, 132, lineHeight);
				drawText(g, text, 66, 52, Graphics.TOP | Graphics.HCENTER, -1);
			}
		}
		
		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Draws lines from first, at most maxLines of them; 0 means all remaining lines.
	 */
	public final void drawLines(Graphics g, int x, int y, int anchor, int first, int maxLines) {
		int end = lines.length;

		if (maxLines == 0) {
			maxLines = end;
		}

		for (int i = first; i < end && maxLines > 0; i++) {
			drawText(g, lines[i], x, y, anchor, -16769731);

			maxLines--;
			y += lineSpacing;
		}
	}
	
	/**
	 * Draw a string in the current font.
	 * 
	 * @param g
	 *            the graphics context.
	 * @param text
	 *            the string to draw.
	 * @param x
	 *            horizontal position.
	 * @param y
	 *            vertical position.
	 * @param anchor
	 *            alignment.
	 * @param col
	 *            the text color.
	 */
	public static final void drawText(Graphics g, String text, int x, int y,
			int anchor, int col) {
		g.setFont(GameCanvas.font);

		// Text is drawn one pixel below the given y.
		y++;

		g.setColor(col);
		g.drawString(text, x, y, anchor);
	}
	
	public static final void drawWhiteText(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, -1);
	}

	/**
	 * Draw a white string with a black outline in the current font.
	 * 
	 * @param g
	 *            the graphics context.
	 * @param text
	 *            the string to draw.
	 * @param x
	 *            horizontal position.
	 * @param y
	 *            vertical position.
	 * @param anchor
	 *            alignment.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		// Four black copies one pixel off in each direction, then the white text on top.
		drawText(g, text, x - 1, y, anchor, -16777216);
		drawText(g, text, x + 1, y, anchor, -16777216);
		drawText(g, text, x, y - 1, anchor, -16777216);
		drawText(g, text, x, y + 1, anchor, -16777216);
		drawText(g, text, x, y, anchor, -1);
	}
	
	public static final void drawInt(Graphics g, int number, int x, int y, int anchor, int col) {
		drawText(g, Integer.toString(number), x, y, anchor, col);
	}
	
	/**
	 * Display another menu
	 * 
	 * @param menuNum the menu ID.
	 */
	public final void openMenu(int menuNum) {
		// The main menu allows exit; -1 builds the language menu from MainCanvas.languageNames
		// without using the menus array.
		if (menuNum == 0) {
			MainCanvas.instance.exitAllowed = true;
		}

		if (menuNum == -1) {
			languageMenu = new MenuItem(null, MainCanvas.languageNames, 0);
			host.showMenu(languageMenu, false);
			return;
		}

		MenuItem menu = menus[menuNum];

		switch (menuNum) {
		// Option 5 of the main menu reflects the sound state: text 25 while sound is on, 26 while
		// off.
		case 0:
			if (MainCanvas.soundOn) {
				menu.options[5] = GameMidlet.texts[25];
				break;
			}
			menu.options[5] = GameMidlet.texts[26];
			break;
			
		// The theme menu selects the current theme; entries above unlockedThemes show a
		// placeholder name.
		case 5: {
			menu.selected = currentTheme;

			int i = 6;

			while (--i >= 0) {
				// Locked entries show a placeholder text in place of the theme name.
				if (i > unlockedThemes) {
					menu.options[i] = GameMidlet.texts[93];
					continue;
				}
				menu.options[i] = GameMidlet.texts[themeNameIds[i]];
			}
			break;
		}
			
		case 7:
		case 9:
			// Menus 7 and 9 start on their second item, which leads back to the main menu.
			menu.selected = 1;
			break;

		case 10:
			// The tutorial stops while its quit question is open; choosing to stay sets it back.
			tutorialMode = false;
			break;
		}

		if (menuNum == 0) {
			playMusic(1);
		}

		// true is passed only for menus 0 and 10.
		boolean settingsMenu = menuNum == 0 || menuNum == 10;

		host.showMenu(menu, settingsMenu);
	}

	/**
	 * Routes a chosen item: back on chained lists, dialogs, tips, the table after name entry, then
	 * by menu number and item id.
	 */
	public final void menuSelected(MenuItem menu, int menuIndex) {
		// An index of -1 means back. Kind 2 lists other than the tips go back through phase 60,
		// so their box closes first.
		if (menu.next != null && menuIndex == -1) {
			// going back
			if (menu.kind == 2 && menu != tipMenu) {
				activeList = menu.next;

				queueTransition(1, 1, 0);
				setPhase(60);
				return;
			}
			menu.selected = 0;
			host.showMenu(menu.next, false);
			return;
		}
		
		if (menu == dialogMenu) {
			return;
		}
		
		// Each confirm on a tip shows the next of the six tips, wrapping after the last.
		if (menu == tipMenu) {
			tipIndex++;
			
			if (tipIndex >= 6) {
				tipIndex = 0;
			}
			
			openDialog(4);
			return;
		}
		
		// After name entry, confirming the table clears pendingMenu and the highlight and opens
		// the main menu.
		if (menu == scoreMenu && pendingMenu == 0 && menuIndex != -1) {
			pendingMenu = -1;
			newRank = -1;
			openMenu(0);
			return;
		}
		
		int menuId;
		int itemId;
		
		if (menu == languageMenu) {
			menuId = -1;
			itemId = menuIndex;
		} else {
			menuId = 11;
			// Finds the menu's index by counting down from 10; the item id comes from menuItemIds,
			// so menu 2 at index 3 yields 10, the tutorial.
			while (--menuId >= 0 && menu != menus[menuId]) {
			}
			
			itemId = menuIndex >= 0 ? menuItemIds[menuId][menuIndex] : -1;
		}
		
		switch (menuId) {
		case -1:
			host.selectLanguage(menuIndex);
			return;
			
		case 0:
			// Main Menu
			switch (itemId) {
			// Back from the main menu resumes an active game.
			case -1:
				if (mainGame.active) {
					setPhase(0);
				}
				break;
				
			// Starting a mode while a game is active asks first through menu 7; pendingMode keeps
			// the choice for it.
			case 6:
				if (mainGame.active) {
					pendingMode = 0;
					openMenu(7);
					break;
				}
				startGame(0);
				break;
				
			case 7:
				if (mainGame.active) {
					pendingMode = 1;
					openMenu(7);
					break;
				}
				// With campaign progress, menu 1 offers continuing (23) or restarting (24).
				if (levelIndex > 0) {
					openMenu(1);
					break;
				}
				startGame(1);
				break;
				
			case 8:
				if (mainGame.active) {
					pendingMode = 2;
					openMenu(7);
					break;
				}
				startGame(2);
				break;
				
			case 9:
				openMenu(2);
				break;
				
			case 12:
				openMenu(3);
				break;
				
			case 14:
				openMenu(5);
				break;
				
			case 15:
				openDialog(0);
				break;
				
			case 16:
				openMenu(9);
				break;

			// Toggles sound; the menu is reopened so option 5 shows the new state, and section 0
			// is saved.
			case 25:
			case 26:
				switch (itemId) {
				case 25:
					MainCanvas.soundOn = !MainCanvas.soundOn;
					stopMusic();
					break;
					
				case 26:
					MainCanvas.soundOn = !MainCanvas.soundOn;
					playMusic(1);
					break;
				}
				
				openMenu(0);
				host.saveData(0);
				break;
			}
			return;
			
		case 1:
			switch (itemId) {
			case 23:
				startGame(1, false);
				break;
				
			case 24:
				startGame(1);
				break;
			}
			return;
			
		case 2:
			switch (itemId) {
			case 10:
				startGame(3);
				break;
				
			case 11:
				tipIndex = 0;
				openDialog(4);
				break;
				
			case 20:
				openDialog(1);
				break;
				
			case 21:
				openDialog(2);
				break;
				
			case 22:
				openDialog(3);
				break;
			}
			return;
			
		case 3:
			switch (itemId) {
			case 27:
				showScoreTable(30);
				break;
				
			case 28:
				// With uploads on, menu 4 offers the local and online tables; otherwise the level
				// mode table opens directly.
				if (host.highscoreUpload) {
					openMenu(4);
					break;
				}
				showScoreTable(31);
				break;
			}
			return;
			
		case 4:
			switch (itemId) {
			case 29:
				showScoreTable(31);
				break;
				
			case 30:
				// The online table needs received scores; otherwise menu 8 opens, whose first item
				// calls host.submitScore(null, 0).
				if (hasScores) {
					showScoreTable(32);
					break;
				}
				openMenu(8);
				break;
				
			case 31:
				// Only a new best bonus is submitted; otherwise dialog 5 is shown.
				if (newRecord) {
					host.submitScore(bonusNames[0], bonusScores[0]);
					Thread.yield();
					setPhase(33);
					break;
				}
				openDialog(5);
				break;
			}
			return;
			
		// Only unlocked themes can be chosen, and the choice is saved at once.
		case 5:
			// board theme
			if (menuIndex <= unlockedThemes) {
				currentTheme = menuIndex;
				host.saveData(0);
				return;
			}
			break;
			
		case 6:
			switch (itemId) {
			case 0:
				MainCanvas.soundOn = true;
				break;
				
			case 1:
				MainCanvas.soundOn = false;
				break;
			}
			// After the sound choice the host moves to state 30.
			host.setState(30);
			return;
			
		case 7:
			switch (itemId) {
			case 3:
				startGame(pendingMode);
				break;
				
			case 4:
				openMenu(0);
				break;
			}
			return;
			
		case 8:
			switch (itemId) {
			case 3:
				// Phase 33 draws only the background with text 118, and onPause leaves the host
				// state alone during it.
				setPhase(33);
				host.submitScore(null, 0);
				return;
				
			case 4:
				openMenu(4);
				return;
				
			default:
				return;
			}
			
		case 9:
			switch (itemId) {
			case 3:
				host.stop();
				break;
				
			case 4:
				openMenu(0);
				break;
			}
			return;
			
		// Menu 10 is the quit-tutorial question: item 3 restores the main game if one is active,
		// item 4 resumes the tutorial in the phase it was left from.
		case 10:
			switch (itemId) {
			case 3:
				if (mainGame != null && mainGame.active) {
					restoreGame();
				}
				openMenu(0);
				break;
				
			case 4:
				tutorialMode = true;
				setPhase(resumePhase);
				break;
			}
			return;
		}
	}

	/**
	 * Raw key codes go to the text entry during name entry; otherwise they feed the two key
	 * patterns, but only in phase 0 outside the tutorial while cheatsEnabled is set.
	 */
	public final void keyPressed(int keyCode) {
		if (phase == 23) {
			nameEntry.pressKey(keyCode);
			return;
		}
		
		if (phase != 0 || demoRunning || tutorialMode || !cheatsEnabled) {
			return;
		}
		
		int i = 2;

		while (--i >= 0) {
			int[] pattern = cheatCodes[i];
			int hits = cheatProgress[i];
			
			// Each pattern advances on a matching key; a wrong key resets its progress to 0
			// without testing the key against the pattern's first entry. A completed pattern
			// resets both.
			if (keyCode == pattern[hits]) {
				hits++;
				
				if (hits == pattern.length) {
					switch (i) {
					// Pattern 0 copies the secret into the guess and submits it; codeRevealed
					// later removes the time and row bonus.
					case 0: {
						// reveal the code
						int[] code = board.partner.guess;

						int j = 4;
						while (--j >= 0) {
							currentGuess.values[j] = code[j];
						}
						codeRevealed = true;
						
						submitGuess();
						break;
					}

					// Pattern 1 opens all board themes.
					case 1:
						// unlock all board themes
						unlockedThemes = 6;
						break;
					}

					for (int j = 0; j < 2; j++) {
						cheatProgress[j] = 0;
					}
					continue;
				}
				cheatProgress[i]++;
				continue;
			}
			cheatProgress[i] = 0;
		}
	}

	/**
	 * Handle button presses.
	 */
	public final void handleInput() {
		// isBusy also discards keys pressed while blocked.
		if (isBusy()) {
			return;
		}

		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		boolean scrollUp = false;
		boolean scrollDown = false;
		boolean enter = false;
		boolean history = false;
		boolean leave = false;
		boolean clear = false;

		// The demo's bits map as 1 up, 2 down, 4 left, 8 right, 16 enter, 0x200 scroll up and
		// 0x800 scroll down.
		if (demoRunning) {
			// the tutorial presses the keys
			left = (buttonsPressed & 4) > 0;
			right = (buttonsPressed & 8) > 0;
			up = (buttonsPressed & 1) > 0;
			down = (buttonsPressed & 2) > 0;
			scrollUp = (buttonsPressed & 0x200) > 0;
			scrollDown = (buttonsPressed & 0x800) > 0;
			enter = (buttonsPressed & 0x10) > 0;
		} else {
			// During the tutorial only enter, clear and leave are read from the keys, so the
			// player cannot change the board.
			if (!tutorialMode) {
				left = MainCanvas.consumeKey(4);
				right = MainCanvas.consumeKey(8);
				up = MainCanvas.consumeKey(1);
				down = MainCanvas.consumeKey(2);
				scrollUp = MainCanvas.consumeKey(512);
				scrollDown = MainCanvas.consumeKey(2048);
				history = MainCanvas.consumeKey(32);
			}
			enter = MainCanvas.consumeKey(16);
			clear = MainCanvas.consumeKey(64);
			leave = MainCanvas.consumeKey(128);
		}
		
		// break done skips the shared clear handling at the end of the block; a plain break, used
		// in phases 21 and 24, falls into it and closes the box on clear.
		done: {
			switch (phase) {
			case 0:
				if ((clear || enter) && tutorialMode && !demoRunning) {
					advanceTutorialPage();
				}
				
				if (leave && tutorialMode) {
					openMenu(10);
					resumePhase = 0;
					break done;
				}
				
				// show the feedback of the last guess
				if (leave && !tutorialMode && board.historyCount > 0 && !infoShown) {
					// Scrolls so row historyCount + 1 is at the top, or row 8 after more than
					// eight guesses, clamped by scrollTo; update shows the info box once the
					// scroll has ended.
					if (board.historyCount > 8) {
						scrollToSlot(8);
					} else {
						scrollToSlot(board.historyCount + 1);
					}
					infoShown = true;
				}
				
				if (clear && !tutorialMode) {
					openMenu(0);
					break done;
				}
				
				if (history) {
					setPhase(15);
					queueTransition(49, 110, 3);
					break done;
				}
				
				// Only one of these moves happens per frame. Column 4 is the confirm button, and
				// left and right wrap between 0 and 4.
				if (lastCursor != -1) {
					cursor = lastCursor;
					lastCursor = -1;
				} else if (left) {
					cursor--;
					if (cursor < 0) {
						cursor = 4;
					}
				} else if (right) {
					cursor++;
					if (cursor > 4) {
						cursor = 0;
					}
				} else if (up && cursor < 4) {
					// Up and down call advance with direction 0 or 1 over game.colors; outside the
					// tutorial the result is also written to savedGuess.
					currentGuess.advance(cursor, 0, game.colors);
					if (!tutorialMode && !demoRunning) {
						// Player edits are mirrored into savedGuess, so restoreGame can bring the
						// guess back after the tutorial.
						savedGuess.values[cursor] = currentGuess.values[cursor];
					}
				} else if (down && cursor < 4) {
					currentGuess.advance(cursor, 1, game.colors);
					if (!tutorialMode && !demoRunning) {
						savedGuess.values[cursor] = currentGuess.values[cursor];
					}
				} else if (pendingCursor != -1) {
					if (pendingCursor - cursor == 20) {
						currentGuess.advance(cursor, 0, game.colors);
						if (!tutorialMode && !demoRunning) {
							savedGuess.values[cursor] = currentGuess.values[cursor];
						}
					} else if (pendingCursor - cursor == 10) {
						currentGuess.advance(cursor, 1, game.colors);
						if (!tutorialMode && !demoRunning) {
							savedGuess.values[cursor] = currentGuess.values[cursor];
						}
					}
					pendingCursor = -1;
				} else if (enter) {
					// On the button, a playable guess is submitted; a guess already in the history
					// shows a message instead, its text depending on the mode.
					if (cursor == 4) {
						if (board.isUnique(currentGuess.values)) {
							submitGuess();
						} else if (board.inHistory(currentGuess.values)) {
							// the code has already been played
							if (game.kind == 1) {
								promptText = "\"" + GameMidlet.texts[levelTexts[4][levelIndex]] + "\"";
							} else if (game.kind == 0) {
								promptText = GameMidlet.texts[159];
							} else {
								promptText = GameMidlet.texts[160];
							}
							
							lines = wrapText(GameCanvas.font, promptText, 124);
							setPhase(13);
						}
					} else if (!tutorialMode) {
						cursor = 4;
					}
				}
				
				// Scrolling moves one 22-pixel row.
				if (scrollUp) {
					scrollBy(-22);
					break done;
				}
				if (scrollDown) {
					scrollBy(22);
				}
				break done;

			case 1:
				// In the first eight tutorial pages the phase waits for the player; confirming
				// moves the tutorial on.
				if (!currentGuess.isActive() && !guessReplay.isActive()) {
					if ((clear || enter) && tutorialMode && tutorialPage < 8) {
						advanceTutorialPage();
					}
					
					if (leave && tutorialMode) {
						openMenu(10);
						resumePhase = 1;
					}
				}
				break done;

			case 10:
				// Confirming the won screen computes the bonuses: one point per full second under
				// 10 minutes and 20 per unused row. Solved in 6 rows at 200,000 ms this gives 400
				// time points and 80 row points.
				if (barOpen && clear) {
					pauseTimer = 1500;
					tallyTime = 0;
					tallyStep = 0;
					unusedRows = 10 - board.historyCount;
					remainingTime = 600000 - elapsedTime;

					if (remainingTime < 0) {
						remainingTime = 0;
					}

					timeBonus = remainingTime / 1000;
					rowBonus = unusedRows * 20;
					timeBonusShown = 0;
					rowBonusShown = 0;

					// In the level mode the campaign total grows by both bonuses.
					if (game.kind == 1) {
						targetBonus = bonusValue + timeBonus + rowBonus;
					}

					// no bonus when the code was revealed; the running bonus stays as it was
					if (codeRevealed) {
						timeBonus = 0;
						rowBonus = 0;
						targetBonus = bonusValue;
						codeRevealed = false;
					}
				
					setPhase(12);

					// The level mode's tally box is 10 pixels taller for its extra line.
					if (game.kind == 1) {
						queueTransition(122, 78, 3);
					} else {
						queueTransition(122, 68, 3);
					}
					
					playMusic(1);
				}
				break done;

			case 11:
				// Confirming the lost screen: the single game returns to the menu, the other modes
				// show the result screen.
				if (barOpen && clear) {
					switch (game.kind) {
					case 0:
						openMenu(0);
						break;

					case 1:
						setPhase(21);
						queueTransition(122, resultBoxHeight, 3);
						break;

					case 2:
						setPhase(21);
						queueTransition(122, resultBoxHeight, 3);
						break;
					}
					playMusic(1);
				}
				break done;

			case 12:
				if (clear) {
					// At tallyStep 3 the round ends: the game is marked inactive, progress is
					// saved and the box closes; earlier, the key makes the count finish at once.
					if (tallyStep == 3) {
						game.active = false;
						
						// Finishing the last level of the level mode unlocks one more board theme.
						// Themes are 0 to 5, so the count stops at 5.
						if (game.kind == 1 && levelIndex == 5) {
							unlockedThemes++;
							themeUnlocked = true;
							
							if (unlockedThemes > 5) {
								unlockedThemes--;
								themeUnlocked = false;
							}
						}
						
						fastForward = false;
						// Saved while still in phase 12, so save stores the level as passed.
						host.saveData(1);
						queueTransition(1, 1, 0);
					} else {
						fastForward = true;
					}
				}
				break done;

			case 13:
				if (!clear && !enter) {
					break done;
				}
				queueTransition(1, 1, 0);
				break done;

			case 14:
				if (!clear && !enter) {
					break done;
				}
				// Closing the info box returns straight to play.
				infoShown = false;
				setPhase(0);
				break done;

			case 15:
				if (!history && !clear) {
					break done;
				}
				setPhase(0);
				break done;

			case 20:
				if (clear) {
					queueTransition(1, 1, 0);
				}
				break done;

			case 21:
				break;

			case 22:
				if (clear) {
					queueTransition(1, 1, 0);
				}
				break done;

			case 23:
				// enter player name
				if (clear && nameEntry.length > 0) {
					// The name goes into the bonus table in the level mode and into the score
					// table otherwise; a bonus above highScore also sets newRecord, which menu 4
					// checks before submitting.
					String word = nameEntry.getText();
					
					if (game.kind == 1) {
						insertScore(bonusScores, bonusNames, bonusValue, word);
						if (bonusValue > highScore) {
							newRecord = true;
							highScore = bonusValue;
						}
					} else {
						insertScore(scores, scoreNames, scoreValue, word);
					}
					
					lastName = word;
					host.saveData(1);
					queueTransition(1, 1, 0);
					break done;
				}
				
				// leave deletes the last letter.
				if (leave) {
					nameEntry.deleteLast();
				}
				break done;

			case 24:
				if (clear) {
					queueTransition(1, 1, 0);
					break;
				}
				// The player count cycles from 2 to 5 and wraps at both ends.
				if (down) {
					playerCount--;
					if (playerCount < 2) {
						playerCount = 5;
					}
					break;
				}
				if (up) {
					playerCount++;
					if (playerCount > 5) {
						playerCount = 2;
					}
					break;
				}
				if (leave) {
					// Leaving the player count screen marks the game inactive.
					game.active = false;
					openMenu(0);
				}
				break;

			case 34:
				if (clear) {
					queueTransition(1, 1, 0);
				}
				break done;

			case 69:
				// Confirm returns to menu 4 and sets host state 10.
				if (clear) {
					openMenu(4);
					host.setState(10);
				}
				break done;

			default:
				break done;
			}
			
			if (clear) {
				queueTransition(1, 1, 0);
			}
		}
		
		// Clears the demo's key bits and any unread keys at the end of every pass that got past
		// isBusy.
		buttonsPressed = 0;
		MainCanvas.clearKeys();
	}

	/**
	 * Check whether input is ignored at the moment.
	 * 
	 * @return true if key presses have no effect.
	 */
	public final boolean isBusy() {
		// True while the box resizes, the board scrolls, busy is set or cooldown runs; keys are
		// discarded then so they do not act later.
		if (transitioning || scrolling || busy || cooldown > 0) {
			MainCanvas.clearKeys();
			return true;
		}

		return false;
	}

	/**
	 * Return to the regular game.
	 */
	public final void restoreGame() {
		// Ends the tutorial and switches back to mainGame and its current solver.
		tutorialMode = false;
		demoRunning = false;
		game = mainGame;
		board = game.getCurrentSolver();
		
		// restore the last guess and the current guess
		int lastRow = board.historyCount - 1;
		// If a guess was made, the last row's replay and the player's own current guess are
		// restored. Before the first guess, only the current guess is.
		if (lastRow >= 0) {
			guessReplay.reset();
			int codeLength = 4;
			while (--codeLength >= 0) {
				guessReplay.values[codeLength] = board.history[lastRow][codeLength];
				currentGuess.values[codeLength] = savedGuess.values[codeLength];
			}
		} else {
			System.arraycopy(savedGuess.values, 0, currentGuess.values, 0, 4);
		}
	}
	
	/**
	 * Returns black count << 4 | white count. Exact matches are marked first; each other input peg
	 * then takes the first unused secret peg of its color, searched from the end. {1,2,3,4}
	 * against {2,1,3,5} gives one black and two white, 0x12.
	 */
	public static final int countMatches(int[] input, int[] secret, int length) {
		boolean[] usedInput = new boolean[length];
		boolean[] usedSecret = new boolean[length];
		
		int blackCount = 0;
		
		// count black feedback pegs
		int i = length;
		while (--i >= 0) {
			if (input[i] == secret[i]) {
				usedSecret[i] = true;
				usedInput[i] = true;
				blackCount++;
			}
		}
		
		int whiteCount = 0;
		
		// count white feedback pegs
		i = length;
		// Each secret peg counts once: {1,1,1,1} against {1,2,3,4} gives one black and no white.
		while (--i >= 0) {
			if (usedInput[i]) {
				continue;
			}
			
			int j = length;
			while (--j >= 0) {
				if (!usedSecret[j] && input[i] == secret[j]) {
					usedSecret[j] = true;
					whiteCount++;
					break;
				}
			}
		}
		
		return (blackCount << 4) | whiteCount;
	}

	/**
	 * Formats minutes:seconds with two-digit seconds: 65,000 ms gives "1:05" and 754,000 ms gives
	 * "12:34".
	 */
	private final String formatTime(int millis) {
		timeBuffer.delete(0, timeBuffer.length());
		int seconds = millis / 1000;

		int minutes = seconds / 60;
		seconds -= minutes * 60;

		timeBuffer.append(minutes);
		timeBuffer.append(':');

		if (seconds < 10) {
			timeBuffer.append('0');
		}
		
		timeBuffer.append(seconds);

		return timeBuffer.toString();
	}
	
	/**
	 * Must read fields in exactly the order save writes them. Section 0 holds launches, sound and
	 * theme; a stored launch count only ever raises MainCanvas.launchCount.
	 */
	public final void load(DataInputStream is, int section) throws IOException {
		if (section == 0) {
			int launches = is.readInt();
			if (MainCanvas.launchCount < launches) {
				MainCanvas.launchCount = launches;
			}
			MainCanvas.soundOn = is.readBoolean();
			currentTheme = is.readInt();
		}
		
		if (section == 1) {
			// Slots are read from 9 down to 0, as save writes them, with newRecord and highScore
			// read inside the loop where save writes them.
			int i = 10;
			while (--i >= 0) {
				scores[i] = is.readInt();
				bonusScores[i] = is.readInt();
				onlineScores[i] = is.readInt();
				newRecord = is.readBoolean();
				highScore = is.readInt();
				scoreNames[i] = is.readUTF();
				bonusNames[i] = is.readUTF();
				onlineNames[i] = is.readUTF();
			}
			
			lastName = is.readUTF();
			// The text entry starts with the last name entered.
			nameEntry.setText(lastName);
			unlockedThemes = is.readInt();
			levelIndex = is.readInt();
			bonusValue = is.readInt();
			
			// A stored level past the last one starts the campaign over.
			if (levelIndex >= 6) {
				levelIndex = 0;
			}
		}
	}

	/**
	 * Section 0 holds settings; section 1 holds scores, the last name, unlocked themes, level
	 * progress and bonus, read back by load in the same order.
	 */
	public final void save(DataOutputStream os, int section) throws IOException {
		if (section == 0) {
			os.writeInt(MainCanvas.launchCount);
			os.writeBoolean(MainCanvas.soundOn);
			os.writeInt(currentTheme);
		}
		
		if (section == 1) {
			int i = 10;
	
			while (--i >= 0) {
				os.writeInt(scores[i]);
				os.writeInt(bonusScores[i]);
				os.writeInt(onlineScores[i]);
				os.writeBoolean(newRecord);
				os.writeInt(highScore);
				os.writeUTF(scoreNames[i]);
				os.writeUTF(bonusNames[i]);
				os.writeUTF(onlineNames[i]);
			}
	
			os.writeUTF(lastName);
			os.writeInt(unlockedThemes);
			
			// a finished level counts as passed
			int levelIdx = levelIndex;
			// While the results of a campaign level are being shown, that level is stored as
			// passed. A restart then resumes at the following level.
			if (phase == 12 && game.kind == 1) {
				levelIdx++;
			}
			
			os.writeInt(levelIdx);
			os.writeInt(bonusValue);
		}
	}
	
	/**
	 * Seeds from the clock on first use and returns the absolute value of nextInt modulo maxValue;
	 * maxValue 0 returns 0.
	 */
	public static final int randomInt(int maxValue) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		
		if (maxValue == 0) {
			return 0;
		}

		int value = random.nextInt();

		if (value < 0) {
			value = -value;
		}
		return value % maxValue;
	}
	
	/**
	 * Fills dialogMenu, or tipMenu for type 4, with a title and text wrapped to 108 pixels, then
	 * opens it in phase 60 with a dialog-height box.
	 */
	public final void openDialog(int dialogType) {
		String text = null;
		int width = 0;

		textY = 0;
		MenuItem menu = dialogMenu;

		switch (dialogType) {
		case 0:
			menu.name = GameMidlet.texts[15];
			text = GameMidlet.texts[195];
			width = 108;
			break;

		case 1:
			menu.name = GameMidlet.texts[20];
			text = GameMidlet.texts[178];
			width = 108;
			break;

		case 2:
			menu.name = GameMidlet.texts[21];
			text = GameMidlet.texts[179];
			width = 108;
			break;

		case 3:
			menu.name = GameMidlet.texts[22];
			text = GameMidlet.texts[180];
			width = 108;
			break;

		case 4:
			menu = tipMenu;
			// The tip title is text 33 followed by the tip number out of 6.
			menu.name = GameMidlet.texts[33] + " " + (tipIndex + 1) + "/" + 6;
			text = GameMidlet.texts[tipIds[tipIndex]];
			width = 108;

			newList = true;
			break;

		case 5:
			menu.name = GameMidlet.texts[176];
			text = GameMidlet.texts[177];
			width = 108;
			break;
		}

		lines = wrapText(GameCanvas.font, text, width);

		// center short texts in the box
		if (dialogType == 4 || dialogType == 5) {
			int height = lines.length * lineSpacing;
			if (lines.length < 4) {
				// textY is added to textTop in paintMenu, so short texts start at centerY minus
				// half their height: two lines start one lineSpacing above centerY.
				textY = centerY - ((height >> 1) + textTop);
			}
		}
		
		menu.options = lines;
		menu.selected = 0;
		activeList = menu;

		queueTransition(122, dialogHeight, 3);
		setPhase(60);
	}

	/**
	 * mode doubles as the phase, which paintMenu uses to choose the score arrays.
	 */
	public final void showScoreTable(int mode) {
		activeList = scoreMenu;
		String title = "";

		switch (mode) {
		case 30:
			title = GameMidlet.texts[27];
			break;

		case 31:
			// With uploads on, the level mode's table gets a different title.
			if (host.highscoreUpload) {
				title = GameMidlet.texts[29];
				break;
			}
			title = GameMidlet.texts[28];
			break;

		case 32:
			title = GameMidlet.texts[30];
			break;
		}

		scoreMenu.selected = 0;
		activeList.name = title;
		playMusic(1);
		queueTransition(122, tableBoxHeight, 3);
		setPhase(mode);
	}

	/**
	 * Greedy word wrap: a line grows word by word while it fits maxWidth; a word that would
	 * overflow starts the next line, a newline ends the line at once, and a first word too long
	 * for a line is cut at the longest prefix that fits.
	 */
	public static final String[] wrapText(Font font, String text, int maxWidth) {
		Vector words = new Vector();

		int startChar = 0;
		int finalChar = text.length();
		String currentString = null;
		int currentBreak;

		do {
			currentBreak = startChar;
			// A break found in the text takes priority over the next word end.
			int forcedBreak = text.indexOf('\n', currentBreak);

			do {
				int lastBreak = currentBreak;
				String lastLine = currentString;
				
				currentBreak = findWordEnd(text, currentBreak);
				
				// A newline before the word end shortens the word.
				if (forcedBreak > -1 && forcedBreak < currentBreak) {
					currentBreak = forcedBreak;
				}
				
				currentString = text.substring(startChar, currentBreak).trim();

				if (font.stringWidth(currentString) > maxWidth) {
					if (lastBreak == startChar) {
						// the first word is too long: cut it
						int j = currentString.length() - 1;
						
						while (j > 0) {
							String subString = currentString.substring(0, j);
							
							if (font.stringWidth(subString) <= maxWidth) {
								currentBreak = lastBreak + j;
								currentString = subString;
								break;
							}
							
							j--;
						}
						break;
					}
					
					// reset to previous word
					currentBreak = lastBreak;
					currentString = lastLine;
					break;
				}
				
				// The newline itself is skipped, so the next line starts after it.
				if (currentBreak == forcedBreak) {
					// stop at explicit break
					currentBreak++;
					break;
				}
			} while (currentBreak < finalChar);

			// Lines are trimmed, so spaces at breaks are dropped.
			words.addElement(currentString);
			startChar = currentBreak;
		} while (currentBreak < finalChar);

		String[] lines = new String[words.size()];
		words.copyInto(lines);

		return lines;
	}

	/**
	 * Returns the index after the next word, including one trailing space. A wide character forms
	 * a word of its own, and a wide character inside a word ends the word before it.
	 */
	private static final int findWordEnd(String text, int start) {
		int startChar = start;

		if (isWideChar(text.charAt(startChar))) {
			return startChar + 1;
		}

		int nextSpace;
		
		// skip spaces at the start of the text
		while ((nextSpace = text.indexOf(' ', startChar)) == 0) {
			startChar++;
		}

		int ender = nextSpace;

		if (ender == -1) {
			ender = text.length();
		} else {
			// include current space
			ender++;
		}
		
		// wide characters may be split anywhere
		for (int i = startChar + 1; i < ender; i++) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}

		return ender;
	}

	/**
	 * Three half-open code point ranges, which wrapText treats as characters that may break
	 * anywhere.
	 */
	private static final boolean isWideChar(int c) {
		return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256)
				|| (c >= 65280 && c < 65504);
	}
	
	// returns the slot of the high scores list, or -1 
	private final int findSlot(int[] scoreTable, int score) {
		// Tables are sorted high to low; returns the first slot whose score is not above the new
		// one, so a tie lands above the older entry, or -1 if every slot is higher. For 450
		// against 500, 400 and lower this is 1.
		int i;
		
		for (i = 0; i < 10 && score < scoreTable[i]; i++) {
		}
		
		if (i == 10) {
			i = -1;
		}
		return i;
	}
	
	/**
	 * Shifts the lower entries and their names down one slot, dropping slot 9, and writes the new
	 * score and name; returns the slot, or -1 when nothing was inserted.
	 */
	private final int insertScore(int[] scoreTable, String[] nameTable, int score, String name) {
		int i = findSlot(scoreTable, score);
		
		if (i >= 0) {
			int j = 10;
			
			while (--j > i) {
				scoreTable[j] = scoreTable[j - 1];
				nameTable[j] = nameTable[j - 1];
			}
			
			scoreTable[i] = score;
			nameTable[i] = name;
		}
		
		return i;
	}

	/**
	 * Mode 0 means scores arrived: they replace the online table and newRecord is cleared. Any
	 * other mode shows phase 69.
	 */
	public final void scoresReceived(int mode, String[] names, int[] values, int playerRank) {
		if (mode == 0) {
			System.arraycopy(names, 0, onlineNames, 0, names.length);
			System.arraycopy(values, 0, onlineScores, 0, values.length);
			hasScores = true;
			newRecord = false;
			onlineRank = playerRank;

			// pendingMenu 4 makes the list's back chain pass through menu 4.
			pendingMenu = 4;
	
			// Rank -1 goes straight to the table; otherwise the rank box comes first.
			if (onlineRank == -1) {
				showScoreTable(32);
				return;
			}
			setPhase(34);
			queueTransition(122, scoreBoxHeight, 3);
			return;
		}
		
		setPhase(69);
	}

	public final void playMusic(int track) {
		// Skips the restart when GameCanvas.audio(4) returns 1 and the track is already current.
		if (GameCanvas.audio(4) == 1 && MainCanvas.currentTrack == track) {
			return;
		}
		
		MainCanvas.currentTrack = track;
		
		GameCanvas.audioTrack(3, track);
	}
	
	public final void stopMusic() {
		// currentTrack -1 makes the next playMusic start its track.
		MainCanvas.currentTrack = -1;
		
		GameCanvas.audio(1);
	}
	
	/**
	 * The next update then counts no elapsed time, so a pause does not advance timers.
	 */
	public final void resetTimer() {
		lastTime = 0L;
	}
	
	public final void onPause() {
		// During phase 33 the host is not switched to state 4.
		if (phase != 33) {
			host.setState(4);
		}
	}
}
