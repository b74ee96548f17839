import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; select saves, goes through the ad stand-in's end screen and ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitConfirmsSavesAndEndsTheMIDlet()
	{
		BlackjackCanvas c = Phone.englishMenu();
		Phone.menu(6);
		Phone.press(Phone.SELECT);
		assertEquals(7, Phone.getInt(c, "screenState"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.getInt(c, "screenState"));

		// sound off, then Exit and select
		Phone.menu(3);
		// Sound is turned off before Exit, so the restart shows that settings[0] was saved.
		Phone.press(Phone.SELECT, Phone.SELECT, Phone.SOFT_RIGHT);
		pngMidlet m = Phone.midlet();
		Phone.exit();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof pngMidlet);
		assertTrue(pngMidlet.appStopped);
		// On the way out the MIDlet drops its canvas.
		assertNull(m.gameCanvas);

		Phone.englishMenu();
		assertEquals(0, Phone.settings()[0]);
	}
}
