import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless and in-process in MicroEmulator, once per test JVM (surefire
 * forks one per test class), and drives it the way a player does: keys and soft-key commands.
 */
final class GameHarness
{
	/**
	 * These negative codes stand apart from the character codes that the tests pass for number
	 * keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static Main game;

	/** Starts the MIDlet with the phone's locale, or with none when locale is null. */
	static Main start(String locale) throws Exception
	{
		// The property must be set before Headless.main, when the MIDlet starts.
		if (locale != null)
			System.setProperty("microedition.locale", locale);
		else
			System.clearProperty("microedition.locale");

		// With the system class loader the MIDlet's Main is the test's Main, so the instanceof
		// check and the cast can match.
		Headless.main(new String[] {"--usesystemclassloader", "Main"});
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof Main))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		game = (Main)MIDletBridge.getCurrentMIDlet();
		return game;
	}

	/** Starts the MIDlet in English and waits, skipping the welcome text, for the title menu. */
	static Main startAtTitle() throws Exception
	{
		start("en");
		waitForState(3, 10000);
		press(FIRE);
		waitForState(1, 2000);
		return game;
	}

	/**
	 * From the title: picks the menu item (1 race, 2 catch) and the player count, and joins the
	 * first human with this key; computer players fill up to three runners and play starts.
	 */
	static void startMatch(int item, int players, int key) throws Exception
	{
		startAtTitle();
		// Each RIGHT moves one item on from the first, so item 2 takes two presses.
		for (int i = 0; i < item; i++)
			press(RIGHT);
		press(FIRE);
		waitForState(16, 2000);
		// One press per player beyond the first.
		for (int i = 1; i < players; i++)
			press(RIGHT);
		press(FIRE);
		waitForState(25, 2000);
		press(key);
	}

	/** Keeps the runners that take no part out of the way, inside the arena. */
	static void park(Runner[] runners, int angle)
	{
		// Runner i goes 11000 out at angle + 150 + 60·i; for angle 90 that is 240 and 300.
		for (int i = 0; i < runners.length; i++)
			runners[i].setPosition(Main.polar(angle + 150 + 60 * i, 11000));
	}

	/** How far along this angle the square of this half side reaches: the arena edge or inner zone. */
	static int toSquare(int angle, int half)
	{
		// When the larger scaled component is 65536 the result is half. When it is 46341 the
		// result is about 1.41 × half.
		return half * 65536 / Math.max(Math.abs(Main.cosScaled(angle, 65536)), Math.abs(Main.sinScaled(angle, 65536)));
	}

	static void waitForState(int state, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		// isGameStarted is checked first, as the state means nothing before the game has started.
		while (!game.isGameStarted() || Engine.getState() != state)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("expected state " + state + ", still in " + Engine.getState());
			Thread.sleep(10);
		}
		// Lets the state's first frame run, as a player sees it before pressing anything.
		Thread.sleep(200);
	}

	/** Holds a key down; like the window, the emulator hands it to the MIDlet on its event thread. */
	static void keyDown(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void keyUp(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Presses and releases a key. */
	static void press(int key) throws InterruptedException
	{
		keyDown(key);
		// Held for 150 ms so that at least one frame sees the key down.
		Thread.sleep(150);
		keyUp(key);
		Thread.sleep(100);
	}

	/** Picks the soft key with this label, failing when the screen offers none. */
	static void softKey(String label) throws Exception
	{
		for (String name : new String[] {"cmdLeft", "cmdRight"})
		{
			// cmdLeft and cmdRight are private, so they are read by reflection.
			Field field = Main.class.getDeclaredField(name);
			field.setAccessible(true);
			Command command = (Command)field.get(game);
			if (command != null && command.getLabel().equals(label))
			{
				// commandAction runs on the display's event thread, as a real soft key press
				// would.
				Display.getDisplay(game).callSerially(() -> game.commandAction(command, game.canvas));
				Thread.sleep(100);
				return;
			}
		}
		throw new AssertionError("no soft key " + label + " in state " + Engine.getState());
	}
}
