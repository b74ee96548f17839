import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the game as the host runs it, MicroEmulator headless with the project's device. */
final class Phone
{
	/**
	 * Key codes handed to keyPressed. Chip keys are given as the characters '0' to '9'.
	 */
	static final int SOFT_LEFT = -202, SOFT_RIGHT = -203, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	/**
	 * Set once per JVM, so every restart in the run reuses the same record-store files.
	 */
	private static String home;

	/** The last uncaught exception was the host's race in EventDispatcher.put (see start). */
	private static volatile boolean hostRace;

	/**
	 * Starts pngMidlet the way the host does: the jar's attributes, the device profile, record
	 * stores in files under a home of this JVM's own, so that a restart finds them again. Returns
	 * once the language menu takes keys.
	 * <p>
	 * MicroEmulator 2.0.4's EventDispatcher.put reads the pending paint event twice while its
	 * event thread may clear it in between. The game's first two repaints (loadStrings', then the
	 * first frame's) can meet that and end the game thread with a NullPointerException. For that
	 * crash alone the host is started again, as a player would; any other end of the game thread
	 * is returned as it is.
	 */
	static pngMidlet start()
	{
		try
		{
			if (home == null)
			{
				// user.home has to be set before the first Headless start, because the file record
				// stores go under it.
				System.setProperty("user.home", home = Files.createTempDirectory("phone").toString());
				Thread.setDefaultUncaughtExceptionHandler((t, e) ->
				{
					// Every uncaught exception overwrites this flag, so it describes only the
					// latest one.
					hostRace = e instanceof NullPointerException && e.getStackTrace()[0].getClassName()
						.equals("org.microemu.device.ui.EventDispatcher");
					e.printStackTrace();
				});
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		// There are at most three starts, and the third is returned whatever happened.
		for (int attempt = 1; ; ++attempt)
		{
			// Remembering the running MIDlet keeps the wait below from accepting the previous run.
			Object before = MIDletBridge.getCurrentMIDlet();
			Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--device",
				"handset/device.xml", "pngMidlet", "--propertiesjad", "src/main/jad/MANIFEST.MF"});
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof pngMidlet
				&& MIDletBridge.getCurrentMIDlet() != before);
			pngMidlet m = midlet();
			waitFor("the canvas", () -> m.gameCanvas != null);
			// This also ends when the game thread dies, so a crashed start does not wait the full
			// 20 s.
			waitFor("the language menu", () -> m.thread.getState() == Thread.State.TERMINATED
				|| m.gameCanvas.gameState == 1 && takesKeys());
			if (m.thread.isAlive() || !hostRace || attempt == 3)
				return m;
			hostRace = false;
			try
			{
				// The crashed MIDlet is ended before the host starts it again.
				MIDletBridge.getMIDletAccess(m).destroyApp(true);
			}
			catch (MIDletStateChangeException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Main menu Exit, confirmed: the MIDlet saves and ends, the host's launcher is back. */
	static void exit()
	{
		menu(6);
		press(SELECT);
		pngMidlet m = midlet();
		// This uses key, not press, because press waits for a frame after the key and the MIDlet
		// ends instead.
		key(SELECT);
		waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != m);
	}

	/** Starts the game and chooses English: the main menu. */
	static BlackjackCanvas englishMenu()
	{
		BlackjackCanvas c = start().gameCanvas;
		press(SELECT);
		waitFor("the main menu", () -> c.gameState == 3);
		return c;
	}

	/** Moves the main menu's cursor to an entry. */
	static void menu(int entry)
	{
		waitForKeys();
		// After 12 steps the cursor is taken as unable to reach the entry.
		for (int i = 0; getInt(canvas(), "cursorPos") != entry; ++i)
		{
			if (i == 12)
				throw new AssertionError("the cursor does not reach " + entry);
			press(getInt(canvas(), "cursorPos") < entry ? DOWN : UP);
		}
	}

	/** From the main menu: Learn (entry 0) or Play (entry 1), then one of the tables; betting opens. */
	static BlackjackCanvas table(int mode, int table)
	{
		BlackjackCanvas c = canvas();
		menu(mode);
		press(SELECT);
		menu(table);
		press(SELECT);
		waitForBetting();
		return c;
	}

	/** After a table was chosen: the first round's betting options are up. */
	static void waitForBetting()
	{
		BlackjackCanvas c = canvas();
		waitFor("the table", () -> c.gameState == 4);
		// While roundStarted is false, the options shown are betting options and not a decision.
		waitFor("the betting options", () -> idle() && !(Boolean) get(c, "roundStarted"));
	}

	/** Back to the main menu through the in-game menu. */
	static void toMainMenu()
	{
		// At the table the right soft key first opens the in-game menu, whose entry 4 leads to the
		// main menu.
		if (canvas().gameState == 4)
			press(SOFT_RIGHT);
		menu(4);
		press(SELECT);
		waitFor("the main menu", () -> getInt(canvas(), "screenState") == 0);
	}

	/** The game takes keys and an option list waits for the player. */
	static boolean idle()
	{
		return takesKeys() && canvas().optionsVisible;
	}

	/**
	 * Whether the next frame takes a key, read from the fields that frame reads. update drops keys
	 * until the host's showNotify sets mainRunning, and clears them in the frame after a screen
	 * change (pendingReset); at the table updateGameplay looks at keys only when no command or
	 * step is queued and updateTimers is not busy. The fields are read only while the loop sleeps
	 * between two frames, and only if no frame ran meanwhile, so no frame is seen half done. Once
	 * true, it stays true until a key comes.
	 */
	static boolean takesKeys()
	{
		BlackjackCanvas c = canvas();
		long frame = c.lastFrameTime;
		if (!betweenFrames() || !pngMidlet.mainRunning || c.pendingReset)
			return false;
		boolean takes = c.gameState == 1 || c.gameState == 3;
		if (c.gameState == 4)
		{
			takes = c.commandSize == 0 && c.stepQueueSize == 0 && getInt(c, "resultTimer") == 0
				&& !(Boolean) get(c, "chipMoveActive") && !(Boolean) get(c, "chipStackActive");
			for (int i = 0; i < 4; ++i)
				for (int j = 0; j < c.cardCount[i]; ++j)
					takes &= c.cardSprites[i][j].frames == null;
		}
		return takes && c.lastFrameTime == frame && betweenFrames();
	}

	/** The game thread sleeps in pngMidlet.run's loop, between two frames. */
	private static boolean betweenFrames()
	{
		StackTraceElement[] s = midlet().thread.getStackTrace();
		int i = 0;
		// The java.* frames (Thread.sleep and its callees) are skipped, and the first frame after
		// them must be pngMidlet's. i > 0 requires the thread to be inside such a call.
		while (i < s.length && s[i].getClassName().startsWith("java."))
			++i;
		return i > 0 && i < s.length && s[i].getClassName().equals("pngMidlet");
	}

	static void waitForKeys()
	{
		waitFor("the game to take keys", Phone::takesKeys);
	}

	/** Waits until an option list waits for the player. */
	static void waitForOptions()
	{
		waitFor("an option list", () -> idle());
	}

	/** The cards the next draws give, in order (A 2..9 T J Q K), then the random deck again. */
	static final ArrayDeque<Character> deck = new ArrayDeque<>();

	static void rig(String cards)
	{
		// The Random is replaced only once. Later rigs only append to the deck.
		if (!(pngMidlet.random instanceof RiggedRandom))
			pngMidlet.random = new RiggedRandom();
		for (char card : cards.toCharArray())
			deck.add(card);
	}

	private static final class RiggedRandom extends Random
	{
		@Override
		public int nextInt()
		{
			// Only draws made under drawCard are rigged. Any other nextInt, or a call with an
			// empty queue, gets a real random number.
			if (deck.isEmpty() || !StackWalker.getInstance().walk(s -> s.anyMatch(
				f -> f.getMethodName().equals("drawCard"))))
				return super.nextInt();
			// A card's rank is its position in the string, so A is 0, T is 9 and K is 12.
			int rank = "A23456789TJQK".indexOf(deck.poll());
			BlackjackCanvas c = canvas();
			// The index returned is the first card type left whose (cardCounts[i] >> 24) % 13
			// equals that rank.
			for (int i = 0; i < getInt(c, "typesLeft"); ++i)
				if ((c.cardCounts[i] >> 24) % 13 == rank)
					return i;
			throw new AssertionError("no such card left in the deck");
		}
	}

	/** Bets with the chip keys given, deals the rigged cards (player, dealer, player, dealer). */
	static void deal(String bets, String cards)
	{
		for (char chip : bets.toCharArray())
			press(chip);
		rig(cards);
		// The cards are rigged before '0' deals, so the deal's draws take them.
		press('0');
		waitFor("the first decision", () -> idle() && (Boolean) get(canvas(), "roundStarted"));
	}

	/** Chooses the option with this action code (0 hit, 1 stand, 2 double, 3 split, 4 surrender). */
	static void choose(int action)
	{
		BlackjackCanvas c = canvas();
		for (int i = 0; i < c.optionCount; ++i)
			if (c.options[i][2] == action)
			{
				press('0' + c.options[i][1]);
				return;
			}
		throw new AssertionError("no option for action " + action);
	}

	/** Stands on every hand left and waits for the next round's betting options. */
	static void finishHand()
	{
		BlackjackCanvas c = canvas();
		while ((Boolean) get(c, "roundStarted"))
		{
			waitForOptions();
			if ((Boolean) get(c, "roundStarted"))
				choose(c.options[0][2] == 5 ? 6 : 1);
		}
		waitForOptions();
	}

	/** BlackjackCanvas.settings: 0 sound, 1 animations, 2 language, 3 chips, 4 hint mode. */
	static int[] settings()
	{
		return (int[]) get(BlackjackCanvas.class, "settings");
	}

	static int chips()
	{
		return settings()[3];
	}

	static pngMidlet midlet()
	{
		return (pngMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static BlackjackCanvas canvas()
	{
		return midlet().gameCanvas;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		// The wait gives up after 20 s and polls every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	/** Waits until the game loop has run a few more frames. */
	static void frames(int n)
	{
		for (int i = 0; i < n; ++i)
		{
			long t = canvas().lastFrameTime;
			waitFor("a frame", () -> canvas().lastFrameTime != t);
		}
	}

	/** Each key as a player gives it, once the game takes keys; returns when its frame has run. */
	static void press(int... keyCodes)
	{
		for (int k : keyCodes)
		{
			BlackjackCanvas c = key(k);
			waitFor("the frame that takes the key", () -> getInt(c, "pendingKeys") == 0
				&& getInt(c, "pressedKeys") == 0 && betweenFrames());
		}
	}

	/** Waits until the game takes keys, then presses and releases one. */
	static BlackjackCanvas key(int k)
	{
		waitForKeys();
		BlackjackCanvas c = canvas();
		c.keyPressed(k);
		c.keyReleased(k);
		return c;
	}

	/** A key to a paused game: update takes it only to call showNotify, then the game runs again. */
	static void wake(int k)
	{
		BlackjackCanvas c = canvas();
		c.keyPressed(k);
		c.keyReleased(k);
		waitForKeys();
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Object get(Object target, String name)
	{
		try
		{
			// A Class target reads a static field. getDeclaredField finds only fields declared on
			// that class itself.
			Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
			return f.get(target instanceof Class ? null : target);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object target, String name)
	{
		// The field must hold a number; a Boolean field throws ClassCastException here.
		return ((Number) get(target, name)).intValue();
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
