/*
 * Base class for the screens that GameView draws: the event hooks do nothing unless a subclass
 * overrides them, only paint must be written, and one static background image is shared by every
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CanvasScreen
{
	public static Image background = null;

	public static void setBackground (Image img)
	{
		background = img;
	}

	public static void drawBackground (Graphics g)
	{
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void onShow ()
	{
	}

	public void onKeyPressed (int keyCode)
	{
	}

	public void onKeyReleased ()
	{
	}

	public void onPointerPressed (int x, int y)
	{
	}

	public void onPointerDragged (int x, int y)
	{
	}

	public abstract void paint (Graphics g);
}
