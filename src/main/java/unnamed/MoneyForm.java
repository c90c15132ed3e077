/*
 * Builds a money entry form for one of four formType values: buy-in (1), buy-in plus stake (2),
 * adding money during a game (3) and the form for an invited opponent (4). Every form shows the
 * current balance. The constructor registers the form as a balance listener with the game and then
 * requests the balance. refresh updates the label and calls goBack when the balance is 0 or below
 * 10. An OK press checks the entries on a new thread through isDataValid, which writes the
 * accepted amounts into GameLogic statics. The handler then stores them and starts a game or sends
 * a status update, and goBack unregisters the listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This class creates forms when user need to choose buy-in/stake/jag money.
 * Different cases are also handled in constructor switch
 */
public final class MoneyForm extends Form implements CommandListener, Constants, Refreshable
{
	public static GameLogic	game;
	/**
	 * Unlike LoginForm's static formType, this one belongs to each instance.
	 */
	private byte		formType;
	
	private Command		okCommand;
	private Command		cancelCommand;
	
	public TextField	buyInField;
	public TextField	stakeField;
	public TextField	opponentField;
	public StringItem	totalLabel;
	
	public MoneyForm(GameLogic game, byte formType, String title)
	{
		super(title);
		MoneyForm.game = game;
		this.formType = formType;
		
		// The label is built before the switch because the create methods append it.
		totalLabel = new StringItem(null, Localization.get("jm_total") + ": " + GameLogic.balance);
		switch (this.formType)
		{
		case 1:
			this.createBuyInForm();
			break;
		case 2:
			this.createBuyInStakeForm();
			break;
		case 3:
			this.createJMAddForm();
			break;
		case 4:
			this.createInvitedForm();
			break;
		default:
			new StringBuffer().append("Wrong Money Form type! ").append(formType).toString();
			break;
		}
		
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command(Localization.get("cancel"), Command.BACK, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		// The form is registered as a listener before the balance request goes out.
		MoneyForm.game.addListener(this);
		ChunkConnection.requestBalance();
	}
	
	private void createInvitedForm()
	{
		try
		{
			opponentField = new TextField(Localization.get("opponent"), "", 8, TextField.URL);
			append(opponentField);
			buyInField = new TextField(Localization.get("jm_buyin") + ":", ""+getMaxBuyIn(), 7, TextField.DECIMAL);
			// getMaxStake parses buyInField, so buyInField must be created before this line. If
			// parsing fails, the catch below logs it and the stake field is not added.
			stakeField = new TextField(Localization.get("jm_stake") + ":", ""+getMaxStake(), 7, TextField.DECIMAL);
			append(totalLabel);
			append(buyInField);
			append(stakeField);
		} catch (Exception e)
		{
			DebugLog.addMessage("createInvitedForm failed: " + e.toString());
		}
	}
	
	/**
	 * Show "Select buy-in" form
	 */
	private void createBuyInForm()
	{
		try
		{
			append(totalLabel);
			buyInField = new TextField(Localization.get("jm_buyin") + ":", ""+getMaxBuyIn(), 7, TextField.DECIMAL);
			append(buyInField);
		}
		catch (Exception e)
		{
			DebugLog.addMessage("createBuyInForm failed: " + e.toString());
		}
	}
	
	/**
	 * Shows form after "add jm" command.
	 */
	private void createJMAddForm()
	{
		try
		{
			append(Localization.get("jm_ingame")+"\n");
			append(ChunkConnection.userName+ ": " + GameLogic.myStake + "\n");
			append(ChunkConnection.opponentNick + ": " + GameLogic.oppStake +"\n");
			// The field starts at "0", which isDataValid rejects, so the user must enter a
			// positive amount.
			buyInField = new TextField(Localization.get("jm_add")+":", "0", 7, TextField.DECIMAL);
			append(totalLabel);
			append(buyInField);
		} 
		catch (Exception e)
		{
			DebugLog.addMessage("createJMAddForm failed: " + e.toString());
		}
	}

	/**
	 * Builds a buy-in plus stake form (type 2) on a new thread and makes it the current screen.
	 */
	public static void showCreateGameForm()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				Form f = new MoneyForm(GameLogic.getInstance(), (byte) 2, Localization.get("create_game_label"));
				GameLogic.setScreen(f);
			}
		};
		t.start();
	}
	
	/**
	 * Create form with buy-in and stake fields
	 */
	private void createBuyInStakeForm()
	{
		try
		{
			buyInField = new TextField(Localization.get("jm_buyin")+":", ""+getMaxBuyIn(), 7, TextField.DECIMAL);
			stakeField = new TextField(Localization.get("jm_stake")+":", ""+getMaxStake(), 7, TextField.DECIMAL);
			append(totalLabel);
			append(buyInField);
			append(stakeField);
		} 
		catch (Exception e)
		{
			DebugLog.addMessage("createBuyInForm failed: " + e.toString());
		}
	}
	
	/**
	 * Case 1 parses the buy-in, caps it at the balance, and requires it to be at least ten times
	 * MainMenu.stake. With a balance of 500 and an entry of 800, myStake becomes 500 and the field
	 * shows 500. GameLogic.myStake is written even when the method then returns false.
	 */
	public final boolean isDataValid()
	{
		int tmp;
		int err = 0;
		DebugLog aleart = null;
		switch (formType)
		{
		case 1: //buy-in form
			try
			{
				tmp = Integer.parseInt(buyInField.getString().trim());
				GameLogic.myStake = tmp;
				if (GameLogic.myStake > GameLogic.balance)
				{
					GameLogic.myStake = (int)GameLogic.balance;
					buyInField.setString(String.valueOf(GameLogic.balance));
				}
				else if (GameLogic.myStake <= 0)
					err = 1;
				
				// This runs even after a non-positive entry set err. With an entry of 0 and a
				// positive MainMenu.stake, the user sees the buy-in message, not the invalid-data
				// one.
				if (MainMenu.stake*10 > GameLogic.myStake)
				{
					aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_buyin1") + " " + 10 + " " + Localization.get("err_buyin2") + " " + MainMenu.stake + " JM");
					return false;
				}
			}
			catch (NumberFormatException e)
			{
				err = 1;
			}
			if (err != 0)
			{
				aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_mf_invdata"));
				return false;
			}
			return true;
		case 2: //stake + buy-in
		case 4: //join game invited
			// On the invited form, the opponent name is passed to LoginForm. Unless jagGameType is
			// 2, the method accepts the form without checking the amounts.
			if (formType == 4) //we invited opp
			{
				if (opponentField.size() == 0 || !Utils.isAlphanumeric(opponentField.getString()))
				{
					aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("badname"));
					return false;
				}
				LoginForm.setOpponentName(opponentField.getString());
				if (GameLogic.jagGameType != 2)
					return true;
			}
			try
			{
				tmp = Integer.parseInt(stakeField.getString().trim());
				GameLogic.stake = tmp;
				if (GameLogic.stake <= 0)
					err = 1;
				tmp = Integer.parseInt(buyInField.getString().trim());
				GameLogic.myStake = tmp;
				if (GameLogic.myStake > GameLogic.balance)
				{
					GameLogic.myStake = (int)GameLogic.balance;
					buyInField.setString(String.valueOf(GameLogic.balance));
				}
				else if (GameLogic.myStake <= 0)
					err = 1;
				
				// The stake may be at most a tenth of the buy-in, so a buy-in of 300 allows a
				// stake of up to 30.
				if (GameLogic.stake*10 > GameLogic.myStake)
				{
					aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_stake1") + " " + 10 + " " + Localization.get("err_stake2"));
					return false;
				}
			}
			catch (NumberFormatException e)
			{
				err = 1;
			}
			if (err != 0)
			{
				aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_mf_invdata"));
				return false;
			}
			return true;
		case 3: //"add jm" task
			try
			{
				tmp = Integer.parseInt(buyInField.getString().trim());
			}
			catch (NumberFormatException e)
			{
				tmp = 0;
			}
			if (tmp <= 0)
			{
				aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_mf_invdata"));
				return false;
			}
			// pendingBonus adds up across repeated additions. With a balance of 100 and a
			// pendingBonus of 60, adding 50 is refused, while adding 40 raises pendingBonus to
			// 100.
			if (tmp + GameLogic.pendingBonus > GameLogic.balance)
			{
				aleart = new DebugLog(GameLogic.getDisplay(), Localization.get("error"), Localization.get("err_addjm"));
				return false;
			}
			GameLogic.pendingBonus += tmp;
			return true;
		default:
			new StringBuffer().append("isDataValid(): undefined type: ").append(formType).toString();
			return false;
		}
	}
	
	public final void refresh()
	{
		// The label is refreshed before the balance checks, so it is up to date even when the form
		// then unregisters.
		totalLabel.setText(Localization.get("jm_total") + ": " + GameLogic.balance);
		if (GameLogic.balance == 0L)
		{
			goBack();
			GameLogic.showNoMoney();
		}
		else if (GameLogic.balance < 10)
		{
			goBack();
			GameLogic.showLowMoney();
		}
	}
	
	/**
	 * This only unregisters the balance listener; the callers change the screen.
	 */
	public final void goBack()
	{
		game.removeListener(this);
	}
	
	/**
	 * The stored buy-in is capped at the balance, for example a stored 1000 with a balance of 400
	 * gives 400.
	 */
	private static int getMaxBuyIn()
	{
		int res = MoneyStore.getBuyIn();
		if (res > GameLogic.balance)
			res = (int) GameLogic.balance;
		return res;
	}
	
	/**
	 * The stored stake is capped at a tenth of the buy-in field, for example a stored 50 with a
	 * buy-in of 300 gives 30. A buy-in field that is not numeric throws NumberFormatException to
	 * the caller.
	 */
	private int getMaxStake()
	{
		int res = MoneyStore.getStake();
		int bi = Integer.parseInt(buyInField.getString());
		if (res*10 > bi)
			res = bi/10;
		return res;
	}
	
	/**
	 * Handle button clicks 
	 * @param com - clicked command 
	 * @param dab - current displayable obj
	 */
	public final void commandAction(Command com, Displayable dab)
	{
		// For every type, OK starts a thread and returns without reaching refreshScreen, Cancel
		// calls goBack and falls through to the refresh, and any other command returns.
		switch (formType)
		{
		case 1: //buy-in form:
			if (com == okCommand)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						if (isDataValid())
						{
							// When MainMenu.gameType is 1, the game starts right away and the
							// buy-in is not stored or sent.
							if (MainMenu.gameType == 1)
							{
								game.newGame(5);
								return;
							}
							MoneyStore.storeBuyIn(GameLogic.myStake);
							ChunkConnection.sendConventions();
							goBack();
							ConfirmScreen.show(16, null);
						}
					}
				};
				t.start();
				return;
			} 
			else if (com == cancelCommand)
				goBack();
			else
				return;
			break;
			
		case 2: //buy-in + stake form:
			if (com == okCommand)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						if (isDataValid())
						{
							MoneyStore.storeBuyIn(GameLogic.myStake);
							MoneyStore.storeStake(GameLogic.stake);
							goBack();
							game.newGame(4);
						}
					}
				};
				t.start();
				return;
			}
			else if (com == cancelCommand)
				goBack();
			else
				return;
			break;
			
		case 3: //add jm form
			if (com == okCommand)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						if (isDataValid())
						{
							goBack();
							ChunkConnection.sendClientStatus();
							ConfirmScreen.show(26, GameLogic.pendingBonus+Localization.get("jm_add_msg"));
						}
					}
				};
				t.start();
				return;
			}
			else if (com == cancelCommand)
				goBack();
			else
				return;
			break;
			
		case 4: //join game invited
			if (com == okCommand)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						if (isDataValid())
						{
							MoneyStore.storeBuyIn(GameLogic.myStake);
							MoneyStore.storeStake(GameLogic.stake);
							goBack();
							game.newGame(4);
						}
					}
				};
				t.start();
				return;
			}
			else if (com == cancelCommand)
				goBack();
			else
				return;
			break;
		default:
			new StringBuffer().append("MoneyForms.commandAction(): formType: ").append(formType).toString();
			break;
		}
		// This is reached only after Cancel or an unknown form type.
		game.refreshScreen(); //update game's screen
	}
}
