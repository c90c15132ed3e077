/*
 * Static single-instance popup that shows one line of text in a framed box, opening and closing
 * through a square clip that grows and then shrinks. show renders the box once into an offscreen
 * image and starts the opening state. tick, called once per frame, advances the state machine, and
 * paint draws according to the current state. With autoHide, a fully shown popup starts collapsing
 * by itself after eleven ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressPopup implements Constants
{
	// 1 - появление, 2 - показано, 3 - сворачивание, 4 - скрыто
	private static int state = 4;
	private static boolean autoHide;

	private static int frames;
	private static int radius;
	private static int x;
	private static int y;
	private static int width;
	private static int height;
	private static Image image = null;

	private ProgressPopup()
	{
	}

	public static void show(String title, boolean autoHide)
	{
		ProgressPopup.autoHide = autoHide;

		frames = 10;

		// State 0 matches no case in tick or paint, so the popup is neither advanced nor drawn
		// while the image is being built.
		state = 0;

		FontRenderer font = Resources.getFont(1);

		// ширина и высота прямоугольника определяются размером надписи
		width = font.stringWidth(title) + 4 + 2;
		height = font.stringHeight(title) + 4 + 2 + 1;

		// координаты прямоугольника
		x = Utils.absDiff(360, width);
		y = 301;

		image = Image.createImage(width, height);
		Graphics g = image.getGraphics();

		g.setColor(10847077);
		g.fillRect(0, 0, width, height);

		g.setClip(0, 0, width, height);

		// текст
		font.drawString(g, 3, 3, title);

		g.setClip(0, 0, width, height);
		g.setColor(13464864);
		for (int i = 0; i < 2; i++)
			g.drawRect(i, i, width - (i * 2) - 1, height - (i * 2) - 1);

		radius = 0;
		state = 1;
	}

	public static void beginCollapse()
	{
		if (state == 2)
		{
			// Half of the larger side is the radius at which opening stops, so collapsing starts
			// from the full box; calls in any state other than 2 are ignored.
			radius = (width > height ? width : height) / 2;
			state = 3;
		}
	}

	public static void reset()
	{
		state = 4;
		image = null;
	}

	public static void tick()
	{
		switch (state)
		{
			case 1:
				// Example: width 120 and height 30 stop the opening when radius reaches at least
				// 60, which happens on the 8th tick at 64.
				radius += 8;

				if (width > height)
				{
					if (radius >= (width / 2))
					{
						state = 2;
						return;
					}
				}
				else
				{
					if (radius >= (height / 2))
					{
						state = 2;
						return;
					}
				}
				break;

			case 2:
				if (autoHide)
					if (frames-- <= 0)
						beginCollapse();
				break;

			case 3:
				radius -= 8;
				if (radius <= 0)
				{
					state = 4;
					image = null;
					// The image is dropped and a full redraw is requested once the clip has shrunk
					// to nothing.
					GameCanvas.requestFullRedraw();
				}
				break;
		}
	}

	public static int getState()
	{
		return state;
	}

	public static void paint(Graphics g)
	{
		switch (state)
		{
			case 1:
			case 3:
				Board.paintDice(g);
				// The dice are painted first, then the image is clipped to a square of side
				// 2*radius centred on the box; afterwards the clip is restored to the 360 by 640
				// area.
				g.setClip(x + (width / 2) - radius, y + (height / 2) - radius, radius * 2, radius * 2);
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);

				g.setClip(0, 0, 360, 640);
				break;

			case 2:
				g.setClip(0, 0, 360, 640);
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				break;
		}
	}
}
