/**
 * Stationary target placed at a random free spot, waiting in mode 0 until a runner touches it. The
 * first engage switches it to mode 1, raises its list priority from 2 to 1 through reorder, scores
 * the runner and notifies the game. A later engage, or beforeTick once 5000 ms have passed since
 * engaging, removes it.
 */
class Ambusher extends Actor
{
	private int mode;
	private int lastEngageTime;
	private int engageStart;

	private Ambusher(Main game)
	{
		super(game);
	}

	static final Ambusher create(Main game)
	{
		Ambusher ambusher = new Ambusher(game);
		ambusher.seekPosition();
		game.addActor(ambusher);
		return ambusher;
	}

	public boolean isTargetable()
	{
		return true;
	}

	public final int weight()
	{
		return 1792;
	}

	public boolean onContact(Actor other)
	{
		return false;
	}

	protected final int basePriority()
	{
		switch (mode)
		{
			case 1:
				return 1;

			default:
				return 2;
		}
	}

	public boolean isReady()
	{
		if (mode == 1)
			return true;
		else
			return false;
	}

	public void beforeTick()
	{
		if (mode == 0)
			return;

		// Once 5000 ms have passed since engaging, the ambusher removes itself.
		if (now() > (engageStart + 5000))
			remove();
	}

	final void draw()
	{
		switch (mode)
		{
			case 0:
				game.drawAmbusher(this);
				break;

			case 1:
				game.drawEngagedAmbusher(this);
				break;
		}
	}

	final boolean engage(Runner target)
	{
		// Calls within 700 ms of the last one are ignored, so contact on every tick does not
		// remove it at once.
		if (now() - lastEngageTime < 700)
			return false;

		switch (mode)
		{
			case 0:
				mode        = 1;
				engageStart = now();
				reorder();
				target.scorePoint();
				game.onAmbusherCaught(this, target);
				break;

			case 1:
				remove();
				break;
		}

		lastEngageTime = now();
		return false;
	}
}
