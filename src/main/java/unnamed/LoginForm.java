/*
 * Builds one of several forms, picked by a numeric formType: login (1), registration (2), opponent
 * name (3) or server settings (5). It also handles their commands and keeps the user's settings in
 * the record store "user.db". The text fields are static, so the form built last replaces them,
 * and static helpers such as submitLogin and the save methods read whichever form is current. Each
 * store access opens the store, reads or writes records 2 to 7 by id, and closes it again. OK
 * presses start a thread that checks the fields and then saves and connects, or moves on to the
 * next screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class handles the login, register, opponent and server settings forms.
 * So pay attention to formType
 */
public final class LoginForm extends Form implements CommandListener, ItemCommandListener
{
	public static GameLogic	game;
	/**
	 * This is shared by every instance. The last constructor to run sets it, and the OK thread and
	 * submitLogin read it when they run.
	 */
	public static int	formType		= 1;			// choose which style to use, default 1

	/**
	 * This is non-null only between openStore and closeStore.
	 */
	private static RecordStore	store	= null;
	
	private Command				okCommand;
	private Command				backCommand;
	private Command				genPassCommand;
	private Command				checkNickCommand;
	/**
	 * This is reassigned by showEnterNickForm, createLoginForm and createRegisterForm, so it
	 * always refers to the most recently built nickname field.
	 */
	public static TextField	nickField;
	public static TextField	passwordField;
	public static TextField	friendField;
	public static TextField	serverField;
	public static TextField	portField;
	public static TextField	opponentField;

