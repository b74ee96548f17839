import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mended slips, each through the running game. */
public class SlipsTest
{
	@BeforeClass
	public static void start()
	{
		Phone.englishMenu();
	}

	@Test
	public void tableLookAloneIsSavedOnExit()
	{
		Phone.menu(0);
		Phone.press(Phone.SELECT);
		Phone.menu(4);
		Phone.press(Phone.SELECT);
		// Only the table look (entry 9, tableRules[4][8]) is changed, and it alone must still be
		// saved.
		Phone.menu(9);
		Phone.press(Phone.SELECT, Phone.RIGHT);
		assertEquals(1, BlackjackCanvas.tableRules[4][8]);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.exit();
		Phone.englishMenu();
		assertEquals(1, BlackjackCanvas.tableRules[4][8]);
	}

	@Test
	public void inGameRulesViewReachesTableLookAndHighlightsNothing()
	{
		BlackjackCanvas c = Phone.table(0, 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(3);
		// UP from the top wraps to the last entry, 8.
		Phone.press(Phone.SELECT, Phone.UP);
		assertEquals(8, Phone.getInt(c, "cursorPos"));
		Phone.press(Phone.SELECT);
		assertEquals(13, Phone.getInt(c, "screenState"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(23, Phone.getInt(c, "screenState"));

		// the soft-17 page, read-only: its label is drawn in the normal colour
		Phone.menu(3);
		Phone.press(Phone.SELECT);
		assertEquals(18, Phone.getInt(c, "screenState"));
		Image img = Image.createImage(132, 176);
		c.paint(img.getGraphics());
		int[] rgb = new int[132 * 60];
		// The label sits in rows 52 to 111, and none of their pixels may have the colour 0xFFD23C.
		img.getRGB(rgb, 0, 132, 0, 52, 132, 60);
		for (int p : rgb)
			assertNotEquals(0xFFD23C, p & 0xFFFFFF);
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.toMainMenu();
	}

	@Test
	public void drawChipsUndoesExactlyTheTranslateItApplied() throws Exception
	{
		BlackjackCanvas c = Phone.table(0, 0);
		Method drawChips = BlackjackCanvas.class.getDeclaredMethod("drawChips", Graphics.class,
			int.class, int[].class, int.class);
		drawChips.setAccessible(true);
		Graphics g = Image.createImage(132, 176).getGraphics();
		// six chips drawn four at a time: the second stack starts; fourteen six at a time: it doesn't
		for (int[] chipsAndLimit : new int[][] {{675, 4}, {2495, 6}, {2495, -1}, {675, -1}})
		{
			drawChips.invoke(c, g, chipsAndLimit[0], new int[] {50, 70}, chipsAndLimit[1]);
			assertEquals(0, g.getTranslateX());
			assertEquals(0, g.getTranslateY());
		}
		Phone.toMainMenu();
	}

	/** Bets 100 against the dealer's ace, takes the insurance, then one choice with these draws. */
	private static void insureAndChoose(String cards, String draws, int action)
	{
		BlackjackCanvas c = Phone.canvas();
		Phone.deal("3", cards);
		Phone.choose(5);
		// Once options[0][2] is hit (0), insurance is settled and the player's turn has begun.
		Phone.waitFor("the player's turn", () -> Phone.idle() && c.options[0][2] == 0);
		// These draws are queued after the deal has used its own cards.
		Phone.rig(draws);
		Phone.choose(action);
		Phone.finishHand();
	}

	@Test
	public void lostInsuranceTakesItsStakeAndRepeatBetKeepsPlacedChips()
	{
		Phone.table(0, 0);
		// bet 100, dealer ace without blackjack, insurance taken, player's 19 beats 18
		insureAndChoose("TA97", "", 1);
		// 1000 - 100 - 50 insurance + 200 won = 1050.
		assertEquals(1050, Phone.chips());

		// chips placed before repeating the last bet stay in it
		Phone.press('1');
		assertEquals(1040, Phone.chips());
		Phone.rig("T9T8");
		Phone.press('5');
		// '5' brings the bet up to the last bet of 100 and deals: 1050 - 100 = 950, with the 10
		// counted in.
		assertEquals(950, Phone.chips());
		Phone.finishHand();
		Phone.toMainMenu();
	}

	@Test
	public void insuranceWithoutHoleCardIsSettledOnItsStakeAfterADouble()
	{
		// Table 1 deals the dealer's second card only later, so it comes from the draws.
		Phone.table(0, 1);
		// bet 100, insurance 50, 11 doubled to 21; the dealer's A,7 loses: 200 won, 50 lost
		insureAndChoose("5A6", "T7", 2);
		assertEquals(1150, Phone.chips());

		// the same against the dealer's blackjack: 200 lost, the insurance pays 100
		insureAndChoose("5A6", "TT", 2);
		assertEquals(1050, Phone.chips());
		Phone.toMainMenu();
	}
}
