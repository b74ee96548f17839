import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDI sounds start when sound is on, and none does when it is off. */
public class SoundTest
{
	static BlackjackCanvas c;

	@BeforeClass
	public static void start()
	{
		c = Phone.englishMenu();
	}

	static boolean started(int sound)
	{
		// Each sound is a Player, and a sound has started when the Player is in the STARTED state.
		return ((Player) pngMidlet.sounds[sound]).getState() == Player.STARTED;
	}

	/** Whether any sound starts within the next moment. */
	static boolean anyStarts()
	{
		// The check polls for 700 ms, since a sound may start only after the choice's frame.
		long end = System.currentTimeMillis() + 700;
		while (System.currentTimeMillis() < end)
			for (int i = 0; i < 4; ++i)
				if (started(i))
					return true;
		return false;
	}

	@Test
	public void correctChoiceAndBankruptcyPlayOnlyWithSoundOn()
	{
		// sound off: a correct choice is silent
		Phone.menu(3);
		// Selecting the sound entry toggles it, and the same keys below turn it back on.
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT);
		Phone.table(1, 0);
		Phone.deal("1", "T442");
		Phone.choose(1);
		assertFalse(anyStarts());
		Phone.finishHand();
		Phone.toMainMenu();

		// sound on: a correct choice starts sound 2
		Phone.menu(3);
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT);
		Phone.table(1, 0);
		// The player has T,4 = 14. The dealer has 4,3 and draws the T, reaching 17.
		Phone.deal("1", "T443T");
		Phone.choose(1);
		Phone.waitFor("sound 2", () -> started(2));
		Phone.finishHand();

		// the dealer's 17 beat 14; then all 990 chips lost: bankrupt, sound 1
		Phone.deal("4333321111", "TT7T");
		Phone.choose(1);
		Phone.waitFor("sound 1", () -> started(1));
		assertTrue((Boolean) Phone.get(c, "bankrupt"));
	}
}
