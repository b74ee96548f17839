/*
 * Starts the game without picking a language, checks that the language menu lists exactly English
 * and Deutsch with a flag for the second, then chooses German and checks the German labels and
 * main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The language menu offers English and German; choosing German loads it. */
public class LanguageTest
{
	@Test
	public void germanBringsTheMainMenuInGerman()
	{
		BlackjackCanvas c = Phone.start().gameCanvas;
		Phone.waitFor("the language menu", () -> c.gameState == 1);
		assertArrayEquals(new String[] {"English", "Deutsch"}, c.langNames);
		assertNotNull(c.langFlags[1]);

		// DOWN moves to the second entry; gameState 3 marks the main menu.
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitFor("the main menu", () -> c.gameState == 3);
		assertEquals("de", BlackjackCanvas.langCodes[1]);
		assertEquals("Lernen", pngMidlet.labels[42]);
		assertEquals("Beenden", pngMidlet.labels[48]);
		assertEquals(0, Phone.getInt(c, "screenState"));
		assertNotNull(pngMidlet.images[1]);
	}
}
