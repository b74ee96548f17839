import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Learn mode on the preset tables, hand by hand as a player plays them. */
public class LearnTest
{
	/**
	 * These are the codes in c.options[i][2], which choose matches on.
	 */
	static final int HIT = 0, STAND = 1, DOUBLE = 2, SPLIT = 3, SURRENDER = 4, INSURANCE = 5, NO_INSURANCE = 6;
	static BlackjackCanvas c;

	@BeforeClass
	public static void start()
	{
		c = Phone.englishMenu();
	}

	static int bet()
	{
		return ((int[]) Phone.get(c, "bets"))[0];
	}

	@Test
	public void sixDecksBetHitDoubleSplitInsuranceAndTopUp()
	{
		Phone.table(0, 0);
		// chips keys, clear, bet again
		Phone.press('1');
		assertEquals(10, bet());
		assertEquals(990, Phone.chips());
		Phone.press('6');
		assertEquals(0, bet());
		assertEquals(1000, Phone.chips());

		// all chips lost: 1000 more for the next round
		Phone.deal("43333211111", "TT7T");
		assertEquals(0, Phone.chips());
		Phone.choose(STAND);
		Phone.finishHand();
		assertEquals(1000, Phone.chips());

		// hit: 5,6 takes a 2, stands on 13 against the dealer's 20
		Phone.deal("3", "5T6T2");
		Phone.choose(HIT);
		Phone.waitForOptions();
		assertEquals(3, c.cardCount[0]);
		Phone.choose(STAND);
		Phone.finishHand();
		assertEquals(900, Phone.chips());

		// double: the stake is taken twice, 11 draws a ten, the dealer's 16 busts on a 6
		Phone.deal("3", "566TT6");
		Phone.choose(DOUBLE);
		Phone.waitFor("the doubled stake", () -> Phone.chips() == 700);
		Phone.finishHand();
		assertEquals(1100, Phone.chips());

		// split 8,8: both hands are played and lose against 20
		Phone.deal("3", "8T8T23");
		Phone.choose(SPLIT);
		Phone.waitForOptions();
		assertEquals(1, Phone.getInt(c, "activeHand"));
		assertEquals(2, c.cardCount[1]);
		assertEquals(2, c.cardCount[2]);
		assertEquals(900, Phone.chips());
		Phone.choose(STAND);
		Phone.waitForOptions();
		assertEquals(2, Phone.getInt(c, "activeHand"));
		Phone.choose(STAND);
		Phone.finishHand();
		assertEquals(900, Phone.chips());
		assertEquals(0, c.cardCount[1] + c.cardCount[2]);

		// the dealer shows an ace: insurance is offered first
		Phone.deal("3", "TA97");
		assertEquals(INSURANCE, c.options[0][2]);
		assertEquals(NO_INSURANCE, c.options[1][2]);
		Phone.choose(NO_INSURANCE);
		Phone.finishHand();
		assertEquals(1000, Phone.chips());
		Phone.toMainMenu();
	}

	@Test
	public void singleDeckSurrenderGivesHalfBack()
	{
		// Table 2 is the single-deck table, where surrender is offered.
		Phone.table(0, 2);
		Phone.deal("3", "TK6Q");
		Phone.choose(SURRENDER);
		Phone.finishHand();
		assertEquals(950, Phone.chips());
		Phone.toMainMenu();
	}
}
