/**
 * Chaser placed at radius 38400 on a random free angle. Each tick it steps 1280 toward its target,
 * or toward the runner nearest a point ahead when it has no target, turning 27 degrees when a
 * turned step is closer. It then hits a target in contact range at most once per 1500 ms, costing
 * that runner a point. Target links are kept both ways through Runner.setSeeker, and retargeting
 * is limited to once per 750 ms.
 */
class Seeker extends Actor
{
	private Runner target;
	private int	   heading;
	private int	   lastAttackTime;
	private int	   lastRetargetTime;

	private Seeker(Main game)
	{
		super(game);
		updatable = true;
		// Both timers start at creation, so the first retarget and the first attack each wait for
		// their cooldown.
		lastAttackTime = lastRetargetTime = now();
	}

	static final Seeker create(Main game)
	{
		Seeker seeker = new Seeker(game);
		seeker.acquireInitialPosition();
		game.addActor(seeker);
		return seeker;
	}

	final int getHeading()
	{
		return heading;
	}

	final Runner getTarget()
	{
		return target;
	}

	private final void setTarget(Runner newTarget)
	{
		if (newTarget == target)
			return;

		// Clearing the old target's link keeps exactly one runner pointing at this seeker.
		if (target != null)
			target.setSeeker(null);

		target = newTarget;

		if (target != null)
			target.setSeeker(this);
	}

	public void onTick()
	{
		moveTowardTarget();
		attackIfReady();
	}

	public boolean isTargetable()
	{
		return false;
	}

	public final int weight()
	{
		return 2304;
	}

	protected final int basePriority()
	{
		return 6;
	}

	public final boolean onContact(Actor other)
	{
		// Contact only adopts a runner when there is no target; the nearest-runner search in
		// moveTowardTarget never sets one.
		if (other instanceof Runner && target == null)
			retarget((Runner)other);

		return false;
	}

	final void draw()
	{
		game.drawSeeker(this);
	}

	final void retarget(Runner newTarget)
	{
		if (now() - lastRetargetTime < 750)
			return;

		lastRetargetTime  = now();
		// Resetting the attack timer gives a new target a full 1500 ms before the first hit.
		lastAttackTime    = now();
		setTarget(newTarget);
	}

	private final void acquireInitialPosition()
	{
		long candidate;

		do
		{
			candidate = Main.polar(Main.randomBelow(360), 38400);
		}
		while (!game.isFreePosition(this, candidate));

		setPosition(candidate);
	}

	private final void moveTowardTarget()
	{
		Runner destination = target;

		if (destination == null)
			destination = findNearestTarget();

		if (destination == null)
			return;

		long newPosition = pickLaneTowards(destination);

		// A step that would touch a runner is cancelled, but that contact has already run
		// onContact, which may set the target.
		if (canReach(newPosition))
			return;

		setPosition(newPosition);
	}

	private final void attackIfReady()
	{
		if (target == null)
			return;

		if (now() - lastAttackTime < 1500)
			return;

		// The contact range here is 2304 + 2816 = 5120.
		if (!Main.withinRange(position, target.position, weight() + target.weight()))
			return;

		playSound(16);
		lastAttackTime = now();
		target.notifyHit();
	}

	private final Runner findNearestTarget()
	{
		Runner nearest = null;
		// Distance is measured from a point 7680 ahead along the current heading, not from the
		// seeker itself.
		long pos       = Main.add(position, Main.polar(heading, 7680));
		int bestCost   = Integer.MAX_VALUE;

		for (int i = game.runnerCount() - 1; i >= 0; i--)
		{
			Runner candidate = game.runnerAt(i);
			int cost         = game.length(Main.subtract(pos, candidate.position));

			if (cost < bestCost)
			{
				bestCost = cost;
				nearest  = candidate;
			}
		}

		return nearest;
	}

	private final long pickLaneTowards(Runner target)
	{
		long targetPos   = target.position;
		long straight    = Main.add(position, Main.polar(heading, 1280));
		long rightOffset = Main.add(position, Main.polar(heading + 27, 1280));
		long leftOffset  = Main.add(position, Main.polar(heading - 27, 1280));
		int straightCost = game.length(Main.subtract(straight, targetPos));
		int rightCost    = game.length(Main.subtract(rightOffset, targetPos));
		int leftCost     = game.length(Main.subtract(leftOffset, targetPos));
		long chosen;

		// On equal costs the right turn wins, then the left. Straight is kept only when it is
		// strictly better than both. Turning also rotates the heading by 27.
		if (rightCost <= straightCost && rightCost <= leftCost)
		{
			chosen = rightOffset;
			heading = Main.addAngle(heading, 27);
		}
		else if (leftCost <= rightCost && leftCost <= straightCost)
		{
			chosen = leftOffset;
			heading = Main.addAngle(heading, -27);
		}
		else
		{
			chosen = straight;
		}

		return chosen;
	}
}
