/*
 * Lists discovered devices by name and, when one is picked, connects to it in the background. The
 * names vector and the devices vector are parallel: entry i of devices is a Vector of URL strings
 * for the name at list position i. A pick starts a progress screen and a connect attempt on two
 * separate threads. Success sets the game mode to 4, and failure logs an error and shows this list
 * again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class DeviceSelectScreen extends CustomList implements Constants {

	public GameLogic game;
	/**
	 * Each element is a Vector of connection URL strings, indexed like the list items.
	 */
	public Vector devices;
	private Command deviceSelectCommand = new Command(Localization.get("select"), Command.SCREEN, 1);

    public DeviceSelectScreen(GameLogic parent, Vector namesVector, Vector deviceVector) {
		super(Localization.get("dev_sel"));
		game = parent;
		devices = deviceVector;
		clearItemsNoRefresh();
		for (int i = 0; i < namesVector.size(); i++)
			addLabel(((String)namesVector.elementAt(i)).toUpperCase(), null);

		setOffset(-1);

		setStartY(260);

		setCommand(new Command(Localization.get("back"), Command.BACK, 1), 1);
        setCommand(deviceSelectCommand, 2);

	}

    private void connect(final int index) {
		Thread progressThread = new Thread() {
			public final void run() {
				ProgressScreen ps = new ProgressScreen(Localization.get("connect"));
				GameLogic.setScreen(ps);
				ps.startTimeout(40000);
			}
		};
		progressThread.start();

		Thread connectThread = new Thread() {
			public final void run() {
				Vector deviceData = (Vector)devices.elementAt(index);
				int i = 0;
				// try each url of the device until one succeeds
				for (; i < deviceData.size(); i++) {
					try {
						GameLogic.session.connect((String)deviceData.elementAt(i));
                        break;
					} catch (Exception e) {
						DebugLog.addMessage("Connect by url: " + (String)deviceData.elementAt(i) + " failed!\n" + e.toString());
					}
				}
				// i only reaches the size when no URL connected, which includes a device with no
				// URLs.
				if (i >= deviceData.size()) {
					new DebugLog(GameLogic.getDisplay(), Localization.get("err_conn")+"\n", false);
					game.setScreen(DeviceSelectScreen.this);
					return;
				}
				GameLogic.gameMode = 4;
			}
		};
		connectThread.start();
    }

	public final void handleCommand(Command command) {
		// Any command other than select or implicit select returns to the menu.
		if (command == deviceSelectCommand || command == List.SELECT_COMMAND)
            connect(selectedIndex);
         else
            game.setScreen(game.menu);
	}
}
