/*
 * Startup splash screen: frame counts up to 3 and selects splash frame-1, and while GameLoop is in
 * state 1 a bar along the bottom edge shows loading progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends CanvasScreen implements Constants  {
	private int frame = 0;

	public IntroScreen() {
		Resources.openResourceArchive();
		Resources.loadSplashes();
	}

	public final void advance() {
		// Stops at 3; the repaint is serviced at once, so the new splash is on screen before the
		// caller goes on.
		if (frame < 3) {
			frame++;
			GameLogic.canvas.repaint();
			GameLogic.canvas.serviceRepaints();
		}
	}

	public final void start() {
		advance();
	}

	public static int progress = 0;
	public static void setProgress(final int p) {
		progress = p;
		GameLogic.canvas.repaint();
		GameLogic.canvas.serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (frame > 0) {
			Image i = Resources.getSplash(frame - 1);
			int sw = i.getWidth();
			int sh = i.getHeight();

			g.setColor(0x000000);
			g.fillRect(0, 0, 360, 640);

			g.drawImage(i, Utils.absDiff(360, sw),
				Utils.absDiff(640, sh), Graphics.TOP | Graphics.LEFT);

			// loading progress bar while resources are loaded
			if (GameLoop.state == 1) {
				// Percent to pixels: progress 65 gives a bar 234 of 360 pixels wide.
				int dx = 360 * progress / 100;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 636,
					dx, 4);
			}

			// fake lines
			g.drawLine(-1, -1, -1, -1);
		}
	}

	public final void onKeyPressed(int keyCode) {
		// Frame 2 is first reached in GameLoop state 3, after loading, so keys pressed earlier do
		// nothing.
		if (frame >= 2) {
			GameLoop.state = 5;
		}
	}
}
