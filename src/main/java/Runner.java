/*
 * Actor driven by a held key or, when automatic, by random start and stop rolls, moving through
 * three states: 0 idle and turning in place, 1 walking in pulses, 2 out of the arena and waiting
 * to respawn. Each tick runs the state handler, then applyPush, then checkBounds. Touching another
 * runner pushes it away and records the pusher, who earns a point if the pushed runner leaves the
 * arena. A Seeker links to its target through setSeeker, and pushes hand that link between the two
 * runners.
 */
import javax.microedition.lcdui.Canvas;

class Runner extends Actor
{
	private int	     ticksInState;
	private int		 state;
	private int		 stateStart   = 0;
	private int		 heading;
	private int		 key;
	private boolean  automatic;
	/**
	 * Degrees turned per idle tick; the sign flips each time walking stops, so the idle rotation
	 * alternates direction.
	 */
	private int		 turnStep	  = 13;
	/**
	 * Number of walk pulses in the current walk, capped by game.maxPhases.
	 */
	private int		 phase;
	/**
	 * Packed X/Y offset applied every tick until it decays to zero.
	 */
	private long	 push;
	private int		 points;
	/**
	 * Runner that last pushed this one; it is credited if this runner falls out while the link is
	 * still set.
	 */
	private Runner	 pusher;
	final int		 index;
	private boolean  wonRound;
	private int		 roundWins;
	private int		 roundLosses;
	private Seeker	 followedSeeker;
	private int		 speed		  = 1;

	private Runner(Main game, int index)
	{
		super(game);
		super.updatable = true;

		this.index = index;
		points     = game.startPoints();

		enterState(0);
	}

	static final Runner create(Main game, int index, int key, boolean automatic)
	{
		Runner runner = new Runner(game, index);
		// Positioning happens before addActor, while the runner is inactive, so no move event is
		// raised.
		runner.seekPosition();
		runner.setKey(key);
		runner.setAutomatic(automatic);
		game.addActor(runner);
		game.addRunner(runner);
		return runner;
	}

	final Seeker getSeeker()
	{
		return followedSeeker;
	}

	final void setSeeker(Seeker seeker)
	{
		followedSeeker = seeker;
	}

	final boolean hasWonRound()
	{
		return wonRound;
	}

	final int getRoundWins()
	{
		return roundWins;
	}

	final int getRoundLosses()
	{
		return roundLosses;
	}

	final int getPlayer()
	{
		return index;
	}

	final int getScore()
	{
		return points;
	}

	private final void adjustPoints(int delta)
	{
		// This is clamped to the range 0 to maxPoints. The counter value packs the index into
		// the high 16 bits: 3 points with index 2 gives 0x20003.
		points     = Main.clamp(points + delta, 0, game.maxPoints());
		game.dirty = true;
		// The spawned counter is tagged with this runner.
		Counter.spawn(game, 2, position, points | (getPlayer() << 16)).runner = this;
	}

	private final void addPoints(int delta)
	{
		// Unlike adjustPoints, this is not clamped.
		points += delta;
		game.onPointsChanged();
	}

	final boolean isIdle()
	{
		if (state == 0)
			return true;
		else
			return false;
	}

	final boolean isDone()
	{
		if (state == 2)
			return true;
		else
			return false;
	}

	final int timeInState()
	{
		return game.getTime() - stateStart;
	}

	final void enterState(int newState)
	{
		state      = newState;
		stateStart = game.getTime();
		ticksInState = 0;
	}

	final int getAngle()
	{
		return heading;
	}

	final int getKey()
	{
		return key;
	}

	final void setKey(int key)
	{
		this.key = key;
	}

	void setAutomatic(boolean automatic)
	{
		this.automatic = automatic;
	}

	public void onTick()
	{
		switch (state)
		{
			case 0:
				updateIdle();
				break;

			case 1:
				updateWalking();
				break;

			case 2:
				updateWaiting();
				break;
		}

		applyPush();
		// The push is applied before the bounds check, so a push that carries the runner out
		// finishes it on the same tick.
		checkBounds();

		// A decayed push also ends the pusher link.
		if (push == 0L)
			pusher = null;

		// Automatic decisions read this count: starting needs more than 2 ticks in state, stopping
		// more than 4.
		ticksInState++;
	}

