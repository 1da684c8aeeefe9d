import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules race rests on, with two human players, so that both runners stand still unless walked. */
public class RaceRulesTest
{
	@Test
	public void aKeyAlreadyTakenDoesNotJoinTwiceABumpPushesUpLeftAsFarAsAnyWayAndTheCheatEndsTheRound() throws Exception
	{
		GameHarness.startMatch(1, 2, '1');
		Main game = GameHarness.game;
		GameHarness.waitForState(25, 3000);
		// The key '1' has already joined, so pressing it again adds no runner and the state stays
		// 25.
		GameHarness.press('1');
		assertEquals(25, Engine.getState());
		assertEquals(1, game.runnerCount());
		GameHarness.press('2');
		GameHarness.waitForState(29, 6000);
		assertEquals(3, game.runnerCount());

		// The pusher's first step reaches the other runner, which it pushes up and to the left
		// (negative x and y); the push then plays out over the following ticks.
		Runner pusher = game.runnerAt(0);
		Runner pushed = game.runnerAt(1);
		// The pushed runner stands 4300 from the pusher toward 135°.
		long start = Main.add(Main.polar(315, 4000), Main.polar(135, 4300));
		synchronized (game)
		{
			pusher.setPosition(Main.polar(315, 4000));
			pushed.setPosition(start);
			GameHarness.park(new Runner[] {game.runnerAt(2)}, 135);
		}
		GameHarness.keyDown('1');
		// Runs 30 ticks of 50 ms, 1.5 s in all, and releases the key after the fourth tick, about
		// 200 ms in.
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(50);
			if (i == 3)
				GameHarness.keyUp('1');
			synchronized (game)
			{
				GameHarness.park(new Runner[] {game.runnerAt(2)}, 135);
			}
		}
		// The push must carry the runner more than 8000 from where it stood.
		assertTrue(game.length(Main.subtract(pushed.position, start)) > 8000);

		// These key presses end the round, and state 30 follows.
		for (int key : new int[] {'3', '6', '7', '6', '#'})
			GameHarness.press(key);
		GameHarness.waitForState(30, 1000);
	}
}
