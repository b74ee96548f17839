import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The emulator starts pngMidlet, startApp goes through the ad stand-in into the game. */
public class StartTest
{
	@Test
	public void startAppRunsTheGameThroughTheStandIn()
	{
		pngMidlet m = Phone.start();
		// The stub sets this in showAtStart before it calls startApp again.
		assertTrue(VservManager.startMainApp);
		Phone.waitFor("the canvas on the display", () -> m.gameCanvas != null
			&& Display.getDisplay(m).getCurrent() == m.gameCanvas);
		assertTrue(m.thread.isAlive());
		assertEquals("Ver:1.0.0", pngMidlet.version);
		// settings, glyph index and strings are loaded: the language menu is up
		Phone.waitFor("the language menu", () -> m.gameCanvas.gameState == 1);
		assertEquals(226, m.gameCanvas.glyphTable.length);
		assertEquals("OK", pngMidlet.labels[0]);
		// The loop keeps running frames after loading.
		Phone.frames(2);
	}
}
