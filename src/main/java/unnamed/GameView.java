/*
 * Full-screen canvas that forwards every paint, key and pointer event to the CanvasScreen in
 * screen and ignores events while screen is null; GameLoop switches screens by assigning that
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas {
	public static boolean isFive;
	public static boolean visible;
	public CanvasScreen screen = null;

	public final void showNotify() {
		if (screen != null) screen.onShow();
	}

	public final void hideNotify() {}

	/**
	 * Synchronized like paint, so a key handler and a repaint of this view never run at the same
	 * time.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (screen != null) screen.onKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		if (screen != null) screen.onKeyReleased();
	}

	/**
	 * Repeats go to onKeyPressed, so holding a key acts like pressing it again.
	 */
	public final void keyRepeated(int keyCode) {
		if (screen != null) screen.onKeyPressed(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		if (screen != null) screen.onPointerPressed(x, y);
	}

	public final void pointerReleased(int x, int y) {}

	public final void pointerDragged(int x, int y) {
		if (screen != null) screen.onPointerDragged(x, y);
	}

	public final synchronized void paint(Graphics g) {
		if (screen != null) screen.paint(g);
	}

	public GameView() {
		setFullScreenMode(true);
	}

	public final boolean isCurrent(CanvasScreen s) {
		return (isShown() && screen == s);
	}
}
