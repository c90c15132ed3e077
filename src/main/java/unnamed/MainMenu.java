/*
 * Builds every menu screen of the game on one CustomList and acts on what the user picks. Each
 * show method stores a view code in the static currentView, clears the list, sets a title, adds
 * localized labels, marks entries that can't be used, then calls showMenuWithHeight and adds its
 * commands afterwards. That order matters, because showMenuWithHeight removes all three command
 * fields. handleCommand first handles views whose entries are game names (7, 8, 11), then matches
 * the selected item's text against localized strings. goBack uses currentView, and previousView
 * for login, to rebuild the parent menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Menu screens of the game.
 */
public final class MainMenu extends CustomList implements Constants {

	/**
	 * Code of the menu now shown, set by each show method: 1 main, 2 game, 3 single, 4 Bluetooth,
	 * 5 multiplayer, 6 in-game, 7 invites, 8 saved, 9 hot seat, 10 action, 11 join, 12
	 * instructions, 13 login, 14 game type. It is static, so all instances share it, and goBack
	 * and handleCommand switch on it.
	 */
	public static int currentView = 1;

	/**
	 * View to return to from the login menu (13); goBack reads it when currentView is 13.
	 */
	public static int previousView = 1;

	public GameLogic owner;

	private Command backCommand, exitCommand, selectCommand;

	/**
	 * Stake of the money game being joined, taken from the selected entry's text between its first
	 * and last '/'; for "BOB 1/50/2" that is "50". parseInt throws NumberFormatException if that
	 * text is not a number.
	 */
	public static int stake;

	/**
	 * Which path the game-type menu continues: 0 after "new" in multiplayer, 1 after
	 * "invited_game". The play_rat and play_no_rat branches turn it into joinStage and
	 * pendingAction.
	 */
	public static int gameType;

	public MainMenu(GameLogic owner) {
		super(null);
		this.owner = owner;
		// The new object already shows the main menu (view 1) when the constructor returns.
		showMainMenu();
	}

	/**
	 * Makes fresh back and select commands in slots 1 and 2. It must run after showMenuWithHeight,
	 * which removes the earlier commands, so sub-menus end with back and select instead of exit.
	 */
	private void initCommands() {
		backCommand = new Command(Localization.get("back"), Command.BACK, 1);
		selectCommand = new Command(Localization.get("select"), Command.SCREEN, 2);
		setCommand(backCommand, 1);
		setCommand(selectCommand, 2);
	}

	/**
	 * Show main application menu.
	 */
	public void showMainMenu() {
		currentView = 1;
		clearItemsNoRefresh();
		setTitle(Localization.get("menu"));
		setOffset(-1);
		addLabel(Localization.get("game"), null);
		addLabel(Localization.get("msgs"), null);
		addLabel(Localization.get("settings"), null);
		addLabel(Localization.get("instr"), null);
		addLabel(Localization.get("recommend"), null);
		addLabel(Localization.get("minimize"), null);
		addLabel(Localization.get("more_g"), null);
		addLabel(Localization.get("about"), null);

		showMenuWithHeight(240);
		// Only the root menu gets exit in slot 4 instead of back; goBack has no case for view 1,
		// so from here it just refreshes.
		exitCommand = new Command(Localization.get("exit"), Command.EXIT, 1);
		selectCommand = new Command(Localization.get("select"), Command.SCREEN, 2);
		setCommand(exitCommand, 4);
		setCommand(selectCommand, 2);
	}

	/**
	 * Show Game menu with different game types.
	 */
	private void showGameMenu() {
		currentView = 2;
		clearItemsNoRefresh();
		setTitle(Localization.get("game"));
		setOffset(-1);
		addLabel(Localization.get("mult_game"), null);
		addLabel(Localization.get("bt"), null);
		// The Bluetooth entry is still listed but marked; markItem gets its index by the localized
		// text, so that text must match the added label exactly.
		if (!GameLogic.bluetoothSupported) {
			markItem(indexOfItem(Localization.get("bt")));
		}
		addLabel(Localization.get("hot_seat"), null);
		addLabel(Localization.get("single_game"), null);
		showMenuWithHeight(290);
		initCommands();
	}

