package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode inside the test JVM (one per JVM,
 * memory record stores) and presses its keys and commands the way a player does.
 */
public final class Phone {
    public static final int LEFT = -6, RIGHT = -7, FIRE = -5;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;

    /** What the emulator reported, such as the addresses that platformRequest opened. */
    public static final Vector opened = new Vector();

    /** Starts the MIDlet and answers the sound question, leaving the main menu on screen. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                opened.addElement(title + text);
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "LongNardy.jad", "zaldaLia.ZaldaLia"});
        waitFor("sound question", new Condition() {
            public boolean holds() {
                return GameLoop.state == 2 && screen() instanceof ConfirmScreen;
            }
        });
        key(FIRE);
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return GameLoop.state == 6 && screen() == GameLogic.getInstance().menu && current() == GameLogic.canvas;
            }
        });
    }

    public static CanvasScreen screen() {
        return GameLogic.canvas == null ? null : GameLogic.canvas.screen;
    }

    public static Displayable current() {
        Display d = GameLogic.getDisplay();
        return d == null ? null : d.getCurrent();
    }

    public static void key(int code) {
        GameLogic.canvas.keyPressed(code);
        GameLogic.canvas.keyReleased(code);
    }

    public static void tap(int x, int y) {
        GameLogic.canvas.pointerPressed(x, y);
        GameLogic.canvas.pointerReleased(x, y);
    }

    /** Picks the item with the text of this key in the list on screen. */
    public static void choose(final String key) throws Exception {
        final String label = Localization.get(key);
        waitFor("item " + key, new Condition() {
            public boolean holds() {
                return screen() instanceof CustomList && ((CustomList) screen()).indexOfItem(label) >= 0
                        && current() == GameLogic.canvas;
            }
        });
        CustomList list = (CustomList) screen();
        list.setSelectedIndex(list.indexOfItem(label), true);
        key(FIRE);
    }

    /** Runs the command with this label on the LCDUI screen (form, text box) on display. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types into the text field with this label on the form on display. */
    public static void type(String label, String text) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static Object call(Object o, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(o, new Object[0]);
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what + " (screen " + screen() + ", display " + current() + ")",
                    System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits until the canvas shows a screen of this class. */
    public static CanvasScreen waitScreen(final Class type) throws Exception {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(screen()) && current() == GameLogic.canvas;
            }
        });
        return screen();
    }

    /** Waits until the display shows a form, text box or list of this class. */
    public static Displayable waitDisplay(final Class type) throws Exception {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
        return current();
    }

    private Phone() {
    }
}
