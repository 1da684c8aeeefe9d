/*
 * Checks that the title starts in state 1 on item 0, and that RIGHT then LEFT, LEFT moves the
 * selection 1, 0 and then wraps to 3. Confirming through the engine, run on the display's event
 * thread, leaves the state unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void startsAtTheTitleAndLeftRightMoveTheSelection() throws Exception
	{
		Main game = GameHarness.startAtTitle();
		assertEquals(1, Engine.getState());
		assertEquals(0, menuIndex(game));

		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, menuIndex(game));
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(3, menuIndex(game));
		assertEquals(1, Engine.getState());

		// The title queues no list entries, so confirming the selected one starts nothing.
		javax.microedition.lcdui.Display.getDisplay(game).callSerially(() -> Engine.activateSelected());
		Thread.sleep(300);
		assertEquals(1, Engine.getState());
	}

	/**
	 * Reads Main's private menuIndex field by reflection.
	 */
	static int menuIndex(Main game) throws Exception
	{
		java.lang.reflect.Field field = Main.class.getDeclaredField("menuIndex");
		field.setAccessible(true);
		return field.getInt(game);
	}
}
