/**
 * Short-lived effect actor that carries an int value. spawn builds it, sets its position and adds
 * it to the game. Each tick it removes itself once the lifetime read from table 5 for its type has
 * run out. It has no weight, is never targetable, ignores contact, and draw picks one of five game
 * renderers by its type.
 */
class Counter extends Actor {
	private final int type;
	private final int spawnTime;
	private final int value;
	Runner runner;

	private Counter(Main game, int type, int value) {
		super(game);
		updatable = true;
		this.type = type;
		this.value = value;
		spawnTime = now();
	}

	static final Counter spawn(Main g, int type, long position, int value) {
		Counter counter = new Counter(g, type, value);
		counter.setPosition(position);
		g.addActor(counter);
		return counter;
	}

	final int getValue() {
		return value;
	}

	private final int getTableValue(int column) {
		return Main.tableValue(5, type, column);
	}

	final int getLifetime() {
		// Column 0 holds half the lifetime, so a table value of 15 gives 30.
		return getTableValue(0) * 2;
	}

	final int getAge() {
		return Main.minInt(getLifetime(), now() - spawnTime);
	}

	final int getRemaining() {
		return Main.maxInt(0, getLifetime() - (now() - spawnTime));
	}

	public void onTick() {
		if(getRemaining() <= 0) {
			remove();
		}
	}

	public final int weight() {
		return 0;
	}

	protected final int basePriority() {
		return getTableValue(1);
	}

	final void draw() {
		switch (type)
		{
			case 0:
				game.drawBurst(this);
				break;
			case 1:
				game.drawFootstep(this);
				break;
			case 2:
				game.drawPoints(this);
				break;
			case 3:
			game.drawHit(this);
				break;
			case 4:
				game.drawBump(this);
				break;
		}
	}

	public final boolean isTargetable() {
		return false;
	}

	public boolean onContact(Actor other) {
		return false;
	}
}
