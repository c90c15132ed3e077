/*
 * Checks the recommend flow end to end. The SMS connection class writes each sent message to the
 * file named by the sms.log property. The test points that property at a fresh temp path, sends to
 * a number, waits for the sent notice and then reads the file back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Recommend sends an SMS naming the game and its address, and says it went. */
public class SmsTest {
    @Test
    public void recommendSendsAnSms() throws Exception {
        File log = File.createTempFile("sms", ".log");
        // Deleted so the file holds only this run's message, since the connection appends to it.
        log.delete();
        System.setProperty("sms.log", log.getPath());
        Phone.start();
        Phone.choose("recommend");
        final Form form = (Form) Phone.waitDisplay(ProgressForm.class);
        assertEquals(Localization.get("sms_sending"), form.getTitle());
        Phone.type(Localization.get("to"), "5551234");
        Phone.command(Localization.get("send"));
        Phone.waitFor("sent", new Phone.Condition() {
            public boolean holds() {
                return Localization.get("req_sent").equals(((StringItem) form.get(1)).getText());
            }
        });
        String sent = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(sent, sent.startsWith("SMS to 5551234: Long Nardy: http://localhost/"));
        Phone.command(Localization.get("back"));
        Phone.waitScreen(MainMenu.class);
    }
}
