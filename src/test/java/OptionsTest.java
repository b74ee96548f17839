import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sound, animations and the hint mode are kept when the host ends the MIDlet and starts it again. */
public class OptionsTest
{
	@Test
	public void optionsAreKeptAfterARestart() throws Exception
	{
		Phone.englishMenu();
		Phone.menu(3);
		// These keys turn sound off, turn animations off, and move the hint mode one step right.
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.RIGHT);
		assertEquals(0, Phone.settings()[0]);
		assertEquals(0, Phone.settings()[1]);
		assertEquals(1, Phone.settings()[4]);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.settings()[4]);
		Phone.press(Phone.SOFT_RIGHT);

		pngMidlet m = Phone.midlet();
		// The host ends the MIDlet here rather than the Exit entry, and the options must still be
		// kept.
		MIDletBridge.getMIDletAccess(m).destroyApp(true);
		assertNull(m.gameCanvas);
		Phone.englishMenu();
		assertEquals(0, Phone.settings()[0]);
		assertEquals(0, Phone.settings()[1]);
		assertEquals(2, Phone.settings()[4]);
	}
}