	public final int weight()
	{
		return 2816;
	}

	protected final int basePriority()
	{
		return 4;
	}

	public final boolean onContact(Actor other)
	{
		if (other instanceof Ambusher)
		{
			((Ambusher)other).engage(this);
			return false;
		}

		if (other instanceof Runner)
		{
			((Runner)other).pushedBy(this);
			return true;
		}

		return false;
	}

	public final boolean isTargetable()
	{
		return true;
	}

	public boolean isReady()
	{
		return false;
	}

	private final void resetPhase()
	{
		enterState(0);
		phase = 0;
	}

	private final void updateIdle()
	{
		if (shouldStart())
		{
			beginWalk();
			return;
		}

		// While idle the runner keeps rotating by turnStep each tick.
		turn(turnStep);
	}

	private final boolean shouldStart()
	{
		if (automatic)
			return decideStart();

		// Screen 18 also accepts FIRE as well as the runner's own key.
		if (game.screenId() == 18)
		{
			if (game.isHeld(key) || game.isPressed(Canvas.FIRE))
				return true;
			else
				return false;
		}

		return game.isHeld(key);
	}

	private final void beginWalk()
	{
		enterState(1);
		emitSteps();
		phase++;
	}

	private final void updateWalking()
	{
		if (shouldStop())
		{
			// Reversing turnStep makes the next idle rotation go the other way.
			turnStep = -turnStep;
			resetPhase();
			return;
		}

		// Each walking tick moves 1280 along the heading, subject to contact and arena checks in
		// stepBy.
		steerBy(heading, 1280);

		// Every 75 ms a new pulse re-enters state 1, which resets stateStart and ticksInState, so
		// decideStop again waits more than 4 ticks after each pulse.
		if ((phase < game.maxPhases()) && (now() - stateStart > 75))
			beginWalk();
	}

	private final boolean shouldStop()
	{
		if (automatic)
			return decideStop();

		if (game.screenId() == 18)
		{
			if (game.isHeld(key) || game.isPressed(Canvas.FIRE))
				return false;
			else
				return true;
		}

		return !game.isHeld(key);
	}

	private final void finish()
	{
		enterState(2);
		playSound(8);

		// The runner that pushed this one out is credited one point.
		if (pusher != null)
		{
			pusher.adjustPoints(1);
			pusher = null;
		}
	}

	private final void updateWaiting()
	{
		// After 1000 ms out, the runner respawns at a random free spot and goes idle with its
		// pulse count cleared.
		if (now() - stateStart > 1000)
		{
			seekPosition();
			resetPhase();
		}
	}

	private final boolean decideStart()
	{
		if (ticksInState <= 2)
			return false;

		if (game.gameMode() == 1)
			return rollStartRace();

		if (followedSeeker != null)
			return rollStartChased();

		return rollStartFree();
	}

