/*
 * Settings menu built on CustomList, with one row per option showing its localized name and
 * current value, followed by a server row. Row indices come from the order in which the
 * constructor appends rows, and both the update methods and handleCommand rely on them: 0 sound, 1
 * vibra, 2 flip, 3 autoroll, 4 auto refresh, 5 light. Selecting an option cycles or toggles it,
 * selecting the server row opens the network settings, and any other command returns to the
 * owner's menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class SettingsList extends CustomList implements Constants
{
	/**
	 * The game object that stores option changes and switches screens.
	 */
	private GameLogic owner;

	private String soundLabel;
	private String vibraLabel;
	private String flipLabel;
	private String autorollLabel;
	private String lightLabel;
	private String autoRefreshLabel;

	public SettingsList(GameLogic gameLogic)
	{
		super(Localization.get("settings"));
		owner = gameLogic;

		String str = soundModeName(SettingsStore.getSoundLevel());

		soundLabel = Localization.get("sound");
		// The second argument is ignored by appendItem.
		appendItem(soundLabel + ": " + str, 2);

		str = onOff(SettingsStore.isVibraOn());

		vibraLabel = Localization.get("vibra");
		appendItem(vibraLabel + ": " + str, 2);

		str = onOff(SettingsStore.isFlipOn());

		flipLabel = Localization.get("flip");
		appendItem(flipLabel + ": " + str, 2);

		str = onOff(SettingsStore.isAutoRollOn());

		autorollLabel = Localization.get("autoroll");

		appendItem(autorollLabel + ": " + str, 2);

		str = onOff(SettingsStore.isAutoRefreshOn());

		autoRefreshLabel = Localization.get("auto_refresh_contacts");

		appendItem(autoRefreshLabel + ": " + str, 2);

		// The light row exists only when a lighting mode is active; without it the server row
		// takes index 5, which is why handleCommand checks the server label before switching on
		// the index.
		if (GameLogic.lightingMode != 0)
		{
			str = onOff(SettingsStore.isBacklightOn());

			lightLabel = Localization.get("light");
			appendItem(lightLabel + ": " + str, 2);
		}

		addItem(Localization.get("server"));

		// Both calls refresh the layout, and -1 derives the title's x from its width.
		setStartY(240);
		setOffset(-1);

		// This is a BACK-type command, so CustomList.onCommand forwards it even when the selected
		// row is disabled.
		setCommand(new Command(Localization.get("back"), Command.BACK, 2), 1);
		setCommand(new Command(Localization.get("select"), Command.SCREEN, 1), 2);
	}

	private static String onOff(boolean flag)
	{
		return flag ? Localization.get("on") : Localization.get("off");
	}

	private static String soundModeName(int level)
	{
		switch (level)
		{
			case 0:
				return Localization.get("off");
			case 1:
				return Localization.get("min");
			case 2:
				return Localization.get("mid");
			case 3:
				return Localization.get("max");
		}

		// An unknown level shows an empty value.
		return "";
	}

	private void updateSound(int newSound)
	{
		String str = soundModeName(newSound);

		// Only the label changes; the row keeps its position and the selection is not reset.
		setItem(0, soundLabel + ": " + str, null);
	}

	public final void updateVibra(boolean vibra)
	{
		String str = onOff(vibra);

		setItem(1, vibraLabel + ": " + str, null);
	}

	public final void updateFlip(boolean on)
	{
		String str = onOff(on);

		setItem(2, flipLabel + ": " + str, null);
	}

	public final void updateAutoroll(boolean on)
	{
		String str = onOff(on);

		setItem(3, autorollLabel + ": " + str, null);
	}

	public final void updateAutoRefresh(boolean on)
	{
		String str = onOff(on);

		setItem(4, autoRefreshLabel + ": " + str, null);
	}

	public final void updateLight(boolean on)
	{
		String str = onOff(on);

		setItem(5, lightLabel + ": " + str, null);
	}

	public final void handleCommand(Command command) 
	{
		// An option is activated by a tap on the selected row (SELECT_COMMAND) or by the left soft
		// key.
		if ((command == List.SELECT_COMMAND) || (command == leftCommand))
		{
			if (getItemText(selectedIndex).equals(Localization.get("server")))
			{
				owner.showNetSettings();
				GameLogic.canvas.repaint();
				return;
			}

			switch (selectedIndex)
			{
				case 0:
				{
					// The next level is stored, shown in row 0 and applied to the volume; level 0
					// also stops any sound that is playing.
					int mode = FeedbackManager.nextIndex(SettingsStore.getSoundLevel());

					SettingsStore.setSoundLevel(mode);

					updateSound(mode);

					FeedbackManager.applyVolume(mode);

					if (mode == 0)
						FeedbackManager.stopSound();
					break;
				}

				case 1:
					// The row label tells setOption which option to change, and the value passed
					// is the inverse of the stored one.
					owner.setOption(vibraLabel, !SettingsStore.isVibraOn());
					break;

				case 2:
					owner.setOption(flipLabel, !SettingsStore.isFlipOn());
					break;

				case 3:
					owner.setOption(autorollLabel, !SettingsStore.isAutoRollOn());
					break;

				case 4:
					owner.setOption(autoRefreshLabel, !SettingsStore.isAutoRefreshOn());
					break;

				case 5:
					owner.setOption(lightLabel, !SettingsStore.isBacklightOn());
					break;
			}
			GameLogic.canvas.repaint();
		}
		else
		{
			// Every other command, such as Back, returns to the owner's main menu.
			owner.setScreen(owner.menu);
		}
	}
}
