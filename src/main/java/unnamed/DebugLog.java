/*
 * Shows a modal debug screen on an LCDUI Form and keeps one static, timestamped text log. Both
 * constructors call show(), which remembers the current screen and displays the form. It then
 * blocks the calling thread in wait() until the OK command calls notifyAll() on the same instance,
 * and finally restores the earlier screen. The form's other commands clear the shared log or send
 * it to the server. Since construction blocks, it must run on a thread other than the one that
 * delivers the OK command.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugLog {
 
    public Displayable previousScreen = null;

    /**
     * Shared by all instances and filled only by addMessage(), so each entry starts with a
     * newline.
     */
    public static String log = "";


    public DebugLog(final Display display, String title, String message) {
        show(display, title, message);
    } // end of DebugLog()

    /**
     * With addToLog false the message is shown after the log for this screen only and is not kept.
     */
    public DebugLog(Display display, String message, boolean addToLog) {
        if (addToLog) {
            addMessage(message);
            show(display, "Debug", log);
        } else {
            show(display, "Debug", log + message);
        } // end of if else addToLog
    } // end of DebugLog()


    private void show(final Display display, String title, String message) {
        // Saved before setCurrent() replaces it, so the last step of show() can return to it.
        previousScreen = display.getCurrent();
        final Form locForm = new Form(title);
        locForm.append(message);
        final Command okCmd = new Command("OK", Command.OK, 1);
        final Command clearCmd = new Command("Clear", Command.SCREEN, 2);
        final Command sendCmd = new Command("Send log to server", Command.SCREEN, 3);
        locForm.addCommand(okCmd);
        locForm.addCommand(clearCmd);
        locForm.addCommand(sendCmd);
        locForm.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable s) {
                if (c == okCmd) {
                    // notifyAll() needs this instance's monitor, and it is the same object show()
                    // waits on.
                    synchronized (DebugLog.this) {
                        DebugLog.this.notifyAll();
                    }
                } else
                // if command is clearCmd
                if (c == clearCmd) {
                    // Empties the static log for every later screen, not just this form.
                    log = "";
                    locForm.deleteAll();
                } else
                // if command is sendCmd
                if (c == sendCmd && GameLogic.session != null && GameLogic.session.getChannelType() == 4) {
                    // send log to server
                    StringBuffer dump;
                    (dump = new StringBuffer()).append("backend: 12\n");
                    dump.append(GameLogic.session.describeDevice());
                    dump.append(log);
                    // Sent only when a session exists with channel type 4; the report is a header
                    // line, then the device description, then the whole log.
                    GameLogic.session.sendMessage("BUGREPORT", System.currentTimeMillis(), dump.toString());
                    // and append "log has been sent" to the screen
                    locForm.append("log has been sent to server");
                }
            }
        });
        display.setCurrent(locForm);
        // wait... until "OK" is hit
        try {
            synchronized(this) {
                // Any exception here ends the wait, and the earlier screen is still restored.
                this.wait();
            }
        } catch (Exception ex) {}
        // while waiting, "OK" has been hit, so go back
        display.setCurrent(previousScreen);
    } // end of show()

    public static void addMessage(String msg) {
        Calendar dateTime = Calendar.getInstance();
        int time = dateTime.get(Calendar.MINUTE);
        // Minutes and seconds are zero-padded but hours are not, so 9 h 5 min 3 s gives "9:05:03".
        String minute = time < 10 ? "0" + time:time + "";
        String second = dateTime.get(Calendar.SECOND) < 10 ? "0" + dateTime.get(Calendar.SECOND):dateTime.get(Calendar.SECOND) + "";
        // format date string
        String currentTime = dateTime.get(Calendar.HOUR_OF_DAY)
                + ":"
                + minute
                + ":"
                + second
                + " - "
                + msg;
        new StringBuffer().append("addMessage: ").append(currentTime).toString();
        log = log + "\n" + currentTime;
    } // end of addMessage()

} // end of class DebugLog
