/*
 * Waiting screen with a text line and a bar that fills in a loop. setup stores the shared layout
 * in static fields and must run before any instance is built, because the constructors divide
 * barWidth into 20 steps. startTimeout starts a thread that advances the bar every two seconds
 * and, once the given time is used up, calls the listener's onConnectionError.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends CanvasScreen implements Runnable {
	private static FontRenderer font = null;
	private static int screenWidth;
	private static int screenHeight;
	private static int paddingX;
	private static int paddingY;
	private static int textHeight;
	private static int barWidth;
	private static int barX;
	private static int barY;
	private int step;
	private int progress;
	private int increment;
	private int total;
	private int elapsed;
	public static String text;
	public GameLogic listener = null;

	public static AnimatedImage bar = null;

	public static void setup(int sWidth, int sHeight, int y, FontRenderer font,
			AnimatedImage bar, int barState, int barFrame, int pX, int pY) {

		screenWidth = sWidth;
		screenHeight = sHeight;
		paddingX = pX;
		paddingY = pY;

		ProgressScreen.font = font;
		ProgressScreen.bar = bar;
		ProgressScreen.bar.setFrame(barFrame);
		ProgressScreen.bar.setState(barState);
		textHeight = font.stringHeight("A");

		// The fill area is the bar frame minus paddingX on each side; GameLoop passes 3, so a
		// 200-pixel frame would leave 194.
		barWidth = ProgressScreen.bar.frameWidth - 2 * paddingX;
		barX = Utils.absDiff(screenWidth, ProgressScreen.bar.frameWidth);
		barY = y;

	}

	public ProgressScreen() {
		progress = 0;
		step = 20;
		// Integer division: a barWidth of 194 gives an increment of 9 pixels.
		increment = barWidth / step;
	}

	public ProgressScreen(String txt) {
		// text is static, so this replaces the text shown by every ProgressScreen.
		text = txt;
		progress = 0;
		step = 20;
		increment = barWidth / step;
	}

	public final void advance() {
		progress += increment;
		// Wraps to empty once past barWidth, so the bar keeps cycling instead of stopping.
		if (progress > barWidth)
			progress = 0;
		GameLogic.canvas.repaint();

	}

	public final void onKeyPressed(int key) {
		switch (key) {
		case Canvas.KEY_NUM0:
			break;
		case Canvas.KEY_STAR: {
			Thread debugLogThread = new Thread() {
				public final void run() {
					new DebugLog(GameLogic.getDisplay(), "gameState = " + GameLogic.getState()
							+ "\n" + "userState = " + GameLogic.getSubState() + "\n",
							false);
				}
			};
			debugLogThread.start();
			break;
		}
		default: {
			break;
		}
		}
	}

	public final void startTimeout(int msec) {
		elapsed = 0;
		total = msec;
		new Thread(this).start();
	}

	public final void run() {
		int delta = 2000;
		while (elapsed < total) {
			advance();
			try {
				synchronized (this) {
					wait(delta);
				}
			} catch (Exception e) {
			}
			// elapsed counts 2000 ms waits rather than clock time: a total of 10000 gives five
			// advances before the listener is called.
			elapsed += delta;
		}
		if (listener != null) {
			listener.onConnectionError();
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		font.drawString(g, barX, barY, text);
		bar.draw(g, barX, barY + 4 + textHeight);
		g.setColor(0x99FF);
		g.fillRect(barX + paddingX, barY + 4 + textHeight + paddingY,
				progress, bar.frameHeight - 2 * paddingY);
	}
}
