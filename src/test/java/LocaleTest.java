/*
 * Starts with no locale and checks that after 1.5 s the splash is still up and no locale is
 * chosen. After DOWN and FIRE, English is in use, as text 47 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocaleTest
{
	@Test
	public void withNoLocaleTheLanguageMenuIsShownAndEnterStartsInEnglish() throws Exception
	{
		Main game = GameHarness.start(null);
		Thread.sleep(1500);
		assertFalse(game.isSplashDone());
		assertNull(game.getLocale());

		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(3, 10000);
		assertEquals("en", game.getLocale());
		assertEquals("Welcome!", game.textByIndex(47));
	}
}
