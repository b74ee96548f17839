import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: the game as the host runs it, MicroEmulator headless with the project's device. */
final class Phone
{
	static final int SOFT_LEFT = -202, SOFT_RIGHT = -203, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	/** Starts pngMidlet the way the host does: the jar's attributes, the device profile. */
	static pngMidlet start()
	{
		Headless.main(new String[] {"--appclassloader", "system", "--device", "handset/device.xml",
			"pngMidlet", "--propertiesjad", "src/main/jad/MANIFEST.MF"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof pngMidlet);
		return midlet();
	}

	/** Starts the game and chooses English: the main menu. */
	static BlackjackCanvas englishMenu()
	{
		BlackjackCanvas c = start().gameCanvas;
		waitFor("the language menu", () -> c.gameState == 1);
		press(SELECT);
		waitFor("the main menu", () -> c.gameState == 3);
		frames(3);
		return c;
	}

	/** Moves the main menu's cursor to an entry. */
	static void menu(int entry)
	{
		while (getInt(canvas(), "cursorPos") != entry)
			press(getInt(canvas(), "cursorPos") < entry ? DOWN : UP);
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

	/** A key press and release, as a player gives it, then the frames that take it in. */
	static void press(int... keyCodes)
	{
		for (int k : keyCodes)
		{
			BlackjackCanvas c = canvas();
			c.keyPressed(k);
			c.keyReleased(k);
			frames(3);
		}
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
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
			f.set(target instanceof Class ? null : target, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
