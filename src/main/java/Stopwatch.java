/**
 * Millisecond stopwatch over System.currentTimeMillis with states 0 reset, 1 running and 2 paused.
 * Elapsed time is refreshed only by update, which start and pause also call, and paused spans are
 * subtracted.
 */
final class Stopwatch
{
	private int	 elapsed;
	private long accumulated;
	private long pauseTime;
	private long startTime;
	private int	 state  = 0;

	final int getElapsed()
	{
		return elapsed;
	}

	final void start()
	{
		long currentTime = System.currentTimeMillis();

		switch (state)
		{
			case 0:
				startTime = currentTime;
				break;
			case 2:
				// Example: pausing at 4000 ms and resuming at 6000 ms adds 2000 to accumulated.
				accumulated += currentTime - pauseTime;
				break;
		}

		state = 1;
		update();
	}

	final void pause()
	{
		// A second pause keeps the first pause time, so start leaves out the whole paused span.
		if (state == 2)
			return;

		update();
		pauseTime = System.currentTimeMillis();
		state = 2;
	}

	final void reset()
	{
		elapsed     = 0;
		pauseTime   = 0L;
		startTime   = 0L;
		accumulated = 0L;
		state       = 0;
	}

	final void update()
	{
		if (state == 1)
			elapsed = (int)(System.currentTimeMillis() - startTime - accumulated);
	}
}
