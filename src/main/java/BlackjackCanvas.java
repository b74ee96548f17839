/*
 * Runs a blackjack game on a fixed 132 by 176 pixel canvas, with menu screens, a custom rule
 * editor, a mode that shows hints, and saved score tables. Key callbacks fold key codes into bit
 * masks under the object lock. update() takes one snapshot per frame and passes it to updateGame,
 * which either walks the menu screens through handleInput and drawMenu or plays a table through
 * updateGameplay and drawBoard. Start-up runs in a fixed order: initResources loads settings,
 * glyph offsets and the language list; picking a language runs loadLanguage and loadGraphics;
 * loadGraphics ends in initGame and startGame. At the table, game steps on a small ring queue
 * apply the rules and push display commands onto a larger ring queue, and those commands run in
 * batches only while updateTimers reports nothing busy. Settings, the custom rule row and the
 * score tables are read from and written to the record store "data".
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks, paint, switchMode, startGame and setTable all synchronize on this instance.
 * update() copies the key masks out under the same lock, so the rest of a frame reads one snapshot
 * that callbacks cannot change halfway through.
 */
public final class BlackjackCanvas extends Canvas
{
	/**
	 * Set by setScreen, resetLayout and initGame. On the next non-language update it clears all
	 * key masks, so the key that caused a screen change is not read again by the new screen.
	 */
	boolean pendingReset;
	/**
	 * Index of the current menu screen, used to index screenOptionCounts. -1 means no menu screen
	 * is active; setScreen(-1) returns before touching the cursor.
	 */
	private int screenState = -1;
	/**
	 * setScreen swaps cursorPos and cursorScroll with these saved copies. The saved copies are
	 * zeroed unless the target is the screen just left, so the cursor comes back only on a return
	 * to the previous screen.
	 */
	private int prevScreenState;
	private int cursorPos;
	private int cursorScroll;
	private int savedCursorPos;
	private int savedCursorScroll;
	/**
	 * Number of wrapped lines the last drawn text page consumed. drawMenu writes it during paint,
	 * and handleInput adds it to pageAccum when select is pressed, so paging depends on the most
	 * recent paint.
	 */
	private int pageAdvance;
	private int pageAccum;
	/**
	 * Option-index window of the page shown on option screens 13 and 15 to 22. Rows whose index
	 * falls outside [first, last) are not drawn. handleInput recomputes the window every menu
	 * frame.
	 */
	private int visibleFirstOption;
	private int visibleLastOption;
	private boolean multiOption;
	private boolean learnMode;
	private int selectedIndex;
	/**
	 * Indexed by tableRules[row][0], so a deck option of 0 to 4 gives 1, 2, 4, 6 or 8 decks.
	 */
	private int[] deckCounts = new int[] {1, 2, 4, 6, 8};
	private int highlightColor;
	/**
	 * Fixed-point colour channels for the fading highlight. The red byte sits in bits 16 to 23
	 * as-is, and green and blue are shifted up by 8 and 16 so that all three bytes sit in bits 16
	 * to 23, with the lower bits holding fractions of each per-millisecond step.
	 */
	private int fadeRed;
	private int fadeGreen;
	private int fadeBlue;
	private int fadeRedStep;
	private int fadeGreenStep;
	private int fadeBlueStep;
	private int colorTimer;
	private boolean colorToggle;
	/**
	 * Both phases advance by 16 per millisecond and wrap below 0xFFFF, which is about a 4 second
	 * cycle. drawGlyphs uses them as the clip argument to ping-pong text that is too wide.
	 */
	private int blinkPhase = 0;
	private int scrollPhase = 0;
	/**
	 * Counts down milliseconds and is refilled in 100 ms ticks. The number of ticks it needed
	 * tells updateGame how many frames each active sparkle advances.
	 */
	private int sparkleFrameTimer;
	/**
	 * Per-sparkle state for nine sparkles. A value above 0 is a wait in milliseconds, and 0 means
	 * the sparkle is playing. Sparkles are drawn only while their timer is exactly 0.
	 */
	private int[] sparkleTimers;
	private int[][] sparkleFrames;
	private int[][] menuSparklePositions = new int[][] {
		{4, 16},
		{21, 27},
		{46, 15},
		{59, 30},
		{90, 15}
	};
	/**
	 * Row where a new score would be inserted in the current table's list, or -1 when the finished
	 * session does not rank or the table is the custom one.
	 */
	private int hiScoreSlot = -1;
	private char[] newInitials = new char[3];
	private int hiScorePercent;
	private int hiScoreChips;
	private boolean bankrupt;
	private boolean gameOver;
	private static boolean hiScoreDirty;
	private int currentStep;
	private int cmdWord;

	/**
	 * Stake per player hand: 0 is the main hand, and 1 and 2 are the split hands. After the
	 * evaluation step the set-bet commands overwrite each stake with its payout, and the collect
	 * step credits these values back to the chip count.
	 */
	private int[] bets;
	private boolean[] betWon;
	/**
	 * Insurance stake placed beside the dealer. It becomes twice the stake when insurance pays and
	 * 0 when it loses, and step 7 credits whatever it holds.
	 */
	private int insuranceBet;
	/**
	 * Stake of the last dealt round. Action 12 restores it, and resetRound preselects that option
	 * when the chip count can cover it.
	 */
	private int savedBet = 0;

	/**
	 * Cards per hand, up to 15 each. Index 3 is the dealer, 0 is the main player hand, and 1 and 2
	 * are the split hands.
	 */
	AnimatedSprite[][] cardSprites;
	int[] cardCount;
	/**
	 * [hand][0] is the hard total with aces as 1 and [hand][1] is the best total. computeHandTotal
	 * sets both to 21 when the soft total is 21.
	 */
	int[][] handTotals;
	String[] handStrings;
	String[] betLabels;

	private boolean roundStarted;
	private int activeHand;
	/**
	 * Recommended action on the same scale as actionTable[row][2], or -1 when no decision is open.
	 * queueInsurance sets it to 6 (decline).
	 */
	private int suggestedAction;
	private int scoredSuggestion;
	private int hintIndex;
	private boolean dealerSecondCardUp;
	/**
	 * Pause in milliseconds that keeps updateTimers busy. Commands set it when animations are off
	 * so that steps still appear one after another.
	 */
	private int resultTimer;
	private int moveFrom;
	/**
	 * Per-millisecond chip travel in 16.16 fixed point, which spreads a chip move over 500 ms.
	 */
	private int[] chipMoveDelta;
	private int[] chipMovePos;
	private int moveTimer;
	private int moveAmount;
	private int moveStep;
	private int moveSteps;
	private boolean moveReverse;
	private boolean chipMoveActive;
	private boolean chipStackActive;
	private boolean surrendered;
	private boolean hintShown;
	private boolean choiceMarked;
	private boolean insuranceQuestion;
	private int maxLabelWidth = 0;
	private int handsPlayed = 0;
	private boolean choiceCorrect;
	private int wins = 0;
	private int totalPlays = 0;
	private int resultPopupTimer = 0;
	private int bannerTimer = 0;
	private int bannerColorTimer = 0;
	private int lastChips = -1;
	private String chipsText;
	private int[][] popupSparklePositions;
	private int[][] boxSparklePositions = new int[][] {
		{2, 2},
		{124, 15},
		{1, 60},
		{112, 68},
		{1, 35},
		{80, 1},
		{30, 68},
		{100, 1},
		{4, 68}
	};

