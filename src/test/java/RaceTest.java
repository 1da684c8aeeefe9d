/*
 * Plays a race match with one human and two computer runners, and checks that two round wins make
 * the human the match winner. Each round, winRound keeps calling pushOut until the state leaves
 * 29. pushOut sets up every push while holding the game's lock, then polls the runners' done flags
 * and scores in bounded waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest
{
	static Main game;

	/**
	 * Puts the pushed runner, idle, just outside the inner zone in front of the pusher and out of
	 * its reach, and walks the pusher into it until the bump has carried it over the edge.
	 */
	static void pushOut(Runner pusher, Runner pushed, Runner[] others) throws Exception
	{
		int points = pusher.getScore();
		synchronized (game)
		{
			int angle = pusher.getAngle();
			int zone = GameHarness.toSquare(angle, Main.zoneX[0]);
			// The pushed runner goes 1400 units past the zone edge and the pusher 4500 short of
			// it, a gap of 5900, so the pusher has to walk before the bump.
			pushed.setPosition(Main.polar(angle, zone + 1400));
			pushed.enterState(0);
			pusher.setPosition(Main.polar(angle, zone - 4500));
			GameHarness.park(others, angle);
			GameHarness.keyDown(pusher.getKey());
		}
		for (int i = 0; i < 50 && !pushed.isDone(); i++)
			Thread.sleep(20);
		GameHarness.keyUp(pusher.getKey());
		// This waits up to 2 s for the score to rise. A round that ends on this push also passes
		// the assertion below.
		for (int i = 0; i < 100 && pusher.getScore() == points && Engine.getState() == 29; i++)
			Thread.sleep(20);
		assertTrue("a push-out scores", pusher.getScore() > points || Engine.getState() != 29);
		// Waits for the pushed runner to be back in play before the next push is set up.
		for (int i = 0; i < 100 && pushed.isDone(); i++)
			Thread.sleep(20);
	}

	static void winRound(Runner human) throws Exception
	{
		GameHarness.waitForState(29, 5000);
		// This loop has no pass limit; only the waits inside pushOut bound each pass.
		while (Engine.getState() == 29)
			pushOut(human, game.runnerAt(1), new Runner[] {game.runnerAt(2)});
		GameHarness.waitForState(33, 3000);
	}

	@Test
	public void oneHumanJoinsComputersFillAndTwoRoundWinsEndTheMatch() throws Exception
	{
		GameHarness.startMatch(1, 1, '1');
		game = GameHarness.game;
		GameHarness.waitForState(29, 6000);
		assertEquals(1, game.gameMode());
		assertEquals(3, game.runnerCount());
		Runner human = game.runnerAt(0);
		assertEquals('1', human.getKey());

		winRound(human);
		assertEquals(1, human.getRoundWins());
		GameHarness.press(GameHarness.FIRE);
		winRound(human);
		assertEquals(2, human.getRoundWins());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(36, 2000);
		assertSame(human, game.findMatchWinner());
	}
}