	public LoginForm(GameLogic game, int formType, String title)
	{
		super(title);
		LoginForm.game = game;
		LoginForm.formType = formType;
		// Type 4 and any unknown type get no fields, only the OK and Back commands.
		switch (formType)
		{
		case 1:
			createLoginForm();
			break;
		case 2:
			createRegisterForm();
			break;
		case 3:
			createOpponentForm();
			break;
		case 5:
			addServerFields(true);
			break;
		default:
			break;
		}
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command(Localization.get("back"), Command.BACK, 2);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * Builds a bare form that holds only a fresh, empty nickname field of at most 8 characters. It
	 * replaces the static nickField, and its commands go to CancelOkListener instead of to a
	 * LoginForm.
	 */
	public static void showEnterNickForm()
	{
		Form frm = new Form(Localization.get("enter_nick"));
		nickField = new TextField(Localization.get("u_name"), "", 8, TextField.URL);
		frm.append(nickField);
		Command cancelCommand = new Command(Localization.get("cancel"), Command.CANCEL, 1);
		Command okCommand = new Command("OK", Command.OK, 1);
		frm.addCommand(okCommand);
		frm.addCommand(cancelCommand);
		frm.setCommandListener(new CancelOkListener(cancelCommand, okCommand));
		GameLogic.getDisplay().setCurrent(frm);
	}
	
	private void createLoginForm()
	{
		try
		{
			append(Localization.get("login_text"));
			// readRecord returns "" when the store is empty or fails, so the fields then start
			// blank.
			nickField = new TextField(Localization.get("u_name"), readRecord(2), 8, TextField.URL);
			passwordField = new TextField(Localization.get("pswd"), readRecord(3), 10, TextField.PASSWORD);
			append(nickField);
			append(passwordField);
			// The server and port fields are created but not shown on the login form. submitLogin
			// still reads them, so they carry the stored values without being visible.
			addServerFields(false);
		}
		catch (Exception e)
		{
			DebugLog.addMessage("CreateLoginForm failed - " + e.toString());
		}
	}
	
	private void createRegisterForm()
	{
		append(Localization.get("reg_text"));
		nickField = new TextField(Localization.get("u_name"), readRecord(2), 8, TextField.URL);
		StringItem checkNickItem = new StringItem(null, Localization.get("check_nick_t"), StringItem.BUTTON);
		checkNickCommand = new Command(Localization.get("check_nick_t"), Command.ITEM, 1);
		checkNickItem.setDefaultCommand(checkNickCommand);
		checkNickItem.setItemCommandListener(this);
		StringItem genPassItem = new StringItem(null, Localization.get("gen_pass"), StringItem.BUTTON);
		genPassCommand = new Command(Localization.get("gen_pass"), Command.ITEM, 1);
		genPassItem.setDefaultCommand(genPassCommand);
		genPassItem.setItemCommandListener(this);
		// Unlike the login form's PASSWORD field, this one uses the URL constraint, so the
		// password, including one filled in by the generate button, is shown in clear text.
		passwordField = new TextField(Localization.get("pswd"), readRecord(3), 10, TextField.URL);
		friendField = new TextField(Localization.get("friend"), GameLogic.friendName, 8, TextField.URL);
		append(nickField);
		append(Localization.get("check_nick_l"));
		append(checkNickItem);
		append(genPassItem);
		append(passwordField);
		append(friendField);
		addServerFields(false);
	}
	
	private void createOpponentForm()
	{
		append(Localization.get("opp_desc"));
		opponentField = new TextField(Localization.get("opponent"), "", 8, TextField.URL);
		append(opponentField);
	}
	
	/**
	 * Both fields are always created, so serverField and portField are non-null after any login,
	 * register or settings form. The flag only controls whether they are added to this form.
	 */
	private void addServerFields(boolean append)
	{
		serverField = new TextField(Localization.get("serverA"), readRecord(4), 64, TextField.URL);
		portField = new TextField(Localization.get("port"), readRecord(5), 5, TextField.DECIMAL);
		if (append)
		{
			append(serverField);
			append(portField);
		}
	}
	
	/**
	 * Checks are made in this order: an empty nickname or password stops with "badlogin"; an empty
	 * server or port is replaced by the defaults; the nickname must be alphanumeric; and, except
	 * on the login form, the password must be alphanumeric and not weak. All four static fields
	 * must already exist, which holds only after a login or register form has been built.
	 */
	public static void submitLogin()
	{
		if (nickField.size() == 0 || passwordField.size() == 0)
		{
			new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badlogin"));
			return;
		}
		//if no server/port specified - use default one
		if (serverField.size() == 0 || portField.size() == 0)
		{
			// If either value is empty, both are overwritten, so a typed server with an empty port
			// is also replaced by "game.example".
			serverField.setString("game.example");
			portField.setString("6077");
		}
		if (!Utils.isAlphanumeric(nickField.getString()))
		{
			new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
			return;
		}
		if (formType != 1)
		{
			if (!Utils.isAlphanumeric(passwordField.getString()))
			{
				new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badpswd"));
				return;
			}
			if (Utils.isWeak(passwordField.getString(), nickField.getString()))
			{
				new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("unsafepswd"));
				return;
			}
		}
		String connectionURL = "socket://" + serverField.getString() + ":" + portField.getString();
		//save to RMS
		if (formType == 2) //register
		{
			GameLogic.isLogin = false;
			try
			{
				SettingsStore.setLoginMode(GameLogic.isLogin);
				saveUserData();
				// friendName is updated only if saveUserData did not throw.
				GameLogic.friendName = friendField.getString();
			}
			catch (RecordStoreException e)
			{
				DebugLog.addMessage("Can't save user data to RMS while registration\n" + e.toString());
			}
			catch (Exception e)
			{
				DebugLog.addMessage("Error saving data to RMS while registration\n" + e.toString());
			}
			((GameConnection)GameLogic.session).connectServer(7, connectionURL, nickField.getString(), passwordField.getString(), true);
			// The friend request is sent after connectServer has been called, and only on the
			// registration path.
			GameConnection.sendFriendRequest();
		}
		else //login
		{
			GameLogic.isLogin = true;
			try
			{
				SettingsStore.setLoginMode(GameLogic.isLogin);
				saveUserData();
			}
			catch (RecordStoreException e)
			{
				DebugLog.addMessage("Can't save user data to RMS while login\n" + e.toString());
			}
			catch (Exception e)
			{
				DebugLog.addMessage("Error saving data to RMS while login\n" + e.toString());
			}
			((GameConnection)GameLogic.session).connectServer(6, connectionURL, nickField.getString(), passwordField.getString(), true);
		}
	}
	
	/**
	 * Returns "" both when no opponent field has ever been created and when it is empty.
	 */
	public static String getOpponentName()
	{
		if (opponentField == null)
			return "";
		else if (opponentField.size() > 0)
			return opponentField.getString();
		else
			return "";
	}
	
	/**
	 * When no field exists, it creates one that is not attached to any form, just to hold the
	 * name. MoneyForm uses this for invited games.
	 */
	public static void setOpponentName(String str)
	{
		if (opponentField == null)
			opponentField = new TextField(Localization.get("opponent"), str, 8, TextField.URL);
		else
			opponentField.setString(str);
	}
	