	/**
	 * [0] sound on or off, [1] animations on or off, [2] language index, [3] chip count, [4] hint
	 * mode 0 to 2.
	 */
	private static int[] settings = new int[5];
	private static int[] savedSettings = new int[5];
	private static boolean settingsLoaded = false;
	static String[][] highScoreNames;
	static int[][][] highScoreValues;
	/**
	 * Rows 0 to 3 are fixed tables and row 4 is the custom table copied from savedRules. The
	 * eleven columns are read as: 0 deck option, 1 payout nibble plus bonus bits 0x10 to 0x40, 2
	 * split bits, 3 double rule nibble plus bit 0x10, 4 push threshold offset, 5 dealer card mode
	 * nibble plus bit 0x10, 6 dealer draw on soft 17, 7 surrender, 8 card back palette, 9 table
	 * cloth, 10 card front.
	 */
	static byte[][] tableRules = {
		{3, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0},
		{3, 0, 0, 3, 0, 1, 0, 0, 1, 0, 1},
		{0, 2, 0, 0, 0, 0, 0, 1, 2, 2, 1},
		{3, 3, 0, 0, 5, 2, 0, 0, 2, 1, 1},
		{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};
	int tableIndex = 0;
	/**
	 * 0 blank white screen, 1 language menu, 2 loading screen, 3 menu screens, 4 table play.
	 */
	int gameState = 0;
	public boolean quitRequested = false;
	long lastFrameTime = 0L;
	boolean needsRepaint = true;
	boolean inGameMenu = false;
	/**
	 * pendingKeys collects key releases plus soft key presses between frames, and update() moves
	 * it into heldKeys. pressedKeys collects presses and becomes newlyPressed. Menu cursors move
	 * on presses, while selection, back and table choices act on the release snapshot.
	 */
	private int pendingKeys = 0;
	private int pressedKeys = 0;
	private int heldKeys = 0;
	private int newlyPressed = 0;
	private boolean pendingPauseChange = false;
	/**
	 * True on menu screens, where keys 2, 4, 5, 6 and 8 also act as up, left, select, right and
	 * down. resetLayout clears it at the table so those digits only choose options.
	 */
	public static boolean extendedKeys = true;
	/**
	 * A key code's position in this array is the bit it sets, so digits take bits 0 to 9, pound
	 * 10, star 11, FIRE bit 0x1000 and UP, DOWN, LEFT, RIGHT bits 0x2000 to 0x10000.
	 */
	private static final int[] keyCodes = {Canvas.KEY_NUM0, Canvas.KEY_NUM1,
		Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
		Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR,
		Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
	/**
	 * Left label 1 shows labels[0] and 5 shows labels[5]. Right label 2 shows labels[4] and 3
	 * shows labels[6]. A value of 0 hides the label and also stops queueSoftKeyPress from
	 * reporting that soft key.
	 */
	int leftSoftLabel = 0;
	int rightSoftLabel = 0;
	private boolean showLogo = true;
	private Font font;
	private int fontHeight;
	private int loadProgress = 0;
	/**
	 * Denominator of the loading bar. loadGraphics replaces it with the real number of load steps
	 * once the bitmap file header has been read.
	 */
	private int loadTotal = 17;
	/**
	 * Raw pattern data for images 40 to 59, kept so buildFrames can rebuild those images with the
	 * palette chosen by the table.
	 */
	private byte[][] animFrames;
	private byte[] framePalette;
	private int framePaletteSize;
	private byte[] redPalette;
	private int redPaletteSize;
	private byte[] bluePalette;
	private int bluePaletteSize;
	private boolean frameLocked = false;
	private boolean animsLoaded = false;
	/**
	 * Stays open between loadStrings and loadLanguage, positioned after the shared labels, so the
	 * chosen language can be reached by skipping bytes from there.
	 */
	DataInputStream dataStream;
	int langCount;
	String[] langNames;
	static String[] langCodes;
	int[] langOffsets;
	Image[] langFlags;
	int stringOffset;
	int stringCount;
	int maxLangWidth = 0;
	public static Font langFont;
	public static int langFontHeight;
	int currentSoundIndex = -1;
	int soundCount = 0;
	byte[] strategyData;
	private int cardCopies = 0;
	private int cardTypes = 0;
	private int totalCards = 0;
	private int typesLeft = 0;
	/**
	 * Each entry packs a card id in the top 8 bits and its remaining copies in the low 24 bits.
	 * Entries 0 to typesLeft-1 are kept contiguous.
	 */
	int[] cardCounts = new int[64];
	short[] glyphTable;
	/**
	 * Per-glyph x offset in the strip image, pixel width (0 for a space) and strip row y, filled
	 * by layoutText. Every measuring call overwrites it, so drawGlyphs lays text out again just
	 * before drawing.
	 */
	int[][] glyphLayout = new int[100][3];
	int glyphCount = 0;
	/**
	 * Rows per menu screen, indexed by screen number. initGame replaces entries 6 and 9 to 12 with
	 * the wrapped line counts of the text pages, which the paging in handleInput compares against.
	 */
	private final int[] screenOptionCounts = new int[] {7, 5, 5, 4, 3, 4, 4, 0,
		10, 0, 0, 0, 0, 3, 5, 1, 4, 2, 1, 1, 2, 2, 1, 9, 3, 3};
	/**
	 * Ring of 32 game steps. Both queues are reset by setTable only.
	 */
	int[] stepQueue;
	int stepQueueHead = 0;
	int stepQueueTail = 0;
	int stepQueueSize = 0;
	/**
	 * Ring of 128 command words. Head and tail are masked with 0x7F and head == tail reads as
	 * empty, so no more than 127 entries may wait at once.
	 */
	int[] commandQueue;
	int commandHead = 0;
	int commandTail = 0;
	int commandSize = 0;
	int selectedOption = 0;
	int optionCount = 0;
	int[][] options;
	int[] optionEnabled;
	boolean optionsVisible = false;
	String[] keyLabels = new String[] {"0", "1", "2", "3", "4", "5", "6"};
	/**
	 * Rows are {label index, key digit index, action id, chip value, chip icon image}, and each
	 * row index equals its action id. The low byte of an option-list entry therefore picks the
	 * label, the shortcut digit and the step pushed on selection.
	 */
	int[][] actionTable = new int[][] {
		{9, 1, 0},
		{10, 2, 1},
		{11, 3, 2},
		{12, 4, 3},
		{13, 5, 4},
		{15, 1, 5},
		{16, 2, 6},
		{23, 0, 7},
		{17, 1, 8, 10, 16},
		{18, 2, 9, 50, 12},
		{19, 3, 10, 100, 14},
		{20, 4, 11, 500, 18},
		{22, 5, 12},
		{21, 6, 13}
	};
	/**
	 * [0],[1] title image position; [2],[3] left and right soft label x; [4] soft label baseline;
	 * [5],[6] scroll arrow x; [7] scroll arrow y.
	 */
	private final int[] layoutCoords = new int[] {6, 35, 3, 129, 155, 51, 64, 150};
	/**
	 * Per option screen: [i][0] holds the height in text lines of each option row, and [i][1]
	 * holds the option index where each page starts, built by buildRanges.
	 */
	private int[][][] optionRanges;
	/**
	 * drawFrame uses [3] for the outer rectangle and [2] for the inner one.
	 */
	int[] colors = new int[] {3027475, 15718777, 13019707, 65793};
	short[][] helpLines;
	short[] exitLines;
	short[][] hintLines;
	int[] hintLineCounts;
	short[][] boxLines;
	int[] boxLineCounts;
	short[][] ruleLines;
	/**
	 * [0] player hands, [1] dealer. [t][0] is the per-card step for the first four cards, and
	 * [t][1] is the base for the compressed layout used from the fifth card on.
	 */
	int[][][] cardSpacing = new int[][][] {
		{{10, -6}, {9, -6}},
		{{10, 0}, {10, 0}}
	};
	/**
	 * Shift applied to all non-table screens in paint, and to the soft labels after drawBoard
	 * returns.
	 */
	int[] screenOffset = new int[] {2, 5};
	int[] scrollOffset = new int[] {2, 0};
	int[][] boardCoords = new int[][] {{66, 58}, {92, 55}, {0, 127}, {0, 116},
		{0, 115}, {0, 145}};
	int[][] labelOffsets = new int[][] {{33, 7}, {33, 2}, {38, 12}, {52, 12},
		{45, 2}, {43, 14}, {45, 8}, {18, 8}};
	/**
	 * Seat labels for hands 0, 1 and 2, then the dealer total box.
	 */
	int[][] seatPositions = new int[][] {{33, 119}, {66, 119}, {2, 119}, {46, 1}};
	/**
	 * Chip spots for hands 0 to 2 and for insurance at 3. Entry 4 is the offset of a second chip
	 * stack, and entry 5 is the off-table point that lost chips go to and winnings come from.
	 */
	int[][] chipPositions = new int[][] {{50, 70}, {78, 68}, {6, 68}, {21, 38},
		{11, -5}, {66, -20}};
	/**
	 * Entries 0 to 3 are the first-card positions of hands 0 to 3. Entry 4 is where dealt cards
	 * start, 5 is where discarded cards go, and 6 is the spot for a face-down dealer card.
	 */
	int[][] cardSlots = new int[][] {{63, 100}, {92, 100}, {22, 100}, {55, 29},
		{111, 23}, {16, 20}, {76, 29}};
	/**
	 * Persisted copy of the custom row tableRules[4]. loadSettings fills it and saveSettings
	 * compares against it to decide whether to write.
	 */
	static byte[] savedRules = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Chip value and image index, smallest first. drawChips also uses the image at index + 1 for
	 * alternating chips.
	 */
	static int[][] chipDenominations = {{5, 20}, {10, 16}, {50, 12}, {100, 14},
		{500, 18}};
	int[] chipCounts = new int[5];

	/**
	 * Maps a key code to its input bit. For positive codes the bit is the code's position in
	 * keyCodes, so KEY_NUM3 gives 8. With extendedKeys, KEY_NUM5 gives 0x20 | 0x1000, so one press
	 * is both digit 5 and select. Negative codes -5 and -1 to -4 map to select, up, down, left and
	 * right, and -11 maps to back. Anything else gives 0.
	 */
	private static int keyToMask(final int keyCode)
	{
		if (keyCode > 0)
			for (int i = 0; i < keyCodes.length; ++i)
				if (keyCode == keyCodes[i])
				{
					if (extendedKeys)
					{
						if (keyCode == Canvas.KEY_NUM5)
							return (1 << i) | 0x1000;
						else if (keyCode == Canvas.KEY_NUM2)
							return (1 << i) | 0x2000;
						else if (keyCode == Canvas.KEY_NUM8)
							return (1 << i) | 0x4000;
						else if (keyCode == Canvas.KEY_NUM4)
							return (1 << i) | 0x8000;
						else if (keyCode == Canvas.KEY_NUM6)
							return (1 << i) | 0x10000;
					}

					return 1 << i;
				}

		if (keyCode == -5)
			return 0x1000;
		if (keyCode == -1)
			return 0x2000;
		if (keyCode == -2)
			return 0x4000;
		if (keyCode == -3)
			return 0x8000;
		if (keyCode == -4)
			return 0x10000;
		if (keyCode == -11)
			return 0x20000;

		return 0;
	}

	/**
	 * Soft keys are matched as -202 and -203 after positive codes are negated, so both sign
	 * conventions work. A soft key counts only while its label is shown. The right key yields
	 * 0x40000 at the table, which toggles the in-game menu, and 0x20000 (back) elsewhere.
	 */
	private final void queueSoftKeyPress(int keyCode)
	{
		if (keyCode > 0)
			keyCode *= -1;

		if (keyCode == -202 && leftSoftLabel > 0)
			pendingKeys |= 0x1000;
		if (keyCode == -203 && rightSoftLabel > 0)
			if (gameState == 4)
				pendingKeys |= 0x40000;
			else
				pendingKeys |= 0x20000;
	}

	/**
	 * Soft keys go to pendingKeys, and every key also sets its press bit, which update() turns
	 * into newlyPressed.
	 */
	public final synchronized void keyPressed(final int keyCode)
	{
		queueSoftKeyPress(keyCode);
		pressedKeys |= keyToMask(keyCode);
	}

	/**
	 * Releases feed pendingKeys, which update() copies into heldKeys, so select, back and table
	 * options act when a key is let go.
	 */
	public final synchronized void keyReleased(final int keyCode)
	{
		pendingKeys |= keyToMask(keyCode);
	}

	/**
	 * Drops every buffered press and release, so input from before a screen or state change cannot
	 * act afterwards.
	 */
	private void clearInput()
	{
		synchronized (this)
		{
			heldKeys = 0;
			pendingKeys = 0;
			pressedKeys = 0;
			newlyPressed = 0;
		}
	}

	/**
	 * Runs one frame. It swaps the key masks and the pause flag out under the lock, advances the
	 * clock, and calls updateGame only while the main loop is marked running. It then requests a
	 * repaint.
	 */
	public final void update()
	{
		boolean pauseChanged = false;

		synchronized (this)
		{
			heldKeys = pendingKeys;
			newlyPressed = pressedKeys;
			pendingKeys = pressedKeys = 0;
			pauseChanged = pendingPauseChange;
			pendingPauseChange = false;
		}

		// hideNotify at the table sets the flag, so the first frame after a pause opens the
		// in-game menu instead of continuing play.
		if (pauseChanged)
			setInGameMenu(true);

		final long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;

		// While paused, only a key release resumes, through showNotify, and only if the
		// application is not stopped. lastFrameTime is still updated so the next real frame does
		// not see the paused time.
		if (!pngMidlet.mainRunning)
		{
			if (!pngMidlet.appStopped && heldKeys != 0)
				showNotify();

			return;
		}

		// clamp long pauses
		if (delta > 2000)
			delta = 50;

		// Delta is capped above so a long stall advances timers and animations by 50 ms instead of
		// skipping them.
		updateGame(delta);

		needsRepaint = false;
		repaint();
	}

	/**
	 * Opening sets gameState 3 and resets the frame clock, so the time spent before the menu
	 * opened does not feed the menu's timers. Closing returns to gameState 4. switchMode then
	 * frees or rebuilds the table images.
	 */
	private void setInGameMenu(boolean open)
	{
		inGameMenu = open;
		if (inGameMenu)
		{
			gameState = 3;
			lastFrameTime = System.currentTimeMillis();
		}
		else
			gameState = 4;

		switchMode(open);
	}

	protected final void showNotify()
	{
		if (!pngMidlet.appStopped && !pngMidlet.mainRunning)
			pngMidlet.mainRunning = true;
	}

	/**
	 * Marks the loop as stopped. At the table it also asks update() to open the in-game menu once
	 * play resumes.
	 */
	protected final void hideNotify()
	{
		pngMidlet.mainRunning = false;
		if (gameState == 4)
			pendingPauseChange = true;
	}

	protected final void pauseGame()
	{
		hideNotify();
	}

	/**
	 * Moves p by one: up or left steps backward and down or right steps forward, with any other
	 * mask returning p unchanged. A range given high to low reverses direction. Example: up from 0
	 * in 0..4 gives 4 with wrap and 0 without. Up from 'A' in 0x41..0x5A wraps to 'Z'.
	 */
	private static int wrapCursor(final int keyMask, final int p, int minVal,
		int maxVal, final boolean wrap)
	{
		int step = 1;
		if (maxVal < minVal)
			step = -1;

		int next;
		if ((keyMask & 0x2000 | keyMask & 0x8000) != 0)
			next = p - step;
		else if ((keyMask & 0x4000 | keyMask & 0x10000) != 0)
			next = p + step;
		else
			return p;

		if (step == -1)
		{
			final int temp = maxVal;
			maxVal = minVal;
			minVal = temp;
		}

		if (next < minVal)
			return wrap ? maxVal : minVal;

		if (next > maxVal)
			return wrap ? minVal : maxVal;

		return next;
	}

	/**
	 * Keeps reading until size bytes arrive or the stream ends. It returns the count actually
	 * read, which is less than size only at end of stream.
	 */
	private static int readFully(final InputStream is, final byte[] buff, int size)
		throws Exception
	{
		int total = 0;
		for (int read = 0; ; )
		{
			read = is.read(buff, total, size - total);
			if (read > 0)
				total += read;
			if ((read == -1) || (total >= size))
				break;
		}
		return total;
	}

	/**
	 * Fills buff from a class-path resource and returns the byte count. Any exception, including a
	 * missing resource, yields 0.
	 */
	private int loadResource(final String name, final byte[] buff)
	{
		try
		{
			final InputStream is = getClass().getResourceAsStream(name);
			final int len = readFully(is, buff, buff.length);
			is.close();
			return len;
		}
		catch (final Exception exc)
		{
			return 0;
		}
	}

	/**
	 * Reads /bitmaps.dat: four counts, cumulative offset tables, finished PNG blobs, palettes,
	 * then pattern data. PNGs go to images[patternCount + 1 + i], and each pattern i is combined
	 * with its palette into images[i + 1]. The method advances loadProgress per item for the
	 * loading bar and ends by calling initGame.
	 */
	private void loadGraphics()
	{
		try
		{
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
			// Falls back to the medium size when the small bold font is shorter than 11 pixels.
			if (font.getHeight() < 11)
				font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			fontHeight = font.getHeight();
			// State 2 makes the repaint requests during loading draw the loading screen.
			gameState = 2;
			repaint();

			final DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/bitmaps.dat"));
			final short count = dis.readShort();
			final short patternCount = dis.readShort();
			final short paletteCount = dis.readShort();
			final short patternDataCount = dis.readShort();
			final int[] pngLengths = new int[count];
			int last, next;
			// Offsets are cumulative, so count + 1 values give count lengths. Example: offsets 0,
			// 400, 1000 give lengths 400 and 600.
			if (count > 0)
			{
				last = dis.readInt();
				for (int i = 0; i < count; ++i)
				{
					next = dis.readInt();
					pngLengths[i] = next - last;
					last = next;
				}
			}
			// Low 16 bits select the pattern data and the upper bits select the palette.
			final int[] patternRefs = new int[patternCount];
			for (int i = 0; i < patternCount; ++i)
				patternRefs[i] = dis.readInt();

			// Every PNG, palette, pattern blob and built pattern adds one step of loadProgress.
			loadTotal = paletteCount + patternDataCount + patternCount + 1 + count;

			final byte[][] palettes = new byte[paletteCount][];
			if (paletteCount > 0)
			{
				last = dis.readInt();
				for (int i = 0; i < paletteCount; ++i)
				{
					next = dis.readInt();
					palettes[i] = new byte[next - last];
					last = next;
				}
			}
			final byte[][] patterns = new byte[patternDataCount][];
			if (patternDataCount > 0)
			{
				last = dis.readInt();
				for (int i = 0; i < patternDataCount; ++i)
				{
					next = dis.readInt();
					patterns[i] = new byte[next - last];
					last = next;
				}
			}
			// Index 0 is not filled here. Patterns occupy 1 to patternCount and PNGs follow.
			pngMidlet.images = new Image[patternCount + count + 1];
			for (int i = 0; i < count; ++i)
			{
				final byte[] png = new byte[pngLengths[i]];
				readFully(dis, png, pngLengths[i]);
				pngMidlet.images[patternCount + 1 + i] = Image.createImage(png, 0,
					png.length);
				repaint();
				++loadProgress;
			}
			for (int i = 0; i < paletteCount; ++i)
			{
				readFully(dis, palettes[i], palettes[i].length);
				repaint();
				++loadProgress;
			}
			for (int i = 0; i < patternDataCount; ++i)
			{
				readFully(dis, patterns[i], patterns[i].length);
				repaint();
				++loadProgress;
			}

			dis.close();

			// Counts how many references each pattern blob has, so a blob can be dropped after its
			// last image is built and peak memory stays lower.
			final int[] patternLeft = new int[patternDataCount];
			for (int i = 0; i < patternCount; ++i)
				++patternLeft[patternRefs[i] & 0xFFFF];

			animFrames = new byte[20][];

			for (int i = 0, frame = 0; i < patternCount; ++i)
			{
				final int patternIndex = patternRefs[i] & 0xFFFF;
				final byte[] png = patterns[patternIndex];
				final byte[] palette = palettes[patternRefs[i] >> 16];
				// Patterns 40 to 59 are stored raw instead of built, because buildFrames builds
				// them later with the palette chosen by the table. framePalette keeps the palette
				// of the last such pattern.
				if (i + 1 >= 40 && i + 1 <= 59)
				{
					animFrames[frame++] = png;
					framePalette = palette;
					framePaletteSize = palette.length;
				}
				else
					pngMidlet.images[i + 1] = pngMidlet.buildPng(png, palette,
						png.length, palette.length);
				if (--patternLeft[patternIndex] <= 0)
					patterns[patternIndex] = null;
				repaint();
				++loadProgress;
			}

			// Alternative colour tables for the table images, selected by card back values 1 and
			// 2. A missing file leaves a size of 0.
			redPalette = new byte[1024];
			redPaletteSize = loadResource("/red.pal", redPalette);
			bluePalette = new byte[1024];
			bluePaletteSize = loadResource("/blue.pal", bluePalette);

			for (int i = 0; i < patternDataCount; ++i)
				patterns[i] = null;
			for (int i = 0; i < paletteCount; ++i)
				palettes[i] = null;
			System.gc();

			// Runs only when every read above succeeded. An exception skips initGame and is only
			// printed.
			initGame();
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Draws the splash image and its text on the first call only, then the progress bar on every
	 * call. The bar fills loadProgress * 110 / loadTotal pixels, so 30 of 60 steps give 55.
	 */
	private void drawLoadingScreen(final Graphics g)
	{
		if (showLogo)
		{
			g.setFont(font);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 132, 176);
			g.translate(0, 24);
			try
			{
				g.drawImage(Image.createImage("/playngo_logo.png"),
					132 >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			}
			catch (final Exception exc)
			{
			}
			showLogo = false;
			g.setColor(0);
			g.drawString(pngMidlet.labels[3], 132 >> 1, 52,
				Graphics.HCENTER | Graphics.BASELINE);
			g.drawString("(C) 2005", 132 >> 1,
				74 + fontHeight, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(pngMidlet.labels[1], 132 >> 1, 74 + fontHeight * 2,
				Graphics.HCENTER | Graphics.BASELINE);
		}
		else
			g.translate(0, 24);

		if (loadProgress > 0)
		{
			g.setColor(0);
			g.drawRect(8, 62, 114, 8);
			g.fillRect(10, 64, (loadProgress * 110) / loadTotal, 5);
		}
	}

	/**
	 * Builds images 40 to 59 from the raw frames with palette 0 (from the file), 1 (red) or 2
	 * (blue). animsLoaded makes repeated calls free until releaseFrames clears it.
	 */
	private final void buildFrames(final int mode)
	{
		// skip if already built
		if (animsLoaded)
			return;
		animsLoaded = true;

		final byte[] clut = mode == 0 ? framePalette : mode == 1 ? redPalette :
			bluePalette;
		final int clutSize = mode == 0 ? framePaletteSize : mode == 1 ?
			redPaletteSize : bluePaletteSize;
		for (int i = 0; i < animFrames.length; ++i)
			pngMidlet.images[40 + i] = pngMidlet.buildPng(animFrames[i], clut,
				animFrames[i].length, clutSize);
	}

	private final void lockFrame()
	{
		if (frameLocked)
			return;

		frameLocked = true;
	}

	private final void unlockFrame()
	{
		if (!frameLocked)
			return;

		frameLocked = false;
	}

	/**
	 * Drops images 40 to 59 so the menus run without them. buildFrames must run again before the
	 * table is drawn.
	 */
	private final void releaseFrames()
	{
		if (!animsLoaded)
			return;

		animsLoaded = false;
		for (int i = 0; i < animFrames.length; ++i)
			pngMidlet.images[40 + i] = null;
	}

	/**
	 * Reads the /strings.dat header (language count, per-language string count, shared string
	 * count), then a code, a name and a byte offset per language. It builds a flag image per
	 * language from "/lang" + code + ".dta" with the palette in /lang.pal, loads the shared
	 * labels, and switches to the language menu. dataStream is left open for loadLanguage.
	 */
	private void loadStrings()
	{
		try
		{
			langFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
			langFontHeight = langFont.getHeight();

			// opens bitmaps.dat and reads only its first value
			final DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/bitmaps.dat"));
			dis.readShort();
			dis.close();

			dataStream = new DataInputStream(getClass().getResourceAsStream(
				"/strings.dat"));

			langCount = dataStream.readByte();

			stringCount = dataStream.readShort();
			stringOffset = dataStream.readShort();

			langNames = new String[langCount];
			langCodes = new String[langCount];
			langOffsets = new int[langCount];

			langFlags = new Image[langCount];

			// Palette and flag data are read into fixed buffers, and loadResource stops at the
			// buffer size.
			final byte[] palette = new byte[0x6C];
			final byte[] flag = new byte[0x12C];

			final int paletteLength = loadResource("/lang.pal", palette);
			for (int i = 0; i < langCount; ++i)
			{
				langCodes[i] = dataStream.readUTF();
				langNames[i] = dataStream.readUTF();
				langOffsets[i] = dataStream.readShort();

				final int flagLength = loadResource("/lang" + langCodes[i] + ".dta",
					flag);

				langFlags[i] = pngMidlet.buildPng(flag, palette, flagLength, paletteLength);

				final int w = langFont.stringWidth(langNames[i]);
				if (w > maxLangWidth)
					maxLangWidth = w;
			}

			// Shared labels take indices 0 to stringOffset-1 and the chosen language's strings
			// follow them.
			pngMidlet.labels = new String[stringCount + stringOffset];
			if (stringOffset > 0)
				for (int i = 0; i < stringOffset; ++i)
					pngMidlet.labels[i] = dataStream.readUTF();

			leftSoftLabel = 1;

			// Replaces a stored language index outside the list with 0 before the menu highlights
			// it.
			if (settings[2] >= langCount || settings[2] < 0)
				settings[2] = 0;

			clearInput();

			gameState = 1;
			repaint();
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Frees the flag images, skips langOffsets[langID] bytes past the shared labels to the chosen
	 * language block, and reads stringCount strings. It then closes the string stream, so the
	 * language cannot be changed again without reopening it.
	 */
	private void loadLanguage(final int langID)
	{
		try
		{
			leftSoftLabel = 0;
			// The flags are freed below: a repaint meanwhile clears the screen instead of drawing
			// the language menu.
			gameState = 0;

			for (int i = 0; i < langCount; ++i)
				langFlags[i] = null;

			System.gc();

			// skipBytes may skip fewer bytes than asked, so the loop subtracts what each call
			// skipped until nothing is left.
			int skip = langOffsets[langID];
			while (skip > 0)
				skip -= dataStream.skipBytes(skip);

			for (int i = stringOffset; i < stringCount + stringOffset; ++i)
				pngMidlet.labels[i] = dataStream.readUTF();

			dataStream.close();
			dataStream = null;
			System.gc();

			// Prefixes label 137, the text wrapped for screen 6, with the version string on its
			// own line.
			pngMidlet.labels[137] = pngMidlet.version + "\n" +
				pngMidlet.labels[137];
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Centres the flag plus name block horizontally, and centres all rows vertically between
	 * screenOffset[1] and layoutCoords[4], clamped to 0. The selected name gets a grey background
	 * as wide as its text.
	 */
	private void drawLanguageMenu(final Graphics g, final int langID)
	{
		final int w = langFlags[0].getWidth() + 2 + maxLangWidth;
		final int x = (132 - w) >> 1;
		int y = screenOffset[1] + ((layoutCoords[4] - screenOffset[1] -
			(langCount * (langFlags[0].getHeight() + 5))) >> 1);
		if (y < 0)
			y = 0;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 132, 176);
		g.setColor(0);
		g.setFont(langFont);
		for (int i = 0; i < langCount; ++i)
		{
			g.drawImage(langFlags[i], x, y, 0);
			if (i == langID)
			{
				g.setColor(0x808080);
				g.fillRect(x + langFlags[i].getWidth() + 2, y,
					langFont.stringWidth(langNames[i]), langFontHeight);
				g.setColor(0);
			}
			g.drawString(langNames[i], x + langFlags[i].getWidth() + 2, y,
				Graphics.TOP | Graphics.LEFT);
			y += langFlags[0].getHeight() + 5;
		}
	}

	/**
	 * Stops and deallocates every player. With the flag set it also closes each player and drops
	 * it from pngMidlet.sounds, which shutdown uses and menu switching does not.
	 */
	private void stopAllSounds(final boolean deallocate)
	{
		try
		{
			for (int i = 0; i < soundCount; ++i)
			{
				final Player p = (Player) pngMidlet.sounds[i];
				if (p != null)
				{
					p.stop();
					p.deallocate();
					if (deallocate)
					{
						p.close();
						pngMidlet.sounds[i] = null;
					}
				}
			}
			currentSoundIndex = -1;
		}
		catch (final Exception exc)
		{
		}
	}

	/**
	 * Does nothing while sound is off. Any playing sound is stopped first, so at most one player
	 * runs. Failures are ignored and leave currentSoundIndex unchanged.
	 */
	private void playSound(final int id)
	{
		if (settings[0] == 0)
			return;

		try
		{
			if (currentSoundIndex != -1)
				stopSound();

			final Player p = (Player) pngMidlet.sounds[id];
			p.realize();
			p.setLoopCount(1);
			p.prefetch();
			p.start();
			currentSoundIndex = id;
		}
		catch (final Exception exc)
		{
		}
	}

	/**
	 * Stops the current player only if it is started, then deallocates it and clears the index.
	 */
	private void stopSound()
	{
		if (currentSoundIndex == -1)
			return;

		try
		{
			final Player p = (Player) pngMidlet.sounds[currentSoundIndex];
			if (p.getState() == Player.STARTED)
				p.stop();
			p.deallocate();
			currentSoundIndex = -1;
		}
		catch (final Exception exc)
		{
		}
	}

	/**
	 * /sounds.dat holds an int count, count + 1 cumulative offsets, then the MIDI data. Each clip
	 * becomes a realized player. A count of 0 leaves pngMidlet.sounds unallocated.
	 */
	private void loadSounds()
	{
		try
		{
			final DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/sounds.dat"));

			soundCount = dis.readInt();

			if (soundCount == 0)
			{
				dis.close();
				return;
			}

			pngMidlet.sounds = new Object[soundCount];

			final int[] offsets = new int[soundCount + 1];
			for (int i = 0; i < soundCount + 1; ++i)
				offsets[i] = dis.readInt();

			for (int i = 0; i < soundCount; ++i)
			{
				final byte[] midi = new byte[offsets[i + 1] - offsets[i]];
				readFully(dis, midi, midi.length);
				final Player p = Manager.createPlayer(new ByteArrayInputStream(
					midi), "audio/midi");

				p.realize();
				pngMidlet.sounds[i] = p;
			}
			dis.close();

			System.gc();
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 * Clamps 1 to 5 and scales by 20, so 5 gives level 100. Players without a VolumeControl are
	 * skipped.
	 */
	private void setVolume(int volume)
	{
		if (volume < 1)
			volume = 1;
		if (volume > 5)
			volume = 5;

		volume *= 20;

		for (int i = 0; i < soundCount; ++i)
		{
			final Player p = (Player) pngMidlet.sounds[i];
			if (p != null)
				try
				{
					final VolumeControl vc = (VolumeControl) p
						.getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(volume);
				}
				catch (final Exception exc)
				{
				}
		}
	}

	/**
	 * Reads an int length followed by that many table bytes. On failure strategyData keeps its
	 * earlier contents.
	 */
	private boolean loadStrategyFile(final String name)
	{
		try
		{
			final DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream(name));
			final int len = dis.readInt();
			strategyData = new byte[len];
			readFully(dis, strategyData, len);
			dis.close();
			return true;
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
			return false;
		}
	}

	// returns the suggested action + 1: 1 hit, 2 stand, 3 double, 4 split, 5 surrender
	private int lookupAction(final AnimatedSprite[] dealerCards,
		final AnimatedSprite[] handCards, final int dealerCount, final int cards,
		final int dealerTotal, final int playerTotal, final byte[] rules,
		final boolean splitHand)
	{
		// Returns a strategy code from 1 to 5 (hit, stand, double, split, surrender) by reading
		// strategyData[row * rowSize + column]. With one dealer card shown, rows have 10 columns
		// indexed by the dealer card; with two, rows have 23 columns indexed by the dealer hand
		// value. The entry is then filtered by what the hand may legally do.
		if (strategyData == null)
		{
			System.out.println("Strategy not loaded!");
			return 2;
		}

		int column;
		if (dealerCount == 1)
			column = cardIndex(dealerCards[0]);
		else
		{
			column = handValueIndex(dealerCards);
			if (column == -1)
				return 2;
		}

		int row = -1;

		// pair rows
		if (cards == 2 && !splitHand && canSplit(cards, handCards, splitHand))
		{
			// Splittable pairs use rows after the total rows, offset by 25 or 26 depending on how
			// many dealer cards are shown.
			if (dealerCount == 2)
				row = cardIndex(handCards[0]) + 26;
			else
				row = cardIndex(handCards[0]) + 25;
		}

		// Totals use values with aces as 1. A hand holding an ace whose sum is at most 10 (11 with
		// two dealer cards) uses soft rows: ace plus 6 sums to 7 and reads row 21. Otherwise the
		// row is sum minus 5, so 10 plus 2 reads row 7; sums below 5 are clamped to row 0.
		if (row == -1)
		{
			int value = 0;
			boolean hasAce = false;
			for (int i = 0; i < cards; ++i)
			{
				value += handCards[i].value;
				if (handCards[i].rank == 0)
					hasAce = true;
			}

			int max = 10;
			if (dealerCount == 2)
				max = 11;

			// soft hand rows
			if (value <= max && hasAce)
				row = value - 3 + 17;
			else
				row = value - 5;

			if (row < 0)
				row = 0;
		}

		int rowSize = 10;
		if (dealerCount == 2)
			rowSize = 23;

		final byte entry = strategyData[row * rowSize + column];
		// Each entry is a rule-dependent choice. 1 and 12 double when allowed, else hit; 3 and 4
		// surrender on an unsplit two-card hand when rule 7 allows, else hit or stand. 5, 7, 8 and
		// 13 split while bit 0x10 of rule 3 is clear. 11 doubles or stands, and 14 doubles only on
		// split hands.
		switch (entry)
		{
		case 0:
			// When both dealer cards are known and the totals already tie at a pushing total (at
			// least 17 plus rule 4), the table's hit becomes a stand.
			if (dealerCount == 2 && dealerTotal == playerTotal &&
				playerTotal - rules[4] >= 17)
				return 2;
			return 1;

		case 1:
		case 12:
			if (canDoubleDown(cards, handCards, splitHand))
				return 3;
			return 1;

		case 2:
			return 2;

		case 3:
			if (rules[7] == 1 && !splitHand && cards == 2)
				return 5;
			return 1;

		case 4:
			if (rules[7] == 1 && !splitHand && cards == 2)
				return 5;
			return 2;

		case 5:
		case 13:
			if ((rules[3] & 0x10) == 0)
				return 4;
			return 1;

		case 6:
			return 4;

		case 7:
			if ((rules[3] & 0x10) == 0)
				return 4;
			return 3;

		case 8:
			if ((rules[3] & 0x10) == 0)
				return 4;
			return 2;

		case 11:
			if (canDoubleDown(cards, handCards, splitHand))
				return 3;
			return 2;

		case 14:
			if (splitHand && (rules[3] & 0x10) == 0)
				return 3;
			return 2;

		default:
			return entry;
		}
	}

	private static int cardIndex(final AnimatedSprite card)
	{
		// Columns 0-8 are for ranks 1-9. Anything above 9 is clamped to 8, and rank 0 (the ace)
		// maps to column 9.
		int p = card.rank - 1;
		if (p > 8)
			p = 8;
		if (p < 0)
			p = 9;
		return p;
	}

	private static int handValueIndex(final AnimatedSprite[] cards)
	{
		// The dealer column is taken from both cards, with value 1 as an ace. A natural 21 (10+A)
		// returns -1, and so does A+10 reaching 11, so the caller falls back to "stand". Soft sums
		// of 7 or less shift to the soft columns by adding 19. Example: A+5 gives 6+19-4, which is
		// 21.
		int p = cards[0].value + cards[1].value;

		if (p == 21)
			return -1;

		if (cards[0].value == 1 || cards[1].value == 1)
		{
			if (p == 11)
				return -1;

			if (p <= 7)
				p += 19;
			else
				p += 10;
		}

		p -= 4;

		return p;
	}

	/**
	 * Rejects more than 64 card types, since cardCounts has 64 slots, and a negative copy count.
	 * The deck is filled at once.
	 */
	private boolean initDeck(final int deckCount, final int deckCardCount)
	{
		if (deckCardCount > 64 || deckCardCount < 0)
			return false;
		if (deckCount < 0)
			return false;

		cardCopies = deckCount;
		cardTypes = deckCardCount;

		refillDeck();
		return true;
	}

	/**
	 * Gives every type its full copy count again and resets the counters. resetRound calls this,
	 * so each round starts from a full shoe.
	 */
	private void refillDeck()
	{
		for (int i = 0; i < cardTypes; ++i)
			cardCounts[i] = (i << 24) | cardCopies;
		typesLeft = cardTypes;
		totalCards = cardTypes * cardCopies;
	}

	/**
	 * Picks one of the typesLeft packed entries at random and takes one copy from it, keeping the
	 * id in the top byte.
	 */
	private int drawCard()
	{
		// Returns -1 when the deck is empty. The caller then gets setCard(-1).
		if (typesLeft <= 0)
			return -1;

		final int index = pngMidlet.randomInt(typesLeft);
		final int card = cardCounts[index] >> 24;
		int count = cardCounts[index] & 0xFFFFFF;
		--count;
		cardCounts[index] = (card << 24) | count;

		// Once a type's copies run out, later entries shift down one place, so indices 0 to
		// typesLeft-1 always hold types with copies left.
		if (count <= 0)
		{
			final int moved = typesLeft - index - 1;
			if (moved > 0)
				System.arraycopy(cardCounts, index + 1, cardCounts, index, moved);
			--typesLeft;
		}

		--totalCards;
		return card;
	}

	/**
	 * Uses the shared glyph table with 14-pixel strip rows, a 3-pixel space, and a y raised by 3
	 * so that callers can pass a text line's y directly.
	 */
	private final int drawText(final Graphics g, final Image image,
		final String txt, final int x, final int y, final int anc, int clip)
	{
		return drawGlyphs(g, glyphTable, image, txt, x, y - 3, 14, 3, anc, clip);
	}

	/**
	 * /sf.idx holds an int count followed by that many short x offsets into the glyph strip image.
	 */
	private final boolean loadGlyphIndex()
	{
		try
		{
			final DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream("/sf.idx"));
			final int count = dis.readInt();
			glyphTable = new short[count];
			for (int i = 0; i < count; ++i)
				glyphTable[i] = dis.readShort();
			dis.close();
			return true;
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
			return false;
		}
	}

	/**
	 * Measures text and fills glyphLayout. Glyph width is the gap to the next offset minus 1, and
	 * each glyph overlaps the next by 1. Spaces and control characters add `space` and record
	 * width 0.
	 */
	private final int layoutText(final short[] font, final String text,
		final int y, final int h, final int space)
	{
		final int len = text.length();
		int width = 0;
		glyphCount = 0;
		for (int i = 0; i < len; ++i)
		{
			char c;
			if ((c = text.charAt(i)) > ' ')
			{
				// The strip has three rows, and each new row adds one extra offset entry. Example:
				// 'a' (97) gives index 64, moves up one row and reads font[65] to font[66].
				// Characters from 199 up use the third row with index + 2.
				int index = c - 33;
				int actualY;
				if (index >= 166)
				{
					actualY = y - 2 * h;
					index += 2;
				}
				else if (index >= 64)
				{
					actualY = y - h;
					++index;
				}
				else
					actualY = y;
				final int from = font[index];
				final int to = font[index + 1] - 1;
				glyphLayout[glyphCount][0] = from;
				glyphLayout[glyphCount][1] = to - from;
				glyphLayout[glyphCount][2] = actualY;
				width += to - from;
				--width; // adjacent glyphs overlap by one pixel
				++glyphCount;
			}
			else
			{
				glyphLayout[glyphCount][1] = 0;
				++glyphCount;
				width += space;
			}
		}
		return width;
	}

	// anc: 0 left, 1 centered, 2 right aligned
	private final int drawGlyphs(final Graphics g, final short[] font,
		final Image image, final String text, int x, int y, int h,
		final int space, final int anc, int clip)
	{
		// Lays the text out, positions it by anchor, intersects the current clip vertically, and
		// draws each glyph through a clip window exactly one glyph wide. It returns the text
		// width, and 0 for text with nothing in it.
		final int width = layoutText(font, text, y, h, space);
		if (width == 0)
			return 0;

		final int clx = g.getClipX();
		final int cly = g.getClipY();
		final int clw = g.getClipWidth();
		final int clh = g.getClipHeight();
		final int r = clx + clw - 1;
		final int b = cly + clh - 1;

		// Text wider than the clip, unless right-anchored, is pinned to the clip's left edge. A
		// positive phase then slides it back and forth: (ofsMul * phase) >> 15 runs from 0 to 2 *
		// ofsMul and is folded back past ofsMul. Example: ofsMul 20 and phase 0xC000 give 30,
		// folded to 10.
		if (width > clw && anc != 2)
		{
			x = clx + 1;
			if (clip > 0) // scroll text that does not fit
			{
				int ofsPixels;
				final int ofsMul = width - clw + 4;
				if ((ofsPixels = (ofsMul * clip) >> 15) > ofsMul)
					ofsPixels = (ofsMul << 1) - ofsPixels;
				x -= ofsPixels;
			}
		}
		else if (anc == 1)
			x = x - (width >> 1) - (width % 2);
		else if (anc == 2)
			x -= width;

		// Shortens the glyph height to fit the clip. A glyph entirely above or below the clip
		// returns before any drawing but still reports the width.
		if (y + h > b)
			h = b - y;
		if (y < cly)
		{
			h -= cly - y;
			y = cly;
		}
		if (h <= 0)
			return width;

		// The whole strip image is drawn shifted left by the glyph's offset, so the per-glyph clip
		// leaves only that glyph visible. Glyphs outside the horizontal clip are skipped but still
		// advance x.
		for (int i = 0; i < glyphCount; ++i)
		{
			int gw;
			if ((gw = glyphLayout[i][1]) > 0)
			{
				if (x + gw > clx && x < r)
				{
					int cx = x, cw = gw;
					if (x < clx)
					{
						cx = clx;
						cw -= cx - x;
					}
					if (cx + cw > r)
						cw = r - cx;
					g.setClip(cx, y, cw, h);
					g.drawImage(image, x - glyphLayout[i][0], glyphLayout[i][2], 0);
				}
				--gw;
			}
			else
				gw = space;
			x += gw;
		}

		// Restores the caller's clip, which each glyph draw replaced.
		g.setClip(clx, cly, clw, clh);
		return width;
	}

	/**
	 * Draws up to max lines from the offsets in lineStarts, starting at entry index. A line's
	 * length is the next start minus its own start minus 1, which drops the trailing space or
	 * newline. It returns how many entries were consumed, which callers use to advance pages.
	 */
	private int drawWrappedText(final Image clut1, final Image clut2,
		final short[] lineStarts, int index, int max, final String text,
		final Graphics g, final int width, int y, final int h)
	{
		int len;
		int s;
		int lineCount = 0;
		while (max-- > 0)
		{
			s = lineStarts[index++];
			len = lineStarts[index] - s - 1;
			++lineCount;
			if (len > 0)
			{
				boolean highlighted = false;
				// A leading currency sign draws the line with the second strip image. A section
				// sign adds half a line of space and draws nothing.
				if (text.charAt(s) == '\u00A4')
				{
					highlighted = true;
					++s;
					--len;
				}
				else if (text.charAt(s) == '\u00A7')
				{
					y += h / 2;
					continue;
				}
				else if (text.charAt(s) == '~')
				{
					// A tilde line is a page break. It ends the page unless it is the first line
					// of the page, in which case it is skipped without counting toward max.
					if (lineCount > 1)
						break;
					++max;
					continue;
				}

				if (len > 0)
				{
					final String line = text.substring(s, s + len);

					// Width 0 draws left-aligned at x 0, and any other width centres the line at
					// width / 2.
					if (width == 0)
						drawText(g, highlighted ? clut2 : clut1, line, 0, y, 0, 0);
					else
						drawText(g, highlighted ? clut2 : clut1, line, width >> 1,
							y, 1, 0);
				}
			}
			y += h;
		}
		return lineCount;
	}

	/**
	 * Breaks text into lines no wider than maxWidth and writes each line's start offset into
	 * positions, followed by a final entry of length + 1 so the last line's length can be derived.
	 * It returns the number of lines. positions must have room for that count plus one.
	 */
	private int wrapText(final short[] positions, final String text,
		final short[] font, final int maxWidth)
	{
		int lineIndex = 0;
		int lineLen = 0;
		int lineStart = 0;
		final int len = text.length();
		int position = 0;
		boolean flush = false;

		for (int p = 0; p < len; p = lineStart + lineLen)
		{
			// A word runs to just past the next space, or to the end of the text. A newline before
			// that space shortens the word and forces the line to end after it.
			final int newline = 1 + text.indexOf('\n', p) - p;
			int wordLen = 1 + text.indexOf(' ', p) - p;
			if (wordLen <= 0)
				wordLen = len - p;
			if (newline < wordLen && newline > 0)
			{
				wordLen = newline - 1;
				flush = true;
			}

			int wordW = wrapSubstring(text, p, wordLen, font, 3);

			// A word that does not fit starts the next line. A single word wider than maxWidth on
			// an empty line is kept whole on its own line.
			if (position + wordW >= maxWidth)
			{
				if (lineLen == 0)
				{
					lineLen = wordLen;
					wordLen = 0;
					wordW = 0;
				}

				positions[lineIndex] = (short) lineStart;
				++lineIndex;
				position = wordW;
				lineStart += lineLen;
				lineLen = wordLen;
			}
			else
			{
				position += wordW;
				lineLen += wordLen;
			}

			// After a newline, the next line starts one character later so the newline itself is
			// skipped.
			if (flush)
			{
				positions[lineIndex] = (short) lineStart;
				++lineIndex;
				position = 0;
				lineStart += lineLen + 1;
				lineLen = 0;

				flush = false;
			}
		}

		if (lineLen > 0)
		{
			positions[lineIndex] = (short) lineStart;
			++lineIndex;
		}

		positions[lineIndex] = (short) (len + 1);
		return lineIndex;
	}

	/**
	 * Measures a slice with layoutText, which also overwrites glyphLayout.
	 */
	private int wrapSubstring(final String text, final int start,
		final int length, final short[] glyphs, final int spacing)
	{
		return layoutText(glyphs, text.substring(start, start + length), 0, 0,
			spacing);
	}

	public BlackjackCanvas()
	{
	}

	/**
	 * Must run before the first update: settings set the language index that loadStrings checks,
	 * and the glyph table must exist before initGame wraps any text.
	 */
	public final void initResources()
	{
		loadSettings();
		loadGlyphIndex();
		loadStrings();
	}

	/**
	 * Writes settings and scores only if something changed, and then closes every player.
	 */
	public final void shutdown()
	{
		saveSettings();
		stopAllSounds(true);
		System.gc();
	}

	/**
	 * Allocates the per-game arrays, wraps all help, hint and box texts at fixed widths, loads the
	 * sprite frames and sounds, and then enters the main menu. It needs the labels from
	 * loadLanguage and the glyph table.
	 */
	private final void initGame()
	{
		helpLines = new short[5][50];
		exitLines = new short[10];
		hintLines = new short[11][5];
		hintLineCounts = new int[11];
		boxLines = new short[4][4];
		boxLineCounts = new int[4];
		ruleLines = new short[10][10];

		commandQueue = new int[128];
		stepQueue = new int[32];
		options = new int[8][];
		optionEnabled = new int[8];
		bets = new int[3];
		betWon = new boolean[3];
		cardSprites = new AnimatedSprite[4][15];
		cardCount = new int[4];
		handTotals = new int[4][2];
		handStrings = new String[4];
		betLabels = new String[3];
		chipMoveDelta = new int[2];
		chipMovePos = new int[2];
		popupSparklePositions = new int[5][2];

		// Text pages 9 to 12 and 6 replace their option counts with line counts, so paging in
		// handleInput stops at the real text length.
		for (int i = 0; i < 4; ++i)
			screenOptionCounts[9 + i] = wrapText(helpLines[i],
				pngMidlet.labels[133 + i], glyphTable, 118);
		screenOptionCounts[6] = wrapText(helpLines[4],
			pngMidlet.labels[137], glyphTable, 118);

		wrapText(exitLines, pngMidlet.labels[132], glyphTable, 118);

		for (int i = 0; i < 11; ++i)
			hintLineCounts[i] = wrapText(hintLines[i],
				pngMidlet.labels[31 + i], glyphTable, 95);

		for (int i = 0; i < 4; ++i)
			boxLineCounts[i] = wrapText(boxLines[i],
				pngMidlet.labels[26 + i], glyphTable, 116);

		AnimatedSprite.loadFrames(getClass().getResourceAsStream("/anims.dat"));

		initOptionRanges();

		// Starts the fade from 0xB11A05 toward 0xE12A15. Red gains 0xC49 per millisecond, and over
		// 1000 ms that is just under 0x30 << 16, so red moves from 0xB1 to 0xE0. Green gains about
		// 0x0F over the same second.
		highlightColor = 0xB11A05;
		fadeRedStep = 0xC49;
		fadeGreenStep = 0x418;
		fadeBlueStep = 0x418;
		fadeRed = highlightColor & 0xFF0000;
		fadeGreen = (highlightColor & 0xFF00) << 8;
		fadeBlue = (highlightColor & 0xFF) << 16;
		colorToggle = true;
		colorTimer = 0;

		pendingReset = true;

		loadSounds();

		setVolume(5);

		startGame();

		// Seeds the random generator with the time spent starting up, after all loading has
		// finished.
		pngMidlet.random.setSeed(System.currentTimeMillis() - pngMidlet.startTime);
	}

	/**
	 * Entering the menu stops sounds, shows screen 14 and frees the table images. Leaving restores
	 * the table soft keys and rebuilds images 40 to 59 with the table's card back palette.
	 */
	private synchronized void switchMode(final boolean toMenu)
	{
		if (toMenu)
		{
			stopAllSounds(false);
			setScreen(14);
			releaseFrames();
			lockFrame();
			return;
		}

		resetLayout();
		unlockFrame();
		buildFrames(tableRules[tableIndex][8]);
	}

	/**
	 * In the language menu, up and down move the choice and select starts the full load. In every
	 * other state it clears stale input, advances the colour fade and sparkles, then runs either
	 * the menu input or one gameplay frame.
	 */
	private void updateGame(final long elapsed)
	{
		if (gameState == 1)
		{
			settings[2] = wrapCursor(heldKeys & 0x6000, settings[2], 0,
				langCount - 1, true);
			if ((heldKeys & 0x1000) != 0)
			{
				loadLanguage(settings[2]);
				sparkleTimers = new int[9];
				sparkleFrames = new int[9][2]; // sequence id, current frame
				// loadGraphics runs initGame, which ends in startGame, so this single frame leaves
				// the game on the main menu.
				loadGraphics();
				return;
			}
		}
		else
		{
			// toggle the in-game menu
			if ((heldKeys & 0x40000) != 0)
				setInGameMenu(!inGameMenu);

			if (pendingReset)
			{
				clearInput();
				pendingReset = false;
			}

			// highlight color fading
			fadeRed += fadeRedStep * elapsed;
			fadeGreen += fadeGreenStep * elapsed;
			fadeBlue += fadeBlueStep * elapsed;

			// Each second the fade reverses and snaps to the endpoint it was heading for, so the
			// highlight swings between 0xB11A05 and 0xE12A15. The suggestion markers in drawBoard
			// blink on the first half of that same second.
			colorTimer += elapsed;
			if (colorTimer >= 1000)
			{
				colorToggle = !colorToggle;
				fadeRedStep = -fadeRedStep;
				fadeGreenStep = -fadeGreenStep;
				fadeBlueStep = -fadeBlueStep;
				colorTimer = 0;

				highlightColor = colorToggle ? 0xB11A05 : 0xE12A15;

				fadeRed = highlightColor & 0xFF0000;
				fadeGreen = (highlightColor & 0xFF00) << 8;
				fadeBlue = (highlightColor & 0xFF) << 16;
			}
			else
				highlightColor = (fadeRed & 0xFF0000) | ((fadeGreen >> 8) & 0xFF00) |
					((fadeBlue >> 16) & 0xFF);

			if (gameState >= 3)
			{
				int frames = 0;
				sparkleFrameTimer -= elapsed;
				blinkPhase += elapsed << 4;
				blinkPhase %= 0xFFFF;
				scrollPhase += elapsed << 4;
				scrollPhase %= 0xFFFF;
				// Counts whole 100 ms ticks. Example: a timer at 30 with 250 ms elapsed drops to
				// -220, so three ticks are added and the timer ends at 80.
				while (sparkleFrameTimer <= 0)
				{
					++frames;
					sparkleFrameTimer += 100;
				}
				synchronized (this)
				{
					// A waiting sparkle that reaches 0 picks sequence 0 or 1 and restarts at frame
					// 0. A playing sparkle advances by the tick count, and once past its sequence
					// end it waits again for 1000 to 3999 ms.
					for (int i = 0; i < 9; ++i)
					{
						if (sparkleTimers[i] > 0)
						{
							sparkleTimers[i] -= elapsed;
							if (sparkleTimers[i] <= 0)
							{
								sparkleFrames[i][0] = pngMidlet.randomInt(100) > 50 ? 0 : 1;
								sparkleFrames[i][1] = 0;
								sparkleTimers[i] = 0;
							}
						}
						else
						{
							sparkleFrames[i][1] += frames;
							if (AnimatedSprite.frameTable[sparkleFrames[i][0]].length <=
								sparkleFrames[i][1])
								sparkleTimers[i] = pngMidlet.randomInt(3000) + 1000;
						}
					}
				}
			}

			// A false return from handleInput, which only the confirm on screen 7 gives, sets
			// quitRequested.
			if (gameState == 3)
			{
				if (!handleInput(newlyPressed))
				{
					quitRequested = true;
					return;
				}
			}
			else if (gameState == 4)
			{
				// A false return from updateGameplay starts the main menu again. The code shown
				// here always returns true.
				if (!updateGameplay(heldKeys, elapsed))
				{
					System.gc();
					startGame();
				}
			}
		}
	}

	/**
	 * Draws the current state, then the soft key labels on top. The glyph strip images exist only
	 * after loadGraphics, so states below 3 draw the left label with the system font.
	 */
	protected final synchronized void paint(final Graphics g)
	{
		if (!pngMidlet.mainRunning)
			return;

		// The table applies its own offset inside drawBoard, and the shift afterwards lines the
		// soft labels up with the other states.
		if (gameState != 4)
			g.translate(-screenOffset[0], -screenOffset[1]);

		switch (gameState)
		{
			case 0: // clear screen
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 132, 176);
				break;
			case 1:
				drawLanguageMenu(g, settings[2]);
				break;
			case 2:
				drawLoadingScreen(g);
				break;
			case 3:
				drawMenu(g);
				break;
			case 4:
				drawBoard(g);
				g.translate(-screenOffset[0], -screenOffset[1]);
				break;
		}

		g.setClip(0, 0, 132, 176);

		final int textOfsX = layoutCoords[2];
		final int textOfsX2 = layoutCoords[3];
		int y = layoutCoords[4];
		if (gameState == 4)
			--y;

		if (leftSoftLabel == 1)
		{
			if (gameState < 3)
				g.drawString(pngMidlet.labels[0], textOfsX, y - 5, 0);
			else
				drawText(g, pngMidlet.images[1],
					pngMidlet.labels[0], textOfsX, y, 0, 0);
		}
		else if (leftSoftLabel == 5)
			drawText(g, pngMidlet.images[1], pngMidlet.labels[5],
				textOfsX, y, 0, 0);

		if (rightSoftLabel > 0)
			drawText(g, pngMidlet.images[1], rightSoftLabel == 3 ?
				pngMidlet.labels[6] : pngMidlet.labels[4], textOfsX2, y, 2, 0);

		needsRepaint = true;
	}

	/**
	 * Returns to main menu screen 0 with the table images freed. Staggered sparkle timers make the
	 * nine sparkles start 150 ms apart.
	 */
	private synchronized void startGame()
	{
		inGameMenu = false;
		gameState = 3;
		lastFrameTime = System.currentTimeMillis();
		setScreen(0);
		releaseFrames();
		lockFrame();

		for (int i = 0; i < 9; ++i)
			sparkleTimers[i] = 100 + i * 150;
	}

	/**
	 * Switches menu screens. It always resets text paging and flags stale input, even when the
	 * screen does not change. Screens 1 and 2 choose the mode, screen 8 selects the custom table,
	 * and soft labels are set per screen.
	 */
	private void setScreen(int screen)
	{
		pageAdvance = 0;
		pageAccum = 0;
		pendingReset = true;

		if (screenState == screen)
			return;

		// cursor is restored only when returning to the previous screen
		if (screen != prevScreenState)
		{
			savedCursorPos = 0;
			savedCursorScroll = 0;
		}

		if (screen == 1)
			learnMode = true;
		else if (screen == 2)
			learnMode = false;
		else if (screen == 8)
			tableIndex = 4;

		// The page window is cleared when a rules list is entered, so no stale window stays from
		// the option screen just left.
		if (screen == 8 || screen == 23)
		{
			visibleFirstOption = 0;
			visibleLastOption = 0;
		}

		// Example: leaving screen 0 at cursor 3 for screen 4 stores 3 and starts at 0. Going back
		// to screen 0, the previous screen, swaps the 3 back in. Going to any other screen would
		// zero the stored value first.
		prevScreenState = screenState;

		screenState = screen;
		if (screenState == -1)
			return;

		// swap current and saved cursor
		final int p = cursorPos;
		cursorPos = savedCursorPos;
		savedCursorPos = p;
		final int s = cursorScroll;
		cursorScroll = savedCursorScroll;
		savedCursorScroll = s;

		leftSoftLabel = 0;
		rightSoftLabel = 0;

		// The main menu and the initials screen get no right label. Text pages get left label 5,
		// and the score list (24) gets none.
		if (screenState != 0 && screenState != 25)
			rightSoftLabel = 2;

		if (screenState != 24 && screenState != 9 && screenState != 11 &&
			screenState != 10 && screenState != 12 && screenState != 6)
			leftSoftLabel = 1;
		else if (screenState != 24 && screenState != 4)
			leftSoftLabel = 5;

		extendedKeys = true;
	}

	/**
	 * Soft labels for table play. Clearing extendedKeys lets digits 2, 4, 5, 6 and 8 work as
	 * option shortcuts.
	 */
	private void resetLayout()
	{
		leftSoftLabel = 1;
		rightSoftLabel = 3;
		pendingReset = true;
		extendedKeys = false;
	}

	/**
	 * Moves the cursor on presses, applies left and right changes to the setting under the cursor,
	 * and acts on back and select from the release snapshot. It returns false only when the
	 * confirm on screen 7 is selected.
	 */
	private boolean handleInput(int keys)
	{
		final int oldCursorPos = cursorPos;

		// The initials screen moves between its three letters with left and right, leaving up and
		// down to change a letter. Text pages clamp instead of wrapping.
		if (screenState != 25)
			// text pages do not wrap around
			cursorPos = wrapCursor(keys & 0x6000, cursorPos, 0,
				screenOptionCounts[screenState] - 1, screenState != 9 &&
				screenState != 11 && screenState != 10 && screenState != 12 &&
				screenState != 6);
		else
			cursorPos = wrapCursor(keys & 0x18000, cursorPos, 0,
				screenOptionCounts[screenState] - 1, true);

		// reset blink
		if (oldCursorPos != cursorPos)
			blinkPhase = 0;

		final boolean optionScreen = screenState >= 15 && screenState <= 22 ||
			screenState == 13;

		if (!optionScreen)
		{
			if (screenState == 0)
			{
				// Keeps the cursor inside the visible rows: eight on the main menu and seven
				// elsewhere.
				while ((cursorPos - cursorScroll) >= 8)
					++cursorScroll;
			}
			else
			{
				while ((cursorPos - cursorScroll) >= 7)
					++cursorScroll;
			}
			while (cursorPos < cursorScroll)
				--cursorScroll;
		}
		else
		{
			int index;
			// Screen 13 uses range table 8, and screens 15 to 22 use tables 0 to 7.
			if (screenState == 13)
				index = 8;
			else
				index = screenState - 15;
			int i = 0;
			if (inGameMenu)
			{
				// In the in-game menu, the page is chosen as the cursor modulo the page count.
				// Otherwise it is the last page start at or before the cursor. visibleLastOption is
				// 10 past the last page, so every later row is shown.
				i = cursorPos % optionRanges[index][1].length;
				++i;
			}
			else
			{
				while (i < optionRanges[index][1].length &&
					optionRanges[index][1][i] <= cursorPos)
					++i;
			}
			visibleFirstOption = optionRanges[index][1][i - 1];
			visibleLastOption = i == optionRanges[index][1].length ? 10 :
				optionRanges[index][1][i];
			multiOption = optionRanges[index][1].length > 1;
		}

		// Left, right and select all count as a change for on/off rows.
		final boolean change = (keys & 0x18000) != 0 || (heldKeys & 0x1000) != 0;

		// In the in-game menu, only the options screen and the initials screen take changes. Rule
		// screens are shown read-only.
		if (!inGameMenu || (inGameMenu && (screenState == 4 || screenState == 25)))
			switch (screenState)
			{
				// The three option rows set sound on or off, animations on or off, and hint mode 0
				// to 2.
				case 4:
					switch (cursorPos)
					{
						case 0:
							if (change)
								settings[0] = settings[0] > 0 ? 0 : 1;
							break;

						case 1:
							if (change)
								settings[1] = settings[1] > 0 ? 0 : 1;
							break;

						case 2:
							settings[4] = wrapCursor(keys & 0x18000, settings[4], 0, 2, true);
							break;
					}
					break;

				case 13:
					switch (cursorPos)
					{
						case 0: // card back
							tableRules[4][8] = (byte) wrapCursor(keys & 0x18000, tableRules[4][8],
								0, 2, true);
							break;

						case 1: // table cloth
							tableRules[4][9] = (byte) wrapCursor(keys & 0x18000, tableRules[4][9],
								0, 2, true);
							break;

						case 2: // card front
							tableRules[4][10] = (byte) wrapCursor(keys & 0x18000, tableRules[4][10],
								0, 1, true);
							break;
					}
					break;

				case 15:
					// Deck option 0 to 4 selects 1, 2, 4, 6 or 8 decks through deckCounts.
					tableRules[4][0] = (byte) wrapCursor(keys & 0x18000, tableRules[4][0], 0,
						4, true);
					break;

				case 16:
					// Row 0 cycles the payout nibble 0 to 3 and keeps the upper bits. Rows 1 to 3
					// toggle bits 0x10, 0x20 and 0x40.
					if (cursorPos == 0)
					{
						byte p = (byte) wrapCursor(keys & 0x18000, (tableRules[4][1] & 0xF), 0,
							3, true);
						tableRules[4][1] &= 0xF0;
						tableRules[4][1] |= p;
					}
					else if (change)
						tableRules[4][1] ^= 1 << (4 + cursorPos - 1); // 4 bits offset
					break;

				case 17:
					// Row 0 cycles the dealer card mode 0 to 2, and row 1 toggles bit 0x10, which
					// affects the ten-showing check in step 8.
					if (cursorPos == 0)
					{
						byte p = (byte) wrapCursor(keys & 0x18000, (tableRules[4][5] & 0xF), 0,
							2, true);
						tableRules[4][5] &= 0xF0;
						tableRules[4][5] |= p;
					}
					else if (change)
						tableRules[4][5] ^= 1 << 4;
					break;

				case 18:
				{
					final byte p = (byte) wrapCursor(keys & 0x18000, (tableRules[4][6] &
						0xF), 0, 1, true);
					tableRules[4][6] &= 0xF0;
					tableRules[4][6] |= p;
					break;
				}

				// The push threshold offset 0 to 5 raises the lowest tie total that pushes from 17
				// to as high as 22.
				case 19:
				{
					final byte p2 = (byte) wrapCursor(keys & 0x18000, (tableRules[4][4] &
						0xF), 0, 5, true);
					tableRules[4][4] &= 0xF0;
					tableRules[4][4] |= p2;
					break;
				}

				// Row 0 cycles the double rule 0 to 3 read by canDoubleDown. Row 1 toggles bit
				// 0x10, which blocks doubling on split hands.
				case 20:
					if (cursorPos == 0)
					{
						byte p = (byte) wrapCursor(keys & 0x18000, (tableRules[4][3] & 0xF), 0,
							3, true);
						tableRules[4][3] &= 0xF0;
						tableRules[4][3] |= p;
					}
					else if (change)
						tableRules[4][3] ^= 1 << (cursorPos + 3); // 4 bits offset
					break;

				// Row 0 toggles bit 0x10 and row 1 toggles bit 0x20 of the split byte.
				case 21:
					if (cursorPos == 0)
					{
						if (change)
							tableRules[4][2] ^= 1 << (4 + cursorPos); // 4 bits offset
					}
					else if (change)
						tableRules[4][2] ^= 1 << (4 + cursorPos); // 4 bits offset
					break;

				case 22:
				{
					final byte p = (byte) wrapCursor(keys & 0x18000, (tableRules[4][7] & 0xF), 0, 1,
						true);
					tableRules[4][7] &= 0xF0;
					tableRules[4][7] |= p;
					break;
				}

				// Up and down step the letter under the cursor through 'A' to 'Z'.
				case 25:
					newInitials[cursorPos] = (char) wrapCursor(keys & 0x6000,
						newInitials[cursorPos], 0x41, 0x5A, true);
					break;
			}

		// Back climbs one level: sub-screens return to the main menu or, in the in-game menu, to
		// screen 14. Rule pages return to their list, and screen 14 resumes play.
		if ((heldKeys & 0x20000) != 0)
			switch (screenState)
			{
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
					setScreen(0);
					break;
				case 4:
				case 5:
					if (inGameMenu)
						setScreen(14);
					else
						setScreen(0);
					break;
				case 8:
					if (learnMode)
						setScreen(1);
					else
						setScreen(2);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
					setScreen(5);
					break;
				case 13:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
					if (inGameMenu)
						setScreen(23);
					else
						setScreen(8);
					break;
				case 14:
					setScreen(-1);
					setInGameMenu(false);
					break;
				case 23:
					setScreen(14);
					break;
				case 24:
					setScreen(3);
					break;
			}

		if ((heldKeys & 0x1000) != 0)
			switch (screenState)
			{
				case 0:
					// Main menu row n opens screen n + 1.
					setScreen(cursorPos + 1);
					break;
				case 1:
				case 2:
					// Rows 0 to 3 start fixed tables 0 to 3, and row 4 opens the custom rule list.
					if (cursorPos == 4)
						setScreen(8);
					else
						setTable(cursorPos);
					break;
				case 3:
					selectedIndex = cursorPos;
					setScreen(24);
					break;
				case 5:
					setScreen(9 + cursorPos);
					break;
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
					// Select turns a text page by the lines the last paint consumed. Once the
					// running offset reaches the page's line count, it leaves to the main or
					// in-game menu.
					++cursorPos;
					pageAccum += pageAdvance;
					if (pageAccum >= screenOptionCounts[screenState])
					{
						if (inGameMenu)
							setScreen(14);
						else
							setScreen(0);
					}
					break;
				case 7:
					return false;
				case 8:
					// Row 0 starts the custom table, rows 1 to 8 open rule screens 15 to 22, and
					// row 9 opens screen 13.
					if (cursorPos == 0)
						setTable(4);
					else if (cursorPos == 9)
						setScreen(13);
					else
						setScreen(15 + cursorPos - 1);
					break;
				case 14:
					if (cursorPos == 0)
					{
						setScreen(-1);
						setInGameMenu(false);
					}
					else if (cursorPos == 1)
						setScreen(5);
					else if (cursorPos == 2)
						setScreen(4);
					else if (cursorPos == 3)
						setScreen(23);
					else if (cursorPos == 4)
						startGame();
					break;
				case 23:
					// The in-game list lacks the start row, so its row n maps to the same screen
					// as row n + 1 of screen 8.
					if (cursorPos == 8)
						setScreen(13);
					else
						setScreen(15 + cursorPos);
					break;
				case 25:
					// Shifts entries at and after the slot down one place, dropping the last of
					// the nine, then stores the initials, percent and chips. hiScoreDirty makes
					// shutdown save.
					for (int i = 8; i > hiScoreSlot; --i)
					{
						highScoreNames[tableIndex][i] = highScoreNames[tableIndex][i - 1];
						highScoreValues[tableIndex][i][0] = highScoreValues[tableIndex][i - 1][0];
						highScoreValues[tableIndex][i][1] = highScoreValues[tableIndex][i - 1][1];
					}
					highScoreNames[tableIndex][hiScoreSlot] = new String(newInitials);
					highScoreValues[tableIndex][hiScoreSlot][0] = hiScorePercent;
					highScoreValues[tableIndex][hiScoreSlot][1] = hiScoreChips;
					selectedIndex = tableIndex;
					hiScoreDirty = true;
					setScreen(24);
					break;
			}

		return true;
	}

	/**
	 * The size is derived from head and tail after each pop. Example: head 120 and tail 5 give 5 -
	 * (120 - 128) = 13 queued.
	 */
	private final int popCommand()
	{
		final int p = commandQueue[commandHead++];
		commandHead &= 0x07F;
		commandSize = commandHead > commandTail ? commandTail -
			(commandHead - 128) : commandTail - commandHead;
		return p;
	}

	/**
	 * Appends at the tail. Pushing when 127 entries already wait makes head equal tail, which
	 * reads as empty.
	 */
	private final void pushCommand(final int p)
	{
		commandQueue[commandTail++] = p;
		commandTail &= 0x07F;
		commandSize = commandHead > commandTail ? commandTail -
			(commandHead - 128) : commandTail - commandHead;
	}

	private final int popStep()
	{
		final int p = stepQueue[stepQueueHead++];
		stepQueueHead &= 0x01F;
		// The step queue uses the same ring rule with 32 slots and the 0x01F mask.
		stepQueueSize = stepQueueHead > stepQueueTail ? stepQueueTail -
			(stepQueueHead - 32) : stepQueueTail - stepQueueHead;
		return p;
	}

	private final void pushStep(final int p)
	{
		stepQueue[stepQueueTail++] = p;
		stepQueueTail &= 0x01F;
		stepQueueSize = stepQueueHead > stepQueueTail ? stepQueueTail -
			(stepQueueHead - 32) : stepQueueTail - stepQueueHead;
	}

	// game steps come from the step queue; display commands from the command queue
	// (command word: bits 0-7 opcode, bit 8 ends the batch, bits 9-11 hand,
	// bits 12-15 flag, upper 16 bits value)
	private boolean updateGameplay(final int keys, final long elapsed)
	{
		// Runs one table frame. While updateTimers reports busy, nothing else happens. Once all
		// queued commands are done and handleDealInput allows it, one game step is popped and run.
		// Then commands are executed until one carrying bit 8 (0x100) ends the batch.
		if (updateTimers(elapsed))
			return true;

		// only accept new steps once all commands were performed
		if (commandSize == 0 && handleDealInput(keys) && stepQueueSize > 0)
		{
			// Step 1 pops a second entry, the action id pushed by handleDealInput. Other steps are
			// pushed alone.
			currentStep = popStep();
			switch (currentStep)
			{
				case 1: // player chose an action
				{
					final int action = popStep();
					boolean startDeal = false;
					switch (action)
					{
						case 0: // hit
						{
							// Deals to the active hand and refreshes its label. A hand that
							// reaches 21 or busts passes play to the next split hand or to the
							// dealer.
							final boolean over = dealCardToHand(activeHand, drawCard());
							pushCommand(4 | (activeHand << 9));

							// Hands 0 and 2 are last in their sequence, so finishing them starts
							// the dealer turn. Finishing hand 1 moves to hand 2, which skips
							// straight to the dealer when it already stands at 21 or more.
							if (!over)
								queueHitOrStand(activeHand);
							else if (activeHand == 0 || activeHand == 2)
								pushStep(6);
							else
							{
								++activeHand;
								if (handTotals[activeHand][0] >= 21)
									pushStep(6);
								else
									queueHitOrStand(activeHand);
							}
							break;
						}
						case 1: // stand
							if (activeHand == 0 || activeHand == 2)
								pushStep(6);
							else
							{
								++activeHand;
								if (handTotals[activeHand][0] >= 21)
									pushStep(6);
								else
									queueHitOrStand(activeHand);
							}
							break;
						case 2: // double down
						{
							// The extra stake leaves the chip count. The bet is zeroed and
							// restacked as twice the stake, then one card is dealt and the hand
							// ends.
							settings[3] -= bets[activeHand];
							pushCommand(1 | (activeHand << 9));

							final int pl = bets[activeHand] * 2 << 16;

							pushCommand(0x10E | (activeHand << 9) | pl);
							pushCommand(1 | (activeHand << 9) | pl);
							pushCommand(0xF | (activeHand << 9));
							dealCardToHand(activeHand, drawCard());
							pushCommand(4 | (activeHand << 9));

							if (activeHand == 0 || activeHand == 2)
								pushStep(6);
							else
							{
								++activeHand;
								if (handTotals[activeHand][0] >= 21)
									pushStep(6);
								else
									queueHitOrStand(activeHand);
							}
							break;
						}
						case 3: // split
						{
							// Only one extra stake is deducted, since the original bet moves with
							// a card. Command 9 splits the cards, then each split hand gets a
							// stack, its bet and a label. Step 5 deals the second cards.
							settings[3] -= bets[0];
							pushCommand(1);
							pushCommand(265);
							final int pl = bets[0] << 16;
							pushCommand(0x30E | pl);
							pushCommand(0x201 | pl);
							pushCommand(527);

							pushCommand(0x50E | pl);
							pushCommand(0x401 | pl);
							pushCommand(1039);

							activeHand = 1;
							pushStep(5);
							break;
						}
						case 4: // surrender
							// Leaves half the stake as the bet and sends that half to position 5
							// while surrendered is set. Step 3 then skips the evaluation, and step
							// 7 credits the remaining half. Example: bet 100 returns 50.
							pushCommand(1 | ((bets[0] >> 1) << 16));
							pushCommand(15);
							pushCommand(327949);
							pushCommand(bets[0] >> 1);

							surrendered = true;
							pushStep(6);
							break;
						case 5: // take insurance
							// With a dealer hole card (mode other than 1) the answer is followed
							// at once by a peek. In mode 1 the hand continues and the peek waits
							// for the dealer turn.
							if ((tableRules[tableIndex][5] & 0xF) != 1)
							{
								queueInsuranceAnswer(true, false);
								queueDealerPeek(true, false);
							}
							else
								queueInsuranceAnswer(true, true);
							break;
						case 6: // no insurance
							if ((tableRules[tableIndex][5] & 0xF) != 1)
							{
								queueInsuranceAnswer(false, false);
								queueDealerPeek(false, false);
							}
							else
								queueInsuranceAnswer(false, true);
							break;
						case 7: // deal
							startDeal = true;
							break;
						case 8:
						case 9:
						case 10:
						case 11:
							// place some chips
							bets[0] += actionTable[action][3];
							// The chip value comes from the action's table row: action 9 adds 50
							// to the bet and takes 50 from the chip count.
							settings[3] -= actionTable[action][3];
							pushCommand(15);
							queueBetOptions();
							break;
						case 12: // repeat last bet and deal
							// Charges only the difference: a saved bet of 100 over a current 10
							// costs 90 more.
							settings[3] -= savedBet - bets[0];
							bets[0] = savedBet;
							startDeal = true;
							break;
						case 13:
							// return chips
							settings[3] += bets[0];
							// The whole current bet is credited back before the bet options are
							// rebuilt.
							bets[0] = 0;
							pushCommand(15);
							queueBetOptions();
							break;
					}

					if (startDeal)
					{
						// Saves the bet for action 12 and stacks it at the main spot. Player and
						// dealer each get two cards, except in mode 1 where the dealer gets one.
						// bannerTimer shows the round counter for 2 seconds.
						savedBet = bets[0];
						pushCommand(0x10E | (bets[0] << 16));
						pushCommand(1 | (bets[0] << 16));
						pushCommand(15);
						bets[0] = 0;
						roundStarted = true;
						dealCardToHand(0, drawCard());
						dealCardToHand(3, drawCard());
						dealCardToHand(0, drawCard());
						if ((tableRules[tableIndex][5] & 0xF) != 1)
							dealCardToHand(3, drawCard());
						pushCommand(4);
						pushCommand(1540);
						pushStep(8);
						bannerTimer = 2000;
					}
					break;
				}

				case 2: // dealer draws
					// The dealer draws at 16 or below. With rule 6 set to 1, a soft total of 17 or
					// below also draws. Example: ace plus 6 is hard 7 and soft 17, so it draws
					// under that rule.
					if (handTotals[3][0] != handTotals[3][1] &&
						tableRules[tableIndex][6] == 1 && handTotals[3][1] <= 17 ||
						handTotals[3][1] <= 16)
					{
						dealCardToHand(3, drawCard());
						pushCommand(1540);
						pushStep(2);
					}
					else
						pushStep(3);
					break;

				case 3: // evaluate bets
				{
					if (surrendered)
					{
						pushStep(7);
						break;
					}
					// Uses the best total and falls back to the hard total when the best one is
					// over 21.
					int dealerTotal = handTotals[3][1];
					if (dealerTotal > 21)
						dealerTotal = handTotals[3][0];

					for (int hand = 0; hand < 3; ++hand)
					{
						if (cardCount[hand] == 0)
							continue;

						int total = handTotals[hand][1];
						if (total > 21)
							total = handTotals[hand][0];

						int payout = 0;
						if (total <= 21)
						{
							// A two-card 21 is a natural on hand 0, and on a split hand only when
							// its first card is an ace and bit 0x20 of the payout byte is set.
							if (total == 21 && cardCount[hand] == 2 &&
								(hand == 0 || cardSprites[hand][0].value == 1 &&
								(tableRules[tableIndex][1] & 0x20) != 0))
							{
								// Against a dealer natural the stake is returned. A suited natural
								// under bit 0x10 returns 3 times the stake. Otherwise the payout
								// nibble returns 2.5, 3, 2.2 or 2 times the stake: a bet of 100
								// returns 250, 300, 220 or 200.
								if (dealerTotal == 21 && cardCount[3] == 2)
									payout = bets[hand];
								else if ((tableRules[tableIndex][1] & 0x10) != 0 &&
									cardSprites[hand][0].suit ==
									cardSprites[hand][1].suit)
									payout = bets[hand] * 3;
								else
									switch (tableRules[tableIndex][1] & 0xF)
									{
										case 0:
											payout = bets[hand] * 25 / 10;
											break;
										case 1:
											payout = bets[hand] * 3;
											break;
										case 2:
											payout = bets[hand] * 11 / 5;
											break;
										case 3:
											payout = bets[hand] * 2;
											break;
									}
							}
							else if (total <= dealerTotal && dealerTotal <= 21)
							{
								// When the dealer's total is not lower, bit 0x40 lets a player 21
								// return double unless the dealer has a natural. Equal totals
								// return the stake only at 17 plus the rule 4 offset or more.
								// Every other case leaves payout 0.
								if (total == 21 && (tableRules[tableIndex][1] & 0x40) != 0)
								{
									if (dealerTotal != 21 || cardCount[3] != 2)
										payout = bets[hand] * 2;
								}
								else if (total == dealerTotal &&
									(dealerTotal != 21 || cardCount[3] != 2) &&
									total >= 17 + tableRules[tableIndex][4])
									payout = bets[hand];
							}
							else
								payout = bets[hand] * 2;
						}

						// Winnings above the stake travel in from position 5 and the bet becomes
						// the payout. A losing stake travels out to position 5. The label is
						// refreshed, and a win marks the bet label.
						if (payout > bets[hand])
						{
							pushCommand(0xB0D | (hand << 16));
							pushCommand(payout - bets[hand]);
						}
						pushCommand(1 | (hand << 9) | (payout << 16));

						if (payout < bets[hand])
						{
							pushCommand(0x10D | (hand << 9) | 0x50000);
							pushCommand(bets[hand]);
						}

						pushCommand(0xF | (hand << 9));

						if (payout > bets[hand])
							pushCommand(0x12 | (hand << 9) | 0x10000);
					}
					pushStep(7);
					break;
				}

				case 4: // next round
					resetRound();
					break;

				case 5: // deal to both split hands
				{
					// A split hand that reaches 21 or more on its second card passes play on. When
					// split aces may not be played on (bit 0x10 of the split byte clear), both
					// hands end at once.
					if (dealCardToHand(1, drawCard()))
						++activeHand;
					final boolean over = dealCardToHand(2, drawCard());

					pushCommand(516);
					pushCommand(1028);

					if (over && activeHand == 2)
						pushStep(6);
					else if ((tableRules[tableIndex][2] & 0x10) == 0 &&
						cardSprites[1][0].value == 1)
						pushStep(6);
					else
						queueHitOrStand(activeHand);
					break;
				}

				case 6: // dealer turn
					// Counts the hidden card now. With a hole card it is revealed; in mode 1 the
					// second card is dealt now, and an ace up card triggers the delayed peek that
					// settles insurance.
					if (!dealerSecondCardUp)
					{
						computeHandTotal(3);
						if ((tableRules[tableIndex][5] & 0xF) != 1)
						{
							pushCommand(267);
							pushCommand(1540);
						}
						else
						{
							dealCardToHand(3, drawCard());
							pushCommand(1540);

							if (cardSprites[3][0].rank == 0)
								queueDealerPeek(insuranceBet != 0, true);
						}
					}
					pushStep(2);
					break;

				case 7: // collect cards and chips
					// Pauses 500 ms with animations on and 2500 ms with them off. Then the cards
					// are discarded.
					if (settings[1] == 1)
						pushCommand(32768268);
					else
						pushCommand(163840268);

					for (int hand = 0; hand < 4; ++hand)
						queueDiscards(hand);

					// By now the bets hold the payouts from step 3, so adding them with
					// insuranceBet credits the round's results.
					for (int hand = 0; hand < 3; ++hand)
						settings[3] += bets[hand];
					settings[3] += insuranceBet;

					pushCommand(8);

					// Stacks shrink in reverse (flag 1) at the insurance, main and split spots
					// while each bet is zeroed. Step 4 then prepares the next round.
					pushCommand(0x170E | (insuranceBet << 16));
					pushCommand(1);

					pushCommand(0x110E | (bets[0] << 16));
					pushCommand(1025);

					pushCommand(0x150E | (bets[2] << 16));
					pushCommand(513);

					pushCommand(0x130E | (bets[1] << 16));
					pushStep(4);
					break;

				case 8: // check blackjack
				{
					// An ace up card (outside mode 2) offers insurance first. A ten up card in
					// mode 0 with bit 0x10 clear, or a 21 in mode 2, ends the round early. So does
					// a player natural.
					boolean dealerBlackjack = false;
					if (cardSprites[3][0].value == 1 &&
						(tableRules[tableIndex][5] & 0xF) != 2)
					{
						queueInsurance();
						break;
					}
					if (cardSprites[3][0].value == 10 &&
						(tableRules[tableIndex][5] & 0xF) == 0 &&
						(tableRules[tableIndex][5] & 0x10) == 0 &&
						cardSprites[3][1].value == 1)
						dealerBlackjack = true;

					if ((tableRules[tableIndex][5] & 0xF) == 2 &&
						handTotals[3][0] == 21)
						dealerBlackjack = true;

					if (handTotals[activeHand][0] < 21 && !dealerBlackjack)
						queueHitOrStand(activeHand);
					else
						pushStep(6);
					break;
				}
			}
		}

		boolean done = false;
		// Stops after a command with bit 8 set, so each animated command gets its own frames
		// before the next one runs.
		while (commandSize > 0 && !done)
		{
			cmdWord = popCommand();

			done = (cmdWord & 0x00100) > 0;

			final int hand = (cmdWord & 0x00E00) >> 9;
			final int stackOp = (cmdWord & 0x0F000) >> 12;
			final int pl = cmdWord >> 16;
			cmdWord &= 0x0FF;

			switch (cmdWord)
			{
				case 0: // move card into place
				{
					// The payload is the card's index in its hand. The first four cards sit at
					// fixed spacing. From the fifth on, all cards are re-spaced across five steps
					// of the base offset: with spacing 9, the fifth card gives steps of 45 / 5, so
					// cards sit at 0, 9, 18, 27 and 36.
					final int f = pl;
					int t = 0;
					if (hand == 3)
						t = 1;

					int ax, ay;
					if (f < 4)
					{
						ax = cardSpacing[t][0][0] * f;
						ay = cardSpacing[t][0][1] * f;
					}
					else
					{
						final int tmpAX = cardSpacing[t][1][0], tmpAY = cardSpacing[t][1][1];
						final int stepX = (tmpAX * 5 << 16) / (f + 1);
						final int stepY = (tmpAY * 5 << 16) / (f + 1);

						int lax = 0, lay = 0;

						for (int j = 0; j < cardCount[hand] - 1; ++j)
						{
							cardSprites[hand][j].posX = cardSlots[hand][0] + (lax >> 16);
							cardSprites[hand][j].posY = cardSlots[hand][1] + (lay >> 16);
							lax += stepX;
							lay += stepY;
						}

						ax = lax >> 16;
						ay = lay >> 16;
					}

					int dir = 3;
					if (hand == 1)
						dir = 2;
					else if (hand == 2)
						dir = 4;
					else if (hand == 3)
						dir = 8;

					int[] mov = {cardSlots[hand][0] + ax, cardSlots[hand][1] + ay};

					// In mode 0 the dealer's second card goes face down to its own slot and stays
					// out of the total.
					if (hand == 3 && f == 1)
					{
						if ((tableRules[tableIndex][5] & 0xF) == 0)
						{
							dir = 9;
							cardSprites[hand][f].faceDown = true;
							mov = cardSlots[6];
							dealerSecondCardUp = false;
						}
						else
							dealerSecondCardUp = true;
					}

					// Cards fly in from the deal point. Without animation a 400 ms pause stands in
					// for the move.
					cardSprites[hand][f].startMove(dir, cardSlots[4], mov, settings[1]);
					if (settings[1] == 0)
						resultTimer = 400;
					break;
				}

				case 1: // set bet
					bets[hand] = pl;
					break;

				case 2: // show option list
				{
					// Opcode 2 reads exactly `payload` entries directly from the queue. Each
					// entry's low byte is an actionTable row and bit 8 marks it enabled. The first
					// enabled entry gets the highlight, and the widest label, including the
					// insurance question, sets the list width.
					optionCount = pl;
					selectedOption = 0;
					boolean found = false;
					insuranceQuestion = false;
					maxLabelWidth = 0;

					for (int j = 0; j < optionCount; ++j)
					{
						// The option list pops its entries straight from the command queue.
						// Exactly optionCount entries must follow the list command, or the later
						// commands get read as options.
						final int entry = popCommand();
						options[j] = actionTable[entry & 0x0FF];

						if (options[j][2] == 5)
							insuranceQuestion = true;

						optionEnabled[j] = entry >> 8;
						if (optionEnabled[j] == 1 && !found)
						{
							selectedOption = j;
							found = true;
						}
						final int lblID = options[j][0];
						final String str = pngMidlet.labels[lblID];
						final int w = layoutText(glyphTable, str, 0, 0, 3);
						if (w > maxLabelWidth)
							maxLabelWidth = w;
					}

					if (insuranceQuestion)
					{
						final String str = pngMidlet.labels[14];
						final int w = layoutText(glyphTable, str, 0, 0, 3);
						if (w > maxLabelWidth)
							maxLabelWidth = w;
					}

					optionsVisible = true;
					break;
				}

				case 3: // hide option list
					optionsVisible = false;
					insuranceQuestion = false;
					break;

				case 4:
					updateHandLabel(hand);
					break;

				case 5: // move card onto an earlier one
				{
					// The next queued word names the target card. The moving card covers it, and
					// the card above the target is hidden when a gap is covered.
					final int f = pl;
					final int t = popCommand();
					final int[] tmpPos = new int[] {
						cardSprites[hand][t].posX,
						cardSprites[hand][t].posY
					};

					cardSprites[hand][f].startMove(-1, null, tmpPos, settings[1]);
					if (f - t > 1)
						cardSprites[hand][t + 1].visible = false;
					break;
				}

				case 6: // discard cards
				{
					// Sends the top card to the discard slot and hides the first card. The cards
					// in between are already hidden by opcode 5.
					int f = 6;
					if (hand == 1)
						f = 5;
					else if (hand == 2)
						f = 7;
					else if (hand == 3)
						f = 10;

					cardSprites[hand][cardCount[hand] - 1].startMove(f, null, cardSlots[5], settings[1]);
					cardSprites[hand][0].visible = false;
					break;
				}

				case 7: // delete cards
					// Empties the hand and clears its totals and label.
					for (int j = 0; j < cardCount[hand]; ++j)
						cardSprites[hand][j] = null;
					cardCount[hand] = 0;
					handTotals[hand][0] = 0;
					handTotals[hand][1] = 0;
					updateHandLabel(hand);
					break;

				case 8:
					insuranceBet = pl;
					break;

				case 9: // split the first hand into two
					// The first card of hand 0 becomes hand 2's card and the second becomes hand
					// 1's card, and both move to their slots.
					cardSprites[1][0] = cardSprites[0][1];
					cardSprites[2][0] = cardSprites[0][0];

					cardSprites[1][0].startMove(-1, null, cardSlots[1], settings[1]);
					cardSprites[2][0].startMove(-1, null, cardSlots[2], settings[1]);
					cardCount[0] = 0;
					cardCount[1] = 1;
					cardCount[2] = 1;
					if (settings[1] == 0)
						resultTimer = 200;
					break;

				case 10: // select option
					// Ignored for a disabled entry, so the earlier highlight stays.
					if (optionEnabled[pl] == 1)
						selectedOption = pl;
					break;

				case 11: // reveal dealer
				{
					// Turns the hole card face up at the second dealer card position.
					dealerSecondCardUp = true;
					final int f = cardSpacing[1][0][0];
					final int t = cardSpacing[1][0][1];
					final int[] mov = new int[] {cardSlots[3][0] + f,
						cardSlots[3][1] + t};
					cardSprites[3][1].startMove(11, null, mov, settings[1]);
					cardSprites[3][1].faceDown = false;
					if (settings[1] == 0)
						resultTimer = 200;
					break;
				}

				case 12: // set result timer
					resultTimer = pl;
					break;

				case 13: // move chips
				{
					// The amount follows as the next queued word. The move runs 500 ms from spot
					// `hand` to spot `payload`. Example: from (50,70) to (66,-20), x gains 16 in
					// that time, so it is 58 at 250 ms.
					moveFrom = hand;
					final int to = pl;
					moveAmount = popCommand();
					if (settings[1] == 0)
					{
						resultTimer = 400;
						break;
					}
					chipMoveActive = true;

					chipMoveDelta[0] = ((chipPositions[to][0] -
						chipPositions[moveFrom][0]) << 16) / 500;
					chipMoveDelta[1] = ((chipPositions[to][1] -
						chipPositions[moveFrom][1]) << 16) / 500;

					moveTimer = 0;
					chipMovePos[0] = chipPositions[moveFrom][0];
					chipMovePos[1] = chipPositions[moveFrom][1];
					break;
				}

				case 14: // stack chips
					// Builds or removes a stack one chip every 50 ms. Flag 1 counts down from the
					// full chip count, and any other flag counts up from 0.
					moveFrom = hand;
					moveAmount = pl;
					moveReverse = stackOp == 1;
					if (settings[1] == 0)
					{
						resultTimer = 400;
						break;
					}
					chipStackActive = true;
					moveTimer = 0;
					moveSteps = splitIntoChips(moveAmount);
					if (moveReverse)
						moveStep = moveSteps;
					else
						moveStep = 0;
					chipMovePos[0] = chipPositions[moveFrom][0];
					chipMovePos[1] = chipPositions[moveFrom][1];
					break;

				case 15:
					updateBetLabel(hand);
					break;

				case 16:
					hintIndex = pl;
					hintShown = true;
					break;

				case 17:
					hintShown = false;
					choiceMarked = false;
					break;

				case 18:
					betWon[hand] = pl == 1;
					break;
			}
		}
		return true;
	}

	/**
	 * Returns true when a pending step may run this frame. It restarts the session after
	 * bankruptcy or game over, lets select dismiss an open hint, and picks options by digit or
	 * select. It also moves the list highlight past disabled rows.
	 */
	private final boolean handleDealInput(int keys)
	{
		boolean r = true;

		// restart game
		if ((keys & 0x1000) != 0 && (bankrupt || gameOver))
		{
			startGame();

			if (gameOver && hiScoreSlot != -1)
				setScreen(25);
			else if (tableIndex != 4)
			{
				selectedIndex = tableIndex;
				setScreen(24);
			}
		}

		// In hint mode 1 an open hint blocks all other input until select closes it.
		if (learnMode && hintShown && settings[4] == 1)
		{
			if ((keys & 0x1000) != 0)
				pushCommand(17);
			return true;
		}

		int chosen = -1;

		if (optionsVisible)
		{
			if ((keys & 0x1000) == 0)
			{
				for (int i = 0; i < optionCount; ++i)
				{
					if ((keys & (1 << options[i][1])) != 0 && optionEnabled[i] == 1)
					{
						chosen = i;
						break;
					}
				}
			}
			else
				chosen = selectedOption;

			if (chosen >= 0)
			{
				selectedOption = chosen;

				// In play mode the choice is compared with the suggestion. A match scores, plays a
				// sound and starts popup sparkles. The 1600 ms result timer keeps the list up with
				// the right answer marked, and returning false holds the step until the next
				// frame.
				if (roundStarted && !learnMode)
				{
					choiceCorrect = options[selectedOption][2] == suggestedAction;
					if (choiceCorrect)
					{
						++wins;
						for (int i = 0; i < 5; ++i)
							sparkleTimers[i] = pngMidlet.randomInt(400) + 1;
						playSound(2);
					}
					scoredSuggestion = suggestedAction;

					++totalPlays;
					choiceMarked = true;
					resultPopupTimer = 1600;

					pushCommand(104857868);
					for (int i = 0; i < 5; ++i)
					{
						if ((i % 2) == 0)
						{
							popupSparklePositions[i][0] = pngMidlet.randomInt(38) + 1;
							popupSparklePositions[i][1] = pngMidlet.randomInt(100) < 50 ? 1 : 27;
						}
						else
						{
							popupSparklePositions[i][0] = pngMidlet.randomInt(100) < 50 ? 1 : 39;
							popupSparklePositions[i][1] = pngMidlet.randomInt(26) + 1;
						}
					}

					if (totalPlays > 0)
						hiScorePercent = (wins * 100) / totalPlays;
					else
						hiScorePercent = 0;
					r = false;
				}

				pushCommand(17);
				pushCommand(3);

				// The hint and list are hidden first. Step 1 is then followed by the chosen action
				// id.
				pushStep(1);
				pushStep(options[selectedOption][2]);
			}

			// After a move lands on a disabled row, the same direction repeats until an enabled
			// row is found.
			final int last = selectedOption;
			selectedOption = wrapCursor(keys & 0x6000, selectedOption, 0,
				optionCount - 1, true);

			if (last != selectedOption)
				while (optionEnabled[selectedOption] == 0)
					selectedOption = wrapCursor(keys & 0x6000, selectedOption,
						0, optionCount - 1, true);
		}

		return r;
	}

	// handle various timed operations and returns true if anyone is busy, false when operations are done
	private final boolean updateTimers(final long elapsed)
	{
		// Counts down the banner, popup and result timers and advances the chip animation. It
		// returns true while a card is still moving, a pause runs or a chip animation is active.
		// bannerColorTimer repeats every 400 ms.
		bannerTimer -= elapsed;
		if (bannerTimer < 0)
			bannerTimer = 0;

		resultPopupTimer -= elapsed;
		if (resultPopupTimer < 0)
			resultPopupTimer = 0;

		bannerColorTimer -= elapsed;
		if (bannerColorTimer < 0)
			bannerColorTimer = 400;

		boolean busy = false;
		for (int i = 0; i < 4; ++i)
			for (int j = 0; j < cardCount[i]; ++j)
				busy |= cardSprites[i][j].update(elapsed);

		resultTimer -= elapsed;
		if (resultTimer < 0)
			resultTimer = 0;
		else
			busy = true;

		// A stack step ends once it reaches the full count or 0.
		if (chipStackActive)
		{
			moveTimer -= elapsed;
			while (moveTimer <= 0 && chipStackActive)
			{
				moveTimer += 50;
				if (moveReverse)
					--moveStep;
				else
					++moveStep;

				if (moveStep >= moveSteps || moveStep <= 0)
					chipStackActive = false;
			}
			busy = chipStackActive;
		}
		else if (chipMoveActive)
		{
			// The chip position is derived from elapsed time each frame until 500 ms have passed.
			moveTimer += elapsed;
			if (moveTimer >= 500)
				chipMoveActive = false;
			else
			{
				chipMovePos[0] = chipPositions[moveFrom][0] + ((moveTimer *
					chipMoveDelta[0]) >> 16);
				chipMovePos[1] = chipPositions[moveFrom][1] + ((moveTimer *
					chipMoveDelta[1]) >> 16);
				busy = true;
			}
		}

		return busy;
	}

	// betting options: chip values, repeat bet, clear, deal
	private final void queueBetOptions()
	{
		// A seven-entry list: chip actions 8 to 11, repeat bet, clear and deal. The last command
		// selects entry selectedOption.
		pushCommand(458754);
		// Each chip is enabled only when the chip count covers it and the bet stays at most 1000.
		// Example: a bet of 600 disables the 500 chip.
		pushCommand(8 | (settings[3] >= 10 && bets[0] <= 990 ? 256 : 0));
		pushCommand(9 | (settings[3] >= 50 && bets[0] <= 950 ? 256 : 0));
		pushCommand(0xA | (settings[3] >= 100 && bets[0] <= 900 ? 256 : 0));
		pushCommand(0xB | (settings[3] >= 500 && bets[0] <= 500 ? 256 : 0));
		pushCommand(0xC | (savedBet != 0 && savedBet <= settings[3] ? 256 : 0));
		pushCommand(0xD | (bets[0] > 0 ? 256 : 0));
		pushCommand(7 | (bets[0] > 0 ? 256 : 0));
		pushCommand(0xA | (selectedOption << 16));
	}

	/**
	 * Ends a round in play mode when chips run out or the session is over, which stops the step
	 * queue. Otherwise it queues the bet options, reshuffles and clears all hands, bets and labels
	 * for the next deal.
	 */
	private final void resetRound()
	{
		currentStep = 0;
		if (!learnMode)
		{
			// This branch is taken in Play mode. With fewer than 10 chips the session ends as
			// bankrupt, and after more than 20 hands it ends as game over. In either case the
			// method returns before the next round is queued.
			if (settings[3] < 10)
			{
				bankrupt = true;
				playSound(1);
				return;
			}
			++handsPlayed;
			if (handsPlayed > 20)
			{
				gameOver = true;
				if (totalPlays > 0)
					hiScorePercent = (wins * 100) / totalPlays;
				else
					hiScorePercent = 0;
				hiScoreChips = settings[3];
				// handsPlayed first reaches 1 before the first deal, so the check stops the
				// session after twenty rounds. The percent is integer: 13 right of 20 gives 65.
				hiScoreSlot = -1;
				// scan for new highscore
				if (tableIndex != 4)
					for (int i = 0; i < 9; ++i)
						if (highScoreValues[tableIndex][i][0] < hiScorePercent ||
							(highScoreValues[tableIndex][i][0] == hiScorePercent &&
							highScoreValues[tableIndex][i][1] < hiScoreChips))
						{
							// Takes the first row whose percent is lower, or equal with fewer
							// chips. Example: 75% against 90, 80, 70 lands in row 2. The displaced
							// name is used as the starting initials.
							hiScoreSlot = i;
							final String n = highScoreNames[tableIndex][i];
							newInitials[0] = n.charAt(0);
							newInitials[1] = n.charAt(1);
							newInitials[2] = n.charAt(2);
							break;
						}
				if (hiScoreSlot != -1)
					playSound(3);
				else
					playSound(0);
				return;
			}
		}

		// no more chips means free money
		if (settings[3] < 10)
			settings[3] += 1000;

		// Play mode already returned when chips were short, so the refill of 1000 chips happens
		// only in the other mode. Entry 4 (repeat bet) is preselected when affordable.
		if (savedBet != 0 && savedBet <= settings[3])
			selectedOption = 4;
		else
			selectedOption = 0;
		suggestedAction = -1;
		hintShown = false;

		queueBetOptions();

		refillDeck();
		roundStarted = false;
		dealerSecondCardUp = false;
		surrendered = false;
		activeHand = 0;
		for (int i = 0; i < 3; ++i)
		{
			betLabels[i] = "0";
			bets[i] = 0;
			betWon[i] = false;
		}
		insuranceBet = 0;

		for (int i = 0; i < 4; ++i)
		{
			handStrings[i] = "";
			cardCount[i] = 0;
			handTotals[i][0] = 0;
			handTotals[i][1] = 0;
		}
	}

	/**
	 * Two entries: take insurance (action 5), enabled when chips cover half the bet, and decline
	 * (action 6), always enabled. Hint 6 is shown, and decline is the recommended answer.
	 */
	private final void queueInsurance()
	{
		pushCommand(131074);
		pushCommand(5 | (settings[3] >= bets[0] >> 1 ? 256 : 0));
		pushCommand(262);
		pushCommand(393232);
		suggestedAction = 6;
	}

	/**
	 * Stacks the insurance chips and records the stake, or 0 when declined. With afterHand the
	 * hand continues at once after a 500 ms pause; otherwise a 1000 ms pause precedes the peek.
	 */
	private final void queueInsuranceAnswer(final boolean insured, final boolean afterHand)
	{
		if (insured)
			pushCommand(0x70E | ((bets[0] >> 1) << 16));
		pushCommand(8 | ((insured ? bets[0] >> 1 : 0) << 16));
		if (afterHand)
		{
			pushCommand(32768268);
			if (handTotals[activeHand][0] >= 21)
				pushStep(6);
			else
				queueHitOrStand(activeHand);
			return;
		}
		pushCommand(65536268);
	}

	private final void queueDealerPeek(final boolean insured, final boolean afterHand)
	{
		// The insurance stake, half the first bet. Without a hole card the dealer looks after the
		// hand is played, when insuranceBet holds it and the bet may be doubled or split.
		final int stake = insuranceBet != 0 ? insuranceBet : bets[0] >> 1;
		// The stake is only deducted when it loses. A ten in the hole reveals the dealer's
		// natural, brings winnings in from position 5 and sets insuranceBet to twice the stake,
		// which step 7 credits for a net gain of twice the stake. Otherwise the stake is charged
		// and its chips are sent away.
		if (cardSprites[3][1].value == 10)
		{
			computeHandTotal(3);
			pushCommand(267);
			pushCommand(1540);

			if (insured)
			{
				pushCommand(199437);
				pushCommand(stake);
			}
			pushCommand(8 | ((insured ? stake << 1 : 0) << 16));
			if (!afterHand)
				pushStep(6);
		}
		else
		{
			pushCommand(8);
			if (insured)
			{
				settings[3] -= stake;
				pushCommand(329485);
				pushCommand(stake);
			}

			if (!afterHand)
				if (handTotals[activeHand][0] >= 21)
					pushStep(6);
				else
					queueHitOrStand(activeHand);
		}
	}

	/**
	 * Lists hit and stand, plus double, split and surrender when allowed. Double and split are
	 * enabled only when chips cover the bet. It stores the strategy suggestion, and queues a hint
	 * for it.
	 */
	private final void queueHitOrStand(final int handIndex)
	{
		final int count = cardCount[handIndex];

		final boolean canDouble = canDoubleDown(count,
			cardSprites[handIndex], handIndex != 0);
		final boolean canSplit = canSplit(count,
			cardSprites[handIndex], handIndex != 0);
		final boolean surrender = canSurrender(count, handIndex != 0);
		int choices = 2;

		if (canDouble)
			++choices;

		if (canSplit)
			++choices;

		if (surrender)
			++choices;

		pushCommand(2 | choices << 16);

		pushCommand(256); // hit
		pushCommand(257); // stand

		if (canDouble)
			pushCommand(2 | (settings[3] >= bets[handIndex] ? 256 : 0));
		if (canSplit)
			pushCommand(3 | (settings[3] >= bets[handIndex] ? 256 : 0));
		if (surrender)
			pushCommand(260);

		final int suggestion = lookupAction(cardSprites[3],
			cardSprites[handIndex], dealerSecondCardUp ? 2 : 1, count, handTotals[3][1],
			handTotals[activeHand][1], tableRules[tableIndex], handIndex != 0);
		// suggestedAction is on the same scale as actionTable[...][2], so the chosen option can be
		// compared with the suggestion.
		suggestedAction = suggestion - 1;
		// The hint index is the suggestion or the suggestion plus 6, chosen at random. That
		// selects one of two hint texts per action from labels 31 onwards.
		pushCommand(0x10 | (suggestion + (pngMidlet.randomInt(100) < 50 ? 6 : 0)) << 16);
	}

	/**
	 * Empty for no cards, "BJ" for a qualifying two-card 21, "BUST" over 21, "hard/soft" while the
	 * totals differ, otherwise the single total. Example: ace plus 5 shows "6/16".
	 */
	private final void updateHandLabel(final int handIndex)
	{
		if (handTotals[handIndex][0] == 0)
			handStrings[handIndex] = "";
		else if (handTotals[handIndex][0] == 21 && cardCount[handIndex] == 2 &&
			(handIndex == 0 || handIndex == 3 || cardSprites[handIndex][0].value == 1 &&
			(tableRules[tableIndex][1] & 0x20) != 0))
			handStrings[handIndex] = "BJ";
		else if (handTotals[handIndex][0] > 21)
			handStrings[handIndex] = "BUST";
		else if (handTotals[handIndex][0] != handTotals[handIndex][1])
			handStrings[handIndex] = handTotals[handIndex][0] + "/" +
				handTotals[handIndex][1];
		else
			handStrings[handIndex] = "" + handTotals[handIndex][0];
	}

	/**
	 * Works from the top card down: the top card slides onto each lower card in turn, then it
	 * flies to the discard slot and the hand is deleted. Every command ends a batch, so each one
	 * animates separately.
	 */
	private final void queueDiscards(final int hand)
	{
		for (int j = cardCount[hand] - 1; j >= 0; --j)
			if (j > 0)
			{
				pushCommand(0x105 | (hand << 9) |
					((cardCount[hand] - 1) << 16));
				pushCommand(j - 1);
			}
			else
			{
				pushCommand(0x106 | (hand << 9));
				pushCommand(7 | (hand << 9));
			}
	}

	private final void updateBetLabel(final int handIndex)
	{
		betLabels[handIndex] = Integer.toString(bets[handIndex]);
	}

	/**
	 * Counts aces as 1, then adds 10 for one ace if that stays at 21 or below. Example: ace, 5 and
	 * 9 is hard 15, and 25 is too high, so both totals are 15.
	 */
	private final int computeHandTotal(final int handIndex)
	{
		int hard = 0;
		boolean hasAce = false;

		for (int i = 0; i < this.cardCount[handIndex]; ++i)
		{
			final int value = cardSprites[handIndex][i].value;
			hard += value;

			if (value == 1)
				hasAce = true;
		}
		int soft = hasAce ? hard + 10 : hard;
		if (soft > 21)
			soft = hard;

		// A soft 21 also becomes the hard total, so ace plus king reports 21 in both slots and
		// callers checking index 0 see the natural.
		if (soft == 21)
			hard = soft;

		handTotals[handIndex][0] = hard;
		handTotals[handIndex][1] = soft;

		return hard;
	}

	/**
	 * Adds the card, recomputes the total except for the dealer's face-down second card in mode 0,
	 * and queues its move. It returns true when the hard total reaches 21 or more.
	 */
	private final boolean dealCardToHand(final int handIndex, final int card)
	{
		final AnimatedSprite c = new AnimatedSprite();
		c.reset();
		c.setCard(card);
		cardSprites[handIndex][cardCount[handIndex]++] = c;

		int tot = 0;
		// the dealer's hidden second card is not counted yet
		if (handIndex != 3 || cardCount[handIndex] != 2 ||
			(tableRules[tableIndex][5] & 0xF) != 0)
			tot = computeHandTotal(handIndex);
		pushCommand(
			0x100 | (handIndex << 9) | ((cardCount[handIndex] - 1) << 16));

		if (tot >= 21)
			return true;
		else
			return false;
	}

	/**
	 * Only two-card hands may double, and split hands only while bit 0x10 of rule 3 is clear. Rule
	 * 0 allows any pair, 1 hard 9 to 11, 2 hard 10 to 11, 3 soft 9 to 11. Example: ace plus 8 is
	 * hard 9, allowed under rule 1, and soft 19, refused under rule 3.
	 */
	private final boolean canDoubleDown(final int cardCounter, final AnimatedSprite[] cards,
		final boolean splitHand)
	{
		if (cardCounter == 2 && (!splitHand || (tableRules[tableIndex][3] &
			(1 << 4)) == 0))
		{
			int value;
			final int rule = tableRules[tableIndex][3] & 0xF;
			int soft;
			int hard = 0;
			boolean hasAce = false;
			for (int i = 0; i < 2; ++i)
			{
				value = cards[i].value;
				hard += value;

				if (value == 1)
					hasAce = true;
			}
			soft = hasAce ? hard + 10 : hard;

			// check if it is possible to double down with those cards
			if (rule == 0 || (rule == 3 && soft >= 9 && soft <= 11) ||
				(rule == 1 && hard >= 9 && hard <= 11) ||
				(rule == 2 && hard >= 10 && hard <= 11))
				return true;
		}

		return false;
	}

	/**
	 * Matches by card value, so two different ten-value cards may split. Only unsplit two-card
	 * hands may split.
	 */
	private final boolean canSplit(final int cardCounter, final AnimatedSprite[] cards,
		final boolean splitHand)
	{
		if (cardCounter == 2 && !splitHand)
		{
			// rule forbids splitting fours, fives and tens
			if ((tableRules[tableIndex][2] & (1 << 5)) != 0 &&
				(cards[0].value == 4 || cards[0].value == 5 || cards[0].value == 10))
				return false;

			if (cards[0].value == cards[1].value)
				return true;
		}

		return false;
	}

	private final boolean canSurrender(final int cardCounter, final boolean splitHand)
	{
		if (tableRules[tableIndex][7] == 1 && !splitHand && cardCounter == 2)
			return true;
		else
			return false;
	}

	private final synchronized void setTable(final int p)
	{
		tableIndex = p;
		// A table index of 4 uses the custom rules. When the dealer-card mode is not 0, at least
		// deck option 2 is forced and surrender is turned off.
		if (tableIndex == 4 && (tableRules[tableIndex][5] & 0xF) != 0)
		{
			if (tableRules[tableIndex][0] < 2)
				tableRules[tableIndex][0] = 2;
			tableRules[tableIndex][7] = 0;
		}
		// Builds the table images with this table's card back palette before play starts.
		unlockFrame();
		buildFrames(tableRules[tableIndex][8]);
		// reset queues
		stepQueueHead = 0;
		// Both queues restart empty, so nothing queued at an earlier table can run here.
		stepQueueTail = 0;
		stepQueueSize = 0;

		commandHead = 0;
		commandTail = 0;
		commandSize = 0;

		hiScorePercent = 0;
		hiScoreChips = 0;

		bankrupt = false;
		gameOver = false;
		handsPlayed = 0;
		wins = 0;
		totalPlays = 0;

		// Every session starts with 1000 chips.
		settings[3] = 1000;
		resultPopupTimer = 0;
		bannerTimer = 0;

		suggestedAction = 0;
		scoredSuggestion = 0;
		hintIndex = 0;
		dealerSecondCardUp = false;
		resultTimer = 0;
		moveFrom = 0;
		moveTimer = 0;
		moveAmount = 0;
		moveStep = 0;
		moveSteps = 0;
		moveReverse = false;
		chipMoveActive = false;
		chipStackActive = false;
		surrendered = false;
		hintShown = false;
		choiceMarked = false;
		insuranceQuestion = false;
		for (int i = 0; i < 4; ++i)
			handStrings[i] = "";
		resetLayout();
		gameState = 4;
		savedBet = 0;
		resultTimer = 0;
		// betting stuff
		for (int i = 0; i < 3; ++i)
		{
			bets[i] = 0;
			betLabels[i] = "";
		}
		// The deck option is an index into deckCounts. For example, an option of 3 gives 6
		// decks of 52 cards.
		initDeck(deckCounts[tableRules[tableIndex][0]], 52);

		// Maps the deck option to the deck count named in the strategy file: 1, 2, 4, 4 and 4.
		int[] ops = new int[] {
			1, 2, 4, 4, 4
		};

		// Mode 1 loads one fixed file. Mode 2 and the other modes pick a file by dealer soft 17
		// rule, and the other modes also by deck count. Example: deck option 3 with rule 6 set to
		// 1 loads "/bj_4d_h17.bmp.ary".
		if ((tableRules[tableIndex][5] & 0xF) == 1)
			loadStrategyFile("/bj_euro.bmp.ary");
		else if ((tableRules[tableIndex][5] & 0xF) == 2)
			loadStrategyFile("/bj_de_" + (tableRules[tableIndex][6] == 0 ?
				"s17.bmp.ary" : "h17.bmp.ary"));
		else
			loadStrategyFile("/bj_" + ops[tableRules[tableIndex][0]] + "d_" +
				(tableRules[tableIndex][6] == 0 ? "s17.bmp.ary" : "h17.bmp.ary"));
		// Step 4 runs resetRound, which offers the first bets.
		pushStep(4);
	}

	/**
	 * Records each option screen's row heights in lines. Wrapped rows use as many lines as their
	 * text, and rows with a value box below their text add one line. Each set of heights is then
	 * split into pages.
	 */
	private final void initOptionRanges()
	{
		final int[] tmp = new int[10];
		tmp[0] = 0;

		optionRanges = new int[9][2][];

		optionRanges[0][0] = new int[1];
		optionRanges[0][1] = new int[1];
		optionRanges[0][0][0] = 1;
		optionRanges[0][1][0] = 0;

		optionRanges[1][0] = new int[4];
		optionRanges[1][0][0] = 1;
		optionRanges[1][0][1] = wrapText(ruleLines[0],
			pngMidlet.labels[92], glyphTable, 102);
		optionRanges[1][0][2] = wrapText(ruleLines[1],
			pngMidlet.labels[93], glyphTable, 102);
		optionRanges[1][0][3] = wrapText(ruleLines[2],
			pngMidlet.labels[94], glyphTable, 102);
		buildRanges(tmp, 1);

		optionRanges[2][0] = new int[2];
		optionRanges[2][0][0] = wrapText(ruleLines[7],
			pngMidlet.labels[110], glyphTable, 118) + 1;
		optionRanges[2][0][1] = wrapText(ruleLines[3],
			pngMidlet.labels[114], glyphTable, 102);
		buildRanges(tmp, 2);

		optionRanges[3][0] = new int[1];
		optionRanges[3][0][0] = wrapText(ruleLines[8],
			pngMidlet.labels[115], glyphTable, 118) + 1;
		buildRanges(tmp, 3);

		optionRanges[4][0] = new int[1];
		optionRanges[4][0][0] = wrapText(ruleLines[9],
			pngMidlet.labels[103], glyphTable, 118) + 1;
		buildRanges(tmp, 4);

		optionRanges[5][0] = new int[2];
		optionRanges[5][0][0] = 2;
		optionRanges[5][0][1] = wrapText(ruleLines[4],
			pngMidlet.labels[100], glyphTable, 102);
		buildRanges(tmp, 5);

		optionRanges[6][0] = new int[2];
		optionRanges[6][0][0] = wrapText(ruleLines[5],
			pngMidlet.labels[101], glyphTable, 102);
		optionRanges[6][0][1] = wrapText(ruleLines[6],
			pngMidlet.labels[102], glyphTable, 102);
		buildRanges(tmp, 6);

		optionRanges[7][0] = new int[1];
		optionRanges[7][0][0] = 2;
		buildRanges(tmp, 7);

		optionRanges[8][0] = new int[3];
		optionRanges[8][0][0] = 2;
		optionRanges[8][0][1] = 2;
		optionRanges[8][0][2] = 2;
		buildRanges(tmp, 8);
	}

	// splits the option rows of a screen into pages of at most 7 lines
	private final void buildRanges(final int[] tmp, final int index)
	{
		// Starts a new page at any row that would push the running total past 7 lines. Example:
		// heights 1, 3, 2, 3 give pages starting at rows 0 and 3. tmp[0] stays 0 for the first
		// page.
		int last = 0;

		int i = 1;
		for (int j = 0, th = optionRanges[index][0].length; j < th; ++j)
			if ((last += optionRanges[index][0][j]) > 7)
			{
				last = optionRanges[index][0][j];
				tmp[i++] = j;
			}

		optionRanges[index][1] = new int[i];
		System.arraycopy(tmp, 0, optionRanges[index][1], 0, i);
	}

	/**
	 * Draws the menu background, scroll arrows, sparkles and highlight bar, then the current
	 * screen's content. Option screens draw their own title and are shifted 7 pixels right, a
	 * shift undone at the end.
	 */
	private void drawMenu(final Graphics g)
	{
		g.drawImage(pngMidlet.images[4], 0, 0, 0);
		g.drawImage(pngMidlet.images[5], 0, 152, 0);

		final boolean optionScreen = screenState >= 15 && screenState <= 22 ||
			screenState == 13;

		// Arrows appear when an option screen has several pages or a list has more rows than fit.
		// They never appear on the text pages.
		if (screenState != 6 && screenState != 10 && screenState != 11 &&
			screenState != 12 && screenState != 9 &&
			(optionScreen && multiOption || screenState == 0 &&
			screenOptionCounts[screenState] > 8 || screenState != 0 &&
			screenOptionCounts[screenState] > 7 || screenState == 24 &&
			screenOptionCounts[screenState] > 0))
		{
			g.drawImage(pngMidlet.images[33], layoutCoords[5], layoutCoords[7], 0);
			g.drawImage(pngMidlet.images[34], layoutCoords[6], layoutCoords[7], 0);
		}

		// sparkles
		for (int i = 0; i < 5; ++i)
			if (sparkleTimers[i] == 0)
			{
				// Menu sparkles use the first five timers, drawn at fixed spots only while
				// playing.
				final short p = AnimatedSprite.frameTable[sparkleFrames[i][0]][sparkleFrames[i][1]];
				g.drawImage(pngMidlet.images[p], menuSparklePositions[i][0],
					menuSparklePositions[i][1], 0);
			}

		int y = 40;
		if (screenState == 2 || screenState == 1 || screenState == 5 ||
			screenState == 14 || screenState == 3)
			y = 55;

		// drawHighlightBar undoes this 7-pixel shift itself, so the bar spans the same columns on
		// every screen.
		g.translate(7, 0);
		// highlight line
		if (screenState == 4)
		{
			y = 60;
			if (cursorPos < 2)
				drawHighlightBar(g, 60 + 13 * (cursorPos - cursorScroll) - 1, 13);
		}
		else if ((screenState == 0 || screenState == 2 || screenState == 1 ||
			screenState == 5 || screenState == 14 || screenState == 3) &&
			screenOptionCounts[screenState] > 0)
			drawHighlightBar(g, y + 13 * (cursorPos - cursorScroll) - 1, 13);
		g.translate(-7, 0);

		final Image lowClut = pngMidlet.images[1];
		final Image hiClut = pngMidlet.images[3];
		if (optionScreen)
		{
			g.drawImage(pngMidlet.images[62], layoutCoords[0], layoutCoords[1], 0);
			g.setClip(7, 0, 132 - 14, 176);
			if (screenState == 13)
				drawText(g, pngMidlet.images[3], pngMidlet.labels[85], 66,
					layoutCoords[1] + 3, 1, scrollPhase);
			else
				drawText(g, pngMidlet.images[3],
					pngMidlet.labels[77 + screenState - 15], 66,
					layoutCoords[1] + 3, 1, scrollPhase);
			y = 55;
			g.setClip(0, 0, 132, 176);
			g.translate(7, 0);
		}

		// The fall-through cases sum the first label index: screens 1 to 3 get 56, screen 5 gets
		// 61, 14 gets 65 and 0 gets 42. Titles are label 41 plus the screen number.
		int last = 0;
		switch (screenState)
		{
			case 1:
			case 2:
			case 3:
				last = -5;
				// fall through
			case 5:
				last -= 4;
				// fall through
			case 14:
				last += 23;
				drawScreenTitle(g, 42 + screenState - 1);
				// fall through
			case 0:
				g.setClip(7, 0, 132 - 14, 176);
				last += 42;
				for (int i = 0; i < screenOptionCounts[screenState] &&
					(screenState != 0 || i != 8) && (screenState == 0 || i != 7); ++i)
				{
					final boolean selected = cursorScroll + i == cursorPos;
					drawText(g, selected ? hiClut : lowClut, pngMidlet.labels[last + i +
						cursorScroll], 66, y, 1, selected ? blinkPhase : 0);
					y += 13;
				}
				break;

			case 4: // options
				drawScreenTitle(g, 45);

				drawText(g, cursorPos == 0 ? hiClut : lowClut,
					pngMidlet.labels[70], 10, y, 0, 0);
				g.drawImage(settings[0] == 1 ? pngMidlet.images[6] :
					pngMidlet.images[7], 109, y - 1, 0);
				y += 13;
				drawText(g, cursorPos == 1 ? hiClut : lowClut,
					pngMidlet.labels[71], 10, y, 0, 0);
				g.drawImage(settings[1] == 1 ? pngMidlet.images[6] :
					pngMidlet.images[7], 109, y - 1, 0);
				y += 13;
				drawText(g, cursorPos == 2 ? hiClut : lowClut,
					pngMidlet.labels[72], 10, y, 0, 0);
				y += 11;
				drawOptionRow(g, pngMidlet.labels[73 + settings[4]], 7, y,
					132 - 14, cursorPos == 2, false, highlightColor);
				break;

			// Draws up to eight lines from the current page offset and records the consumed count
			// for paging.
			case 6: // help
				g.translate(7, 0);
				pageAdvance = drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
					helpLines[4], pageAccum, 8, pngMidlet.labels[137], g, 118, y, 13);
				g.translate(-7, 0);
				break;

			case 7:
				g.translate(7, 0);
				drawWrappedText(pngMidlet.images[1], pngMidlet.images[3], exitLines, 0, 5,
					pngMidlet.labels[132], g, 118, y, 13);
				g.translate(-7, 0);
				break;

			case 8:
			{
				drawScreenTitle(g, 60);
				int rowY = 55;
				final int barY = 55 + 13 * (cursorPos - cursorScroll) - 1;
				g.translate(7, 0);
				drawHighlightBar(g, barY, 13);
				g.translate(-7, 0);
				g.setClip(7, 0, 132 - 14, 176);
				final Image low = pngMidlet.images[1];
				final Image hi = pngMidlet.images[3];
				for (int i = 0; i < screenOptionCounts[screenState] && i != 7; ++i)
				{
					final boolean selected = cursorPos == i + cursorScroll;
					drawText(g, selected ? hi : low,
						pngMidlet.labels[76 + i + cursorScroll], 66, rowY, 1,
						selected ? blinkPhase : 0);
					rowY += 13;
				}
				break;
			}

			case 9:
			case 10:
			case 11:
			case 12:
			{
				g.translate(7, 0);
				final int label = 133 + (screenState - 9);
				pageAdvance = drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
					helpLines[screenState - 9], pageAccum, 8,
					pngMidlet.labels[label], g, 118, y, 13);
				g.translate(-7, 0);
				break;
			}

			case 13: // table look
				// Each row is drawn only inside the current page window, and each drawn row
				// returns the next free y.
				if (visibleFirstOption <= 0 && visibleLastOption > 0)
					y = drawTitledRow(g, !inGameMenu && cursorPos == 0,
						122 + tableRules[tableIndex][8], 121, y);
				if (visibleFirstOption <= 1 && visibleLastOption > 1)
					y = drawTitledRow(g, !inGameMenu && cursorPos == 1,
						126 + tableRules[tableIndex][9], 125, y);
				if (visibleFirstOption <= 2 && visibleLastOption > 2)
					drawTitledRow(g, !inGameMenu && cursorPos == 2,
						130 + tableRules[tableIndex][10], 129, y);
				break;

			case 15: // decks
				drawLabeledRow(g, !inGameMenu && cursorPos == 0,
					Integer.toString(deckCounts[tableRules[tableIndex][0]]), 86, y, 46);
				break;

			case 16: // payouts
			{
				// The payout value row reads its label from 88 plus the payout nibble, and the
				// tick rows read bits 0x10 to 0x40.
				last = 88 + (tableRules[tableIndex][1] & 0x0F);

				if (visibleFirstOption <= 0 && visibleLastOption > 0)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 0)
						drawHighlightBar(g, y - 1, 16);
					y = drawLabeledRow(g, selected,
						pngMidlet.labels[last], 87, y, 54);
				}

				if (visibleFirstOption <= 1 && visibleLastOption > 1)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 1)
						drawHighlightBar(g, y - 1, optionRanges[1][0][1] * 13);
					y = drawTickRow(g, tableRules[tableIndex][1] & 0x10, y, selected,
						ruleLines[0], optionRanges[1][0][1], pngMidlet.labels[92]);
				}

				if (visibleFirstOption <= 2 && visibleLastOption > 2)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 2)
						drawHighlightBar(g, y - 1, optionRanges[1][0][2] * 13);
					y = drawTickRow(g, tableRules[tableIndex][1] & 0x20, y, selected,
						ruleLines[1], optionRanges[1][0][2], pngMidlet.labels[93]);
				}

				if (visibleFirstOption <= 3 && visibleLastOption > 3)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 3)
						drawHighlightBar(g, y - 1, optionRanges[1][0][3] * 13);
					drawTickRow(g, tableRules[tableIndex][1] & 0x40, y, selected,
						ruleLines[2], optionRanges[1][0][3], pngMidlet.labels[94]);
				}
				break;
			}

			case 17:
				if (visibleFirstOption <= 0 && visibleLastOption > 0)
					y = drawGlyphRow(g, !inGameMenu && cursorPos == 0,
						111 + (tableRules[tableIndex][5] & 0x0F), 110,
						y, ruleLines[7], optionRanges[2][0][0]);

				if (visibleFirstOption <= 1 && visibleLastOption > 1)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 1)
						drawHighlightBar(g, y - 1, optionRanges[2][0][1] * 13);
					drawTickRow(g, tableRules[tableIndex][5] & 0x10, y, selected,
						ruleLines[3], optionRanges[2][0][1], pngMidlet.labels[114]);
				}
				break;

			case 18:
				drawGlyphRow(g, !inGameMenu && cursorPos == 0,
					116 + (tableRules[tableIndex][6] & 0x0F),
					115, y, ruleLines[8], optionRanges[3][0][0]);
				break;

			case 19:
				drawGlyphRow(g, !inGameMenu && cursorPos == 0,
					104 + (tableRules[tableIndex][4] & 0x0F),
					103, y, ruleLines[9], optionRanges[4][0][0]);
				break;

			case 20:
				if (visibleFirstOption <= 0 && visibleLastOption > 0)
					y = drawTitledRow(g, !inGameMenu && cursorPos == 0,
						96 + (tableRules[tableIndex][3] & 0x0F), 95, y);

				if (visibleFirstOption <= 1 && visibleLastOption > 1)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 1)
						drawHighlightBar(g, y - 1, optionRanges[5][0][1] * 13);
					drawTickRow(g, tableRules[tableIndex][3] & 0x10, y, selected,
						ruleLines[4], optionRanges[5][0][1], pngMidlet.labels[100]);
				}
				break;

			case 21:
				if (visibleFirstOption <= 0 && visibleLastOption > 0)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 0)
						drawHighlightBar(g, y - 1, optionRanges[6][0][0] * 13);
					y = drawTickRow(g, tableRules[tableIndex][2] & 0x10, y, selected,
						ruleLines[5], optionRanges[6][0][0], pngMidlet.labels[101]);
				}

				if (visibleFirstOption <= 1 && visibleLastOption > 1)
				{
					boolean selected = false;
					if (selected = !inGameMenu && cursorPos == 1)
						drawHighlightBar(g, y - 1, optionRanges[6][0][1] * 13);
					drawTickRow(g, tableRules[tableIndex][2] & 0x20, y, selected,
						ruleLines[6], optionRanges[6][0][1], pngMidlet.labels[102]);
				}
				break;

			case 22:
				drawTitledRow(g, !inGameMenu && cursorPos == 0,
					119 + (tableRules[tableIndex][7] & 0x0F), 118, y);
				break;

			// Labels start one past screen 8's list, which matches the shifted row mapping in
			// handleInput.
			case 23:
			{
				drawScreenTitle(g, 68);
				int rowY = 55;
				final int barY = 55 + 13 * (cursorPos - cursorScroll) - 1;
				g.translate(7, 0);
				drawHighlightBar(g, barY, 13);
				g.translate(-7, 0);
				final Image low = pngMidlet.images[1];
				final Image hi = pngMidlet.images[3];
				for (int i = 0; i < screenOptionCounts[screenState] && i != 7; ++i)
				{
					final int label = 76 + i + cursorScroll + 1;
					drawText(g, cursorPos == i + cursorScroll ? hi : low,
						pngMidlet.labels[label], 66, rowY, 1, 0);
					rowY += 13;
				}
				break;
			}

			// Shows seven of the nine entries starting at the cursor: cursor 2 shows ranks 3 to 9.
			case 24: // highscores
			{
				drawScreenTitle(g, 56 + selectedIndex);

				int rowY = 55;
				final Image low = pngMidlet.images[1];
				final Image hi = pngMidlet.images[3];
				final Image rank = pngMidlet.images[2];

				for (int f = 0; f < 7 && f < 9; ++f)
				{
					final int i = f + cursorPos;

					drawText(g, rank, "" + (i + 1), 8, rowY, 0, 0);
					drawText(g, low, highScoreNames[selectedIndex][i], 20, rowY, 0, 0);
					drawText(g, hi, "" + highScoreValues[selectedIndex][i][0] + "%",
						79, rowY, 2, 0);
					drawText(g, low, "" + highScoreValues[selectedIndex][i][1],
						122, rowY, 2, 0);
					rowY += 13;
				}
				break;
			}

			case 25: // new highscore
				drawScreenTitle(g, 44);
				drawText(g, lowClut, pngMidlet.labels[30], 66, 60, 1, 0);

				// The three letters sit 20 pixels apart with arrows on the selected one.
				drawKeyLetter(g, newInitials[0], 37, 73, cursorPos == 0, highlightColor);
				drawKeyLetter(g, newInitials[1], 57, 73, cursorPos == 1, highlightColor);
				drawKeyLetter(g, newInitials[2], 77, 73, cursorPos == 2, highlightColor);
				break;
		}

		if (optionScreen)
			g.translate(-7, 0);
	}

	private final void drawScreenTitle(final Graphics g, final int screenLabelID)
	{
		g.drawImage(pngMidlet.images[62], layoutCoords[0], layoutCoords[1], 0);
		g.setClip(7, 0, 132 - 14, 176);
		drawText(g, pngMidlet.images[3], pngMidlet.labels[screenLabelID],
			66, layoutCoords[1] + 3, 1, scrollPhase);
		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Fills h - 2 pixels in the current highlight colour between two dark lines just above and
	 * just below. The -7 shift cancels the caller's shift so x runs from 6 to 126.
	 */
	private final void drawHighlightBar(final Graphics g, final int y, final int h)
	{
		g.translate(-7, 0);

		g.setColor(highlightColor);
		g.fillRect(6, y, 132 - 12, h - 2);
		g.setColor(0x570F03);
		g.drawLine(6, y - 1, 132 - 6, y - 1);
		g.drawLine(6, (y - 1) + (h - 1), 132 - 6, (y - 1) + (h - 1));
		g.translate(7, 0);
	}

	private void drawKeyLetter(final Graphics g, final char letter, final int x, final int y,
		final boolean selected, final int color)
	{
		if (selected)
		{
			g.drawImage(pngMidlet.images[34], x + 4, y,
				Graphics.LEFT | Graphics.TOP);

			g.drawImage(pngMidlet.images[33], x + 4, y + 8 + 17,
				Graphics.LEFT | Graphics.TOP);
		}

		final int fy = y + 7;
		g.setColor(0xC7AB40);
		g.drawRect(x, fy, 17, 16);

		if (selected)
			g.setColor(color);
		else
			g.setColor(0x3B2E1F);
		g.fillRect(x + 1, fy + 1, 16, 15);

		final Image img = selected ? pngMidlet.images[3] :
			pngMidlet.images[1];

		drawText(g, img, String.valueOf(letter), x + 9, fy + 4, 1, 0);
	}

	/**
	 * Draws a boxed value with side arrows when the row can be changed. The text is clipped to the
	 * box and scrolls while selected or disabled.
	 */
	private void drawOptionRow(final Graphics g, final String text, int x, final int y,
		final int w, final boolean selected, final boolean disabled, final int selColor)
	{
		if (!disabled)
		{
			g.drawImage(pngMidlet.images[36], x, y + 7, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(pngMidlet.images[35], x + w, y + 7, Graphics.VCENTER | Graphics.RIGHT);
		}

		x += 6;
		final int rw = w - 12;

		g.setColor(0xC7AB40);
		g.drawRect(x, y, rw - 1, 14);

		if (selected && !disabled)
			g.setColor(selColor);
		else
			g.setColor(0x3B2E1F);
		g.fillRect(x + 1, y + 1, rw - 2, 13);

		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();
		g.setClip(x + 1, y + 3, rw - 1, 11);
		drawText(g, selected && !disabled ? pngMidlet.images[3] : pngMidlet.images[1],
			text, x + (rw >> 1), y + 3, 1, selected || disabled ? blinkPhase : 0);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws the label on the left and the value box on the right, then returns y advanced by 16
	 * for the next row.
	 */
	private final int drawLabeledRow(final Graphics g, final boolean selected,
		final String value, final int labelIndex, int y, final int valueWidth)
	{
		drawText(g, selected ? pngMidlet.images[3] : pngMidlet.images[1],
			pngMidlet.labels[labelIndex], 0, y, 0, 0);

		drawOptionRow(g, value, 132 - valueWidth - 14, y - 1, valueWidth,
			selected, inGameMenu, highlightColor);

		y += 16;
		return y;
	}

	private final int drawTitledRow(final Graphics g, final boolean selected,
		final int rowValue, final int labelIndex, int y)
	{
		drawText(g, selected ? pngMidlet.images[3] : pngMidlet.images[1],
			pngMidlet.labels[labelIndex], 0, y, 0, 0);

		y += 13;
		drawOptionRow(g, pngMidlet.labels[rowValue], 0, y - 1, 118,
			selected, inGameMenu, highlightColor);
		y += 16;
		return y;
	}

	/**
	 * Draws wrapped label lines (one fewer than the row's height, which counts the box line) and
	 * then the value box. It returns the y below the box.
	 */
	private final int drawGlyphRow(final Graphics g, final boolean selected,
		final int rowValue, final int labelIndex, final int y, final short[] glyphs, final int glyphCount)
	{
		int value = y + drawWrappedText(
			selected ? pngMidlet.images[3] : pngMidlet.images[1],
			pngMidlet.images[3], glyphs, 0, glyphCount - 1,
			pngMidlet.labels[labelIndex], g, 0, y, 13) * 13;

		drawOptionRow(g, pngMidlet.labels[rowValue], 0, value - 1, 118,
			selected, inGameMenu, highlightColor);

		value += 16;

		return value;
	}

	/**
	 * Height is the text lines minus one, times 13, plus 16. Example: a two-line row advances 29
	 * pixels.
	 */
	private final int drawTickRow(final Graphics g, final int ticked,
		final int y, final boolean selected, final short[] glyphs, final int length, final String text)
	{
		g.drawImage(ticked != 0 ? pngMidlet.images[6] : pngMidlet.images[7],
			102, y - 1, 0);

		final Image hiClut = pngMidlet.images[3];
		return y + (drawWrappedText(selected ? hiClut : pngMidlet.images[1],
			hiClut, glyphs, 0, length, text, g, 0, y, 13) - 1)
			* 13 + 16;
	}

	/**
	 * The seat's colour depends on the highlight. Totals are drawn once the round starts: BUST and
	 * BJ as images, "hard/soft" as two numbers split by a line. The bet label turns to the bright
	 * strip image after a win.
	 */
	private final void drawSeat(final Graphics g, final int index, final boolean highlighted)
	{
		final int x = seatPositions[index][0];
		final int y = seatPositions[index][1];

		Image clut = highlighted ? pngMidlet.images[1] : pngMidlet.images[2];
		if (highlighted)
			g.drawImage(pngMidlet.images[28], x, y, 0);
		else
			g.drawImage(pngMidlet.images[32], x, y, 0);

		if (roundStarted)
			if (handStrings[index].equals("BUST"))
				g.drawImage(pngMidlet.images[30],
					x + labelOffsets[0][0], y + labelOffsets[0][1], 0);
			else if (handStrings[index].equals("BJ"))
				g.drawImage(pngMidlet.images[29],
					x + labelOffsets[1][0], y + labelOffsets[1][1], 0);
			else
			{
				int j = 0;

				if ((j = handStrings[index].indexOf("/")) != -1)
				{
					drawText(g, clut, handStrings[index].substring(0, j),
						x + labelOffsets[4][0], y + labelOffsets[4][1], 1, 0);

					drawText(g, clut, handStrings[index].substring(j + 1),
						x + labelOffsets[5][0], y + labelOffsets[5][1], 1, 0);

					g.setColor(0x222222);
					g.drawLine(x + labelOffsets[2][0], y + labelOffsets[2][1],
						x + labelOffsets[3][0], y + labelOffsets[3][1]);
				}
				else
					drawText(g, clut, handStrings[index], x + labelOffsets[6][0],
						y + labelOffsets[6][1], 1, 0);
			}

		if (betWon[index])
			clut = pngMidlet.images[3];

		drawText(g, clut, betLabels[index], x + labelOffsets[7][0], y +
			labelOffsets[7][1], 1, 0);
	}

	/**
	 * Draws the table, chip count, seats, chips and cards, then at most one overlay: the bankrupt
	 * box, the game-over box, the round banner and result popup, the hint box, or the option list.
	 * The scroll offset is applied at the start and undone at every exit.
	 */
	private void drawBoard(final Graphics g)
	{
		g.setClip(0, 0, 132, 176);
		g.translate(-scrollOffset[0], -scrollOffset[1]);

		g.drawImage(pngMidlet.images[40], 0, 0, 0);

		// Payout nibbles 1 to 3 choose the printed payout images. Nibble 0 draws none over the
		// background.
		final int payout = tableRules[tableIndex][1] & 0x0F;
		if (payout == 2)
		{
			g.drawImage(pngMidlet.images[43], boardCoords[0][0], boardCoords[0][1], 0);
			g.drawImage(pngMidlet.images[45], boardCoords[1][0], boardCoords[1][1], 0);
		}
		else if (payout == 1)
		{
			g.drawImage(pngMidlet.images[42], boardCoords[0][0], boardCoords[0][1], 0);
			g.drawImage(pngMidlet.images[44], boardCoords[1][0], boardCoords[1][1], 0);
		}
		else if (payout == 3)
		{
			g.drawImage(pngMidlet.images[41], boardCoords[0][0], boardCoords[0][1], 0);
			g.drawImage(pngMidlet.images[44], boardCoords[1][0], boardCoords[1][1], 0);
		}

		final int image = 10 + tableRules[tableIndex][10];
		g.drawImage(pngMidlet.images[image], boardCoords[2][0], boardCoords[2][1], 0);

		if (tableRules[tableIndex][9] == 2)
			g.drawImage(pngMidlet.images[63], boardCoords[3][0], boardCoords[3][1], 0);
		else
		{
			final int table = 8 + tableRules[tableIndex][9];
			g.drawImage(pngMidlet.images[table], boardCoords[4][0], boardCoords[4][1], 0);
		}

		g.drawImage(pngMidlet.images[22], boardCoords[5][0], boardCoords[5][1], 0);

		// The chip text is rebuilt only when the count changes.
		if (settings[3] != lastChips)
		{
			lastChips = settings[3];
			chipsText = Integer.toString(settings[3]);
		}
		drawText(g, pngMidlet.images[1], chipsText, 66,
			boardCoords[5][1] + 3, 1, 0);

		if (!bankrupt && !gameOver)
		{
			// After a split, each split seat is highlighted while active, and both are highlighted
			// when no list or hint is shown.
			if (activeHand > 0)
			{
				final boolean hintBox = learnMode && hintShown && settings[4] == 1;
				final boolean inactiveClr = !(hintBox || optionsVisible);
				drawSeat(g, 1, activeHand == 1 || inactiveClr);
				drawSeat(g, 2, activeHand == 2 || inactiveClr);
			}
			else
				drawSeat(g, 0, true);

			if (roundStarted)
			{
				g.drawImage(pngMidlet.images[31], seatPositions[3][0],
					seatPositions[3][1], 0);

				drawText(g, pngMidlet.images[1], handStrings[3],
					seatPositions[3][0] + 19, seatPositions[3][1] + 2, 1, 0);

				drawChips(g, insuranceBet, chipPositions[3], -1);
				for (int i = 0; i < 3; ++i)
					drawChips(g, bets[i], chipPositions[i], -1);
			}
			for (int i = 0; i < 4; ++i)
				for (int j = 0; j < cardCount[i]; ++j)
					cardSprites[i][j].paint(g);
			g.setClip(0, 0, 132, 176);
			if (chipMoveActive)
				drawChips(g, moveAmount, chipMovePos, -1);
			if (chipStackActive)
				drawChips(g, moveAmount, chipMovePos, moveStep);
		}

		// The box height grows 13 per wrapped line and is centred in 128 rows. The early return
		// skips the cards and all other overlays.
		if (bankrupt)
		{
			final int h = 23 + boxLineCounts[1] * 13;
			final int y = ((128 - h) >> 1) + scrollOffset[1];
			g.translate(3, y);

			g.setClip(0, -10, 132, 176);
			g.setColor(0xD12500);
			g.fillRect(2, 2, 122, h - 4);
			drawFrame(g, 126, h);

			drawText(g, pngMidlet.images[1], pngMidlet.labels[25], 63, 6, 1, 0);

			drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
				boxLines[1], 0, boxLineCounts[1],
				pngMidlet.labels[27], g, 126, 19, 13);

			g.translate(-3, -y);
			g.setClip(0, 0, 132, 176);
			g.translate(scrollOffset[0], scrollOffset[1]);
			return;
		}

		// The height depends on which texts show: none for the custom table, otherwise the rank or
		// no-rank pair of texts.
		if (gameOver)
		{
			int h = 44;
			if (tableIndex != 4)
			{
				if (hiScoreSlot == -1)
					h = 44 + (boxLineCounts[0] + boxLineCounts[1]) * 13;
				else
					h = 44 + (boxLineCounts[3] + boxLineCounts[2]) * 13;
			}
			final int y = ((128 - h) >> 1) + scrollOffset[1];

			g.translate(3, y);

			g.setClip(0, -10, 132, 176);
			g.setColor(0xD12500);
			g.fillRect(2, 2, 122, h - 4);
			drawFrame(g, 126, h);

			drawText(g, pngMidlet.images[1], pngMidlet.labels[24], 63, 6, 1, 0);

			drawText(g, pngMidlet.images[3], hiScorePercent + "%", 29, 22, 0, 0);

			drawText(g, pngMidlet.images[1], "" + hiScoreChips, 74, 22, 0, 0);

			if (tableIndex != 4)
			{
				if (hiScoreSlot == -1)
				{
					final int ny = 38 + drawWrappedText(pngMidlet.images[1],
						pngMidlet.images[3], boxLines[0], 0, boxLineCounts[0],
						pngMidlet.labels[26], g, 126, 38, 13) * 13;

					drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
						boxLines[1], 0, boxLineCounts[1],
						pngMidlet.labels[27], g, 126, ny, 13);
				}
				else
				{
					final int ny = 38 + drawWrappedText(pngMidlet.images[1],
						pngMidlet.images[3], boxLines[3], 0, boxLineCounts[3],
						pngMidlet.labels[29], g, 126, 38, 13) * 13;

					drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
						boxLines[2], 0, boxLineCounts[2],
						pngMidlet.labels[28], g, 126, ny, 13);
				}
			}

			// Bottom-edge sparkles follow the box height so they stay on its lower border.
			boxSparklePositions[3][1] = h - 2;
			boxSparklePositions[6][1] = h - 2;
			boxSparklePositions[8][1] = h - 2;

			for (int i = 0; i < 9; ++i)
				if (sparkleTimers[i] == 0)
				{
					final short p = AnimatedSprite.frameTable[sparkleFrames[i][0]][sparkleFrames[i][1]];
					g.drawImage(pngMidlet.images[p], boxSparklePositions[i][0],
						boxSparklePositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
				}

			g.translate(-3, -y);
			g.setClip(0, 0, 132, 176);
			g.translate(scrollOffset[0], scrollOffset[1]);
			return;
		}

		if (!learnMode)
		{
			if (bannerTimer > 0)
			{
				g.translate(81 - scrollOffset[0], scrollOffset[1]);
				g.setColor(0xD12500);
				g.fillRect(2, 2, 47, 32);
				drawFrame(g, 51, 36);

				drawText(g, pngMidlet.images[1], pngMidlet.labels[8], 25, 6, 1, 0);
				drawText(g, pngMidlet.images[1], handsPlayed + "/" + 20, 25, 19, 1, 0);

				g.translate(-(81 - scrollOffset[0]), -scrollOffset[1]);
				g.setClip(0, 0, 132, 176);
			}

			// The popup sits on the side away from the active split hand. When the choice was
			// right, its mark alternates images every 200 ms and sparkles play on it.
			if (resultPopupTimer > 0)
			{
				g.setClip(0, -10, 132, 176);
				if (activeHand == 1)
					g.translate(scrollOffset[0], 42);
				else
					g.translate(92 - scrollOffset[0], 42);

				g.setColor(0xD12500);
				g.fillRect(2, 2, 36, 24);

				drawFrame(g, 40, 28);

				drawText(g, pngMidlet.images[1], hiScorePercent + "%", 20, 11, 1, 0);

				if (choiceCorrect)
				{
					if (bannerColorTimer < 200)
						g.drawImage(pngMidlet.images[24], 11, -8, 0);
					else
						g.drawImage(pngMidlet.images[23], 11, -8, 0);

					for (int i = 0; i < 5; ++i)
						if (sparkleTimers[i] == 0)
						{
							final short p = AnimatedSprite.frameTable[sparkleFrames[i][0]][sparkleFrames[i][1]];
							g.drawImage(pngMidlet.images[p], popupSparklePositions[i][0],
								popupSparklePositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
						}
				}
				else
					g.drawImage(pngMidlet.images[24], 11, -8, 0);

				if (activeHand == 1)
					g.translate(-scrollOffset[0], -42);
				else
					g.translate(-(92 - scrollOffset[0]), -42);
				g.setClip(0, 0, 132, 176);
			}
		}

		final boolean hintBox = learnMode && hintShown && settings[4] == 1;
		// Hint boxes hold two lines in 31 pixels and grow 13 per extra line: four lines give 57.
		int hintHeight = 31;
		if (hintBox)
		{
			// hint box
			if (hintLineCounts[hintIndex - 1] > 2)
				hintHeight = 31 + (hintLineCounts[hintIndex - 1] - 2) * 13;

			final int h = hintHeight + 4;
			g.translate(2, 34 + scrollOffset[1]);

			g.setColor(0x8620);
			g.fillRect(2, 2, 124, hintHeight);

			g.setColor(0x5414);
			g.drawImage(pngMidlet.images[26], 5, 5, 0);

			g.translate(28, 0);
			drawWrappedText(pngMidlet.images[1], pngMidlet.images[3],
				hintLines[hintIndex - 1], 0, hintLineCounts[hintIndex - 1],
				pngMidlet.labels[31 + hintIndex - 1], g, 0, 7, 13);
			g.translate(-28, 0);
			drawFrame(g, 128, h);
			g.translate(-2, -(34 + scrollOffset[1]));
			g.setClip(0, 0, 132, 176);
		}
		else if (optionsVisible)
		{
			// Rows are 12 pixels apart, and the width is the widest label plus 24. An insurance
			// question adds an 11-pixel header. The top is kept between the scroll offset and 26
			// pixels below it, and the list moves to the right when hand 1 is active.
			final int len = optionCount;

			final int listH = (len - 1) * 12 + 11;
			final int w = 14 + maxLabelWidth + 10;
			int h = listH + 4;

			if (insuranceQuestion)
				h += 11;

			int listY = seatPositions[0][1] - 4 - h;
			if (activeHand > 0)
				listY -= 5;

			if (listY < scrollOffset[1])
				listY = scrollOffset[1];
			if (listY > 26 + scrollOffset[1])
				listY = 26 + scrollOffset[1];

			g.translate(scrollOffset[0], 0);

			if (activeHand == 1)
				g.translate(132 - w - 2 * scrollOffset[0] - 5, 0);

			if (insuranceQuestion)
				listY += 11;

			g.setColor(0x8620);
			g.fillRect(12, listY + 2, w - 14, listH);

			g.setColor(0x989E9B);
			g.fillRect(2, listY + 2, 9, listH);

			g.setColor(0x5414);
			for (int i = 1; i < len; ++i)
				g.drawLine(2, listY + 1 + i * 12, w - 2,
					listY + 1 + i * 12);

			g.setColor(0x5F5851);
			for (int i = 0; i < len; ++i)
			{
				if (optionEnabled[i] == 0)
					g.fillRect(12, listY + 2 + i * 12, w - 14, 11);
			}

			g.setColor(0x332F2F);
			g.drawLine(11, listY + 2, 11, listY + 2 + listH);

			g.setColor(highlightColor);
			g.fillRect(12, listY + 2 + selectedOption * 12, w - 14, 11);

			if (insuranceQuestion)
			{
				listY -= 11;
				g.setColor(0x8620);
				g.fillRect(2, listY + 2, w - 4, 11);

				drawText(g, pngMidlet.images[3], pngMidlet.labels[14], w >> 1,
					listY + 1 + 2, 1, 0);
			}

			g.translate(0, listY);
			drawFrame(g, w, h);
			g.translate(0, -listY);

			if (insuranceQuestion)
			{
				listY += 11;

				g.setColor(colors[2]);
				g.drawLine(1, listY + 1, w - 2, listY + 1);
			}

			for (int i = 0; i < len; ++i)
			{
				final int lblID = options[i][0];
				final int keyID = options[i][1];
				final int clut = i == selectedOption ? 3 : optionEnabled[i] == 1 ? 1 : 2;

				drawText(g, pngMidlet.images[clut], keyLabels[keyID], 3,
					listY + 2 + 1, 0, 0);
				drawText(g, pngMidlet.images[clut], pngMidlet.labels[lblID], 13,
					listY + 2 + 1, 0, 0);

				if (options[i][2] >= 8 && options[i][2] <= 11)
				{
					final int icon = options[i][4];
					g.drawImage(pngMidlet.images[icon], w - 2,
						listY + 2, Graphics.RIGHT | Graphics.TOP);
				}

				// Markers blink on the first half of each fade second. Learn mode shows the
				// suggestion unless hint mode is 2, and play mode shows the scored suggestion
				// after a choice.
				if (colorTimer < 500)
				{
					// suggested action
					if (learnMode && options[i][2] == suggestedAction && settings[4] != 2)
						g.drawImage(pngMidlet.images[27], w + 4, listY + 1,
							Graphics.RIGHT | Graphics.TOP);
					// marks the suggested action after the player's choice
					if (!learnMode && choiceMarked && options[i][2] == scoredSuggestion)
						g.drawImage(pngMidlet.images[25], w + 4, listY + 1,
							Graphics.RIGHT | Graphics.TOP);
				}
				listY += 12;
			}
			if (activeHand == 1)
				g.translate(-(132 - w - 2 * scrollOffset[0] - 5), 0);
			g.translate(-scrollOffset[0], 0);
		}
		g.setClip(0, 0, 132, 176);

		g.translate(scrollOffset[0], scrollOffset[1]);
	}

	/**
	 * Two nested one-pixel rectangles, outer dark and inner light, inside w by h.
	 */
	private void drawFrame(final Graphics g, final int w, final int h)
	{
		g.setColor(colors[3]);
		g.drawRect(0, 0, w - 1, h - 1);

		g.setColor(colors[2]);
		g.drawRect(1, 1, w - 3, h - 3);
	}

	/**
	 * Sets defaults first, then overlays the first record of "data" if present. A wrong section
	 * marker throws, the catch only prints it, and fields read before that point stay. Scores
	 * outside 1 to 100 percent or 1 to 1000000 chips keep their defaults. Finally it copies the
	 * values into use and clamps settings and the custom table's look bytes.
	 */
	private static void loadSettings()
	{
		try
		{
			savedSettings[0] = 1; // sound
			savedSettings[1] = 1; // animations
			savedSettings[3] = 1000; // chips
			savedSettings[4] = 0; // hint mode

			highScoreNames = new String[4][9];
			highScoreValues = new int[4][9][2];
			for (int i = 0; i < 4; ++i)
				for (int j = 0; j < 9; ++j)
				{
					// Default rows start at 90% and fall by 10 per row, so row 8 holds 10%.
					highScoreNames[i][j] = "AAA";

					// percent
					highScoreValues[i][j][0] = (9 - j) * 10;
					// chips
					highScoreValues[i][j][1] = 1000;
				}

			final RecordStore rs = RecordStore.openRecordStore("data", true);

			final RecordEnumeration records = rs.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				final byte[] data = rs.getRecord(records.nextRecordId());
				int pos = 0;
				if (data[pos++] != 0x66) // f
					throw new Exception();

				for (int i = 0; i < 5; ++i)
				{
					savedSettings[i] = (data[pos++] & 0x0FF) << 24;
					savedSettings[i] |= (data[pos++] & 0x0FF) << 16;
					savedSettings[i] |= (data[pos++] & 0x0FF) << 8;
					savedSettings[i] |= data[pos++] & 0x0FF;
				}

				if (data[pos++] != 0x55) // U
					throw new Exception();

				for (int i = 0; i <= 10; ++i)
					savedRules[i] = data[pos++];

				if (data[pos++] != 0x44) // D
					throw new Exception();

				for (int i = 0; i < 4; ++i)
					for (int j = 0; j < 9; ++j)
					{
						highScoreNames[i][j] = new String(data, pos, 3);
						pos += 3;
					}

				if (data[pos++] != 0x33) // 3
					throw new Exception();

				for (int i = 0; i < 4; ++i)
					for (int j = 0; j < 9; ++j)
					{
						int p = (data[pos++] & 0x0FF) << 24;
						p |= (data[pos++] & 0x0FF) << 16;
						p |= (data[pos++] & 0x0FF) << 8;
						p |= data[pos++] & 0x0FF;

						if (p > 0 && p <= 100)
							highScoreValues[i][j][0] = p; // %

						p = (data[pos++] & 0x0FF) << 24;
						p |= (data[pos++] & 0x0FF) << 16;
						p |= (data[pos++] & 0x0FF) << 8;
						p |= data[pos++] & 0x0FF;

						if (p > 0 && p <= 1000000)
							highScoreValues[i][j][1] = p; // chips
					}
			}
			rs.closeRecordStore();
		}
		catch (final Exception exc)
		{
			exc.printStackTrace();
		}
		settingsLoaded = true;
		hiScoreDirty = false;
		System.arraycopy(savedSettings, 0, settings, 0, 5);

		System.arraycopy(savedRules, 0, tableRules[4], 0, 11);

		if (settings[1] < 0 || settings[1] > 1)
			settings[1] = 1;

		if (settings[0] < 0 || settings[0] > 1)
			settings[0] = 1;

		if (settings[4] < 0 || settings[4] > 2)
			settings[4] = 1;

		if (tableRules[4][8] < 0 || tableRules[4][8] > 2)
			tableRules[4][8] = 0;
		if (tableRules[4][9] < 0 || tableRules[4][9] > 2)
			tableRules[4][9] = 0;
		if (tableRules[4][10] < 0 || tableRules[4][10] > 1)
			tableRules[4][10] = 0;
	}

	/**
	 * Writes only when a setting or a custom rule byte differs from what was loaded, or when
	 * scores changed. Older records are deleted so one record remains.
	 */
	private static void saveSettings()
	{
		if (!settingsLoaded)
			return;

		boolean dirty = false;

		for (int i = 0; i < 5; ++i)
			if (settings[i] != savedSettings[i])
			{
				dirty = true;
				break;
			}

		// All eleven rule bytes, the table look included, are compared with the saved copy.
		for (int i = 0; i <= 10; ++i)
			if (tableRules[4][i] != savedRules[i])
			{
				dirty = true;
				break;
			}

		if (dirty || hiScoreDirty)
			try
			{
				final RecordStore rs = RecordStore.openRecordStore("data", true);
				final RecordEnumeration records = rs.enumerateRecords(null, null, false);
				while (records.hasNextElement())
					rs.deleteRecord(records.nextRecordId());

				// Record size: 1 + 20 setting bytes, 1 + 11 rule bytes, 1 + 108 name bytes (36
				// names of 3), 1 + 288 score bytes (36 pairs of ints) = 431.
				final byte[] data = new byte[431];
				int pos = 0;

				data[pos++] = 0x66; // f
				for (int i = 0; i < 5; ++i)
				{
					final int p = settings[i];
					data[pos++] = (byte) (p >> 24);
					data[pos++] = (byte) ((p >> 16) & 0xFF);
					data[pos++] = (byte) ((p >> 8) & 0xFF);
					data[pos++] = (byte) ((p >> 0) & 0xFF);
				}

				data[pos++] = 0x55; // U

				for (int i = 0; i <= 10; ++i)
					data[pos++] = tableRules[4][i];

				data[pos++] = 0x44; // D

				for (int i = 0; i < 4; ++i)
					for (int j = 0; j < 9; ++j)
					{
						final byte[] b = highScoreNames[i][j].getBytes();
						data[pos++] = b[0];
						data[pos++] = b[1];
						data[pos++] = b[2];
					}

				data[pos++] = 0x33; // 3
				for (int i = 0; i < 4; ++i)
					for (int j = 0; j < 9; ++j)
					{
						final int p = highScoreValues[i][j][0];
						data[pos++] = (byte) (p >> 24);
						data[pos++] = (byte) ((p >> 16) & 0xFF);
						data[pos++] = (byte) ((p >> 8) & 0xFF);
						data[pos++] = (byte) ((p >> 0) & 0xFF);

						final int chips = highScoreValues[i][j][1];
						data[pos++] = (byte) (chips >> 24);
						data[pos++] = (byte) ((chips >> 16) & 0xFF);
						data[pos++] = (byte) ((chips >> 8) & 0xFF);
						data[pos++] = (byte) ((chips >> 0) & 0xFF);
					}

				rs.addRecord(data, 0, 431);
				rs.closeRecordStore();
			}
			catch (final Exception exc)
			{
				exc.printStackTrace();
			}
	}

	/**
	 * Splits greedily from 500 down to 5, fills chipCounts and returns the number of chips.
	 * Example: 165 gives one each of 100, 50, 10 and 5. Any remainder below 5 is dropped.
	 */
	private final int splitIntoChips(int value)
	{
		int count = 0;
		for (int i = 4; i >= 0; --i)
		{
			chipCounts[i] = 0;
			while (value >= chipDenominations[i][0])
			{
				++chipCounts[i];
				value -= chipDenominations[i][0];
				++count;
			}
		}
		return count;
	}

	/**
	 * Draws a chip stack, largest chips first and 2 pixels higher each. A positive limit skips the
	 * first chips so that only `limit` show. Above five chips, the second half goes in a stack
	 * shifted by chipPositions[4]: seven chips show as 4 plus 3. Example: 165 draws images 14, 13,
	 * 16 and 21.
	 */
	private final void drawChips(final Graphics g, int value, final int[] pos, final int limit)
	{
		if (limit == 0 || value < 5)
			return;

		int offset = 0;
		boolean alternate = false;

		final int chips = splitIntoChips(value);

		g.drawImage(pngMidlet.images[46], pos[0], pos[1], 0);

		// Up to five chips stay in one stack, and more are split with the first stack taking the
		// odd one.
		final int stackSize = chips <= 5 ? 100 : (chips >> 1) + chips % 2;

		int pass = 0;
		if (chips > limit && limit > 0)
			pass = chips - limit;

		int stackCount = 0;
		for (int i = 4; i >= 0; --i)
			while (chipCounts[i]-- > 0)
			{
				if (pass-- > 0)
					continue;
				int t = chipDenominations[i][1];
				if (alternate) // alternate chip images
					++t;
				alternate = !alternate;

				if (stackCount++ == stackSize)
				{
					// start a second stack
					g.translate(chipPositions[4][0], chipPositions[4][1]);
					g.drawImage(pngMidlet.images[46], pos[0], pos[1], 0);
					offset = 0;
				}

				g.drawImage(pngMidlet.images[t], pos[0], pos[1] - offset, 0);
				offset += 2;
			}
		// The second-stack offset was applied once more than stackSize chips were drawn.
		if (stackCount > stackSize)
			g.translate(-chipPositions[4][0], -chipPositions[4][1]);
	}
}
