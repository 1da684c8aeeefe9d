/*
 * Draws from one image, either whole or as a grid of equal cells, animated by time. drawCell turns
 * a tick into a cell through frameDuration and frameCount. It can remap that cell through
 * frameTable entries of cell, transform and offsets, shifts grid cells by the anchor, then draws
 * with Main.drawRegion or Main.drawImage. A frame width of 0 means the whole image is one frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	private int frameIndex;
	private int animationTick;
	private Object image;
	private final short frameDuration;
	private final byte anchor;
	private final byte offsetX;
	private final byte offsetY;
	private final byte frameWidth;
	private final byte frameHeight;
	private short frameCount;
	private final byte[] frameTable;

	Sprite(Object img, int imgOffsetX, int imgOffsetY, int frameW, int frameH, int anchorValue, int frameDurationValue, byte[] frameTableData)
	{
		frameIndex = 0;
		animationTick = 0;

		image = img;

		// Offsets and sizes are narrowed to byte, so values outside -128..127 wrap.
		offsetX = (byte)imgOffsetX;

		offsetY = (byte)imgOffsetY;

		frameWidth = (byte)frameW;

		frameHeight = (byte)frameH;

		anchor = (byte)anchorValue;

		frameDuration = (short)frameDurationValue;

		frameTable = frameTableData;

		// This must run last, after the table and frame sizes it reads are set.
		frameCount = (short)computeFrameCount();

	}

	final int getWidth() {
		// A zero frame width means the whole image is the frame.
		if(frameWidth == 0) {
			return getImageWidth(getFrame(0));
		}

		return frameWidth;
	}

	final int getHeight() {
		if(frameHeight == 0) {
			return getImageHeight(getFrame(0));
		}

		return frameHeight;
	}


	final int getFrameCount() {
		return frameCount;
	}

	final int getDuration(){
		// For example, 4 frames at 100 per frame give 400.
		return frameCount * frameDuration;
	}

	final Object getFrame(int frameNumber) {
		// The frame number is ignored, because every frame comes from the one image.
		return image;
	}

	static final int getImageWidth(Object img) {
		return ((Image)img).getWidth();
	}

	static final int getImageHeight(Object img) {
		return ((Image)img).getHeight();
	}

	private final int computeFrameCount() {
		if(frameTable != null) {
			return frameTable.length / 4;
		}
		if(frameWidth == 0) {
			return 1;
		}
		int width = getImageWidth(getFrame(0));
		int height = getImageHeight(getFrame(0));
		
		// Cells across times cells down, e.g. a 64x32 image with 16x16 cells gives 4 * 2 = 8.
		return width / frameWidth * (height / frameHeight);
	}

	final void drawFrame(Graphics gc, int x, int y) {
		drawCell(gc, x, y, frameIndex);
	}
	final void drawCell(Graphics gc, int x, int y, int tick) {
		x += offsetX;

		y += offsetY;

		int cell = 0;

		if(frameDuration > 0) {
			// For example, tick 250 with duration 100 and 4 frames gives cell 2. A duration of 0
			// or less always shows cell 0.
			cell = tick/frameDuration % frameCount;

		}

		byte transform = 0;
		if(frameTable != null) {
			// each entry: cell, transform, dx, dy
			transform=frameTable[cell*4+1];
			x=x+frameTable[cell*4+2];
			y=y+frameTable[cell*4+3];
			cell=frameTable[cell*4+0];
		}
		if(frameWidth > 0) {
			// RIGHT wins over HCENTER and BOTTOM over VCENTER; LEFT and TOP need no shift.
			if((anchor & Graphics.RIGHT) > 0)
			{
				x -= frameWidth;
			} else if((anchor & Graphics.HCENTER) > 0)
			{
				x -= frameWidth / 2;
			}
			if((anchor & Graphics.BOTTOM) > 0)
			{
				y -= frameHeight;
			} else if((anchor & Graphics.VCENTER) > 0)
			{
				y -= frameHeight / 2;
			}
			// Odd transform values pass the cell size with height and width swapped.
			if(transform % 2 == 1) {
				Main.drawRegion(gc, x, y, frameHeight, frameWidth, getFrame(0), cell, transform);
			}
			else
			{
				Main.drawRegion(gc, x, y, frameWidth, frameHeight, getFrame(0), cell, transform);
			}
		}
		else
		{
			// The whole-image path hands the anchor to drawImage instead of shifting the position
			// here.
			Main.drawImage(gc, getFrame(cell), x, y, anchor, transform);
		}
	}
}
