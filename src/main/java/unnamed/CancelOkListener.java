/*
 * Handles the two commands of the nickname entry form: cancel returns to the main menu, while OK
 * checks the nickname on a new thread, stores it upper-cased as the connection user name, saves it
 * to the record store and then runs menu action 7. It reads LoginForm's static nickField, so
 * LoginForm.showEnterNickForm must have set that field before OK is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

public final class CancelOkListener implements CommandListener
{
	private final Command cancelCommand;
	private final Command okCommand;
	
	public CancelOkListener(Command cancelCommand, Command okCommand)
	{
		this.cancelCommand = cancelCommand;
		this.okCommand = okCommand;
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		// Commands are compared by identity, so the instances passed to the constructor must be
		// the same ones added to the form.
		if (command == cancelCommand)
			GameLogic.getInstance().setScreen(GameLogic.getInstance().menu);
		else if (command == okCommand)
		{
			Thread t = new Thread()
			{
				public void run()
				{
					// An empty nickname is rejected before the character check runs.
					if (LoginForm.nickField.size() == 0)
					{
						new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badlogin"));
						return;
					}
					if (!Utils.isAlphanumeric(LoginForm.nickField.getString()))
					{
						new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
						return;
					}
					// The name is upper-cased before it is stored, so "bob7" becomes "BOB7".
					ChunkConnection.userName = LoginForm.nickField.getString().toUpperCase();
					try
					{
						LoginForm.saveNickData();
					}
					catch (RecordStoreException e)
					{
					}
					catch (Exception e)
					{
					}
					GameLogic.getInstance().handleMenuAction(7);
				}
			};
			t.start();
		}
	}
}
