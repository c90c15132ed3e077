/*
 * Checks that exit asks for confirmation: RIGHT opens a ConfirmScreen of type 1, a second RIGHT
 * keeps the MIDlet on MainMenu, and LEFT on a fresh confirmation must end the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit asks first; "no" stays, "yes" ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksThenQuits() throws Exception {
        Phone.start();
        Phone.key(Phone.RIGHT);
        ConfirmScreen confirm = (ConfirmScreen) Phone.waitScreen(ConfirmScreen.class);
        assertEquals(1, confirm.type);
        Phone.key(Phone.RIGHT);
        Phone.waitScreen(MainMenu.class);

        Phone.key(Phone.RIGHT);
        Phone.waitScreen(ConfirmScreen.class);
        Phone.key(Phone.LEFT);
        // The destroyed field of MIDlet is private, so setAccessible must run before getBoolean,
        // which would otherwise throw IllegalAccessException; the flag is then polled until it
        // turns true.
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.waitFor("MIDlet destroyed", new Phone.Condition() {
            public boolean holds() throws Exception {
                return destroyed.getBoolean(GameLogic.getInstance().midlet);
            }
        });
    }
}