	/**
	 * Show Single game menu.
	 */
	public void showSingleGameMenu() {
		currentView = 3;
		clearItemsNoRefresh();
		setTitle(Localization.get("single_game"));
		setOffset(-1);
		addLabel(Localization.get("new"), null);
		addLabel(Localization.get("load_game"), null);
		addLabel(Localization.get("stat"), null);
		// Load is marked when the single-game store "sg_s.db" does not exist; hot seat checks
		// "sg_hs.db" and Bluetooth checks "sg_bt.db" in the same way.
		if (!SaveSlotScreen.hasStore("sg_s.db")) {
			markItem(indexOfItem(Localization.get("load_game")));
		}
		showMenuWithHeight(295);
		initCommands();
	}

	/**
	 * Show Hot seat menu.
	 */
	public void showHotSeatMenu() {
		currentView = 9;
		clearItemsNoRefresh();
		setTitle(Localization.get("hot_seat"));
		setOffset(-1);
		addLabel(Localization.get("new"), null);
		addLabel(Localization.get("load_game"), null);
		addLabel(Localization.get("stat"), null);
		if (!SaveSlotScreen.hasStore("sg_hs.db")) {
			markItem(indexOfItem(Localization.get("load_game")));
		}
		showMenuWithHeight(295);
		initCommands();
	}

	/**
	 * Show Bluetooth menu.
	 */
	public void showBluetoothMenu() {

		currentView = 4;
		// Replaces any old session: one in connection state 2 is disconnected first, then a new
		// NetConnection becomes both session and connection. If any exception is thrown, an error
		// log is shown, connection is cleared, and the main menu is shown and refreshed before any
		// Bluetooth item is added.
		try {
			if (GameLogic.session != null && GameLogic.session.connectionState == 2) {
				GameLogic.session.disconnect();
			}
			GameLogic.session = null;
			GameLogic.session = new NetConnection(owner);
			GameLogic.connection = GameLogic.session;
		} catch (Exception e) {
			new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("bt_err"));
			GameLogic.connection = null;
			showMainMenu();
			owner.refreshScreen();
			return;
		}

