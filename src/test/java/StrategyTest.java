/*
 * Checks the play the game suggests for rigged opening hands on the preset Learn tables, and Play
 * mode's running percentage of choices that matched the suggestion. All tests share one canvas
 * started once for the class.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The strategy charts: the suggested play for arranged hands, and Play mode's score. */
public class StrategyTest
{
	static final int HIT = 0, STAND = 1, DOUBLE = 2, SPLIT = 3, SURRENDER = 4;
	static BlackjackCanvas c;

	@BeforeClass
	public static void start()
	{
		c = Phone.englishMenu();
	}

	/** Deals player, dealer, player, dealer and returns the suggestion; then plays the hand out. */
	static int suggestion(String cards)
	{
		Phone.deal("1", cards);
		// Read while the first decision waits, before finishHand stands on every hand and the next
		// round's betting opens.
		int action = Phone.getInt(c, "suggestedAction");
		Phone.finishHand();
		return action;
	}

	@Test
	public void sixDecksHoleCard()
	{
		Phone.table(0, 0);
		assertEquals(HIT, suggestion("TT6T"));
		// Player 5,6 = 11 against a dealer 6 up.
		assertEquals(DOUBLE, suggestion("5663"));
		assertEquals(HIT, suggestion("A979"));
		// Player 8,8 against a dealer 6 up.
		assertEquals(SPLIT, suggestion("8685"));
		assertEquals(STAND, suggestion("T424"));
		Phone.toMainMenu();
	}

	@Test
	public void singleDeckWithSurrender()
	{
		Phone.table(0, 2);
		// Player T,6 = 16 against a dealer ten up.
		assertEquals(SURRENDER, suggestion("TK6Q"));
		Phone.toMainMenu();
	}

	@Test
	public void bothDealerCardsUp()
	{
		Phone.table(0, 3);
		// Both dealer cards show: player 16 against the dealer's 9,6 = 15 stands; against T,9 = 19
		// it hits.
		assertEquals(STAND, suggestion("T966"));
		assertEquals(HIT, suggestion("TT69"));
		Phone.toMainMenu();
	}

	@Test
	public void playModeScoresEachChoiceAgainstTheSuggestion()
	{
		Phone.table(1, 0);
		Phone.deal("1", "T442");
		assertEquals(STAND, Phone.getInt(c, "suggestedAction"));
		Phone.choose(STAND);
		Phone.waitFor("the score", () -> Phone.getInt(c, "totalPlays") == 1);
		assertEquals(100, Phone.getInt(c, "hiScorePercent"));
		Phone.finishHand();

		Phone.deal("1", "T442");
		Phone.choose(HIT);
		Phone.waitFor("the score", () -> Phone.getInt(c, "totalPlays") == 2);
		// One matching choice out of two plays gives 50 percent; the first round's one out of one
		// gave 100.
		assertEquals(50, Phone.getInt(c, "hiScorePercent"));
		Phone.finishHand();
		Phone.toMainMenu();
	}
}
