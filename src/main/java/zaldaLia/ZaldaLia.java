package zaldaLia;

import javax.microedition.midlet.MIDlet;

import unnamed.GameLogic;
import unnamed.GameView;
import unnamed.LoginForm;

public class ZaldaLia extends MIDlet {
    // game engine
    private GameLogic engine = null;

    /**
     * startApp() runs again after a pause. An existing engine is resumed rather than recreated.
     */
    public void startApp() {
        // if engine == null then game not running, so start it, else resume engine
        if (engine == null) {
            engine = new GameLogic(this);
        } else {
            GameView.visible = true;
            GameLogic.restoreScreen(false);
        } // end of if (engine == null)
    } // end of startApp()

    public void pauseApp() {
    	// called by system when application is paused
	} // end of pauseApp()


    public void destroyApp(boolean unconditional) {
        // if engine exists, then clean up
        if (engine != null) {
            GameLogic.cleanup();
        } // end of if (engine != null)
    } // end of destroyApp()

    /**
     * quits game. Saves data, then destroys the application,
     * ignoring any exceptions
     */
    public final void quit() {
        try {
            // A failed save must not prevent exit.
            LoginForm.saveTrafficTotal();
        } catch (Exception e) {}
        // quit
        try {
            // notifyDestroyed() does not call destroyApp(), so cleanup is run explicitly first.
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception e) {}
    } // end of quit()
} // end of class ZaldaLia
