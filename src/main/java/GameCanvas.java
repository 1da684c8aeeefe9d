/*
 * Canvas adapter that passes painting, visibility changes and key events to Main. Painting always
 * uses a fixed 176 by 210 size, and flush only requests a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas
{
	private final Main game;

	GameCanvas(Main game)
	{
		this.game = game;
	}

	protected final void paint(Graphics gfx)
	{
		game.paint(gfx, 176, 210);
	}

	protected final void showNotify()
	{
		game.onShow();
	}

	protected final void hideNotify()
	{
		game.onHide();
	}

	protected final void keyPressed(int key)
	{
		game.keyPressed(key);
	}

	protected final void keyReleased(int key)
	{
		game.keyReleased(key);
	}

	public final void flush()
	{
		this.repaint();
	}
}
