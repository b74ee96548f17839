/*
 * Drives the English main menu through one canvas started once for the class: each of the first
 * six entries opens and closes, the help pages are paged through until they close, and About's
 * first line is checked.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** English, the main menu's entries, the help pages and About. */
public class MenuTest
{
	static BlackjackCanvas c;

	@BeforeClass
	public static void start()
	{
		c = Phone.englishMenu();
	}

	@Test
	public void everyEntryOpensItsScreenAndBackReturns()
	{
		assertEquals("Learn", pngMidlet.labels[42]);
		for (int entry = 0; entry < 6; ++entry)
		{
			Phone.menu(entry);
			Phone.press(Phone.SELECT);
			// Entry n opens screenState n + 1, and backing out leaves the cursor on the same
			// entry.
			assertEquals(entry + 1, Phone.getInt(c, "screenState"));
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(0, Phone.getInt(c, "screenState"));
			assertEquals(entry, Phone.getInt(c, "cursorPos"));
		}
	}

	@Test
	public void helpPagesForwardAndClosesWhenRead()
	{
		Phone.menu(4);
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertEquals(10, Phone.getInt(c, "screenState"));
		int pages = 0;
		while (Phone.getInt(c, "screenState") == 10)
		{
			int before = Phone.getInt(c, "pageAccum");
			Phone.press(Phone.SELECT);
			assertTrue(Phone.getInt(c, "screenState") != 10 || Phone.getInt(c, "pageAccum") > before);
			// Caps the loop so help that never closes fails instead of hanging; the check after it
			// needs at least two pages.
			assertTrue(++pages < 10);
		}
		assertTrue(pages > 1);
		assertEquals(0, Phone.getInt(c, "screenState"));
	}

	@Test
	public void aboutStartsWithTheVersion()
	{
		assertTrue(pngMidlet.labels[137].startsWith("Ver:1.0.0\n"));
	}
}