		clearItemsNoRefresh();
		setTitle(Localization.get("bt"));
		setOffset(-1);
		addLabel(Localization.get("create_game"), null);
		addLabel(Localization.get("join_game"), null);
		addLabel(Localization.get("load_game"), null);
		addLabel(Localization.get("stat"), null);
		if (!SaveSlotScreen.hasStore("sg_bt.db")) {
			markItem(indexOfItem(Localization.get("load_game")));
		}
		showMenuWithHeight(290);
		initCommands();
	}

	/**
	 * Show Multiplayer game menu.
	 */
	public void showMultiGameMenu() {
		currentView = 5;
		clearItemsNoRefresh();
		setTitle(Localization.get("mult_game"));
		setOffset(-1);
		addLabel(Localization.get("new"), null);
		addLabel(Localization.get("invited_game"), null);
		addLabel(Localization.get("saved_game"), null);
		addLabel(Localization.get("msgs"), null);
		addLabel(Localization.get("traffic"), null);
		addLabel(Localization.get("stat"), null);
		addLabel(Localization.get("check_ping"), null);
		showMenuWithHeight(255);
		initCommands();
	}

	/**
	 * Show Action menu; the money item is only added for money games.
	 */
	public void showActMenu() {

		currentView = 10;
		clearItemsNoRefresh();
		setTitle(Localization.get("act"));
		setOffset(-1);
		addLabel(Localization.get("give_up"), null);
		addLabel(Localization.get("give_up_g"), null);
		// Money games (jagGameType 2) add the extra "jm_add" item and start 10 higher, at 250
		// instead of 260.
		int jmCorrection = 0;
		if (GameLogic.jagGameType == 2) {
			jmCorrection = 10;
			addLabel(Localization.get("jm_add"), null);
		}
		addLabel(Localization.get("recommend"), null);
		showMenuWithHeight(260 - jmCorrection);

		// The indices work relative to give_up because items are added in a fixed order: give_up,
		// give_up_g, then jm_add if present. In state 12 those are marked, the selection moves to
		// recommend, and topIndex is set to 0 so the list shows from its first row.
		int giveUpIndex = indexOfItem(Localization.get("give_up"));
		if (GameLogic.getState() == 12) {
			// disable the action items in this state
			markItem(giveUpIndex);
			markItem(giveUpIndex + 1);
			if (jmCorrection > 0) {
				markItem(giveUpIndex + 2);
			}
			setSelectedIndex(indexOfItem(Localization.get("recommend")), true);
			topIndex = 0;
		}

		initCommands();
	}

	/**
	 * Show in-game menu, depending on the connection channel type.
	 */
	public void showFinishMenu() {

		currentView = 6;
		setTitle("");
		clearItemsNoRefresh();
		// Start Y depends on the channel type. 0 adds finish and save (230); 4 adds postpone
		// (220); 7 adds finish, plus save when gameVariant is 1 (220), else 230. Any other type
		// adds no leading items and keeps 220. GameLogic.connection must be set, since
		// getChannelType is called on it.
		int size = 220;
		switch (GameLogic.connection.getChannelType()) {
			case 0:
				size = 230;
				addLabel(Localization.get("finish"), null);
				addLabel(Localization.get("save_game"), null);
				break;
			case 4:
				size = 220;
				addLabel(Localization.get("postpone"), null);
				break;
			case 7:
				size = 220;
				addLabel(Localization.get("finish"), null);
				if (GameLogic.gameVariant == 1) {
					addLabel(Localization.get("save_game"), null);
				} else {
					size = 230;
				}
				break;
		}
		addLabel(Localization.get("minimize"), null);
		addLabel(Localization.get("settings"), null);
		addLabel(Localization.get("instr"), null);
		addLabel(Localization.get("stat"), null);

		// Action entries appear only in game mode 4, and traffic and ping only on channel 4; they
		// don't change the start Y.
		if (GameLogic.gameMode == 4) {
			addLabel(Localization.get("act"), null);
			if (GameLogic.connection.getChannelType() == 4) {
				addLabel(Localization.get("traffic"), null);
				addLabel(Localization.get("check_ping"), null);
			}
		}
		showMenuWithHeight(size);
		initCommands();
	}

	/**
	 * Show Instructions menu.
	 */
	private void showInstructionsMenu() {

		currentView = 12;
		clearItemsNoRefresh();
		setTitle(Localization.get("instr"));
		setOffset(-1);
		addLabel(Localization.get("control"), null);
		addLabel(Localization.get("conventions"), null);
		addLabel(Localization.get("net_game"), null);
		addLabel(Localization.get("jm_game"), null);
		addLabel(Localization.get("bt"), null);
		showMenuWithHeight(290);
		initCommands();
	}

	/**
	 * Show list of created games to join.
	 */
	public void showJoinList(String[] gameNames) {
		currentView = 11;
		clearItemsNoRefresh();
		setTitle(Localization.get("join_game"));
		setOffset(-1);
		// Game names go in with addItem rather than addLabel. create_game is added only while
		// fewer than 10 names are shown, so 10 names give no create entry. menuHeight runs after
		// all adds, so 3 names plus create = 4 items start at 290.
		for (int i = 0; i < gameNames.length; i++) {
			addItem(gameNames[i]);
		}
		if (gameNames.length < 10) {
			addLabel(Localization.get("create_game"), null);
		}
		showMenuWithHeight(menuHeight());
		initCommands();
	}

	/**
	 * Show list of invitations with an item to create a new game.
	 */
	public void showInvitesMenu(String[] gameNames) {

		currentView = 7;
		clearItemsNoRefresh();
		setTitle("");
		for (int i = 0; i < gameNames.length; i++) {
			addItem(gameNames[i]);
		}
		addLabel(Localization.get("inv_create"), null);
		showMenuWithHeight(menuHeight());
		initCommands();
	}

	/**
	 * Show saved game IDs
	 */
	public void showSavedGames(long[] setNumbers, String[] gameNames) {

		currentView = 8;
		clearItemsNoRefresh();
		setTitle(Localization.get("save_title"));
		setOffset(-1);
		for (int i = 0; i < gameNames.length; i++) {
			// Each label carries its set number boxed as item data, which handleCommand casts back
			// to Long in view 8. setNumbers needs at least as many entries as gameNames.
			addLabel(gameNames[i], new Long(setNumbers[i]));
		}

		if (gameNames.length > 0) {
			showMenuWithHeight(menuHeight());
			initCommands();

		} else {
			// With no saved games, a placeholder entry is shown with only a back command;
			// selecting it in handleCommand does nothing.
			addItem(Localization.get("save_nogame"));
			showMenuWithHeight(menuHeight());
			backCommand = new Command(Localization.get("back"), Command.BACK, 1);
			setCommand(backCommand, 1);
		}
	}

	/**
	 * Show login menu, remembering the view to return to.
	 */
	public void showLoginMenu() {

		// Repeated calls while already on the login menu keep the earlier previousView, so back
		// still leads out of the login menu.
		if (currentView != 13) {
			previousView = currentView;
		}
		currentView = 13;
		clearItemsNoRefresh();
		setTitle(Localization.get("login"));
		setOffset(-1);
		addLabel(Localization.get("enter"), null);
		addLabel(Localization.get("register"), null);
		showMenuWithHeight(300);
		initCommands();
	}

	public void showGameTypeMenu() {
		currentView = 14;
		clearItemsNoRefresh();
		setTitle(Localization.get("gametype"));
		setOffset(-1);
		addLabel(Localization.get("play_jm"), null);
		addLabel(Localization.get("play_rat"), null);
		addLabel(Localization.get("play_no_rat"), null);

		showMenuWithHeight(300);
		initCommands();
	}

	/**
	 * Show menu after setting its height
	 */
	private void showMenuWithHeight(int height) {
		// Selects the first item and removes all three command fields, so every caller adds its
		// commands after this call.
		setStartY(height);
		setSelectedIndex(0, true);
		removeCommand(backCommand);
		removeCommand(exitCommand);
		removeCommand(selectCommand);
	}

	/**
	 * Rebuilds the parent menu of the current view, then refreshes once at the end. Case 6 resumes
	 * the game and returns without a refresh. Each branch of case 13 refreshes or resumes on its
	 * own and returns. A view not listed, such as 1, is only refreshed.
	 */
	public void goBack() {
		switch (currentView) {
			case 2:
				showMainMenu();
				break;
			case 4:
			case 5:
			case 3:
			case 9:
				showGameMenu();
				break;
			case 6:
				owner.resumeGame();
				return;
			case 14:
			case 11:
			case 7:
			case 8:
				showMultiGameMenu();
				break;
			case 10:
				showFinishMenu();
				break;
			case 12:
				if (GameLogic.running) {
					showFinishMenu();
				} else {
					showMainMenu();
				}
				break;
			case 13:
				switch (previousView) {
					case 2:
						showGameMenu();
						owner.refreshScreen();
						return;
					case 1:
						showMainMenu();
						owner.refreshScreen();
						return;
					case 5:
					case 14:
						showMultiGameMenu();
						owner.refreshScreen();
						return;
					default:
						// For any other previousView: resume if a game is running, else refresh
						// and leave the login menu on screen.
						if (GameLogic.running) {
							owner.resumeGame();
							return;
						} else {
							new StringBuffer().append("previousView not initialized!!! value = ").append(previousView).toString();
							owner.refreshScreen();
							return;
						}
				}
		}
		owner.refreshScreen();
	}

	/**
	 * Get Y root coordinate for menu screen
	 * @return Y root coordinate for menu screen
	 */
	private int menuHeight() {
		// Start Y gets smaller as the list has more items: 4 items give 290, 5 give 265, and 7 or
		// more give 240. Zero items also fall to 240.
		switch (size()) {
			case 1:
			case 2:
				return 300;
			case 3:
				return 295;
			case 4:
				return 290;
			case 5:
				return 265;
			case 6:
				return 255;
			default:
				return 240;
		}
	}

	/**
	 * Remember the join hash and the opponent name of the selected host entry.
	 */
	private static void connectToHost(String str) {
		// The join hash comes from the whole entry text, cast to int. The opponent name is the
		// text before the first space, so an entry with no space makes substring throw
		// StringIndexOutOfBoundsException.
		ChunkConnection.joinHash = (int) GameLogic.getHashByData(str);
		LoginForm.setOpponentName(str.substring(0, str.indexOf(" ")));
		new StringBuffer().append("netConnection.joinHashCode: ").append(ChunkConnection.joinHash).toString();
	}

	/**
	 * This command accomplishes all operations for any command
	 * and menu item selection.
	 *
	 * @param cmd A command was selected by the user
	 */
	public final void handleCommand(Command cmd) {

		// The list's select action and leftCommand are handled alike. The choice is found by
		// comparing the selected item's text with localized strings, so matching depends on the
		// current language table.
		if (cmd == List.SELECT_COMMAND || cmd == leftCommand) {

			String command = getItemText(selectedIndex);

			// Views 7 and 8 list game entries, and every path there returns; other views go on
			// below.
			switch (currentView) {

				case 7:
					if (command.equals(Localization.get("inv_create"))) {
						owner.showCreateGame();
						return;
					}

					connectToHost(command);

					if (GameLogic.jagGameType == 2) {
						stake = Integer.parseInt(command.substring(command.indexOf('/') + 1, command.lastIndexOf('/')));
						new StringBuffer().append("tryJoinStake = ").append(stake).toString();
						owner.showJoinGame();
					} else {
						// Without money, an invitation is joined at once through newGame(5)
						// instead of the stake screen.
						owner.newGame(5);
					}
					return;

				case 8:
					if (command.equals(Localization.get("save_nogame"))) {
						return;
					}
					// This cast depends on showSavedGames having stored a Long as each label's
					// data.
					GameLogic.setNumber = (Long) getItemData(selectedIndex);
					owner.newGame(6);
					return;
				default:
					// do nothing
			}

			// In the join list, a game entry records its host and then either opens the stake
			// screen (money) or sends conventions and shows confirm 16. Unlike views 7 and 8, this
			// block doesn't return after a join, so the text chain below still runs.
			if (currentView == 11) {

				if (command.equals(Localization.get("create_game"))) {
					if (GameLogic.jagGameType == 2) {
						MoneyForm.showCreateGameForm();
					} else {
						owner.newGame(4);
					}
					return;
				} else {
					connectToHost(command);
				}

				if (GameLogic.jagGameType == 2) {
					stake = Integer.parseInt(command.substring(command.indexOf('/') + 1, command.lastIndexOf('/')));
					new StringBuffer().append("tryJoinStake = ").append(stake).toString();
					owner.showJoinGame();
				} else {
					ChunkConnection.sendConventions();
					ConfirmScreen.show(16, null);
				}
			}

			// Chain of text matches where the first match wins. One label can mean different
			// things by view: "bt" opens instructions page 5 in view 12, elsewhere it starts
			// Bluetooth play.
			if (command.equals(Localization.get("mult_game"))) {
				GameLogic.gameMode = 4;
				owner.handleMenuAction(4);
			} else if (command.equals(Localization.get("game"))) {
				showGameMenu();
				owner.refreshScreen();
			} else if (command.equals(Localization.get("create_game"))) {
				owner.newGame(7);
			} else if (command.equals(Localization.get("join_game"))) {
				// Sends a one-byte command through GameLogic.session, which must be set, for
				// example by showBluetoothMenu.
				byte[] b = new byte[1];
				b[0] = 10;
				GameLogic.session.sendCommand(b);
			} else if (command.equals(Localization.get("invited_game"))) {
				gameType = 1;
				showGameTypeMenu();
			} else if (command.equals(Localization.get("saved_game"))) {
				GameConnection.joinStage = 2;
				GameLogic.pendingAction = 3;
				owner.connect();
				return;
			} else if (command.equals(Localization.get("msgs"))) {
				MessageStore.openContacts();
			} else if (command.equals(Localization.get("finish")) || command.equals(Localization.get("postpone"))) {
				// Reads as ((state 3 or 4) and single mode 0) or state 2 in any mode. Then a popup
				// is shown and play resumes; otherwise confirm 2 opens. For example, state 4 in
				// mode 2 shows the confirm.
				if ((GameLogic.getState() == 3
						|| GameLogic.getState() == 4)
						&& GameLogic.gameMode == 0
						|| GameLogic.getState() == 2)
				{
					ProgressPopup.show(Localization.get("f_move"), true);
					owner.resumeGame();
				} else {
					ConfirmScreen.show(2, null);
				}
			} else if (command.equals(Localization.get("single_game"))) {
				GameLogic.jagGameType = 0;
				GameLogic.gameMode = 0;
				showSingleGameMenu();
				owner.refreshScreen();
			} else if (command.equals(Localization.get("hot_seat"))) {
				GameLogic.jagGameType = 0;
				GameLogic.gameMode = 2;
				showHotSeatMenu();
				owner.refreshScreen();
			}

			else if (command.equals(Localization.get("bt"))) {
				if (currentView == 12) {
					owner.showInstructions((byte) 5);
				} else {
					GameLogic.jagGameType = 0;
					GameLogic.gameMode = 7;
					// The Bluetooth nickname comes from record 2, upper-cased. If it is empty, the
					// nick form comes first; otherwise menu action 7 runs.
					ChunkConnection.userName = LoginForm.readRecord(2).toUpperCase();
					if (ChunkConnection.userName.length() == 0) {
						LoginForm.showEnterNickForm();
					} else {
						owner.handleMenuAction(7);
					}
				}
			}

			else if (command.equals(Localization.get("enter"))) {
				owner.showLogin();
			} else if (command.equals(Localization.get("register"))) {
				// Registration opens only when the session is in connection state 2; otherwise
				// confirm 21 shows the message.
				if (GameLogic.session.connectionState == 2) {
					owner.showRegister();
				} else {
					ConfirmScreen.show(21, Localization.get("check_con_not"));
				}
			} else if (command.equals(Localization.get("new"))) {
				// "new" depends on the game mode: 0 and 2 start a game at once, and 4 resets
				// gameType and opponent before the game-type menu. Other modes do nothing.
				switch (GameLogic.gameMode) {

					case 0:
						owner.newGame(0);
						break;

					case 2:
						owner.newGame(2);
						break;

					case 4:
						gameType = 0;
						LoginForm.setOpponentName("");
						showGameTypeMenu();
						break;
				}
			} else if (command.equals(Localization.get("load_game"))) {
				owner.showGameInfo(2);
			} else if (command.equals(Localization.get("save_game"))) {
				if ((GameLogic.getState() == 3
						|| GameLogic.getState() == 4)
						&& GameLogic.gameMode == 0
						|| GameLogic.getState() == 2)
				{
					ProgressPopup.show(Localization.get("f_move"), true);
					owner.resumeGame();
				} else {
					owner.showGameInfo(1);
				}

			} else if (command.equals(Localization.get("play_jm"))) {
				// The money game sets type 2 and pendingAction 7 and connects; gameType is not
				// used here.
				GameLogic.pendingAction = 7;
				GameLogic.jagGameType = 2;
				owner.connect();
			} else if (command.equals(Localization.get("play_rat"))) {
				// play_rat and play_no_rat differ only in jagGameType (1 or 0). gameType 0 gives
				// stage 0 and action 1, and 1 gives stage 1 and action 2. Any other value leaves
				// both as they were but still connects.
				GameLogic.capStake = false;
				GameLogic.jagGameType = 1;
				switch (gameType) {
					case 0:
						GameConnection.joinStage = 0;
						GameLogic.pendingAction = 1;
						break;
					case 1:
						GameConnection.joinStage = 1;
						GameLogic.pendingAction = 2;
						break;
					default:
						new StringBuffer().append("MenuScreen.commandAction(): Error startGameType: ").append(gameType).toString();
						break;
				}
				owner.connect();
			} else if (command.equals(Localization.get("play_no_rat"))) {
				GameLogic.capStake = false;
				GameLogic.jagGameType = 0;
				switch (gameType) {
					case 0:
						GameConnection.joinStage = 0;
						GameLogic.pendingAction = 1;
						break;
					case 1:
						GameConnection.joinStage = 1;
						GameLogic.pendingAction = 2;
						break;
					default:
						new StringBuffer().append("MenuScreen.commandAction(): Error startGameType: ").append(gameType).toString();
						break;
				}
				owner.connect();
			}

			else if (command.equals(Localization.get("jm_add"))) {
				GameLogic.setScreen(new MoneyForm(owner, (byte) 3, Localization.get("jm_add")));
			}

			else if (command.equals(Localization.get("settings"))) {
				owner.showSettings();
			} else if (command.equals(Localization.get("instr"))) {
				showInstructionsMenu();
			} else if (command.equals(Localization.get("control"))) {
				owner.showInstructions((byte) 1);
			} else if (command.equals(Localization.get("conventions"))) {
				owner.showInstructions((byte) 2);
			} else if (command.equals(Localization.get("net_game"))) {
				owner.showInstructions((byte) 3);
			} else if (command.equals(Localization.get("jm_game"))) {
				owner.showInstructions((byte) 4);
			} else if (command.equals(Localization.get("about"))) {
				owner.showAbout();
			} else if (command.equals(Localization.get("act"))) {
				showActMenu();
			} else if (command.equals(Localization.get("give_up"))) {
				ConfirmScreen.show(4, null);
			} else if (command.equals(Localization.get("give_up_g"))) {
				ConfirmScreen.show(6, null);
			} else if (command.equals(Localization.get("traffic"))) {
				owner.showTraffic();
			} else if (command.equals(Localization.get("stat"))) {
				// Stats come over the network (pendingAction 5) from multiplayer view 5, and from
				// in-game view 6 on channel 4 only. Otherwise local stats are shown.
				switch (currentView) {
					case 5:
						GameLogic.pendingAction = 5;
						owner.connect();
						break;
					case 6:
						if (GameLogic.connection.getChannelType() == 4) {
							GameLogic.pendingAction = 5;
							owner.connect();
						} else {
							owner.showStats(null);
						}
						break;
					default:
						owner.showStats(null);
						break;
				}
			} else if (command.equals(Localization.get("check_ping"))) {
				GameLogic.pendingAction = 8;
				owner.connect();
			} else if (command.equals(Localization.get("recommend"))) {
				// The wait dialog runs on its own thread, so handleCommand returns without waiting
				// for it.
				Thread thread = new Thread() {

					public void run() {
						owner.showWaitDialog(2);
					}
				};
				thread.start();
			} else if (command.equals(Localization.get("minimize"))) {
				GameView.visible = true;
				GameLogic.restoreScreen(true);
			} else if (command.equals(Localization.get("more_g"))) {
				GamesAdScreen adScreen = new GamesAdScreen(owner);
				GameLogic.setScreen(adScreen);
			}
		} else if (cmd == exitCommand) {
			ConfirmScreen.show(1, null);
		} else if (cmd == backCommand) {
			goBack();
		}
	}
}
