/*
 * Singleton timer task that re-applies the device backlight every 500 ms, through whichever vendor
 * or MIDP API GameLogic.lightingMode selects. getInstance creates the instance and starts the
 * timer on its first call. stop cancels the timer, clears the instance and switches the light off,
 * so the next getInstance starts a fresh task.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;
import com.siemens.mp.game.Light;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Управляет подсветкой устройства в игре.
 */
public final class LightController extends TimerTask implements Constants
{
	private static LightController instance = null;

	public Timer timer = new Timer();

	private LightController()
	{
		// The first run is immediate, then it repeats every 500 ms; a TimerTask cannot be
		// scheduled twice, which is why stop discards the instance.
		timer.scheduleAtFixedRate(this, 0, 500);
	}

	public static LightController getInstance()
	{
		return instance == null ? (instance = new LightController()) : instance;
	}

	public final void run()
	{
		applyLight(true);
	}

	public final void stop()
	{
		timer.cancel();
		timer = null;
		instance = null;
		// применить выключение подсветки при остановке таймера
		applyLight(false);
	}

	private static void applyLight(boolean on)
	{	
		// Mode 0 leaves the light untouched. Mode 3 and any unknown value are only logged. Mode 5
		// flashes for 2000 ms, longer than the 500 ms period, so the light stays on while the task
		// runs.
		switch (GameLogic.lightingMode)
		{
			case 0:
				return;
				
			// Siemens
			case 1:
				if (on)
					Light.setLightOn();
				else
					Light.setLightOff();
				return;
			// Nokia
			case 2:
				if (on)
					DeviceControl.setLights(0, 100);
				else
					DeviceControl.setLights(0, 0);
				return;
			// Samsung
			case 4:
				if (on)
					LCDLight.on(0xFFFFFFF);
				else
					LCDLight.off();
				return;
			// MIDP 2.0 Display
			case 5:
				if (on)
					GameLogic.getDisplay().flashBacklight(2000);
				else
					GameLogic.getDisplay().flashBacklight(0);
				return;
			default:
			{
				DebugLog.addMessage("Wrong lightingMode!: " + GameLogic.lightingMode);
				return;
			}
		}
	}
}
