/*
 * Plays Play mode on the first table through one shared canvas, with the tests run in name order
 * because each builds on the state the last one left behind. Twenty stood hands end the session in
 * game over with a new top highscore, whose initials are then entered. A restart shows the saved
 * lists for all four tables. A rigged losing hand then bankrupts the player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 20 scored hands, the new highscore's initials, the lists after a restart, bankruptcy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void start()
	{
		Phone.englishMenu();
	}

	@Test
	public void a_twentyScoredHandsEndInGameOverAndANewHighscore()
	{
		BlackjackCanvas c = Phone.table(1, 0);
		for (int hand = 1; hand <= 20; ++hand)
		{
			// T424 deals the player T,2 = 12 against a dealer 4 up, where standing is the
			// suggested play.
			Phone.deal("1", "T424");
			assertEquals(hand, Phone.getInt(c, "handsPlayed"));
			Phone.choose(1);
			// The twentieth hand is left unfinished, so game over is awaited directly.
			if (hand < 20)
				Phone.finishHand();
		}
		Phone.waitFor("game over", () -> (Boolean) Phone.get(c, "gameOver"));
		// Every one of the twenty choices matched the suggestion, so the score is 100 percent and
		// takes slot 0.
		assertEquals(100, Phone.getInt(c, "hiScorePercent"));
		assertEquals(Phone.chips(), Phone.getInt(c, "hiScoreChips"));
		assertEquals(0, Phone.getInt(c, "hiScoreSlot"));

		// initials: up/down letters, left/right slots
		Phone.press(Phone.SELECT);
		assertEquals(25, Phone.getInt(c, "screenState"));
		// UP turns the first slot's A into Z, RIGHT moves to the second slot, DOWN turns its A
		// into B: ZBA, with the earlier top entry, AAA at 90, pushed to second place.
		Phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.SELECT);
		assertEquals(24, Phone.getInt(c, "screenState"));
		assertEquals("ZBA", BlackjackCanvas.highScoreNames[0][0]);
		assertEquals("AAA", BlackjackCanvas.highScoreNames[0][1]);
		assertEquals(90, BlackjackCanvas.highScoreValues[0][1][0]);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
	}

	@Test
	public void b_highscoreListsAfterARestart()
	{
		Phone.exit();
		BlackjackCanvas c = Phone.englishMenu();
		for (int table = 0; table < 4; ++table)
		{
			Phone.menu(2);
			Phone.press(Phone.SELECT);
			Phone.menu(table);
			Phone.press(Phone.SELECT);
			assertEquals(24, Phone.getInt(c, "screenState"));
			assertEquals(table, Phone.getInt(c, "selectedIndex"));
			// Paints the list into an off-screen image, so any error while drawing it fails the
			// test.
			c.paint(Image.createImage(132, 176).getGraphics());
			Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		}
		assertEquals("ZBA", BlackjackCanvas.highScoreNames[0][0]);
		assertEquals(100, BlackjackCanvas.highScoreValues[0][0][0]);
	}

	@Test
	public void c_bankruptSessionEndsInTheBankruptBox()
	{
		BlackjackCanvas c = Phone.table(1, 0);
		// These chip keys stake every chip; the player's T,7 = 17 loses to the dealer's T,T = 20.
		Phone.deal("43333211111", "TT7T");
		Phone.choose(1);
		Phone.waitFor("bankruptcy", () -> (Boolean) Phone.get(c, "bankrupt"));
		c.paint(Image.createImage(132, 176).getGraphics());
		Phone.press(Phone.SELECT);
		assertEquals(3, c.gameState);
		assertEquals(24, Phone.getInt(c, "screenState"));
	}
}
