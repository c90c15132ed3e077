/*
 * Runs startup on its own thread as a state machine driven by the static state field. It shows
 * IntroScreen, loads resources while raising the intro progress bar, may wait on a confirm screen,
 * holds the logo for two seconds, then hands over to gameLogic and ends. Other code can change
 * state from outside, as IntroScreen does on a key press, and the loop picks that up on its next
 * pass.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class GameLoop implements Constants, Runnable {
	public static int state = 0;
	private GameLogic gameLogic = null;
	public static IntroScreen currentScreen = null;

	public GameLoop(GameLogic gamelogic) {
		this.gameLogic = gamelogic;
		// The thread starts inside the constructor, so run may already be working before the
		// caller's next statement.
		new Thread(this).start();
	}

	public final void run() {
		long lastLogoTime = 0;

		ConfirmScreen confirmScreen = null;
		Display display = GameLogic.getDisplay();
		// states: 0 startup, 1 loading, 2 waiting on the confirm screen,
		// 3 logo, 4 logo delay, 5 go to menu, 6 done
		while (state != 6) {
			switch (state) {
			case 0:
				Resources.allocateArrays();

				currentScreen = new IntroScreen();
				GameLogic.canvas.screen = currentScreen;

				currentScreen.start();

				state = 1;
				break;

			case 1:

				Resources.loadAllResources();

				MenuScreen.init(display,
					Resources.getSprite(5),
					Resources.getFont(3),
					Resources.getFont(1),
					Resources.getFont(2),
					Resources.getFont(1),
					360, 640,
					4, 317,
					616, -6,
					-7, -5,
					12);

				IntroScreen.setProgress(65);
				CustomList.setTheme(Resources.getSplash(1),
					Resources.getSprite(0));

				ProgressScreen.setup(360, 640,
					260,
					Resources.getFont(1),
					Resources.getSprite(0),
					0, 0, 3, 2);

				IntroScreen.setProgress(70);
				MessageStore.init(gameLogic);
				IntroScreen.setProgress(85);
				gameLogic.menu = new MainMenu(gameLogic);
				IntroScreen.setProgress(95);

				// A nonzero stored sound level shows the confirm screen and parks the loop in
				// state 2; zero mutes feedback and goes straight to the logo.
				if (SettingsStore.getSoundLevel() != 0) {
					confirmScreen = new ConfirmScreen(0,
						null);
					IntroScreen.setProgress(100);
					GameLogic.canvas.screen = confirmScreen;
					GameLogic.canvas.repaint();
					GameLogic.canvas.serviceRepaints();
					state = 2;
				} else {
					FeedbackManager.applyVolume(0);
					state = 3;
				}
				break;

			// The loop never leaves state 2 by itself; it polls every 100 ms until other code sets
			// state.
			case 2:
				try
				{
					synchronized (this)
					{
						wait(100L);
					}
				} catch (Exception exception)
				{
				}
				break;

			case 3:
				GameLogic.canvas.screen = currentScreen;
				if (currentScreen != null) currentScreen.advance();
				lastLogoTime = System.currentTimeMillis();
				if (state == 3) state = 4; // a key may have skipped the logo already
				break;

			case 4:
				// Waits in 100 ms steps until more than 2000 ms have passed since the logo frame
				// was shown.
				if (System.currentTimeMillis() - lastLogoTime > 2000L) state =
						5;
				else {
					synchronized (this) {
						try {
							wait(100L);
						} catch (Exception e) {
						}
					}
				}
				break;

			case 5:
				gameLogic.refreshScreen();

				if (currentScreen != null)
					Resources.releaseSplash(0);

				currentScreen = null;
				state = 6;
				break;
			}
		}
	}
}