	/**
	 * Writes records 2 to 5 from the current fields. The record-count check normally passes,
	 * because openStore fills an empty store through createStore.
	 */
	public static void saveUserData() throws RecordStoreException, Exception
	{
		openStore();
		if (store.getNumRecords() > 0)
		{
			//nickname
			byte[] nick = Utils.encodeUtf(nickField.getString());
			store.setRecord(2, nick, 0, nick.length);
			//password
			byte[] pswd = Utils.encodeUtf(passwordField.getString());
			store.setRecord(3, pswd, 0, pswd.length);
			//server
			byte[] srv = Utils.encodeUtf(serverField.getString());
			store.setRecord(4, srv, 0, srv.length);
			//port
			byte[] prt = Utils.encodeUtf(portField.getString());
			store.setRecord(5, prt, 0, prt.length);
		}
		closeStore();
	}
	
	public static void saveServerData() throws RecordStoreException, Exception
	{
		openStore();
		if (store.getNumRecords() > 0)
		{
			//server
			byte[] srv = Utils.encodeUtf(serverField.getString());
			store.setRecord(4, srv, 0, srv.length);
			//port
			byte[] prt = Utils.encodeUtf(portField.getString());
			store.setRecord(5, prt, 0, prt.length);
		}
		closeStore();
	}
	
	public static void saveNickData() throws RecordStoreException, Exception
	{
		openStore();
		if (store.getNumRecords() > 0)
		{
			//nickname
			byte[] nick = Utils.encodeUtf(nickField.getString());
			store.setRecord(2, nick, 0, nick.length);
		}
		closeStore();
	}
	
	public static void saveOpponentData() throws RecordStoreException, Exception
	{
		openStore();
		if (store.getNumRecords() > 0)
		{
			//opponent
			byte[] opp = Utils.encodeUtf(opponentField.getString());
			store.setRecord(6, opp, 0, opp.length);
		}
		closeStore();
	}
	
	/**
	 * The traffic total is stored as an encoded int in record 7, not as text.
	 */
	public static void saveTrafficTotal() throws RecordStoreException, Exception
	{
		openStore();
		if (store.getNumRecords() > 0)
		{
			byte[] data = Utils.encodeInt(ChunkConnection.totalTraffic);
			store.setRecord(7, data, 0, data.length);
		}
		closeStore();
	}
	
	/**
	 * Only the nickname and password are blanked; the server, port, opponent and traffic records
	 * are kept. There is no record-count check, so this relies on openStore having created records
	 * 2 and 3.
	 */
	public static void deleteRecords() throws RecordStoreException, Exception
	{
		openStore();
		byte[] blank = Utils.encodeUtf("");
		store.setRecord(2, blank, 0, blank.length);
		store.setRecord(3, blank, 0, blank.length);
		closeStore();
	}
	
