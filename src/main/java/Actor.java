/**
 * Base for game objects kept in a doubly linked list owned by Main, where neighbour lookups skip
 * inactive entries. Activation stamps the time and runs the hooks, and tick always runs beforeTick
 * but runs onTick only for updatable actors. A position packs X in the high word and Y in the low
 * word of a long, and setPosition reports a move to Main only while the actor is active. Collision
 * checks walk the active list from game.firstActor, add the two weights to get the contact range,
 * and let onContact decide whether the contact blocks the move.
 */
abstract class Actor
{
	boolean							   active;
	boolean							   updatable;
	protected Main					   game;
	private Actor					   prev;
	private Actor					   next;
	private int						   lastTick;
	long							   position;

	final void setNext(Actor next)
	{
		this.next = next;
	}

	final void setPrev(Actor prev)
	{
		this.prev = prev;
	}

	// Nearest active actor before this one in the list
	final Actor getPrev()
	{
		if (prev == null)
			return null;

		if (prev.active)
			return prev;

		// Recursion goes one call per inactive actor in a row, so a long run of inactive entries
		// deepens the stack.
		return prev.getPrev();
	}

	// Nearest active actor after this one in the list
	final Actor getNext()
	{
		if (next == null)
			return null;

		if (next.active)
			return next;

		return next.getNext();
	}

	final void remove()
	{
		game.removeActor(this);
	}

	final void activate()
	{
		active   = true;
		lastTick = now();
		onActivate();
		onMoved();
	}

	final void deactivate()
	{
		active = false;
		prev   = null;
		onDeactivate();
	}

	final void tick()
	{
		beforeTick();

		int now = now();

		// Non-updatable actors still run beforeTick, so a timeout placed there (as in Ambusher)
		// fires even though onTick never does.
		if (!updatable)
		{
			lastTick = now;
			return;
		}

		onTick();
		lastTick = now;
	}

	final int now()
	{
		return game.getTime();
	}

	// Re-inserts this actor when its priority no longer fits between its neighbours
	protected final void reorder()
	{
		Actor p = getPrev();
		Actor n = getNext();
		int priority = getPriority();

		// The list is kept ascending by priority (prev <= this <= next). Example: an actor whose
		// priority becomes 1 while its previous neighbour has 2 is out of order, so it is unlinked
		// and inserted again.
		if (((n != null) && (n.getPriority() < priority)) || ((p != null) && (p.getPriority() > priority)))
		{
			game.unlinkActor(this);
			game.insertSorted(this, p, n);
		}
	}

	/**
	 * Either side may be null at an end of the list; only the non-null side is updated.
	 */
	static final void link(Actor a, Actor b)
	{
		if (a != null)
			a.setNext(b);

		if (b != null)
			b.setPrev(a);
	}

	protected final int getX()
	{
		return Main.highWord(position);
	}

	protected final int getY()
	{
		return Main.lowWord(position);
	}

	final void setPosition(long newPosition)
	{
		// An unchanged position returns early, so no move event is raised.
		if (position == newPosition)
			return;

		long old = position;
		position = newPosition;

		// Inactive actors move silently, which lets seekPosition place an actor before addActor
		// without notifying Main.
		if (!active)
			return;

		game.onActorMoved(this, old);

		onMoved();
	}

	public final void onMoved()
	{
	}

	public final boolean canReach(long position)
	{
		// Stops at the first other targetable actor for which canAttack is true. onContact runs
		// for every actor in range, so pushes or engagements happen as side effects even when the
		// result is false.
		for (Actor check = game.firstActor(); check != null; check = check.getNext())
			if ((check != this) && check.isTargetable() && canAttack(check, position))
				return true;

		return false;
	}

	public final boolean canAttack(Actor target, long position)
	{
		if (!target.isTargetable())
			return false;

		boolean attacking = inRange(target, position, 0);

		if (attacking)
			attacking = onContact(target);

		return attacking;
	}

	public final boolean inRange(Actor target, long position, int padding)
	{
		if (!target.active)
			return false;

		// The range is the sum of both weights plus padding. Example: a Runner (2816) and an
		// Ambusher (1792) touch within 4608.
		return Main.withinRange(target.position, position, weight() + target.weight() + padding);
	}

	Actor(Main game)
	{
		this.game = game;
	}

	public void onActivate()
	{
	}

	public void onDeactivate()
	{
	}

	public void onTick()
	{
	}

	public final int getPriority()
	{
		return basePriority();
	}

	public void beforeTick()
	{
	}

	void draw()
	{
	}

	protected int basePriority()
	{
		return 7;
	}

	final void seekPosition()
	{
		long candidate;

		do
		{
			// Tries a random angle below 360 and a radius below 12800 until isFreePosition accepts
			// one; the loop has no retry limit.
			candidate = Main.polar(Main.randomBelow(360), Main.randomBelow(12800));
		}
		while (!game.isFreePosition(this, candidate));

		setPosition(candidate);
	}

	public int weight()
	{
		return 0;
	}

	public boolean isTargetable()
	{
		return false;
	}

	public boolean onContact(Actor other)
	{
		return false;
	}

	public boolean isReady()
	{
		return false;
	}

	final void playSound(int sound)
	{
		game.playSound(sound);
	}
}
