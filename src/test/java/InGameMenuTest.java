import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The in-game menu, from the right soft key and from the host pausing the MIDlet. */
public class InGameMenuTest
{
	@Test
	public void menuOpensItsScreensAndReturnsToTheSameHand() throws Exception
	{
		BlackjackCanvas c = Phone.englishMenu();
		Phone.table(0, 0);
		Phone.deal("1", "T424");
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, c.gameState);
		assertEquals(14, Phone.getInt(c, "screenState"));

		// help, options, rules (read-only) open and come back to the menu
		int[][] entries = {{1, 5}, {2, 4}, {3, 23}};
		for (int[] entry : entries)
		{
			Phone.menu(entry[0]);
			Phone.press(Phone.SELECT);
			assertEquals(entry[1], Phone.getInt(c, "screenState"));
			if (entry[1] == 23)
			{
				Phone.press(Phone.SELECT, Phone.RIGHT);
				assertEquals(15, Phone.getInt(c, "screenState"));
				// Rules are read-only here, so RIGHT leaves tableRules[0][0] at 3.
				assertEquals(3, BlackjackCanvas.tableRules[0][0]);
				Phone.press(Phone.SOFT_RIGHT);
			}
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(14, Phone.getInt(c, "screenState"));
		}

		// continue: the same hand
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		assertEquals(4, c.gameState);
		Phone.waitForOptions();
		// Still two cards, so continuing did not deal the hand again.
		assertEquals(2, c.cardCount[0]);

		// the host pauses the MIDlet once the frame is painted (paused before its paint, the loop
		// sleeps for good) and resumes it; a key wakes the game: the menu is up
		Phone.waitFor("a painted frame", () -> Phone.takesKeys() && c.needsRepaint);
		MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet());
		host.pauseApp();
		host.startApp();
		// This is wake, not press, because press waits for takesKeys, which a paused game never
		// gives.
		Phone.wake(Phone.DOWN);
		assertEquals(3, c.gameState);
		assertEquals(14, Phone.getInt(c, "screenState"));
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		Phone.waitForOptions();
		Phone.choose(1);
		Phone.finishHand();

		// back to the main menu
		Phone.toMainMenu();
		assertEquals(0, Phone.getInt(c, "screenState"));
	}
}