	/**
	 * Returns 0 for an empty store and for any exception, so callers cannot tell a real zero from
	 * a failure.
	 */
	public static int loadTrafficTotal()
	{
		int total = 0;
		
		try
		{
			openStore();
			if (store.getNumRecords() != 0)
			{
				byte[] rec = store.getRecord(7);
				total = Utils.decodeInt(rec);
			}
			closeStore();
			return total;
		}
		catch (RecordStoreException e)
		{
			return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * field is a record id (2 to 7). Any failure gives "", so the form fields start blank instead
	 * of throwing.
	 */
	public static String readRecord(int field)
	{
		String result = "";
		try
		{
			openStore();
			if (store.getNumRecords() != 0)
			{
				byte[] rec = store.getRecord(field);
				
				result = Utils.decodeUtf(rec);
			}
			closeStore();
			return result;
		}
		catch (RecordStoreException e)
		{
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * createStore runs before the version check, so a brand-new store already has its header when
	 * the check reads it. A header byte other than 1, or any error while reading it, deletes
	 * "user.db" and rebuilds it with defaults, which discards the saved nickname, password,
	 * server, port, opponent and traffic total.
	 */
	private static void openStore() throws RecordStoreException, Exception
	{
		if (store == null)
			store = RecordStore.openRecordStore("user.db", true);
		
		if (store.getNumRecords() == 0)
			createStore();
		try
		{
			// recreate the store if its version is not 1
			if (SettingsStore.readHeaderByte(store) != 1)
			{
				closeStore();
				RecordStore.deleteRecordStore("user.db");
				store = RecordStore.openRecordStore("user.db", true);
				createStore();
			}
		}
		catch (Exception e)
		{
			DebugLog.addMessage("Can't retrieve user data RMS version!");
			closeStore();
			RecordStore.deleteRecordStore("user.db");
			store = RecordStore.openRecordStore("user.db", true);
			createStore();
		}
		
	}
	
	/**
	 * Each addRecord call takes the next id, so the order of these calls decides which id each
	 * value gets. That order must stay in step with the ids used by the read and save methods.
	 */
	private static void createStore() throws Exception
	{
		byte[] rec = null;
		SettingsStore.writeHeader(store, 1, false);
		//2 rec - nickname
		//3 rec - password
		//4 rec - server's address
		//5 rec - server's port
		//6 rec - opponent
		//7 rec - traffic total
		rec = Utils.encodeUtf("");
		// Adds two blank records, one for the nickname and one for the password.
		for (int i = 0; i < 2; i++)
		{
			store.addRecord(rec, 0, rec.length); //blank rec for nickname and password
		}
		try
		{
			rec = Utils.encodeUtf("game.example");
		}
		catch (NullPointerException e)
		{
		}
		store.addRecord(rec, 0, rec.length);
		try
		{
			rec = Utils.encodeUtf("6077");
		}
		catch (NullPointerException e)
		{
		}
		store.addRecord(rec, 0, rec.length);
		rec = Utils.encodeUtf("");
		store.addRecord(rec, 0, rec.length);
		// The traffic record is seeded with the current in-memory total, not with zero.
		rec = Utils.encodeInt(ChunkConnection.totalTraffic);
		store.addRecord(rec, 0, rec.length);
	}
	
	/**
	 * Sets store back to null so the next openStore reopens the store. Calling it while the store
	 * is already closed does nothing.
	 */
	private static void closeStore() throws RecordStoreException
	{
		if (store != null)
		{
			store.closeRecordStore();
			store = null;
		}
	}
	
	/**
	 * OK work runs on a new thread, and the formType value read at that moment picks the action.
	 * Back is handled at once on the calling thread.
	 */
	public void commandAction(Command com, Displayable dab)
	{
		if (com == okCommand)
		{
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						switch (formType)
						{
						case 1:
						case 2:
							LoginForm.submitLogin();
							break;
						case 3:
							//save opponent's name
							if (opponentField.size() > 0 && !Utils.isAlphanumeric(opponentField.getString()))
							{
								new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
								break;
							}
							if (opponentField.size() > 0)
							{
								try
								{
									saveOpponentData();
								}
								catch (RecordStoreException e)
								{
								}
								catch (IOException e)
								{
								}
							}
							game.newGame(4);
							break;
						case 5: //server settings
							// Applies the same default server and port as submitLogin, then saves
							// only records 4 and 5 and returns to the settings screen.
							if (serverField.size() == 0 || portField.size() == 0)
							{
								serverField.setString("game.example");
								portField.setString("6077");
							}
							try
							{
								saveServerData();
							}
							catch (RecordStoreException e)
							{
							}
							catch (IOException e)
							{
							}
							game.showSettings();
							break;
						default:
							break;
						}
					}
					catch (Exception e)
					{
						// Any other exception from the OK work is shown in an error dialog with
						// the exception's text.
						new DebugLog(GameLogic.getDisplay(), Localization.get("error"), e.toString());
					}
				}
			};
			t.start();
		}
		else if (com == backCommand)
		{
			// From the settings form, Back returns to the settings screen. From any other form it
			// resumes a running game, or otherwise shows the menu.
			if (formType == 5)
			{
				game.showSettings();
				return;
			}
			else if (GameLogic.running)
				game.resumeGame();
			else
				game.setScreen(game.menu);
		}
	}

	/**
	 * Only the registration form's button items send commands here.
	 */
	public void commandAction(Command com, Item it)
	{
		if (com == checkNickCommand)
		{
			if (nickField.size() == 0 || !Utils.isAlphanumeric(nickField.getString()))
			{
				Thread t = new Thread()
				{
					public void run()
					{
						new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
					}
				};
				t.start();
				return;
			}
			String connectURL = "socket://" + readRecord(4) + ":" + readRecord(5);
			((GameConnection)GameLogic.session).checkNickname(nickField.getString(), connectURL);
		}
		else if (com == genPassCommand)
		{
			// Fills the password field with a generated code, which the user can still edit before
			// OK.
			passwordField.setString(Utils.randomCode());
		}
	}
}
