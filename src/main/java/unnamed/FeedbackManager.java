package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound and vibration helpers using javax.microedition.media
 */
public final class FeedbackManager {

    private FeedbackManager() {
	}

    private static int soundPriority = -1;
    
    private static Display display = null;
    
    public static void setDisplay(Display display) {
    	FeedbackManager.display = display;
    }

    private static SoundPlayer soundManager = null;

    /**
     * Stop the current sound of the sound player
     */
    public static void stopSound() {
        if (soundManager != null)
            soundManager.stopCurrent();
    }

    public static synchronized void releaseSound() {
        if (soundManager != null) {
            soundManager.shutdown();
        }
    }

    public static void setVolume( int volume, Player player ) {
        // Maps the 0–3 setting onto the 0–100 VolumeControl scale with integer division, so 1
        // gives 33, 2 gives 66 and 3 gives 100.
        volume = 100 * volume / 3;
        if( player != null ) {
            VolumeControl volumeControl = (VolumeControl)player
            .getControl( "VolumeControl" );
            if( volumeControl != null )
                volumeControl.setLevel( volume );
        }
    }

    /**
     * Set sound volume level
     */
    public static void applyVolume(int volumeLevel)
    {
        for (int i = 0; i < 1; i++) {
            setVolume(volumeLevel, Resources.getSound(0));
        }
    }

    /**
     * round-robin sound index counting from 0 to 3.
     * @param lastIndex - last sound index
     * @return next index in range 0-3
     */
    public static int nextIndex(int lastIndex) {
        // Wraps 3 back to 0, since (3 + 1) % 4 is 0.
        return ((++lastIndex) % 4);
    }

    /**
     * Plays the given player unless a sound of higher priority is playing.
     *
     * @param player the sound player.
     * @param priority the sound priority.
     */
    private static void startSound(Player player, int priority) {

		// At sound level 0 nothing plays and no sound player is created.
		if (SettingsStore.getSoundLevel() != 0) {    
    	
			if (soundManager == null) {
			    soundPriority = priority;
			    soundManager = new SoundPlayer(player);
			} else {
			    // An equal priority does not interrupt a playing sound; only idle or strictly
			    // higher priority replaces it.
			    if (!soundManager.isPlaying() || priority > soundPriority) {
			        soundPriority = priority;
			        soundManager.setNextPlayer(player);
			    }
			}
		}
    }

    /**
     * A static method which plays the default sound with priority 2.
     *
     */
    public static void playDefaultSound() {
        startSound(Resources.getSound(0), 2);
    }

    /**
     * A static method which vibrates the phone
     *
     */
    public static void vibrate() {
    	// Vibration is skipped until setDisplay has been called.
    	if ( display != null && SettingsStore.isVibraOn() )
    	{
    		display.vibrate(500);
    	}
    }
}
