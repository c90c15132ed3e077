/*
 * Asks for a phone number and sends an SMS through SmsSender with a background thread that reports
 * the outcome. Send starts the sender and a thread that polls it every 100 ms, then sets the
 * status text to sent or error. Back returns to the running game or refreshes the app's screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * "Recommend" form (type 2): asks a friend's phone number and sends him an SMS
 * naming the game and its wap address; says whether it was sent.
 */
final class ProgressForm extends Form implements CommandListener, Runnable {
	private GameLogic owner;
	private TextField numberField;
	private StringItem statusItem;
	private Command sendCommand;
	private Command backCommand;
	/**
	 * A new send starts only when this is null or done, so one SMS is in flight at a time.
	 */
	private SmsSender sender;

	ProgressForm(GameLogic owner, int type, String title) {
		super(title);
		this.owner = owner;
		numberField = new TextField(Localization.get("to"), "", 20, TextField.PHONENUMBER);
		statusItem = new StringItem(null, "");
		append(numberField);
		append(statusItem);
		sendCommand = new Command(Localization.get("send"), Command.OK, 1);
		backCommand = new Command(Localization.get("back"), Command.BACK, 2);
		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command cmd, Displayable d) {
		if (cmd == backCommand) {
			if (GameLogic.running) {
				owner.resumeGame();
			} else {
				owner.refreshScreen();
			}
		} else if (cmd == sendCommand && (sender == null || sender.done)
				&& numberField.getString().length() > 0) {
			// The message uses the app property "wap" when it is set, or the fixed fallback
			// otherwise.
			String url = owner.midlet.getAppProperty("wap");
			if (url == null) {
				url = "http://play.vendor.example";
			}
			statusItem.setText(Localization.get("sms_sending"));
			sender = new SmsSender(numberField.getString(), "Long Nardy: " + url);
			sender.startSending();
			new Thread(this).start();
		}
	}

	/** waits for the sender, then shows the result. */
	public void run() {
		// The sender is copied so that the loop watches the one this thread was started for.
		SmsSender s = sender;
		while (!s.done) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// This runs on the polling thread, not on the command thread.
		statusItem.setText(Localization.get(s.success ? "req_sent" : "error"));
	}
}
