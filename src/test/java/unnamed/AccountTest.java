/*
 * JUnit tests drive the emulated phone against a local server (Online) through registration and
 * login, checking the requests the server logs and the dialogs shown. The setup registers the nick
 * TAKEN, which the busy-nick check and the existing-nick registration rely on. Two tests point the
 * client at a port with nothing listening, and both restore the real server in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Register (connection check, nick check), log in, wrong password; 412 retried as login; failed check. */
public class AccountTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
        // A peer connects once as TAKEN so that the server knows that nick.
        new Peer(Online.server.getPort(), "TAKEN").close();
    }

    /** From the login menu: register, the connection check (dialogs 21, 22), the register form. */
    private static LoginForm registerForm() throws Exception {
        Online.toLoginMenu();
        Phone.choose("register");
        // Dialog 21 must read check_con_not, and after RIGHT dialog 22 must read check_con_ok.
        assertEquals(Localization.get("check_con_not"), Online.text(21));
        Phone.key(Phone.RIGHT);
        assertEquals(Localization.get("check_con_ok"), Online.text(22));
        Phone.key(Phone.RIGHT);
        return (LoginForm) Phone.waitDisplay(LoginForm.class);
    }

    private static void checkNick(LoginForm form, String nick, String answer) throws Exception {
        // checkNickCommand is private, so it is read by reflection and passed straight to
        // commandAction.
        java.lang.reflect.Field f = LoginForm.class.getDeclaredField("checkNickCommand");
        f.setAccessible(true);
        Phone.type(Localization.get("u_name"), nick);
        form.commandAction((Command) f.get(form), (Item) null);   // the "check nick" button
        Online.expectLog("[4:45][8:\"" + nick + "\"]");
        // The answer appears in dialog 19; after RIGHT the same form instance must come back.
        assertEquals(Localization.get(answer), Online.text(19));
        Phone.key(Phone.RIGHT);
        assertEquals(form, Phone.waitDisplay(LoginForm.class));
    }

    private static void submit(String nick, String password) throws Exception {
        Phone.type(Localization.get("u_name"), nick);
        Phone.type(Localization.get("pswd"), password);
        Phone.command("OK");
    }

    @Test
    public void registerWithChecksThenLogin() throws Exception {
        LoginForm form = registerForm();
        checkNick(form, "TAKEN", "nick_busy");
        checkNick(form, "NEWBIE", "nick_free");
        submit("NEWBIE", Online.PASSWORD);
        // This is the register request with nick, password and version.
        Online.expectLog("[4:7][8:\"NEWBIE\"][9:\"" + Online.PASSWORD + "\"][800:12][35:\"1.0.0\"]");
        Online.waitMultiMenu();
        assertEquals("NEWBIE", ChunkConnection.userName);

        Online.toLoginMenu();
        Phone.choose("enter");
        Phone.waitDisplay(LoginForm.class);
        submit("NEWBIE", "wrong123");
        // The server logs codes 401 and 413 for the wrong password.
        Online.expectLog(" 401 413 ");
        Phone.waitFor("error", () -> Phone.current() instanceof Form
                && Localization.get("error").equals(((Form) Phone.current()).getTitle()));
        assertEquals(Localization.get("log_err"), ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.command("OK");
        // After OK, dialog 20 appears, and LEFT leads back to the login menu.
        Online.dialog(20);
        Phone.key(Phone.LEFT);
        Phone.choose("enter");
        Phone.waitDisplay(LoginForm.class);
        submit("NEWBIE", Online.PASSWORD);
        Online.expectLog("[4:6][8:\"NEWBIE\"][9:\"" + Online.PASSWORD + "\"]");
        Online.waitMultiMenu();
    }

    @Test
    public void registeringAnExistingNickLogsIn() throws Exception {
        registerForm();
        submit("TAKEN", "secret1");
        // Code 412 on registration makes the client send a login request with the same nick and
        // password.
        Online.expectLog(" 401 412 ");
        Online.expectLog("[4:6][8:\"TAKEN\"][9:\"secret1\"]");
        Online.waitMultiMenu();
    }

    @Test
    public void loginAfterAFailedConnectionIsSentOnce() throws Exception {
        Online.login("RETRY");
        // Binding port 0 and closing it gives a port where connecting fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Online.setServer(closed.getLocalPort());
        try {
            Online.toLoginMenu();
            Phone.choose("enter");
            final LoginForm form = (LoginForm) Phone.waitDisplay(LoginForm.class);
            submit("RETRY", Online.PASSWORD);
            Phone.waitFor("error", () -> Phone.current() instanceof Form
                    && Localization.get("error").equals(((Form) Phone.current()).getTitle()));
            Phone.command("OK");
            // A new LoginForm instance must appear, not the old one.
            Phone.waitFor("the login form again", () -> Phone.current() instanceof LoginForm && Phone.current() != form);
            Phone.command(Localization.get("back"));
        } finally {
            // The real server is restored in finally so that later tests can connect.
            Online.setServer(Online.server.getPort());
        }
        // The nick and password already stored log in again without the form.
        Phone.choose("game");   // again: the stored nick and password log in
        Phone.choose("mult_game");
        Online.expectLog("[4:6][8:\"RETRY\"]");
        String next = Online.expectLog("[4:40]");   // the client's info, asked for after the login
        // The [4:40] request must not carry the nick, which shows the login was sent only once.
        assertEquals(next, -1, next.indexOf("[8:\"RETRY\"]"));
    }

    @Test
    public void failedConnectionCheckReturnsToLoginMenu() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Online.setServer(closed.getLocalPort());
        try {
            Online.toLoginMenu();
            Phone.choose("register");
            Online.dialog(21);
            Phone.key(Phone.RIGHT);
            // Dialog 23 follows the failed check, and RIGHT leads to menu 13.
            Online.dialog(23);
            Phone.key(Phone.RIGHT);
            Online.waitMenu(13);
        } finally {
            Online.setServer(Online.server.getPort());
        }
    }
}
