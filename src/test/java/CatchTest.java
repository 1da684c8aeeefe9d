/*
 * Plays a catch match, menu item 2, with one human and two computer runners, and checks that
 * losing two rounds makes the human the match loser. Each round, loseRound puts the seeker beside
 * the human and moves the computers aside, all while holding the game's lock, and then follows the
 * human's score while the state stays 29.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchTest
{
	static Main game;

	/**
	 * Puts the round's seeker beside the human, which stands still, keeps the computer runners out
	 * of the way, and follows the human's points hit by hit down to 0.
	 */
	static void loseRound(Runner human) throws Exception
	{
		GameHarness.waitForState(29, 5000);
		Runner[] computers = {game.runnerAt(1), game.runnerAt(2)};
		synchronized (game)
		{
			human.setPosition(0L);
			// The seeker is put 4000 units from the human, which never walks, so the human takes
			// hits without any key being pressed.
			game.getSeeker().setPosition(Main.polar(90, 4000));
		}
		int points = human.getScore();
		assertEquals(10, points);
		// This polls every 50 ms for up to 400 passes, about 20 seconds, and stops early once the
		// state leaves 29.
		for (int i = 0; i < 400 && Engine.getState() == 29; i++)
		{
			synchronized (game)
			{
				// The computers are parked again on every pass because they move between polls.
				GameHarness.park(computers, 90);
			}
			Thread.sleep(50);
			int now = human.getScore();
			// Starting from 10 points, each poll allows the score to stay the same or drop by
			// exactly one.
			assertTrue("a hit costs one point, never more, and 0 is the floor",
					now == points || (now == points - 1 && now >= 0));
			points = now;
		}
		assertEquals(0, human.getScore());
		GameHarness.waitForState(33, 3000);
	}

	@Test
	public void oneHumanJoinsComputersFillAndTwoLostRoundsLoseTheMatch() throws Exception
	{
		GameHarness.startMatch(2, 1, '1');
		game = GameHarness.game;
		GameHarness.waitForState(29, 6000);
		assertEquals(2, game.gameMode());
		assertEquals(3, game.runnerCount());
		Runner human = game.runnerAt(0);

		loseRound(human);
		assertEquals(1, human.getRoundLosses());
		GameHarness.press(GameHarness.FIRE);
		loseRound(human);
		assertEquals(2, human.getRoundLosses());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(36, 2000);
		assertSame(human, game.findMatchLoser());
	}
}
