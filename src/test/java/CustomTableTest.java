import static org.junit.Assert.*;

import org.junit.Test;

/** The custom table's rule pages and look, a hand with them, and both kept after a restart. */
public class CustomTableTest
{
	/**
	 * Moves the cursor to a page's row, opens it, gives the keys, then leaves the page with the
	 * right soft key.
	 */
	static void page(int row, int... keys)
	{
		Phone.menu(row);
		Phone.press(Phone.SELECT);
		Phone.press(keys);
		Phone.press(Phone.SOFT_RIGHT);
	}

	/**
	 * Entry 0 of the main menu, then entry 4 of the list it opens, reaches the custom table's
	 * pages; the test checks they are screenState 8.
	 */
	static void customMenu()
	{
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		Phone.menu(4);
		Phone.press(Phone.SELECT);
	}

	@Test
	public void customRulesPlayAndAreKept()
	{
		BlackjackCanvas c = Phone.englishMenu();
		customMenu();
		assertEquals(8, Phone.getInt(c, "screenState"));
		page(1, Phone.LEFT);                              // one deck
		page(2, Phone.RIGHT, Phone.DOWN, Phone.SELECT);   // blackjack pays 2:1, suited 2:1
		page(3, Phone.DOWN, Phone.SELECT);                // no peek under a ten
		page(4, Phone.RIGHT);                             // dealer hits soft 17
		page(5, Phone.RIGHT);                             // ties push from 18
		page(6, Phone.RIGHT);                             // double on hard 9-11
		page(7, Phone.SELECT);                            // split aces draw
		page(8, Phone.RIGHT);                             // surrender allowed
		page(9, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
		// tableRules[4] holds the custom table, and these same bytes must come back after the
		// restart below.
		byte[] rules = {0, 0x11, 0x10, 1, 1, 0x10, 1, 1, 1, 1, 1};
		assertArrayEquals(rules, BlackjackCanvas.tableRules[4]);

		// play: one deck, dealer hits soft 17, surrender
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		Phone.waitForBetting();
		Phone.deal("1", "TK6Q");
		assertEquals(4, Phone.getInt(c, "suggestedAction"));
		Phone.choose(4);
		Phone.finishHand();
		// Surrender gives back half of the 10 bet: 1000 - 5 = 995.
		assertEquals(995, Phone.chips());
		Phone.toMainMenu();

		Phone.exit();
		Phone.englishMenu();
		assertArrayEquals(rules, BlackjackCanvas.tableRules[4]);

		// a dealer-card mode other than the hole card: surrender off, at least four decks
		customMenu();
		page(3, Phone.RIGHT);
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		Phone.waitForBetting();
		// These two values are read only after the table has opened.
		assertEquals(0, BlackjackCanvas.tableRules[4][7]);
		assertEquals(2, BlackjackCanvas.tableRules[4][0]);
	}
}
