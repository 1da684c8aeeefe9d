/*
 * Drives classic mode from the title: FIRE, then OK, reaches play in state 18. The tests then
 * check the opening round, the order of the actor list, the timer while paused, leaving the arena
 * and coming back, and a whole game through to game over and retry. Each test starts from whatever
 * state the one before left behind, so reordering or removing a test changes what the next one
 * sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Classic mode through the real MIDlet; one JVM, so the tests run in name order on one game. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ClassicTest
{
	static Main game;

	@BeforeClass
	public static void startClassic() throws Exception
	{
		game = GameHarness.startAtTitle();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(5, 2000);
		GameHarness.softKey("OK");
		GameHarness.waitForState(18, 3000);
	}

	/**
	 * Walks the actor list from its head and returns the first ambusher that is not ready, or null
	 * if there is none. engage dereferences this result, so it needs such an ambusher to exist.
	 */
	static Ambusher idleAmbusher()
	{
		for (Actor actor = game.firstActor(); actor != null; actor = actor.getNext())
			if (actor instanceof Ambusher && !actor.isReady())
				return (Ambusher)actor;
		return null;
	}

	/** Puts the runner on the idle ambusher and walks it with its key until the round changes. */
	static void engage() throws Exception
	{
		// The current round is remembered so the wait below ends as soon as the round number moves
		// on.
		int round = game.getRound();
		synchronized (game)
		{
			game.runnerAt(0).setPosition(idleAmbusher().position);
		}
		GameHarness.keyDown('5');
		// This waits at most 40 times 25 ms, about one second. The key is released either way, and
		// the caller's round assertion reports a miss.
		for (int i = 0; i < 40 && game.getRound() == round; i++)
			Thread.sleep(25);
		GameHarness.keyUp('5');
	}

	@Test
	public void a_playStartsWithOneRunnerAndOneAmbusherAndEngagingItStartsAShorterRound() throws Exception
	{
		assertEquals(1, game.runnerCount());
		assertEquals(1, game.getRound());
		int ambushers = 0;
		for (Actor actor = game.firstActor(); actor != null; actor = actor.getNext())
			if (actor instanceof Ambusher)
				ambushers++;
		assertEquals(1, ambushers);
		engage();
		assertEquals(2, game.getRound());
		assertEquals(13600, game.getTimeLimit());
	}

	@Test
	public void b_theActorListKeepsPriorityOrderAndAnEngagedAmbusherMovesForward() throws Exception
	{
		synchronized (game)
		{
			// After test a engaged the ambusher, a ready ambusher heads the list, and priorities
			// must never decrease from head to tail.
			assertTrue(game.firstActor() instanceof Ambusher);
			assertTrue(game.firstActor().isReady());
			for (Actor actor = game.firstActor(); actor.getNext() != null; actor = actor.getNext())
				assertTrue(actor.getPriority() <= actor.getNext().getPriority());
		}
	}

	@Test
	public void c_theRoundTimerStandsStillWhilePaused() throws Exception
	{
		GameHarness.softKey("Pause");
		GameHarness.waitForState(20, 1000);
		// The time is read once the game is in state 20. It must be unchanged 600 ms later, and
		// once FIRE brings back state 18 it must be lower.
		int remaining = game.remainingTime();
		Thread.sleep(600);
		assertEquals(remaining, game.remainingTime());
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForState(18, 1000);
		assertTrue(game.remainingTime() < remaining);
	}

	@Test
	public void d_walkingOffTheArenaDropsOutAndComesBackASecondLater() throws Exception
	{
		Runner runner = game.runnerAt(0);
		synchronized (game)
		{
			// Places the runner 1000 units inside the arena edge along its own heading, so that
			// holding '5' for 300 ms carries it off.
			runner.setPosition(Main.polar(runner.getAngle(), GameHarness.toSquare(runner.getAngle(), Main.shapeX[0]) - 1000));
			GameHarness.keyDown('5');
		}
		Thread.sleep(300);
		GameHarness.keyUp('5');
		assertTrue(runner.isDone());
		// 1.3 s covers the one second the test name gives for the return, with some margin.
		Thread.sleep(1300);
		assertFalse(runner.isDone());
		assertTrue(game.isInsideArena(runner.position));
	}

	@Test
	public void e_aClassicGameRunsOutOfLivesToGameOverAndRetries() throws Exception
	{
		// With no input, this waits up to 45 s for the lives to run out.
		GameHarness.waitForState(15, 45000);
		assertEquals(0, game.getLives());
		GameHarness.waitForState(22, 3000);
		assertTrue(game.getScore() > 0);
		assertEquals(game.getScore(), game.getBestScore());
		assertTrue(game.isNewRecord());

		// Retry returns to state 5 with three lives and one runner. Back from there reaches the
		// title in state 1 with no runners.
		GameHarness.softKey("Retry");
		GameHarness.waitForState(5, 2000);
		assertEquals(3, game.getLives());
		assertEquals(1, game.runnerCount());
		GameHarness.softKey("Back");
		GameHarness.waitForState(1, 2000);
		assertEquals(0, game.runnerCount());
	}
}
