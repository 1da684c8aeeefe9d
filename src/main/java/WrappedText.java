import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text is laid out on a worker thread. A non-null text means layout is still pending. The buffers
 * hold at most 1600 chars and 200 lines.
 */
final class WrappedText implements Runnable
{
	private char[]	 chars			  = new char[1600];
	private int		 length;
	private short[]  offsets		  = new short[200];
	private int		 lineSpacing;
	private int		 currentPage;
	private Object	 font;
	private int		 color;
	private int		 highlightColor;
	private int		 x;
	private int		 y;
	private int		 width;
	private int		 height;
	private int		 linesPerPage;
	private int		 lineCount;
	private String	 text;
	private String	 lock  = "UL";
	private int		 animFrame;

	final int getPageCount()
	{
		// Rounded up: 25 lines at 10 per page gives 3 pages.
		return (lineCount + linesPerPage - 1) / linesPerPage;
	}

	final int getPage()
	{
		return currentPage;
	}

	final void setLayout(int x, int y, int width, int height, Object font, int spacing, int color, int highlightColor)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		lineSpacing = spacing;
		// Lines per page is the wrap height divided by the line pitch.
		linesPerPage = height / (lineSpacing + 1);
		this.color = color;
		this.highlightColor = highlightColor;
	}

	final void setLayout(int x, int y, int width, int height, Object font, int color, int highlightColor)
	{
		setLayout(x, y, width, height, font, Main.fontHeight(font), color, highlightColor);
	}

	final void setup(int x, int y, int width, int height, int fontIndex, int color, int highlightColor)
	{
		setLayout(x, y, width, height, Main.fontAt(fontIndex), color, highlightColor);
	}

	final void setText(String text)
	{
		// The lock guards the buffers against a concurrent layoutText, and the object monitor
		// keeps paint from seeing them half reset.
		synchronized (lock)
		{
			synchronized (this)
			{
				this.text = text;
				length = 0;
				currentPage = 0;
				lineCount = 0;
				length = text.length();
				animFrame = 0;
			}
		}

		layoutText();
	}

	final void update(Main game)
	{
		int previousPage = currentPage;
		currentPage = game.wrapIndex(currentPage, getPageCount(), false);

		if (currentPage != previousPage)
		{
			Engine.reloadState();
			Engine.markDirty(false);
		}
	}

	// '\u00a7' starts a highlighted run, '|' ends it
	final synchronized void paint(Graphics gfx)
	{
		if (font instanceof Font)
			gfx.setFont((Font)font);

		if (text != null)
		{
			// Layout still pending: draw an animated ellipsis
			gfx.setColor(color);
			animFrame++;

			// This cycles through 0 to 5 dots.
			if (animFrame > ".....".length())
				animFrame = 0;

			gfx.drawSubstring(".....", 0, animFrame, x, y, Graphics.TOP | Graphics.LEFT);
			Engine.markDirty(true);
		}
		else
		{
			int startLine   = currentPage * linesPerPage;
			// With no lines, endLine is -1 and nothing is drawn.
			int endLine     = Main.minInt(startLine + linesPerPage, lineCount) - 1;
			int currentY    = y;
			boolean highlighted = isHighlighted(startLine);

			for (int i = startLine; i <= endLine; i++)
			{
				int lineStart = lineStart(i);
				int lineEnd   = lineEnd(i);

				do
				{
					// Closing markers left at the start of a line are skipped. A text that ends in
					// them stops painting.
					if (chars[lineStart] == '|')
					{
						lineStart++;

						if (lineStart == length)
							return;

						continue;
					}

					break;
				}
				while (true);

				if (chars[lineStart] == '\u00a7')
				{
					lineStart++;
					highlighted = true;
				}

				gfx.setColor(highlighted ? highlightColor : color);

				// A closing marker at the end of a line turns the highlight off for the following
				// lines.
				if (chars[lineEnd - 1] == '|')
				{
					highlighted = false;
					lineEnd--;
				}

				if (lineEnd > lineStart)
					gfx.drawChars(chars, lineStart, lineEnd - lineStart, x, currentY, Graphics.TOP | Graphics.LEFT);

				currentY += lineSpacing + 1;
			}
		}
	}

	// Scans backwards for the nearest marker to tell whether the line starts inside a highlighted run
	private boolean isHighlighted(int line)
	{
		int lineStart = lineStart(line);

		while (true)
		{
			if (chars[lineStart] == '\u00a7')
				return true;

			if (chars[lineStart] == '|')
				break;

			lineStart--;

			if (lineStart < 0)
				break;
		}

		return false;
	}

	private final int lineStart(int index)
	{
		return offsets[index];
	}

	private final int lineEnd(int index)
	{
		return (index + 1 < lineCount) ? offsets[index + 1] : length;
	}

	// Drops '_' break hints, turning one at the end of the line into a hyphen, and pads with spaces
	private void justifyLine(int lineNum)
	{
		int end      = lineEnd(lineNum);
		int dest     = lineStart(lineNum);
		int src      = dest;

		while (dest < end)
		{
			// Removing hints shortens the line, so the freed tail is filled with spaces to keep
			// the later offsets valid.
			char c = (src < end) ? chars[src] : ' ';

			if (c == '_')
			{
				if (src != end - 1)
				{
					src++;
					continue;
				}

				c = '-';
			}

			chars[dest] = c;
			dest++;
			src++;
		}
	}

	void layoutText()
	{
		synchronized (lock)
		{
			int i;

			for (i = 0; i < length; i++)
				chars[i] = text.charAt(i);

			int newLineCount = Main.wrapLines(chars, length, width, offsets, font, linesPerPage);

			for (i = 0; i < newLineCount; i++)
				justifyLine(i);

			// Publishing under the object monitor keeps paint from seeing lineCount and text
			// half updated.
			synchronized (this)
			{
				currentPage = 0;
				// Clearing text marks layout as done and switches paint from the ellipsis to
				// the lines.
				text        = null;
				lineCount   = newLineCount;
			}
		}

		Engine.markDirty(true);
	}

	public void run()
	{
		layoutText();
	}
}