	private final boolean rollStartRace()
	{
		long forward = Main.add(position, Main.polar(heading, 3840));
		long side    = Main.add(position, Main.polar(heading + turnStep, 3840));
		int budget   = 0;

		// The start chance is budget in 5: another runner ahead plus heading inward gives 3, since
		// randomBelow(5) yields 0, 1 or 2 in 3 of 5 cases, which is 60%.
		if (runnerAhead(forward, side))
			budget += 2;

		if (headsInward(forward, side))
			budget += 1;

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	private final boolean rollStartChased()
	{
		long forward = Main.add(position, Main.polar(heading, 3840));
		long side    = Main.add(position, Main.polar(heading + turnStep, 3840));
		int budget   = 0;

		// Being chased weighs a runner ahead more (3) than in race mode (2), so ahead plus inward
		// always starts.
		if (runnerAhead(forward, side))
			budget += 3;

		if (headsInward(forward, side))
			budget += 1;

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	private final boolean rollStartFree()
	{
		long forward = Main.add(position, Main.polar(heading, 3840));
		long side    = Main.add(position, Main.polar(heading + turnStep, 3840));
		int budget   = 0;

		// Free runners only consider starting when the forward probe stays in the inner zone and
		// leads away from the seeker; the budget is then 3 or 5 (60% or always).
		if (game.isInInnerZone(forward) && fleesSeeker())
		{
			budget += 3;

			if (headsInward(forward, side))
				budget += 2;
		}

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	private final boolean decideStop()
	{
		if (ticksInState <= 4)
			return false;

		if (game.gameMode() == 1)
			return rollStopRace();

		if (followedSeeker != null)
			return rollStopChased();

		return rollStopFree();
	}

	private final boolean rollStopRace()
	{
		long forward  = Main.add(position, Main.polar(heading, 3840));
		long side     = Main.add(position, Main.polar(heading + turnStep, 3840));
		long deepPath = Main.add(position, Main.polar(heading, 5120));

		// If a probe 5120 ahead falls outside the arena, the runner stops at once without a roll.
		if (game.isInsideArena(deepPath) == false)
			return true;

		int budget = 0;

		if (runnerAhead(forward, side) == false)
			budget += 2;

		if (headsInward(forward, side) == false)
			budget += 1;

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	private final boolean rollStopChased()
	{
		long forward = Main.add(position, Main.polar(heading, 3840));
		// This probe looks 90 degrees sideways, unlike the turnStep offset used elsewhere.
		long side    = Main.add(position, Main.polar(heading + 90, 3840));
		int budget   = 0;

		if (runnerAhead(forward, side) == false)
			budget += 2;

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	private final boolean rollStopFree()
	{
		long forward = Main.add(position, Main.polar(heading, 3840));
		long side    = Main.add(position, Main.polar(heading + turnStep, 3840));
		int budget   = 0;

		// Each failed check adds one, so all four failing gives a budget of 4, an 80% chance to
		// stop.
		if (!fleesSeeker())
			budget++;

		if (!headsInward(forward, side))
			budget++;

		if (!game.isInInnerZone(forward))
			budget++;

		if (!game.isInsideArena(forward))
			budget++;

		if (Main.randomBelow(5) < budget)
			return true;
		else
			return false;
	}

	// True when the forward probe is less than half as far from the origin as this runner
	private final boolean headsInward(long forward, long side)
	{
		// The side probe is ignored. Example: at distance 10000 from the origin, the forward probe
		// must be under 5000 to count.
		int origin = game.length(position);
		int probe  = game.length(forward);

		if (probe < origin / 2)
			return true;
		else
			return false;
	}

	private final boolean runnerAhead(long forward, long side)
	{
		// Skips this runner's own index and runners already out (state 2).
		for (int i = game.runnerCount() - 1; i >= 0; i--)
		{
			if (i == index)
				continue;

			Runner other = game.runnerAt(i);

			if (other.state != 2)
			{
				if (closesOn(forward, side, other.position))
					return true;
			}
		}

		return false;
	}

	private final boolean fleesSeeker()
	{
		Seeker seeker = game.getSeeker();
		Runner fleeing = seeker.getTarget();
		long seekerPos = seeker.position;

		// When the seeker's target is moving, the point to flee is shifted 5120 along that
		// target's heading, ahead of where the seeker is heading.
		if ((fleeing != null) && !fleeing.isIdle())
			seekerPos = Main.add(seekerPos, Main.polar(fleeing.heading, 5120));

		return leadsAwayFrom(seekerPos);
	}

	private final boolean closesOn(long forward, long side, long target)
	{
		int currentDist = game.length(Main.subtract(position, target));
		int forwardDist = game.length(Main.subtract(forward, target));
		int sideDist    = game.length(Main.subtract(side, target));

		// True only when the forward probe gets closer than the current spot and the side probe is
		// not closer than the forward one.
		if (forwardDist < currentDist)
		{
			if (sideDist >= forwardDist)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	private final boolean leadsAwayFrom(long target)
	{
		long forward   = Main.add(position, Main.polar(heading, 3840));
		long right     = Main.add(position, Main.polar(heading + 90, 3840));
		long left      = Main.add(position, Main.polar(heading - 90, 3840));
		long current   = game.length(Main.subtract(position, target));
		int forwardD   = game.length(Main.subtract(forward, target));
		int rightD     = game.length(Main.subtract(right, target));
		int leftD      = game.length(Main.subtract(left, target));

		// True only when the forward probe stays in the inner zone, increases the distance from
		// target, and beats every sideways probe that is itself in the inner zone.
		if (!game.isInInnerZone(forward))
			return false;

		if (forwardD <= current)
			return false;

		if ((forwardD <= rightD) && game.isInInnerZone(right))
			return false;

		if ((forwardD <= leftD) && game.isInInnerZone(left))
			return false;

		return true;
	}

	void drawShadow()
	{
		if (isDone())
			return;

		game.drawShadow(this, getPlayer());
	}

	final void draw()
	{
		if (isDone())
			game.drawFinishedRunner(this);
		else
			game.drawRunner(this);
	}

	final void resetMatch()
	{
		points      = game.startPoints();
		wonRound    = false;
		roundWins   = 0;
		roundLosses = 0;
	}

	final void prepareRound()
	{
		// In mode 0 from round 1 on, state, points and push carry over between rounds; they reset
		// only in other modes or before round 1.
		if ((game.gameMode() != 0) || (game.getRound() < 1))
		{
			resetPhase();
			push           = 0L;
			pusher         = null;
			followedSeeker = null;
			points         = game.startPoints();
			wonRound       = false;
		}
	}

	final void winRound()
	{
		wonRound = true;
		roundWins++;
	}

	final void loseRound()
	{
		roundLosses++;
	}

	final void pushedBy(Runner other)
	{
		playSound(10);
		// The push vector points away from the other runner, scaled by 200, and applyPush then
		// plays it out.
		push   = Main.subtract(position, other.position);
		push   = Main.scale(push, 200);
		pusher = other;

		Seeker tracker = other.getSeeker();

		// If the pusher is chased, its seeker switches to this runner; otherwise a seeker chasing
		// this runner switches to the pusher. Both go through retarget, which ignores calls within
		// 750 ms.
		if (tracker != null)
			tracker.retarget(this);
		else if (followedSeeker != null)
			followedSeeker.retarget(other);

		// A marker is spawned halfway between the two runners.
		Counter.spawn(game, 4, Main.add(position, Main.divide(Main.subtract(other.position, position), 2)), 0);
	}

	final void notifyHit()
	{
		// A seeker hit costs one point, clamped at zero.
		adjustPoints(-1);
		Counter.spawn(game, 3, position, index);
	}

	final void scorePoint()
	{
		addPoints(1);
	}

	final long getLookAhead()
	{
		return Main.add(position, Main.polar(heading, 800));
	}

	private final void emitSteps()
	{
		// Two step marks are placed 25 degrees either side of straight behind, at 2816 from the
		// centre, the runner's own weight.
		long front = Main.add(position, Main.polar(Main.addAngle(heading, 205), 2816));
		long back  = Main.add(position, Main.polar(Main.addAngle(heading, 155), 2816));
		Counter.spawn(game, 1, front, 0);
		Counter.spawn(game, 1, back, 0);
	}

	private final void steerBy(int angle, int length)
	{
		stepBy(Main.polar(angle, length));
	}

	private final void stepBy(long offset)
	{
		long next = Main.add(position, offset);

		// A true result means contact with another actor, whose onContact has already run, so the
		// move is cancelled.
		if (canReach(next))
			return;

		// Outside push-out mode a step that would leave the arena is dropped; in push-out mode any
		// step is taken.
		if (game.isPushOutMode() || game.isInsideArena(next))
			setPosition(next);
	}

	private final void turn(int direction)
	{
		heading = Main.addAngle(heading, direction);
	}

	private final void checkBounds()
	{
		boolean insideArena = game.isInsideArena(position);

		if (game.isPushOutMode())
		{
			// In push-out mode, between the inner zone and the edge, the push becomes position/45,
			// pointing away from the centre and carrying the runner out.
			if (insideArena && !game.isInInnerZone(position))
				push = Main.divide(position, 45);
		}
		else
		{
			// Otherwise leaving the inner zone sets the push to position/-9, pointing back toward
			// the centre.
			if (!game.isInInnerZone(position))
				push = Main.divide(position, -9);
		}

		if (insideArena)
			return;

		// The state check makes finish, with its sound and pusher credit, run only once per exit.
		if (state != 2)
			finish();
	}

	private final void applyPush()
	{
		if (push == 0L)
			return;

		stepBy(push);
		// The push decays by scale(179) each tick and is dropped once both components are below
		// 32 in size, whichever way it points.
		push = Main.scale(push, 179);

		if ((Main.abs(Main.highWord(push)) < 32) && (Main.abs(Main.lowWord(push)) < 32))
			push = 0L;
	}
}
